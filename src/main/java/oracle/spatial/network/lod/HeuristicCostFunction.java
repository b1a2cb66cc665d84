package oracle.spatial.network.lod;

/**
 * An estimate of the cost between two points, used by A*; it must not
 * overestimate the real cost for the path to be the shortest.
 */
public interface HeuristicCostFunction {
  /**
   * Takes heavy points so the estimate can read their node or link objects.
   */
  public double getHeuristicCost(HeavyPointOnNet from, HeavyPointOnNet to);
}
