package oracle.spatial.network.lod;

/**
 * Selects the lowest link level the search may use on the next link.
 * A negative level means the next link is not taken.
 */
public interface LinkLevelSelector {
  /**
   * Called before a search with {start points, end points}.
   */
  public void reset(HeavyPointOnNet[][] startAndEndPoints) throws LODNetworkException;

  public int getLinkLevelToExpand(LODAnalysisInfo info);

  public boolean requiresAnalysisInfo();

  /**
   * Lists the user data categories the selector reads, as constraints and cost calculators do.
   */
  public int[] getUserDataCategories();

  public void setNetworkAnalyst(NetworkAnalyst analyst);
}
