package oracle.spatial.network.lod;

/**
 * Each location i with a time window must be reached, measured by cost
 * component timeCostIndex from the start of the tour, within timeWindows[i].
 */
public class TspTimeWindowConstraint implements TspConstraint {
  private TimeWindow[] timeWindows;
  private int timeCostIndex;

  public TspTimeWindowConstraint(TimeWindow[] timeWindows, int timeCostIndex) {
    this.timeWindows = timeWindows;
    this.timeCostIndex = timeCostIndex;
  }

  public TimeWindow[] getTimeWindows() {
    return timeWindows;
  }

  public int getTimeCostIndex() {
    return timeCostIndex;
  }

  public boolean isSatisfied(TspAnalysisInfo info) {
    // timeWindows is indexed by location index, not by position in the tour.
    for (int i = 0; i < timeWindows.length; i++) {
      if (timeWindows[i] == null || info.getTspCosts(i) == null)
        continue;
      // The arrival time is the cumulative cost at the location; timeCostIndex must lie within
      // that array.
      double t = info.getTspCosts(i)[timeCostIndex];
      // Both bounds count as inside: a window [10, 20] accepts 10 and 20.
      if (t < timeWindows[i].getStart() || t > timeWindows[i].getEnd())
        return false;
    }
    return true;
  }

  public void reset() {
  }

  public void setNetworkAnalyst(NetworkAnalyst analyst) {
  }
}
