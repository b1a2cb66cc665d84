package oracle.spatial.network.lod;

/**
 * Computes the costs (and paths) between every pair of locations.
 */
public interface PairwiseCostCalculator {
  /**
   * Computes the pairwise costs from each "from" location to each "to"
   * location; when costs is not null it is filled too.
   */
  public void calculate(PointOnNet[][] from, PointOnNet[][] to,
                        LODNetworkConstraint constraint,
                        Matrix<double[]> costs)
    throws LODNetworkException;

  public Matrix<double[]> getPairwiseCosts();

  /**
   * These are the paths of the last calculate call; TspImpl runs a shortest path search for any
   * null entry.
   */
  public Matrix<LogicalSubPath> getPairwisePaths();
}
