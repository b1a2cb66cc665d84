package oracle.spatial.network.lod;

/**
 * A node reached by a search, with the link and the visited node it was
 * reached from (in search order) and its costs from the start.
 */
public class VisitedNode {
  final LogicalNetNode node;
  /**
   * Following prevNode leads back toward the start in search order.
   */
  final VisitedNode prevNode;
  final LogicalNetLink prevLink;
  /**
   * Costs are cumulative from the start, one value per cost component.
   */
  final double[] costs;
  /** full costs of prevLink, and the costs of passing the previous node */
  final double[] linkCosts;
  final double[] passCosts;
  /** for a start on a link: the part of prevLink travelled, and where the point lies along the path */
  double fraction, pct;
  double key;
  boolean dead;

  VisitedNode(LogicalNetNode node, VisitedNode prevNode, LogicalNetLink prevLink,
              double[] costs, double[] linkCosts, double[] passCosts) {
    this.node = node;
    this.prevNode = prevNode;
    this.prevLink = prevLink;
    this.costs = costs;
    this.linkCosts = linkCosts;
    this.passCosts = passCosts;
  }

  public long getId() {
    return node.getId();
  }

  /** Returns the id of the link this node was reached by (0 at a start node). */
  public long getPrevLink() {
    return prevLink == null ? 0 : prevLink.getId();
  }

  public VisitedNode getPrevNode() {
    return prevNode;
  }
}
