/*
 * Holds one node of a logical partition together with the links touching it. The in and out link
 * lists start empty and are filled only through the package-private addInLink and addOutLink,
 * which LogicalPartitionImpl.addLink calls. A bidirected link is therefore entered in both lists
 * of each of its end nodes. getOutLinks and getInLinks return a fresh array on each call, filtered
 * by the active flag on request.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

/**
 * Node of a logical partition; its geometry is set when it is read as a spatial node.
 */
public class LogicalNetNodeImpl implements LogicalNetNode, SpatialNode {
  private long id;
  private int partitionId;
  private double cost;
  private boolean active;
  private int maxLinkLevel;
  private CategorizedUserData userData;
  private JGeometry geometry;
  /**
   * Filled by LogicalPartitionImpl.addLink; a bidirected link leaving this node is listed here as
   * well as in outLinks.
   */
  private List<LogicalNetLink> inLinks;
  private List<LogicalNetLink> outLinks;

  /**
   * @param linkLevel the level of the partition the node is read in (not kept)
   * @param numInLinks, numOutLinks expected numbers of links (sizes only)
   */
  public LogicalNetNodeImpl(long id, int partitionId, int linkLevel, double cost, boolean active,
                            int maxLinkLevel, int numInLinks, int numOutLinks,
                            CategorizedUserData userData) {
    this.id = id;
    this.partitionId = partitionId;
    this.cost = cost;
    this.active = active;
    this.maxLinkLevel = maxLinkLevel;
    this.userData = userData;
    // The expected counts only size the lists; a negative count becomes 0, since ArrayList throws
    // on a negative capacity.
    inLinks = new ArrayList<LogicalNetLink>(Math.max(numInLinks, 0));
    outLinks = new ArrayList<LogicalNetLink>(Math.max(numOutLinks, 0));
  }

  public long getId() { return id; }

  public double getCost() { return cost; }

  public boolean isActive() { return active; }

  public int getMaxLinkLevel() { return maxLinkLevel; }

  public void setMaxLinkLevel(int maxLinkLevel) { this.maxLinkLevel = maxLinkLevel; }

  public int getPartitionId() { return partitionId; }

  public CategorizedUserData getCategorizedUserData() { return userData; }

  public void setCategorizedUserData(CategorizedUserData userData) { this.userData = userData; }

  public JGeometry getGeometry() { return geometry; }

  public void setGeometry(JGeometry geometry) { this.geometry = geometry; }

  public LogicalNetLink[] getOutLinks(boolean activeOnly) { return links(outLinks, activeOnly); }

  public LogicalNetLink[] getInLinks(boolean activeOnly) { return links(inLinks, activeOnly); }

  /**
   * Counts every out entry, including inactive links and bidirected links that end at this node,
   * so it can exceed getOutLinks(true).length.
   */
  public int getNumberOfOutLinks() { return outLinks.size(); }

  void addOutLink(LogicalNetLink link) { outLinks.add(link); }

  void addInLink(LogicalNetLink link) { inLinks.add(link); }

  /**
   * Builds a new array on each call, so callers may change it without touching the node's lists.
   * With activeOnly false it copies every entry in the order the links were added.
   */
  private static LogicalNetLink[] links(List<LogicalNetLink> list, boolean activeOnly) {
    List<LogicalNetLink> res = new ArrayList<LogicalNetLink>(list.size());
    for (LogicalNetLink l : list)
      if (!activeOnly || l.isActive())
        res.add(l);
    return res.toArray(new LogicalNetLink[res.size()]);
  }

  public String toString() { return "node " + id; }
}
