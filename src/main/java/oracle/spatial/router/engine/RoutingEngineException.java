package oracle.spatial.router.engine;

/**
 * Unchecked exception raised by the routing engine (REE-nnnn messages).
 */
public class RoutingEngineException extends RuntimeException {
  /**
   * Fixed so that serialized instances stay compatible across builds.
   */
  static final long serialVersionUID = 3112463725818426103L;

  public RoutingEngineException(String message) {
    super(message);
  }
}
