package oracle.spatial.network;

/** Stop watch: each deltaDuration() gives the time since the previous call (or since creation). */
public class NDMTimer
{
  /**
   * Set at creation, so the first delta is measured from construction.
   */
  private long last = System.currentTimeMillis();

  public String deltaDuration()
  {
    long now = System.currentTimeMillis();
    long delta = now - last;
    last = now;
    return delta + " ms";
  }
}
