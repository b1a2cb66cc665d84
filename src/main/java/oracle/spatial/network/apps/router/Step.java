package oracle.spatial.network.apps.router;

import oracle.spatial.geometry.JGeometry;

/**
 * One driving direction: the instruction, its distance and time (in the
 * units asked for), its geometry (null unless asked for) and edge ids.
 */
public class Step {

  private String instruction;
  private double distance;
  private double time;
  private JGeometry geometry;
  /**
   * Null when the segment listed no edge ids.
   */
  private long[] edgeIds;

  /**
   * Arrays and geometry are kept as passed. Distance and time are already in the units the route
   * was asked for.
   */
  public Step(String instruction, double distance, double time, JGeometry geometry, long[] edgeIds) {
    this.instruction = instruction;
    this.distance = distance;
    this.time = time;
    this.geometry = geometry;
    this.edgeIds = edgeIds;
  }

  public String getInstruction() {
    return instruction;
  }

  public double getDistance() {
    return distance;
  }

  public double getTime() {
    return time;
  }

  public JGeometry getGeometry() {
    return geometry;
  }

  public long[] getEdgeIds() {
    return edgeIds;
  }
}
