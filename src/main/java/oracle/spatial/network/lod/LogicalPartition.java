package oracle.spatial.network.lod;

/**
 * The nodes and links of one partition at one link level. Besides its own
 * (internal) nodes a partition holds the external end nodes of its boundary
 * links; getNodePartitionId tells them apart.
 */
public interface LogicalPartition {
  String getNetworkName();

  int getPartitionId();

  int getLinkLevel();

  /** Returns the node (internal or external), or null. */
  LogicalNetNode getNode(long nodeId);

  LogicalNetLink getLink(long linkId);

  LogicalNetNode[] getNodes();

  LogicalNetLink[] getLinks();

  /** Returns the partition id the node was added with, or -1 if the node is not here. */
  int getNodePartitionId(long nodeId);

  /** True if the node belongs to this partition (not an external node). */
  boolean isInternalNode(long nodeId);

  /**
   * User data IOs skip a category already marked here and mark it after reading it.
   */
  boolean isUserDataCategoryLoaded(int category);

  /**
   * Marks are never removed through this interface.
   */
  void addUserDataCategory(int category);
}
