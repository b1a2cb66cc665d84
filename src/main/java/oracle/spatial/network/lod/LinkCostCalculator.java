package oracle.spatial.network.lod;

/**
 * Computes the cost of the next link of an analysis info.
 */
public interface LinkCostCalculator {
  public double getLinkCost(LODAnalysisInfo info);

  /**
   * Lists the user data categories getLinkCost reads.
   */
  public int[] getUserDataCategories();
}
