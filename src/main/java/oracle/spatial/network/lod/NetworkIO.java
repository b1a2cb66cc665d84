package oracle.spatial.network.lod;

import oracle.spatial.network.NetworkMetadata;

/**
 * Reads a network from the NDM tables that its USER_SDO_NETWORK_METADATA row
 * names, or its partitions from the partition BLOB table, and writes paths.
 * userDataCategories: the user data categories to load (null: none).
 */
public interface NetworkIO {
  /**
   * ConfigManager keys configurations by this name upper-cased.
   */
  String getNetworkName();

  /**
   * The metadata comes from the network's USER_SDO_NETWORK_METADATA row.
   */
  NetworkMetadata getNetworkMetadata() throws LODNetworkException;

  /** Returns the DbDataSource the network is read from. */
  Object getDataSource();

  /**
   * When true, partitions are read from the partition BLOB table instead of the NDM tables.
   */
  void setReadFromBlob(boolean readFromBlob);

  /**
   * Converts partition BLOBs into logical partitions when they are read from the BLOB table.
   */
  void setPartitionBlobTranslator(PartitionBlobTranslator translator);

  /** Sets the user data IOs, indexed by user data category. */
  void setUserDataIOs(LODUserDataIO[] userDataIOs);

  /**
   * Returns the partition of the node at the link level. A network without
   * partitions is one partition with id 1.
   */
  int readNodePartitionId(long nodeId, int linkLevel) throws LODNetworkException;

  /** Returns the ids of the partitions at the link level, ascending. */
  int[] readPartitionIds(int linkLevel) throws LODNetworkException;

  /**
   * Reads a partition at a link level: its nodes, its links of that level or
   * higher and the external ends of its boundary links.
   * @param partitionTableName the partition (BLOB) table; null for the network's
   * @param cache              keep the partition for later reads
   */
  LogicalPartition readLogicalPartition(int partitionId, int linkLevel, int[] userDataCategories,
                                        String partitionTableName, boolean cache) throws LODNetworkException;

  /** Returns the node (at link level 1), or null. */
  LogicalNode readLogicalNode(long nodeId, int[] userDataCategories) throws LODNetworkException;

  LogicalLink readLogicalLink(long linkId, int[] userDataCategories) throws LODNetworkException;

  SpatialNode readSpatialNode(long nodeId, int[] userDataCategories) throws LODNetworkException;

  SpatialLink readSpatialLink(long linkId, int[] userDataCategories) throws LODNetworkException;

  LogicalPath readLogicalPath(long pathId, int[] userDataCategories) throws LODNetworkException;

  SpatialPath readSpatialPath(long pathId, int[] userDataCategories) throws LODNetworkException;

  /**
   * A heavy path carries its links and nodes as well as the path itself.
   */
  LogicalHeavyPath readLogicalHeavyPath(LogicalPath path, int[] userDataCategories) throws LODNetworkException;

  /**
   * This is the batch form of readLogicalHeavyPath.
   */
  LogicalHeavyPath[] readLogicalHeavyPaths(LogicalPath[] paths, int[] userDataCategories) throws LODNetworkException;

  /** Returns heavy paths with spatial links and nodes. */
  LogicalHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths, int[] userDataCategories) throws LODNetworkException;

  /**
   * Returns the sub-path together with its geometry.
   */
  SpatialSubPath readSpatialSubPath(LogicalSubPath subPath) throws LODNetworkException;

  SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] subPaths) throws LODNetworkException;

  /** Writes the path with a new id, and returns the id. */
  long writePath(LogicalPath path, String name, String type) throws LODNetworkException;

  /**
   * Writes the path under the given id; writePath(path, name, type) chooses a new id instead.
   */
  void writePath(LogicalPath path, long pathId, String name, String type) throws LODNetworkException;

  /** Writes the sub-path of the stored path with a new id, and returns the id. */
  long writeSubPath(LogicalSubPath subPath, long pathId, String name, String type) throws LODNetworkException;

  /**
   * Writes the sub-path under subPathId, as a sub-path of the stored path pathId.
   */
  void writeSubPath(LogicalSubPath subPath, long subPathId, long pathId, String name, String type) throws LODNetworkException;

  /**
   * Makes the paths and sub-paths written so far permanent.
   */
  void commit() throws LODNetworkException;

  /**
   * Discards the paths and sub-paths written since the last commit.
   */
  void rollback() throws LODNetworkException;

  /** Returns the number of connected components at the link level (-1 if unknown). */
  int readNumberOfConnectedComponents(int linkLevel) throws LODNetworkException;
}
