package oracle.spatial.network.lod;

/**
 * A shortest path algorithm between candidate start and end points.
 */
public interface ShortestPath {
  /**
   * Returns the shortest path from one of the start points to one of the
   * end points, or null. The direction (NetworkExplorer.DIRECTION_FORWARD or
   * DIRECTION_BACKWARD) is the direction in which the network is searched;
   * the path always runs from a start to an end point.
   */
  public LogicalSubPath shortestPath(PointOnNet[] startPoints,
                                     PointOnNet[] endPoints,
                                     LODNetworkConstraint constraint,
                                     int direction)
    throws LODNetworkException;

  /**
   * Sets the analyst the search runs with; TSP and TspConstraint take the same call.
   */
  public void setNetworkAnalyst(NetworkAnalyst analyst);
}
