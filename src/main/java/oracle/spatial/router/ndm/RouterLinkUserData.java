package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.UserData;

/**
 * Default (category 0) user data of a router link: [0] functional class,
 * [1] speed limit in m/s (both Double), [2] ids of the links a turn onto is
 * prohibited (long[], or null).
 */
public class RouterLinkUserData implements UserData {
  private double funcClass;
  private double speedLimit;
  private long[] prohibitedTurns;

  /**
   * Speed comes before function class here, the reverse of the get index order.
   */
  protected RouterLinkUserData(double speedLimit, short funcClass, long[] prohibitedTurns) {
    this.speedLimit = speedLimit;
    this.funcClass = funcClass;
    this.prohibitedTurns = prohibitedTurns;
  }

  /**
   * The double fields are boxed as Double, which is what readers cast the values to.
   */
  public Object get(int userDataIndex) {
    switch (userDataIndex) {
    case 0:
      return funcClass;
    case 1:
      return speedLimit;
    case 2:
      return prohibitedTurns;
    default:
      return null;
    }
  }

  public void set(int userDataIndex, Object data) {
    switch (userDataIndex) {
    case 0:
      funcClass = ((Double) data).doubleValue();
      break;
    case 1:
      speedLimit = ((Double) data).doubleValue();
      break;
    case 2:
      prohibitedTurns = (long[]) data;
    default:
    }
  }

  public int getNumberOfUserData() {
    return 3;
  }

  public Object clone() {
    // The copy shares the same prohibitedTurns array, and funcClass goes through a short cast as
    // in the constructor.
    return new RouterLinkUserData(speedLimit, (short) funcClass, prohibitedTurns);
  }
}
