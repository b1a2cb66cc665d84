package oracle.spatial.router.server;

import java.io.Serializable;

/**
 *  A class for representing the response to a batch route request:
 *  one result per end location.
 */
public class BatchRouteResponse implements Serializable {
  /**
   * Keep this fixed; a different value fails to deserialize objects serialized earlier.
   */
  static final long serialVersionUID = 1739021583301784276L;
  public int id;
  public String distanceUnit;
  public String timeUnit;
  public RouteResult[] resultArray;

  public BatchRouteResponse() {
  }

  /** The route to one end location, or the error found for it. */
  public static class RouteResult implements Serializable {
    static final long serialVersionUID = 4517003126641985503L;
    /**
     * -1 until an end location is assigned. errorCode starts as NO_ERROR, so a result reads as
     * successful unless set otherwise.
     */
    public long id = -1;
    public int errorCode = RouteServer.NO_ERROR;
    public double distance;
    public double time;

    public RouteResult() {
    }
  }
}
