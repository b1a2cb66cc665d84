package oracle.spatial.network.lod;

/**
 * Reads (and writes) the user data of one category for a logical partition.
 */
public interface LODUserDataIO {
  /**
   * Fills the partition's nodes and links with this IO's category of user data.
   */
  void readUserData(LogicalPartition partition);

  void writeUserData(LogicalPartition partition);
}
