package oracle.spatial.network.lod;

/**
 * Pairwise shortest paths, one search per pair with the given algorithm.
 */
public class DefaultPairwiseShortestPaths {
  private ShortestPath spAlgorithm;

  public DefaultPairwiseShortestPaths(ShortestPath spAlgorithm) {
    this.spAlgorithm = spAlgorithm;
  }

  /**
   * Returns the paths from each "from" to each "to" location; a location
   * paired with itself and unreachable pairs give null.
   */
  public Matrix<LogicalSubPath> shortestPaths(PointOnNet[][] from,
                                              PointOnNet[][] to,
                                              LODNetworkConstraint constraint,
                                              int direction)
    throws LODNetworkException {
    // Cells that are never set stay null.
    Matrix<LogicalSubPath> res = new Matrix<LogicalSubPath>(from.length, to.length);
    // This is a reference comparison: only the same array object is skipped, and equal but
    // distinct arrays are still searched.
    for (int i = 0; i < from.length; i++)
      for (int j = 0; j < to.length; j++)
        if (from[i] != to[j])
          res.set(i, j, spAlgorithm.shortestPath(from[i], to[j], constraint, direction));
    return res;
  }
}
