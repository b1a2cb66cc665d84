package oracle.spatial.network.lod;

/**
 * A* search: Dijkstra's search ordered by the cost so far plus the
 * heuristic cost to the nearest end point (forward) or from the nearest
 * start point (backward). The link level selector is reset with the start
 * and end points before each search.
 */
public class AStar extends Dijkstra {
  private HeuristicCostFunction heuristicCostFunction;

  public AStar(NetworkExplorer explorer, LinkCostCalculator[] linkCostCalculators,
               NodeCostCalculator[] nodeCostCalculators,
               HeuristicCostFunction heuristicCostFunction,
               LinkLevelSelector linkLevelSelector) {
    super(explorer, linkCostCalculators, nodeCostCalculators, linkLevelSelector);
    this.heuristicCostFunction = heuristicCostFunction;
  }

  protected void prepare(Search s, PointOnNet[] startPoints, PointOnNet[] endPoints)
    throws LODNetworkException {
    super.prepare(s, startPoints, endPoints);
    if (endPoints == null)
      return;
    // the nodes the search ends at: the nodes, or the ends of the links, of the other side
    PointOnNet[] others = s.forward ? endPoints : startPoints;
    java.util.List<HeavyPointOnNet> points = new java.util.ArrayList<HeavyPointOnNet>();
    for (PointOnNet p : others) {
      if (p.isNode()) {
        points.add(s.heavy(new PointOnNet[] { p })[0]);
        continue;
      }
      LogicalLink l = explorer.getLink(p.getLinkId(), s.categories);
      // A point on a link stands for both of the link's end nodes as targets.
      for (long id : new long[] { l.getStartNodeId(), l.getEndNodeId() })
        points.add(s.heavy(new PointOnNet[] { new PointOnNet(id) })[0]);
    }
    s.heuristicPoints = points.toArray(new HeavyPointOnNet[0]);
  }

  protected double heuristic(Search s, LogicalNetNode node) {
    // With no targets or no heuristic function the estimate is 0, and the search orders nodes as
    // plain Dijkstra does.
    if (s.heuristicPoints == null || heuristicCostFunction == null)
      return 0;
    // Estimates are cached per node id within the search, so each node's estimate is computed only
    // once.
    Double h = s.heuristics.get(node.getId());
    if (h == null) {
      HeavyPointOnNet here = new HeavyPointOnNet(node, node.getCategorizedUserData());
      // The estimate is the smallest over all targets; targets estimated at 5 and 8 give 5.
      h = Double.POSITIVE_INFINITY;
      for (HeavyPointOnNet p : s.heuristicPoints)
        h = Math.min(h, s.forward ? heuristicCostFunction.getHeuristicCost(here, p)
                                  : heuristicCostFunction.getHeuristicCost(p, here));
      s.heuristics.put(node.getId(), h);
    }
    return h;
  }
}
