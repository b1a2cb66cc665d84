package oracle.spatial.network.lod;

/**
 * Orders the stops of a tour over a pairwise cost matrix. The result holds
 * 0-based location indices; a CLOSED tour repeats the first at the end.
 */
public interface TspOptimizer {
  /**
   * constraint may be null, in which case TspOp2 compares tours by cost only.
   */
  public int[] optimize(Matrix<double[]> pairwiseCosts, TSP.TourFlag tourFlag,
                        TspConstraint constraint);
}
