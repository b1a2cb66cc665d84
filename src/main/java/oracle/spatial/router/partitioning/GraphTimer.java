package oracle.spatial.router.partitioning;

/**
 * Wall clock timer of the partitioning programs, in seconds.
 */
class GraphTimer
{
  /**
   * These are millisecond readings divided by 1000.0, so 1500 ms reads as 1.5 seconds.
   */
  private long gt_start = System.currentTimeMillis();
  private long gt_last = gt_start;

  /** Seconds since the timer was created or reset. */
  public double duration()
  {
    return (System.currentTimeMillis() - gt_start) / 1000.0;
  }

  /** Seconds since the last call of deltaDuration (or the start). */
  public double deltaDuration()
  {
    long now = System.currentTimeMillis();
    double delta = (now - gt_last) / 1000.0;
    gt_last = now;
    return delta;
  }

  public void reset()
  {
    // Resets both marks, so deltaDuration also counts from here.
    gt_start = gt_last = System.currentTimeMillis();
  }
}
