package oracle.spatial.router.server;

/**
 * RouteServer defines the interfaces to get routes from an implementation that uses a <i>RouteEngine</i>.
 *              However, it allows the actual implementation to use a <i>RouteEngine</i> in other ways
 *              besides creating it in the implementation itself. For example, an implementation could
 *              also use a cluster of <i>RouteEngine</i>s to do load balancing.
 */
public interface RouteServer{
  // error codes for routing
  public static final int NO_ERROR = 0;
  /**
   * Location failures use codes 1 to 4. Each failure kind starts its own block of ten, so a new
   * code belongs in its kind's block rather than at the next free number.
   */
  public static final int CANNOT_GEOCODE_START_LOCATION = 1;
  public static final int CANNOT_GEOCODE_END_LOCATION = 2;
  public static final int CANNOT_GEOCODE_INTERMEDIATE_LOCATION = 3;
  public static final int INVALID_PRE_GEOCODED_END_LOCATION = 4;
  /**
   * Each multiple-match code is the matching geocoding-failure code plus 10 for the same location:
   * start goes from 1 to 11, end from 2 to 12, intermediate from 3 to 13.
   */
  public static final int MULTIPLE_MATCH_START_LOCATION = 11;
  public static final int MULTIPLE_MATCH_END_LOCATION = 12;
  public static final int MULTIPLE_MATCH_INTERMEDIATE_LOCATION = 13;
  /**
   * Route computation and edge-id errors open the blocks at 21 and 31.
   */
  public static final int CANNOT_COMPUTE_ROUTE = 21;
  public static final int INVALID_EDGE_ID = 31;
  
  /**
   * the route method defines the interface to get the optimal route for given
   *  departure and destination.
   *  @param route the route request object containing all information.
   *  @return RouteResponse object as route result.
   */
  public RouteResponse route(RouteRequest route) 
      throws RouteServerException;
  
  /**
   * the batchroute method defines the interface to get batch optimal routes
   *  for a given departure and multiple destinations
   *  @param request the batch route request object containing all information.
   *  @return BatchRouteResponse object as the batch route result.
   */
  public BatchRouteResponse batchRoute(BatchRouteRequest request)
      throws RouteServerException;
  
  /**
   * the drive time method defines the interface to get contour polygon 
   *  information for given departure and cost(time or distance).
   *  @param route the route request object containing all information.
   *  @return RouteResponse object as route result.
   */
  public RouteResponse driveTimePolygon(RouteRequest route) 
      throws RouteServerException;
}
