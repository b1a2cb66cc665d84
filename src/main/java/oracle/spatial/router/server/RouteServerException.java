package oracle.spatial.router.server;

/**
 * Exception raised by the route server (RSE-nnnn messages).
 */
public class RouteServerException extends Exception {
  static final long serialVersionUID = 6095375342287532347L;

  /**
   * Messages carry a bracketed code, for example "[RSE-0307: ...]".
   */
  public RouteServerException(String message) {
    super(message);
  }
}
