/*
 * Holds one link of a logical partition as fields set at construction. The start and end node ids
 * are read through the node objects rather than stored, so both nodes must be non-null before
 * getStartNodeId, getEndNodeId or toString is called. The geometry stays null until setGeometry is
 * called, and LogicalPartitionImpl.addLink registers the link in its end nodes' link lists.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * Link of a logical partition; its geometry is set when it is read as a spatial link.
 */
public class LogicalNetLinkImpl implements LogicalNetLink, SpatialLink {
  private long id;
  private int level;
  private LogicalNetNode startNode;
  private LogicalNetNode endNode;
  private double cost;
  private boolean bidirected;
  private boolean active;
  private CategorizedUserData userData;
  /**
   * Null until setGeometry is called; the constructors never set it.
   */
  private JGeometry geometry;

  public LogicalNetLinkImpl(long id, int level, LogicalNetNode startNode, LogicalNetNode endNode,
                            double cost, boolean bidirected, boolean active,
                            CategorizedUserData userData) {
    this.id = id;
    this.level = level;
    this.startNode = startNode;
    this.endNode = endNode;
    this.cost = cost;
    this.bidirected = bidirected;
    this.active = active;
    this.userData = userData;
  }

  /** @param partitionId the partition the link is read in (not kept) */
  public LogicalNetLinkImpl(long id, int partitionId, int level, LogicalNetNode startNode,
                            LogicalNetNode endNode, double cost, boolean bidirected,
                            boolean active, CategorizedUserData userData) {
    // The partition id is dropped here, so the link keeps only its level and no partition.
    this(id, level, startNode, endNode, cost, bidirected, active, userData);
  }

  public long getId() { return id; }

  /**
   * Reads the id from the node object, so a null start node throws here.
   */
  public long getStartNodeId() { return startNode.getId(); }

  public long getEndNodeId() { return endNode.getId(); }

  public LogicalNetNode getStartNode() { return startNode; }

  public LogicalNetNode getEndNode() { return endNode; }

  public double getCost() { return cost; }

  public int getLevel() { return level; }

  public boolean isActive() { return active; }

  public boolean isBidirected() { return bidirected; }

  public CategorizedUserData getCategorizedUserData() { return userData; }

  public void setCategorizedUserData(CategorizedUserData userData) { this.userData = userData; }

  public JGeometry getGeometry() { return geometry; }

  public void setGeometry(JGeometry geometry) { this.geometry = geometry; }

  /**
   * For example, link 7 from node 3 to node 5 prints as "link 7 (3->5)".
   */
  public String toString() { return "link " + id + " (" + getStartNodeId() + "->" + getEndNodeId() + ")"; }
}
