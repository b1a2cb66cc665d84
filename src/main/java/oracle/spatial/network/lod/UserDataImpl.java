/*
 * Stores user data values in an object array that grows on demand.
 */
package oracle.spatial.network.lod;

/**
 * User data held in an object array.
 */
public class UserDataImpl implements UserData {
  private Object[] data;

  public UserDataImpl(Object[] data) {
    this.data = data;
  }

  public Object get(int index) {
    // Reading a negative or too-large index gives null instead of throwing.
    return index >= 0 && index < data.length ? data[index] : null;
  }

  public void set(int index, Object value) {
    // Writing past the end grows the array to index + 1 and fills the gap with nulls.
    if (index >= data.length)
      data = java.util.Arrays.copyOf(data, index + 1);
    data[index] = value;
  }

  public int getNumberOfUserData() {
    return data.length;
  }

  public Object clone() {
    // The array is copied, but the clone shares the stored values.
    return new UserDataImpl(data.clone());
  }
}
