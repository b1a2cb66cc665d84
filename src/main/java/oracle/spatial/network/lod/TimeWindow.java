package oracle.spatial.network.lod;

/**
 * The earliest and latest arrival (cumulative time cost) at a location.
 */
public class TimeWindow {
  private double start;
  private double end;

  /**
   * TspTimeWindowConstraint treats both bounds as inside the window.
   */
  public TimeWindow(double start, double end) {
    this.start = start;
    this.end = end;
  }

  public double getStart() {
    return start;
  }

  public double getEnd() {
    return end;
  }
}
