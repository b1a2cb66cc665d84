package oracle.spatial.network.lod;

/**
 * A point of the network: a node, or a point at a percentage (0..1) along a link.
 */
public class PointOnNet {
  private long nodeId;
  private long linkId;
  private double percentage;
  private boolean isNode;
  private UserData userData;

  /** A node. */
  public PointOnNet(long nodeId) {
    // linkId and percentage stay 0, which is why getPercentage gives 0 for a node.
    this.nodeId = nodeId;
    this.isNode = true;
  }

  /** A point at the percentage along the link. */
  public PointOnNet(long linkId, double percentage) {
    this(linkId, percentage, null);
  }

  public PointOnNet(long linkId, double percentage, UserData userData) {
    // nodeId stays 0 and isNode stays false; the percentage is stored as given.
    this.linkId = linkId;
    this.percentage = percentage;
    this.userData = userData;
  }

  public boolean isNode() { return isNode; }

  public boolean isPointOnLink() { return !isNode; }

  public long getNodeId() { return nodeId; }

  public long getLinkId() { return linkId; }

  /** Returns the percentage along the link (0 for a node). */
  public double getPercentage() { return percentage; }

  public UserData getUserData() { return userData; }

  public void setUserData(UserData userData) { this.userData = userData; }

  public String toString() {
    return isNode ? "node " + nodeId : "link " + linkId + " at " + percentage;
  }
}
