package oracle.spatial.network.lod;

import java.util.HashSet;
import java.util.Set;

/**
 * Path built from its node ids, link ids and the costs at each node; a heavy
 * path also holds the link and node objects.
 */
public class LogicalPathImpl implements LogicalHeavyPath {
  /**
   * Stays 0 unless set by the second constructor or by setId.
   */
  private long id;
  private long[] nodeIds;
  private long[] linkIds;
  private double[][] costsToNode;
  private LogicalLink[] links;
  private LogicalNode[] nodes;

  /**
   * @param nodeIds     the k+1 node ids
   * @param linkIds     the k link ids, linkIds[i] joins nodeIds[i] and nodeIds[i+1]
   * @param costsToNode for each node the costs from the start node (costsToNode[0] all 0)
   */
  public LogicalPathImpl(long[] nodeIds, long[] linkIds, double[][] costsToNode) {
    this.nodeIds = nodeIds;
    this.linkIds = linkIds;
    this.costsToNode = costsToNode;
  }

  /** A path with the links and nodes of the given one. */
  public LogicalPathImpl(LogicalPath path, LogicalLink[] links, LogicalNode[] nodes) {
    // Costs are gathered node by node through getCostsToNode, so the given path must report costs
    // for each of its nodes.
    this(path.getNodeIds(), path.getLinkIds(), costs(path));
    this.id = path.getId();
    this.links = links;
    this.nodes = nodes;
  }

  private static double[][] costs(LogicalPath path) {
    double[][] c = new double[path.getNumberOfNodes()][];
    for (int i = 0; i < c.length; i++)
      c[i] = path.getCostsToNode(i);
    return c;
  }

  public long getId() { return id; }

  void setId(long id) { this.id = id; }

  public long[] getNodeIds() { return nodeIds; }

  public long[] getLinkIds() { return linkIds; }

  public int getNumberOfNodes() { return nodeIds.length; }

  public int getNumberOfLinks() { return linkIds.length; }

  public long getStartNodeId() { return nodeIds[0]; }

  public long getEndNodeId() { return nodeIds[nodeIds.length - 1]; }

  /**
   * A path of one node has no links; 0 then stands for no link.
   */
  public long getFirstLinkId() { return linkIds.length == 0 ? 0 : linkIds[0]; }

  public long getLastLinkId() { return linkIds.length == 0 ? 0 : linkIds[linkIds.length - 1]; }

  /**
   * The costs at the last node are the costs of the whole path; a copy is returned so callers
   * cannot change the stored costs.
   */
  public double[] getCosts() { return costsToNode[costsToNode.length - 1].clone(); }

  public double[] getCostsToNode(int nodeIndex) { return costsToNode[nodeIndex].clone(); }

  /**
   * False as soon as a node id repeats, so a path that returns to its start node is not simple.
   */
  public boolean isSimple() {
    Set<Long> seen = new HashSet<Long>();
    for (long n : nodeIds)
      if (!seen.add(n))
        return false;
    return true;
  }

  public LogicalLink[] getLinks() { return links; }

  public LogicalNode[] getNodes() { return nodes; }
}
