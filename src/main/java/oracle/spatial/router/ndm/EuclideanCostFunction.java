/*
 * Estimates the remaining A* cost from the straight-line distance between two points. Coordinates
 * come from node user data, and a point on a link is placed by linear interpolation between the
 * link's end nodes. When either point's coordinates are unknown, the estimate falls back to 0.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.HeavyPointOnNet;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNode;

/**
 * A* heuristic: the straight line distance between two points, from the
 * node coordinates (user data category 0), divided by the maximum speed
 * limit (m/s) when one is given (fastest routes, cost in seconds).
 */
public class EuclideanCostFunction implements HeuristicCostFunction {
  private static final int USER_DATA_CATEGORY_DEFAULT = 0;
  private static final int USER_DATA_INDEX_X = 0;
  private static final int USER_DATA_INDEX_Y = 1;

  /**
   * This is the divisor of the distance; the default of 1 leaves the estimate as a plain distance.
   */
  private double maxSpeed = 1;

  public EuclideanCostFunction() {
  }

  public EuclideanCostFunction(short maxSpeedLimit) {
    // Example: a distance of 1000 with maxSpeedLimit 25 gives an estimate of 40.
    this.maxSpeed = maxSpeedLimit;
  }

  public double getHeuristicCost(HeavyPointOnNet from, HeavyPointOnNet to) {
    double[] p = coordinates(from), q = coordinates(to);
    if (p == null || q == null)
      return 0;
    return distance(p[0], p[1], q[0], q[1]) / maxSpeed;
  }

  protected double distance(double x1, double y1, double x2, double y2) {
    // Math.hypot avoids overflow and underflow of the intermediate squares.
    return Math.hypot(x2 - x1, y2 - y1);
  }

  // the point's coordinates, interpolated along its link; null if unknown
  private static double[] coordinates(HeavyPointOnNet point) {
    // A point at a node uses the node's coordinates directly.
    if (point.getNode() != null)
      return coordinates(point.getNode());
    // instanceof also rejects a null link, so a point with neither a node nor a LogicalNetLink
    // yields null.
    if (!(point.getLink() instanceof LogicalNetLink))
      return null;
    LogicalNetLink link = (LogicalNetLink) point.getLink();
    double[] s = coordinates(link.getStartNode()), e = coordinates(link.getEndNode());
    if (s == null || e == null)
      return null;
    double pct = point.getPercentage();
    // Example: start (0,0), end (10,20) and percentage 0.25 give (2.5, 5).
    return new double[] {s[0] + pct * (e[0] - s[0]), s[1] + pct * (e[1] - s[1])};
  }

  private static double[] coordinates(LogicalNode node) {
    CategorizedUserData cud = node == null ? null : node.getCategorizedUserData();
    if (cud == null || cud.getUserData(USER_DATA_CATEGORY_DEFAULT) == null)
      return null;
    // The casts require category 0 to hold Double values at indexes 0 and 1.
    return new double[] {(Double) cud.getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X),
                         (Double) cud.getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)};
  }
}
