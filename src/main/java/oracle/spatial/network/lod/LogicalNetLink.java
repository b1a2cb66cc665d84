package oracle.spatial.network.lod;

/**
 * A link inside a logical partition, with its end nodes.
 */
public interface LogicalNetLink extends LogicalLink {
  LogicalNetNode getStartNode();

  LogicalNetNode getEndNode();

  /**
   * Lets a user data IO attach user data read after the link was built.
   */
  void setCategorizedUserData(CategorizedUserData userData);
}
