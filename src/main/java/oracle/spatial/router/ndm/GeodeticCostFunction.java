package oracle.spatial.router.ndm;

/**
 * A* heuristic for longitude/latitude networks: the great circle distance
 * in metres between two points, divided by the maximum speed limit (m/s)
 * when one is given.
 */
public class GeodeticCostFunction extends EuclideanCostFunction {
  /**
   * Mean earth radius in metres, so distances come out in metres.
   */
  private static final double EARTH_RADIUS = 6371000.0;

  public GeodeticCostFunction() {
  }

  public GeodeticCostFunction(short maxSpeedLimit) {
    super(maxSpeedLimit);
  }

  protected double distance(double lon1, double lat1, double lon2, double lat2) {
    double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
      * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    // Haversine formula. The min(1, ...) keeps asin defined when rounding pushes sqrt(a) just
    // above 1.
    return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
  }
}
