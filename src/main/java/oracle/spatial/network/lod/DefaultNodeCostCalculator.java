package oracle.spatial.network.lod;

/**
 * The cost of passing a node (the current node of the analysis info) is the
 * cost stored with the node.
 */
public class DefaultNodeCostCalculator implements NodeCostCalculator {
  /**
   * There are no fields, so one shared instance serves every search.
   */
  private static final DefaultNodeCostCalculator instance = new DefaultNodeCostCalculator();

  public static NodeCostCalculator getNodeCostCalculator() {
    return instance;
  }

  public double getNodeCost(LODAnalysisInfo info) {
    return info.getCurrentNode().getCost();
  }

  public int[] getUserDataCategories() {
    // The stored node cost needs no user data categories.
    return null;
  }
}
