package oracle.spatial.network.lod;

/**
 * A k shortest paths algorithm (NetworkAnalyst uses Yen's when none is given).
 */
public interface KShortestPaths {
  /**
   * The constraint decides at each link transition which links the paths may use.
   */
  public LogicalSubPath[] kShortestPaths(PointOnNet[] startPoints, PointOnNet[] endPoints, int k,
                                         LODNetworkConstraint constraint, int direction)
    throws LODNetworkException;

  public void setNetworkAnalyst(NetworkAnalyst analyst);
}
