/*
 * Describes a stretch of a reference path from a fraction along one link to a fraction along
 * another. When no costs are given, they are interpolated linearly from the costs at the reference
 * path's nodes. getCostsToNode measures node costs from the sub-path's start point. The helpers
 * compute in place on the arrays that getCostsToNode returns.
 */
package oracle.spatial.network.lod;

/**
 * Sub-path of a reference path.
 */
public class LogicalSubPathImpl implements LogicalSubPath {
  private long id;
  private LogicalPath path;
  private int startLinkIndex;
  private double startPercentage;
  private int endLinkIndex;
  private double endPercentage;
  private double[] costs;

  /**
   * @param costs the costs of the sub-path; null to interpolate them from the
   *              costs at the nodes of the reference path
   */
  public LogicalSubPathImpl(LogicalPath referencePath, int startLinkIndex, double startPercentage,
                            int endLinkIndex, double endPercentage, double[] costs) {
    this.path = referencePath;
    this.startLinkIndex = startLinkIndex;
    this.startPercentage = startPercentage;
    this.endLinkIndex = endLinkIndex;
    this.endPercentage = endPercentage;
    // Example: node costs 0, 10, 30, 50 with start at link 0, fraction 0.5 and end at link 2,
    // fraction 0.25. The start cost is 5, the end cost is 30 + 0.25 * 20 = 35, so the cost is 30.
    this.costs = costs != null ? costs : subtract(costsAt(endLinkIndex, endPercentage), costsAt(startLinkIndex, startPercentage));
  }

  /** Costs from the start of the reference path to a point on the link at the index. */
  private double[] costsAt(int linkIndex, double percentage) {
    // An index before the first link clamps to the start node's costs and one past the last link
    // to the end node's; the percentage is then ignored.
    if (linkIndex < 0 || linkIndex >= path.getNumberOfLinks())
      return path.getCostsToNode(linkIndex < 0 ? 0 : path.getNumberOfNodes() - 1);
    double[] a = path.getCostsToNode(linkIndex), b = path.getCostsToNode(linkIndex + 1);
    // This writes into the array from getCostsToNode, which LogicalPathImpl returns as a copy; for
    // link 1 at 0.25 in the example, 10 + 0.25 * 20 = 15.
    for (int i = 0; i < a.length; i++)
      a[i] += percentage * (b[i] - a[i]);
    return a;
  }

  /**
   * Subtracts element by element into a and returns it; b must be at least as long as a.
   */
  private static double[] subtract(double[] a, double[] b) {
    for (int i = 0; i < a.length; i++)
      a[i] -= b[i];
    return a;
  }

  public long getId() { return id; }

  void setId(long id) { this.id = id; }

  public LogicalPath getReferencePath() { return path; }

  public LogicalLightPath getReferenceLightPath() { return path; }

  public int getStartLinkIndex() { return startLinkIndex; }

  public double getStartPercentage() { return startPercentage; }

  public int getEndLinkIndex() { return endLinkIndex; }

  public double getEndPercentage() { return endPercentage; }

  /**
   * Returns a copy so callers cannot change the stored costs.
   */
  public double[] getCosts() { return costs.clone(); }

  public double[] getCostsToNode(int nodeIndex) {
    // Nodes before the start point get negative costs; with the example's start cost of 5, node 0
    // gives -5 and node 2 gives 25.
    return subtract(path.getCostsToNode(nodeIndex), costsAt(startLinkIndex, startPercentage));
  }

  public boolean isFullPath() {
    // The comparisons are exact doubles, so a start of 0.0000001 or an end of 0.9999999 is not a
    // full path.
    return startLinkIndex == 0 && startPercentage == 0 && endPercentage == 1
      && endLinkIndex == path.getNumberOfLinks() - 1;
  }
}
