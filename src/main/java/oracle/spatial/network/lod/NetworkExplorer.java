package oracle.spatial.network.lod;

/**
 * Navigates the network read by a NetworkIO: a node is taken from its own
 * partition at the link level, where it holds all its links of that level
 * or higher.
 */
public class NetworkExplorer {
  /** The search follows the travel direction (current node to next node). */
  public static final int DIRECTION_FORWARD = 1;
  /** The search goes against the travel direction (next node to current node). */
  public static final int DIRECTION_BACKWARD = 2;

  private NetworkIO networkIO;

  public NetworkExplorer(NetworkIO networkIO) {
    this.networkIO = networkIO;
  }

  /**
   * Any value other than DIRECTION_BACKWARD is taken as forward and reversed to backward.
   */
  public static int getReverseDirection(int direction) {
    return direction == DIRECTION_BACKWARD ? DIRECTION_FORWARD : DIRECTION_BACKWARD;
  }

  /**
   * Returns the node with all its links of the link level or higher, or null
   * if the node is not in the network at that level.
   */
  public LogicalNetNode getNetNode(long nodeId, int linkLevel, int[] userDataCategories)
    throws LODNetworkException {
    int pid;
    try {
      pid = networkIO.readNodePartitionId(nodeId, linkLevel);
    } catch (LODNetworkException e) {
      // A failure with a cause is passed on; one without a cause means the node is not at this
      // level.
      if (e.getCause() != null)
        throw e;
      return null;
    }
    return networkIO.readLogicalPartition(pid, linkLevel, userDataCategories, null, true).getNode(nodeId);
  }

  /**
   * Returns the link as stored with its start node at the link level, or null.
   */
  public LogicalNetLink getNetLink(long linkId, int linkLevel, int[] userDataCategories)
    throws LODNetworkException {
    // Read without user data only to find its start node.
    LogicalLink l = networkIO.readLogicalLink(linkId, null);
    if (l == null)
      return null;
    LogicalNetNode start = getNetNode(l.getStartNodeId(), linkLevel, userDataCategories);
    // Null when the start node is missing at the level or the link is not among its out links.
    return start == null ? null : find(start.getOutLinks(false), linkId);
  }

  /** The link of the id among the links, or null. */
  static LogicalNetLink find(LogicalNetLink[] links, long id) {
    // Linear scan; the first link with the id wins.
    for (LogicalNetLink l : links)
      if (l.getId() == id)
        return l;
    return null;
  }

  public LogicalNode getNode(long nodeId, int[] userDataCategories) throws LODNetworkException {
    // Always at link level 1.
    return getNetNode(nodeId, 1, userDataCategories);
  }

  public LogicalLink getLink(long linkId, int[] userDataCategories) throws LODNetworkException {
    return networkIO.readLogicalLink(linkId, userDataCategories);
  }
}
