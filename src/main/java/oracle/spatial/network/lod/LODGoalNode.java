package oracle.spatial.network.lod;

/**
 * Decides which nodes an analysis is looking for.
 */
public interface LODGoalNode {
  public boolean isGoal(LogicalNetNode node);

  /**
   * Lists the user data categories isGoal reads from nodes.
   */
  public int[] getUserDataCategories();

  public void setNetworkAnalyst(NetworkAnalyst analyst);
}
