/*
 * Stores a node's x and y as user data, at index 0 and index 1, returned boxed as Double. Other
 * indices read as null and are ignored on set. Name-keyed access is not supported: get returns
 * null and set does nothing.
 */
package oracle.spatial.router.ndm;

import java.util.Map;

import oracle.spatial.network.lod.UserData;

public class RouterNodeUserData implements UserData {
  private double x;
  private double y;

  protected RouterNodeUserData(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public Object get(int userDataIndex) {
    switch (userDataIndex) {
    case 0:
      return x;
    case 1:
      return y;
    default:
      return null;
    }
  }

  public void set(int userDataIndex, Object data) {
    switch (userDataIndex) {
    case 0:
      // The value must be a Double; any other type throws ClassCastException.
      x = ((Double) data).doubleValue();
      break;
    case 1:
      y = ((Double) data).doubleValue();
    default:
    }
  }

  public int getNumberOfUserData() {
    return 2;
  }

  public Object clone() {
    return new RouterNodeUserData(this.x, this.y);
  }

  public Object get(String key) {
    return null;
  }

  public void set(String key, Object data) {

  }

  public Map<String, Integer> getNameIndexMap() {
    return null;
  }

  public void setNameIndexMap(Map<String, Integer> nameIndexMap) {

  }
}
