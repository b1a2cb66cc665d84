package oracle.spatial.network.lod;

/**
 * A node inside a logical partition, with its links. Out links are the links
 * leaving the node plus the bidirected links ending at it; in links the links
 * ending at it plus the bidirected links leaving it.
 */
public interface LogicalNetNode extends LogicalNode {
  /** Returns the links out of the node (only the active ones if activeOnly). */
  LogicalNetLink[] getOutLinks(boolean activeOnly);

  /** Returns the links into the node (only the active ones if activeOnly). */
  LogicalNetLink[] getInLinks(boolean activeOnly);

  int getNumberOfOutLinks();

  /**
   * Lets a user data IO attach a holder when the node has none yet.
   */
  void setCategorizedUserData(CategorizedUserData userData);
}
