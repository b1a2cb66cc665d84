package oracle.spatial.network.lod;

/**
 * The tour handed to a TspConstraint: the order of the location indices and
 * the cumulative costs on arrival at each location.
 */
public class TspAnalysisInfo {
  private double[][] tspCosts;
  private int[] tspOrder;

  public TspAnalysisInfo(int numberOfLocations) {
    // There is one slot per location index; a location that is never set stays null.
    tspCosts = new double[numberOfLocations][];
  }

  /**
   * The index is the location index, not the position in the tour.
   */
  public void setTspCosts(int location, double[] cumulativeCosts) {
    tspCosts[location] = cumulativeCosts;
  }

  public double[] getTspCosts(int location) {
    return tspCosts[location];
  }

  public void setTspOrder(int[] order) {
    tspOrder = order;
  }

  public int[] getTspOrder() {
    return tspOrder;
  }
}
