package oracle.spatial.network.apps.router;

/**
 * Thrown by the router utilities when the database or the routing engine fails.
 */
public class RouterUtilException extends Exception {

  /**
   * Wraps a cause only; the message is taken from cause.toString().
   */
  public RouterUtilException(Throwable cause) {
    super(cause);
  }
}
