package oracle.spatial.network.lod;

/**
 * A constraint on a TSP tour, checked on the order and the cumulative costs
 * at each stop.
 */
public interface TspConstraint {
  public boolean isSatisfied(TspAnalysisInfo info);

  /**
   * TspImpl.tspPath calls this before the tour is optimized.
   */
  public void reset();

  public void setNetworkAnalyst(NetworkAnalyst analyst);
}
