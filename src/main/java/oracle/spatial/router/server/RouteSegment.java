/*
 * Carries one driving direction of a route as a serializable value: its sequence number,
 * instruction text, distance, time and geometry. It can also hold a string of edge ids and nested
 * sub-segments. toString renders the segment with the unit names given, then each sub-segment on
 * its own indented line.
 */
package oracle.spatial.router.server;

import java.io.Serializable;

import oracle.spatial.router.util.JSDOGeometry;

/**
 *  A class for representing one driving direction (segment) of a route
 */
public class RouteSegment implements Serializable {
  static final long serialVersionUID = 8342765043183629321L;
  public int sequence;
  public String instruction;
  public double distance;
  public double time;
  public JSDOGeometry geometry = null;
  public String edgeIDs = null;
  /**
   * This stays null when the segment has no sub-segments, and toString checks for that before
   * recursing.
   */
  public RouteSegment[] subSegments = null;

  public RouteSegment(int sequence, String instruction, double distance, double time,
                      JSDOGeometry geometry) {
    this.sequence = sequence;
    this.instruction = instruction;
    this.distance = distance;
    this.time = time;
    this.geometry = geometry;
  }

  public RouteSegment(int sequence, String instruction, double distance, double time,
                      JSDOGeometry geometry, String edgeIDs, RouteSegment[] subSegments) {
    // This delegates to the five-argument constructor, so edgeIDs and subSegments are the only
    // fields set here.
    this(sequence, instruction, distance, time, geometry);
    this.edgeIDs = edgeIDs;
    this.subSegments = subSegments;
  }

  public String getInstruction() { return instruction; }
  public double getDistance() { return distance; }
  public double getTime() { return time; }
  public JSDOGeometry getGeometry() { return geometry; }
  public RouteSegment[] getSubSegments() { return subSegments; }

  public String toString(String distanceUnit, String timeUnit) {
    // Distance and time are rounded to two decimals, e.g. 3.14159 gives Math.round(314.159) /
    // 100.0 = 3.14.
    String s = sequence + ": " + instruction + " (" + Math.round(distance * 100) / 100.0 + " "
      + distanceUnit + ", " + Math.round(time * 100) / 100.0 + " " + timeUnit + ")";
    // Each sub-segment goes on a new line with six spaces of indent; deeper sub-segments get the
    // same six spaces, not more.
    if (subSegments != null)
      for (int i = 0; i < subSegments.length; i++)
        s += "\n      " + subSegments[i].toString(distanceUnit, timeUnit);
    return s;
  }
}
