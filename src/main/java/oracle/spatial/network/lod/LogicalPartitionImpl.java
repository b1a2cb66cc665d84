/*
 * Keeps one partition's nodes, their partition ids and its links in insertion-ordered maps keyed
 * by id. addNode and addLink fill it, and addLink also wires each link into its end nodes' in and
 * out lists. A link's end nodes should therefore be the objects this partition holds. The
 * partition id stored for each node is what separates internal nodes from external boundary nodes.
 */
package oracle.spatial.network.lod;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Logical partition kept in hash maps.
 */
public class LogicalPartitionImpl implements LogicalPartition {
  private String networkName;
  private int partitionId;
  private int linkLevel;
  /**
   * LinkedHashMap, so getNodes and getLinks return entries in the order they were first added.
   */
  private Map<Long, LogicalNetNode> nodes = new LinkedHashMap<Long, LogicalNetNode>();
  private Map<Long, Integer> nodePartitionIds = new LinkedHashMap<Long, Integer>();
  private Map<Long, LogicalNetLink> links = new LinkedHashMap<Long, LogicalNetLink>();
  private Set<Integer> userDataCategories = new HashSet<Integer>();

  public LogicalPartitionImpl(String networkName, int partitionId, int linkLevel) {
    this.networkName = networkName;
    this.partitionId = partitionId;
    this.linkLevel = linkLevel;
  }

  public String getNetworkName() { return networkName; }

  public int getPartitionId() { return partitionId; }

  public int getLinkLevel() { return linkLevel; }

  /** Adds a node; partitionId is the node's partition (this one for internal nodes). */
  public void addNode(LogicalNetNode node, int partitionId) {
    // A second node with the same id replaces the first and its partition id, but keeps the first
    // one's position in the order.
    nodes.put(node.getId(), node);
    nodePartitionIds.put(node.getId(), partitionId);
  }

  /** Adds a link and registers it with its end nodes (both ways when bidirected). */
  public void addLink(LogicalNetLink link) {
    // Adding a link id twice keeps one map entry, but the lines below append it to the node lists
    // again.
    links.put(link.getId(), link);
    LogicalNetNode s = link.getStartNode(), e = link.getEndNode();
    // Only LogicalNetNodeImpl ends are wired; ends of any other node type get no link entries. For
    // a bidirected link 3->5, node 3 and node 5 each list it as both out and in link.
    if (s instanceof LogicalNetNodeImpl) {
      ((LogicalNetNodeImpl)s).addOutLink(link);
      if (link.isBidirected())
        ((LogicalNetNodeImpl)s).addInLink(link);
    }
    if (e instanceof LogicalNetNodeImpl) {
      ((LogicalNetNodeImpl)e).addInLink(link);
      if (link.isBidirected())
        ((LogicalNetNodeImpl)e).addOutLink(link);
    }
  }

  public LogicalNetNode getNode(long nodeId) { return nodes.get(nodeId); }

  public LogicalNetLink getLink(long linkId) { return links.get(linkId); }

  public LogicalNetNode[] getNodes() { return nodes.values().toArray(new LogicalNetNode[nodes.size()]); }

  public LogicalNetLink[] getLinks() { return links.values().toArray(new LogicalNetLink[links.size()]); }

  public int getNodePartitionId(long nodeId) {
    Integer pid = nodePartitionIds.get(nodeId);
    // Unboxes the stored id; an absent node gives -1.
    return pid == null ? -1 : pid;
  }

  /**
   * A node is internal only when it was added with this partition's own id; external boundary
   * nodes carry another id.
   */
  public boolean isInternalNode(long nodeId) { return getNodePartitionId(nodeId) == partitionId; }

  public boolean isUserDataCategoryLoaded(int category) { return userDataCategories.contains(category); }

  public void addUserDataCategory(int category) { userDataCategories.add(category); }
}
