package oracle.spatial.network.lod;

/**
 * A traveling salesman algorithm on the network.
 */
public interface TSP {
  /**
   * CLOSED tours return to the first stop; OPEN tours may start and end
   * anywhere, or at the first and/or the last location given.
   */
  public enum TourFlag {
    /**
     * OPEN_FIXED_START starts at the first location, OPEN_FIXED_END ends at the last, and
     * OPEN_FIXED_START_END does both.
     */
    CLOSED, OPEN, OPEN_FIXED_START, OPEN_FIXED_END, OPEN_FIXED_START_END
  }

  /**
   * Returns the tour through the locations (each location is a set of
   * candidate points) and the sub-paths between consecutive stops.
   */
  public TspPath tspPath(PointOnNet[][] locations, TourFlag tourFlag,
                         LODNetworkConstraint networkConstraint,
                         TspConstraint tspConstraint)
    throws LODNetworkException;

  public void setNetworkAnalyst(NetworkAnalyst analyst);
}
