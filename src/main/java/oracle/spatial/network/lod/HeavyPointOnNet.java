package oracle.spatial.network.lod;

/**
 * A point of the network with its node or link object.
 */
public class HeavyPointOnNet extends PointOnNet {
  private LogicalNode node;
  private LogicalLink link;
  private CategorizedUserData categorizedUserData;

  /**
   * The node must not be null; its id becomes the point's id and the link stays null.
   */
  public HeavyPointOnNet(LogicalNode node, CategorizedUserData userData) {
    super(node.getId());
    this.node = node;
    this.categorizedUserData = userData;
  }

  /**
   * The link must not be null; the node stays null.
   */
  public HeavyPointOnNet(LogicalLink link, double percentage, CategorizedUserData userData) {
    super(link.getId(), percentage);
    this.link = link;
    this.categorizedUserData = userData;
  }

  /** Returns the node (null for a point on a link). */
  public LogicalNode getNode() { return node; }

  /** Returns the link (null for a node). */
  public LogicalLink getLink() { return link; }

  public CategorizedUserData getCategorizedUserData() { return categorizedUserData; }
}
