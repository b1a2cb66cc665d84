package oracle.spatial.network.lod;

/**
 * TSP on the network: the pairwise costs between the locations come from the
 * pairwise cost calculator, the stop order from the optimizer, and the
 * sub-paths from the pairwise paths (or the shortest path algorithm).
 */
public class TspImpl implements TSP {
  protected PairwiseCostCalculator pwcc;
  protected TspOptimizer optimizer;
  protected ShortestPath spAlgorithm;
  protected int direction;
  protected NetworkAnalyst analyst;

  public TspImpl(PairwiseCostCalculator pwcc, TspOptimizer optimizer,
                 ShortestPath spAlgorithm, int direction) {
    this.pwcc = pwcc;
    this.optimizer = optimizer;
    this.spAlgorithm = spAlgorithm;
    this.direction = direction;
  }

  public void setNetworkAnalyst(NetworkAnalyst analyst) {
    this.analyst = analyst;
  }

  public TspPath tspPath(PointOnNet[][] locations, TourFlag tourFlag,
                         LODNetworkConstraint networkConstraint,
                         TspConstraint tspConstraint)
    throws LODNetworkException {
    // Both constraints are reset first, so no state carries over from an earlier tour.
    if (networkConstraint != null)
      networkConstraint.reset();
    if (tspConstraint != null)
      tspConstraint.reset();
    // Null or no locations gives null rather than an empty tour.
    if (locations == null || locations.length == 0)
      return null;
    int[] order;
    Matrix<LogicalSubPath> pairwisePaths = null;
    if (locations.length == 1) {
      // A single location needs no pairwise costs: a closed tour runs 0 back to 0, and an open one
      // is just 0.
      order = tourFlag == TourFlag.CLOSED ? new int[] { 0, 0 } : new int[] { 0 };
    } else {
      pwcc.calculate(locations, locations, networkConstraint, null);
      order = optimizer.optimize(pwcc.getPairwiseCosts(), tourFlag, tspConstraint);
      pairwisePaths = pwcc.getPairwisePaths();
    }
    // There is one sub-path per leg. Closed over 3 locations gives an order of length 4 and 3
    // paths; open with one location gives none.
    LogicalSubPath[] paths = new LogicalSubPath[order.length - 1];
    for (int i = 0; i < paths.length; i++) {
      if (pairwisePaths != null)
        paths[i] = pairwisePaths.get(order[i], order[i + 1]);
      // A missing pairwise path is searched again between the two locations' candidate points;
      // with no algorithm, the leg stays null.
      if (paths[i] == null && spAlgorithm != null)
        paths[i] = spAlgorithm.shortestPath(locations[order[i]], locations[order[i + 1]],
                                            networkConstraint, direction);
    }
    return new TspPath(paths, order);
  }

  /**
   * A tour satisfies the network constraint when every leg has a path
   * under it, i.e. every cumulative cost is finite.
   */
  public static class NetworkTspConstraint implements TspConstraint {
    private LODNetworkConstraint constraint;

    public NetworkTspConstraint(LODNetworkConstraint constraint) {
      this.constraint = constraint;
    }

    public boolean isSatisfied(TspAnalysisInfo info) {
      // Only locations in the order are checked, and a location without costs fails the tour.
      for (int loc : info.getTspOrder()) {
        double[] c = info.getTspCosts(loc);
        if (c == null)
          return false;
        for (double v : c)
          if (Double.isInfinite(v) || Double.isNaN(v))
            return false;
      }
      return true;
    }

    public void reset() {
      constraint.reset();
    }

    public void setNetworkAnalyst(NetworkAnalyst analyst) {
      constraint.setNetworkAnalyst(analyst);
    }
  }
}
