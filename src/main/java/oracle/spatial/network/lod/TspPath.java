package oracle.spatial.network.lod;

/**
 * A tour: the order of the location indices and the sub-paths between
 * consecutive stops.
 */
public class TspPath {
  private LogicalSubPath[] paths;
  private int[] tspOrder;

  public TspPath(LogicalSubPath[] paths, int[] tspOrder) {
    this.paths = paths;
    this.tspOrder = tspOrder;
  }

  public LogicalSubPath[] getPaths() {
    return paths;
  }

  public int[] getTspOrder() {
    return tspOrder;
  }

  /**
   * Returns the total costs of the tour, one value per cost component.
   */
  public double[] getCosts() {
    // Starts empty and widens to the longest cost array seen; shorter arrays add only to the
    // leading components.
    double[] costs = new double[0];
    for (int i = 0; paths != null && i < paths.length; i++) {
      // A leg without a path adds nothing, so the totals cover only the legs that were found.
      if (paths[i] == null)
        continue;
      double[] c = paths[i].getCosts();
      if (costs.length < c.length)
        costs = java.util.Arrays.copyOf(costs, c.length);
      for (int j = 0; j < c.length; j++)
        costs[j] += c[j];
    }
    return costs;
  }
}
