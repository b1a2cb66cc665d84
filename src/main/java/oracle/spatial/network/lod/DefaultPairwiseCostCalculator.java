/*
 * Computes pairwise costs by running a forward shortest path search for each from/to pair through
 * the given DefaultPairwiseShortestPaths. The cost arrays of the found sub-paths go into a matrix,
 * and both the cost matrix and the path matrix from the last calculate call stay available through
 * the getters.
 */
package oracle.spatial.network.lod;

/**
 * Pairwise costs taken from the pairwise shortest paths.
 */
public class DefaultPairwiseCostCalculator implements PairwiseCostCalculator {
  private DefaultPairwiseShortestPaths pairwiseShortestPaths;
  private Matrix<double[]> costs;
  private Matrix<LogicalSubPath> paths;

  public DefaultPairwiseCostCalculator(DefaultPairwiseShortestPaths pairwiseShortestPaths) {
    this.pairwiseShortestPaths = pairwiseShortestPaths;
  }

  public void calculate(PointOnNet[][] from, PointOnNet[][] to,
                        LODNetworkConstraint constraint,
                        Matrix<double[]> costs)
    throws LODNetworkException {
    paths = pairwiseShortestPaths.shortestPaths(from, to, constraint,
                                                NetworkExplorer.DIRECTION_FORWARD);
    // The caller's matrix is filled when one is given, otherwise a new from.length by to.length
    // matrix is made; pairs without a path, such as a location paired with itself, get null.
    this.costs = costs != null ? costs : new Matrix<double[]>(from.length, to.length);
    for (int i = 0; i < from.length; i++)
      for (int j = 0; j < to.length; j++)
        this.costs.set(i, j, paths.get(i, j) == null ? null : paths.get(i, j).getCosts());
  }

  public Matrix<double[]> getPairwiseCosts() {
    return costs;
  }

  public Matrix<LogicalSubPath> getPairwisePaths() {
    return paths;
  }
}
