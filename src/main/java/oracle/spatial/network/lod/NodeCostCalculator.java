package oracle.spatial.network.lod;

/**
 * Computes the cost of passing the current node of an analysis info (on the
 * way from its current link to its next link).
 */
public interface NodeCostCalculator {
  public double getNodeCost(LODAnalysisInfo info);

  /**
   * These are the user data categories that getNodeCost needs loaded.
   */
  public int[] getUserDataCategories();
}
