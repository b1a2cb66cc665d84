package oracle.spatial.network.lod;

/**
 * A network node without geometry.
 */
public interface LogicalNode {
  long getId();

  double getCost();

  boolean isActive();

  /** Returns the highest level of the node's links (-1 if unknown). */
  int getMaxLinkLevel();

  /** Returns the id of the partition the node belongs to. */
  int getPartitionId();

  /**
   * May be null: LODUserDataIOSDO creates a holder when it finds none.
   */
  CategorizedUserData getCategorizedUserData();
}
