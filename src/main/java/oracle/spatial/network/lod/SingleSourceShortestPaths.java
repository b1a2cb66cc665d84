package oracle.spatial.network.lod;

/**
 * Shortest paths between one source and many targets, found in one search.
 */
public interface SingleSourceShortestPaths {
  /**
   * Forward: the paths from the source to each target; backward: the paths
   * from each target to the source. An unreachable target gives null.
   */
  public LogicalSubPath[] shortestPaths(PointOnNet[] source,
                                        PointOnNet[][] targets,
                                        LODNetworkConstraint constraint,
                                        int direction)
    throws LODNetworkException;
}
