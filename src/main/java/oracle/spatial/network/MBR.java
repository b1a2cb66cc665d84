package oracle.spatial.network;

/** A minimum bounding rectangle: its lower and upper corners (see NetworkFactory.createMBR). */
public class MBR
{
  /**
   * The arrays are kept as passed, not copied, so later changes to them show here.
   */
  private final double[] lower, upper;

  MBR(double[] lower, double[] upper)
  {
    this.lower = lower;
    this.upper = upper;
  }
}
