/*
 * Checks a tour order against one precedence rule between two location indices.
 */
package oracle.spatial.network.lod;

/**
 * Location before must be visited before location after.
 */
public class TspOrderConstraint implements TspConstraint {
  private int before;
  private int after;

  public TspOrderConstraint(int before, int after) {
    this.before = before;
    this.after = after;
  }

  public int getBefore() {
    return before;
  }

  public int getAfter() {
    return after;
  }

  /**
   * Scans the order from the start, and whichever of before or after appears first decides the
   * result. Example: with order {2,0,1}, before 0 and after 1, it returns true. If neither index
   * appears, the constraint fails.
   */
  public boolean isSatisfied(TspAnalysisInfo info) {
    int[] order = info.getTspOrder();
    for (int i = 0; i < order.length; i++) {
      if (order[i] == before)
        return true;
      if (order[i] == after)
        return false;
    }
    return false;
  }

  public void reset() {
  }

  public void setNetworkAnalyst(NetworkAnalyst analyst) {
  }
}
