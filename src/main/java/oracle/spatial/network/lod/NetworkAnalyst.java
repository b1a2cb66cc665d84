package oracle.spatial.network.lod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.JGeometryUtility;

/**
 * The analyses on a network read through a NetworkIO. Every analysis consults
 * the constraint at each link transition and costs the links and nodes with
 * the link and node cost calculators set here (by default the link cost and
 * the node cost of the network; the i-th node cost calculator goes with the
 * i-th link cost calculator, the first cost is the one minimized).
 */
public class NetworkAnalyst {
  /**
   * At or below LOW the polygon is a convex hull, above it concave, and at HIGHEST or above the
   * tightest concave hull.
   */
  public static final int ACCURACY_LEVEL_LOW = 2;
  public static final int ACCURACY_LEVEL_MEDIUM = 3;
  public static final int ACCURACY_LEVEL_HIGHEST = 5;
  /**
   * Any value other than DEPTH_FIRST_SEARCH searches breadth first.
   */
  public static final int BREADTH_FIRST_SEARCH = 0;
  public static final int DEPTH_FIRST_SEARCH = 1;
  private static final double HULL_TOLERANCE = 1e-8;

  /**
   * Default cost: the link's stored cost; it needs no user data categories.
   */
  private static final LinkCostCalculator LINK_COST = new LinkCostCalculator() {
    public double getLinkCost(LODAnalysisInfo info) {
      return info.getNextLink().getCost();
    }

    public int[] getUserDataCategories() {
      return null;
    }
  };

  private NetworkIO networkIO;
  private NetworkExplorer networkExplorer;
  /**
   * Parallel arrays: the i-th node cost calculator goes with the i-th link cost calculator.
   */
  private LinkCostCalculator[] linkCostCalculators = { LINK_COST };
  private NodeCostCalculator[] nodeCostCalculators = { DefaultNodeCostCalculator.getNodeCostCalculator() };

  public NetworkAnalyst(NetworkIO networkIO) {
    this.networkIO = networkIO;
    networkExplorer = new NetworkExplorer(networkIO);
  }

  public NetworkExplorer getNetworkExplorer() {
    return networkExplorer;
  }

  /**
   * Only the first calculator, the one minimized.
   */
  public LinkCostCalculator getLinkCostCalculator() {
    return linkCostCalculators[0];
  }

  /**
   * Replaces all link cost calculators with this one.
   */
  public void setLinkCostCalculator(LinkCostCalculator calculator) {
    linkCostCalculators = new LinkCostCalculator[] { calculator };
  }

  public LinkCostCalculator[] getLinkCostCalculators() {
    // The array itself; changes to it apply to later analyses.
    return linkCostCalculators;
  }

  public void setLinkCostCalculators(LinkCostCalculator[] calculators) {
    linkCostCalculators = calculators;
  }

  public NodeCostCalculator[] getNodeCostCalculators() {
    return nodeCostCalculators;
  }

  /**
   * A fresh Dijkstra for each analysis, so it uses the calculators set at the time of the call.
   */
  private Dijkstra dijkstra(int linkLevel) {
    Dijkstra d = new Dijkstra(networkExplorer, linkCostCalculators, nodeCostCalculators, null);
    d.linkLevel = linkLevel;
    return d;
  }

  /**
   * Returns the shortest path from one of the start points to one of the end
   * points on the links of the link level or higher, or null.
   */
  public LogicalSubPath shortestPathDijkstra(PointOnNet[] startPoints, PointOnNet[] endPoints,
                                             int linkLevel, LODNetworkConstraint constraint)
    throws LODNetworkException {
    return dijkstra(linkLevel).shortestPath(startPoints, endPoints, constraint,
                                            NetworkExplorer.DIRECTION_FORWARD);
  }

  public LogicalSubPath shortestPath(PointOnNet[] startPoints, PointOnNet[] endPoints,
                                     LODNetworkConstraint constraint, ShortestPath algorithm)
    throws LODNetworkException {
    return algorithm.shortestPath(startPoints, endPoints, constraint,
                                  NetworkExplorer.DIRECTION_FORWARD);
  }

  /**
   * A* shortest path with the heuristic cost function; the link level
   * selector decides which links the search may take.
   */
  public LogicalSubPath shortestPathAStar(PointOnNet[] startPoints, PointOnNet[] endPoints,
                                          LODNetworkConstraint constraint,
                                          HeuristicCostFunction heuristicCostFunction,
                                          LinkLevelSelector linkLevelSelector)
    throws LODNetworkException {
    return new AStar(networkExplorer, linkCostCalculators, nodeCostCalculators,
                     heuristicCostFunction, linkLevelSelector)
      .shortestPath(startPoints, endPoints, constraint, NetworkExplorer.DIRECTION_FORWARD);
  }

  public TspPath tsp(PointOnNet[][] locations, TSP.TourFlag tourFlag,
                     LODNetworkConstraint constraint, TSP tspAlgorithm)
    throws LODNetworkException {
    tspAlgorithm.setNetworkAnalyst(this);
    return tspAlgorithm.tspPath(locations, tourFlag, constraint, null);
  }

  /**
   * The k shortest loopless paths, by the given algorithm or else by Yen's:
   * each further path leaves an earlier one at one of its nodes (the spur
   * node) over a link none of the earlier paths with the same beginning took.
   */
  public LogicalSubPath[] kShortestPaths(PointOnNet[] startPoints, PointOnNet[] endPoints, int k,
                                         LODNetworkConstraint constraint, KShortestPaths algorithm)
    throws LODNetworkException {
    // A given algorithm does the whole job; the code below runs only without one.
    if (algorithm != null)
      return algorithm.kShortestPaths(startPoints, endPoints, k, constraint, NetworkExplorer.DIRECTION_FORWARD);
    List<LogicalSubPath> found = new ArrayList<LogicalSubPath>(), candidates = new ArrayList<LogicalSubPath>();
    // All searches here use link level 1.
    LogicalSubPath path = shortestPathDijkstra(startPoints, endPoints, 1, constraint);
    // Ends with k paths found, or earlier when no candidate is left; k of 0 or less gives an empty
    // array.
    while (path != null && found.size() < k) {
      found.add(path);
      LogicalPath ref = path.getReferencePath();
      long[] nodes = ref.getNodeIds(), links = ref.getLinkIds();
      // Every node of the last path except its end node serves in turn as the spur node i.
      for (int i = 0; i < links.length; i++) {
        Set<List<Long>> banned = new HashSet<List<Long>>();
        for (LogicalSubPath p : found) {
          LogicalPath r = p.getReferencePath();
          // Each earlier path that shares the first i links (for i == 0, the same start node) bans
          // its i-th link out of node i, so the spur must leave there differently.
          if (r.getNumberOfLinks() > i && Arrays.equals(Arrays.copyOf(r.getLinkIds(), i), Arrays.copyOf(links, i))
              && (i > 0 || r.getNodeIds()[0] == nodes[0]))
            banned.add(List.of(r.getNodeIds()[i], r.getLinkIds()[i]));
        }
        // The nodes before the spur node may not be entered again, which keeps the joined path
        // loopless.
        Set<Long> root = new HashSet<Long>();
        for (int j = 0; j < i; j++)
          root.add(nodes[j]);
        LODNetworkConstraint ban = new Ban(banned, root);
        // With i == 0 the spur starts from all the original start points, so it may begin at a
        // different one.
        LogicalSubPath spur = shortestPathDijkstra(i == 0 ? startPoints : new PointOnNet[] { new PointOnNet(nodes[i]) },
                                                   endPoints, 1, constraint == null ? ban :
                                                   ConstraintOperator.and(new LODNetworkConstraint[] { constraint, ban }));
        if (spur == null)
          continue;
        LogicalSubPath total = i == 0 ? spur : join(path, i, spur);
        // A candidate equal to a found path or an earlier candidate is dropped.
        boolean known = false;
        for (LogicalSubPath p : found)
          known |= same(p, total);
        for (LogicalSubPath p : candidates)
          known |= same(p, total);
        if (!known)
          candidates.add(total);
      }
      // The candidate with the lowest first cost becomes the next path; on a tie the earliest
      // added wins.
      path = null;
      for (LogicalSubPath c : candidates)
        if (path == null || c.getCosts()[0] < path.getCosts()[0])
          path = c;
      candidates.remove(path);
    }
    return found.toArray(new LogicalSubPath[0]);
  }

  /**
   * Compares link ids and start and end percentages only.
   */
  private static boolean same(LogicalSubPath a, LogicalSubPath b) {
    return Arrays.equals(a.getReferencePath().getLinkIds(), b.getReferencePath().getLinkIds()) &&
      a.getStartPercentage() == b.getStartPercentage() && a.getEndPercentage() == b.getEndPercentage();
  }

  /** The path up to its node i followed by the spur path from that node. */
  private LogicalSubPath join(LogicalSubPath path, int i, LogicalSubPath spur) {
    // Example: i = 2 and a spur of 4 nodes give 6 nodes and 5 links; nodes 0 to 2 come from the
    // path, nodes 3 to 5 are spur nodes 1 to 3, since spur node 0 is path node 2.
    LogicalPath r = path.getReferencePath(), s = spur.getReferencePath();
    int n = s.getNumberOfNodes();
    long[] nodes = new long[i + n], links = new long[i + n - 1];
    double[][] costs = new double[i + n][];
    for (int j = 0; j < i + n; j++) {
      nodes[j] = j <= i ? r.getNodeIds()[j] : s.getNodeIds()[j - i];
      if (j < i + n - 1)
        links[j] = j < i ? r.getLinkIds()[j] : s.getLinkIds()[j - i];
      // Past node i the costs are the path's costs at node i plus the spur's own.
      costs[j] = j <= i ? r.getCostsToNode(j) : add(r.getCostsToNode(i), s.getCostsToNode(j - i));
    }
    // Keeps the start percentage of the path and shifts the spur's end link index by i.
    return new LogicalSubPathImpl(new LogicalPathImpl(nodes, links, costs), 0, path.getStartPercentage(),
                                  i + spur.getEndLinkIndex(), spur.getEndPercentage(),
                                  add(path.getCostsToNode(i), spur.getCosts()));
  }

  private static double[] add(double[] a, double[] b) {
    double[] c = a.clone();
    for (int i = 0; i < c.length; i++)
      c[i] += b[i];
    return c;
  }

  /** Forbids the banned (node, link) moves and entering the root nodes. */
  private static class Ban implements LODNetworkConstraint {
    /**
     * Keys are (node id, link id) lists, compared by value.
     */
    private Set<List<Long>> banned;
    private Set<Long> root;

    Ban(Set<List<Long>> banned, Set<Long> root) {
      this.banned = banned;
      this.root = root;
    }

    /**
     * Rejects entering a root node and taking a banned link out of its node.
     */
    public boolean isSatisfied(LODAnalysisInfo info) {
      return !root.contains(info.getNextNode().getId()) &&
        !banned.contains(List.of(info.getCurrentNode().getId(), info.getNextLink().getId()));
    }

    /**
     * The ban holds no user objects, expands no node partially and has no state to reset.
     */
    public int getNumberOfUserObjects() { return 0; }

    public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) { return false; }

    public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) { return false; }

    public int[] getUserDataCategories() { return null; }

    public void reset() { }

    public void setNetworkAnalyst(NetworkAnalyst analyst) { }
  }

  /**
   * The paths to the numberOfNeighbors nearest nodes (not the start nodes)
   * whose highest link level is targetLinkLevel or more and that are goal
   * nodes, searching the links of startLinkLevel or higher.
   */
  public LogicalSubPath[] nearestNeighbors(PointOnNet[] startPoints, int numberOfNeighbors,
                                           int startLinkLevel, int targetLinkLevel,
                                           LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException {
    // An infinite maxCost leaves out the start nodes.
    return search(startPoints, numberOfNeighbors, Double.POSITIVE_INFINITY, startLinkLevel, targetLinkLevel,
                  constraint, goal, NetworkExplorer.DIRECTION_FORWARD, false);
  }

  /** The paths from the nearest nodes that reach the start points. */
  public LogicalSubPath[] nearestReachingNeighbors(PointOnNet[] startPoints, int numberOfNeighbors,
                                                   int startLinkLevel, int targetLinkLevel,
                                                   LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException {
    return search(startPoints, numberOfNeighbors, Double.POSITIVE_INFINITY, startLinkLevel, targetLinkLevel,
                  constraint, goal, NetworkExplorer.DIRECTION_BACKWARD, false);
  }

  public LogicalLightSubPath[] nearestNeighborsLight(PointOnNet[] startPoints, int numberOfNeighbors,
                                                     int startLinkLevel, int targetLinkLevel,
                                                     LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException {
    return nearestNeighbors(startPoints, numberOfNeighbors, startLinkLevel, targetLinkLevel, constraint, goal);
  }

  public LogicalLightSubPath[] nearestReachingNeighborsLight(PointOnNet[] startPoints, int numberOfNeighbors,
                                                             int startLinkLevel, int targetLinkLevel,
                                                             LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException {
    return nearestReachingNeighbors(startPoints, numberOfNeighbors, startLinkLevel, targetLinkLevel,
                                    constraint, goal);
  }

  /**
   * The paths to the nodes (start nodes first) within the cost; with
   * exactCost also the paths ending on the links where the cost runs out.
   */
  public LogicalSubPath[] withinCost(PointOnNet[] startPoints, double cost, int startLinkLevel,
                                     int targetLinkLevel, LODNetworkConstraint constraint,
                                     LODGoalNode goal, boolean exactCost)
    throws LODNetworkException {
    // Integer.MAX_VALUE sets no limit on the number of paths.
    return search(startPoints, Integer.MAX_VALUE, cost, startLinkLevel, targetLinkLevel, constraint, goal,
                  NetworkExplorer.DIRECTION_FORWARD, exactCost);
  }

  /** The paths from the nodes within the cost to the start points. */
  public LogicalSubPath[] withinReachingCost(PointOnNet[] startPoints, double cost, int startLinkLevel,
                                             int targetLinkLevel, LODNetworkConstraint constraint,
                                             LODGoalNode goal, boolean exactCost)
    throws LODNetworkException {
    return search(startPoints, Integer.MAX_VALUE, cost, startLinkLevel, targetLinkLevel, constraint, goal,
                  NetworkExplorer.DIRECTION_BACKWARD, exactCost);
  }

  private LogicalSubPath[] search(PointOnNet[] startPoints, int number, double maxCost, int startLinkLevel,
                                  int targetLinkLevel, LODNetworkConstraint constraint, LODGoalNode goal,
                                  int direction, boolean exactCost)
    throws LODNetworkException {
    // Only with a finite cost are start nodes reported.
    boolean within = maxCost < Double.POSITIVE_INFINITY;
    Dijkstra.Search s = dijkstra(startLinkLevel).new Search(direction, constraint, goal);
    s.addStarts(startPoints);
    List<LogicalSubPath> res = new ArrayList<LogicalSubPath>();
    Set<Long> seen = new HashSet<Long>();
    VisitedNode v;
    // Stops at the count, when the search runs out, or at the first node beyond maxCost; this
    // relies on next giving nodes in order of first cost.
    while (res.size() < number && (v = s.next()) != null && v.costs[0] <= maxCost) {
      // A start on a link has a previous link, so only start nodes themselves match here.
      boolean startNode = v.prevNode == null && v.prevLink == null;
      // Only the first visit of a node counts; skipped nodes do not count towards number.
      if (!seen.add(v.getId()) || (startNode && !within) || v.node.getMaxLinkLevel() < targetLinkLevel
          || (goal != null && !goal.isGoal(v.node)))
        continue;
      res.add(s.pathTo(v));
      // Links reached in full end in nodes reported in their own right, so only the parts cut off
      // by the cost are added.
      if (exactCost)
        for (Dijkstra.Candidate c : s.frontier(v, maxCost))
          if (c.target.fraction < 1)
            res.add(s.path(c));
    }
    return res.toArray(new LogicalSubPath[0]);
  }

  public JGeometry withinCostPolygon(PointOnNet[] startPoints, double cost,
                                     LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException {
    return withinCostPolygon(startPoints, cost, constraint, goal, ACCURACY_LEVEL_MEDIUM);
  }

  /**
   * The polygon round the network within the cost of the start points: the
   * hull (computed by the database) of the links and parts of links reached,
   * convex at the low accuracy levels, concave above, and at the highest
   * level the concave hull that hugs them most closely.
   */
  public JGeometry withinCostPolygon(PointOnNet[] startPoints, double cost,
                                     LODNetworkConstraint constraint, LODGoalNode goal, int accuracyLevel)
    throws LODNetworkException {
    return polygon(startPoints, cost, constraint, goal, accuracyLevel, NetworkExplorer.DIRECTION_FORWARD);
  }

  /** The polygon round the network from which the start points are reached within the cost. */
  public JGeometry withinReachingCostPolygon(PointOnNet[] startPoints, double cost,
                                             LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException {
    return polygon(startPoints, cost, constraint, goal, ACCURACY_LEVEL_MEDIUM, NetworkExplorer.DIRECTION_BACKWARD);
  }

  private JGeometry polygon(PointOnNet[] startPoints, double cost, LODNetworkConstraint constraint,
                            LODGoalNode goal, int accuracyLevel, int direction)
    throws LODNetworkException {
    // Always searches link level 1.
    Dijkstra.Search s = dijkstra(1).new Search(direction, constraint, goal);
    s.addStarts(startPoints);
    List<double[]> points = new ArrayList<double[]>();
    // The SRID of the last geometry read; it stays 0 only when nothing is reached.
    int srid = 0;
    Set<Long> seen = new HashSet<Long>();
    VisitedNode v;
    while ((v = s.next()) != null && v.costs[0] <= cost) {
      if (!seen.add(v.getId()))
        continue;
      // The links out of v reached within the cost, in full or in part.
      List<Dijkstra.Candidate> reached = s.frontier(v, cost);
      if (v.prevLink != null && v.prevNode == null)   // the part of a start link
        reached.add(seedPart(v));
      for (Dijkstra.Candidate c : reached) {
        LogicalLink l = c.target.link;
        JGeometry g = networkIO.readSpatialLink(l.getId(), null).getGeometry();
        // the reached part starts at the node the search came from
        boolean fromStart = l.getStartNodeId() == v.getId();
        double f = c.target.fraction;
        if (f < 1)
          g = JGeometryUtility.clipGeometry(g, fromStart ? 0 : 1 - f, fromStart ? f : 1);
        srid = g.getSRID();
        double[] ords = g.getOrdinatesArray();
        // Only x and y are taken; stepping by the dimension count skips any further ordinates.
        for (int i = 0; i < ords.length; i += g.getDimensions())
          points.add(new double[] { ords[i], ords[i + 1] });
      }
    }
    // Null when nothing is reached within the cost.
    if (points.isEmpty())
      return null;
    JGeometry all = JGeometry.createMultiPoint(points.toArray(), 2, srid);
    // The hull is computed in the database, so the data source must be a DbDataSource; any other
    // fails the cast.
    DbDataSource ds = (DbDataSource)networkIO.getDataSource();
    return accuracyLevel <= ACCURACY_LEVEL_LOW ? JGeometryUtility.convexHull(all, HULL_TOLERANCE, false, ds) :
      JGeometryUtility.concaveHull(all, HULL_TOLERANCE, accuracyLevel >= ACCURACY_LEVEL_HIGHEST, ds);
  }

  /** The part of the start link a visited start node was reached over, seen from that node. */
  private static Dijkstra.Candidate seedPart(VisitedNode v) {
    Dijkstra.Candidate c = new Dijkstra.Candidate();
    c.target = new Dijkstra.Target();
    c.target.link = v.prevLink;
    c.target.fraction = v.fraction;
    return c;
  }

  /**
   * The nodes reachable from the start node that are goal nodes, in the order
   * the search by links (BREADTH_FIRST_SEARCH or DEPTH_FIRST_SEARCH) finds them.
   */
  public OrderedLongSet findReachableNodes(int searchMethod, long startNodeId, int linkLevel,
                                           LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException {
    return nodes(searchMethod, startNodeId, linkLevel, constraint, goal, NetworkExplorer.DIRECTION_FORWARD);
  }

  /** The nodes that can reach the end node and are goal nodes. */
  public OrderedLongSet findReachingNodes(int searchMethod, long endNodeId, int linkLevel,
                                          LODNetworkConstraint constraint, LODGoalNode goal)
    throws LODNetworkException {
    return nodes(searchMethod, endNodeId, linkLevel, constraint, goal, NetworkExplorer.DIRECTION_BACKWARD);
  }

  /**
   * Searches by links from the node: breadth first takes the oldest open node
   * next, depth first the newest. A node is searched again when it is reached
   * over fewer links, so a constraint on the depth admits every node within it.
   */
  private OrderedLongSet nodes(int searchMethod, long nodeId, int linkLevel, LODNetworkConstraint constraint,
                               LODGoalNode goal, int direction)
    throws LODNetworkException {
    Dijkstra.Search s = dijkstra(linkLevel).new Search(direction, constraint, goal);
    OrderedLongSet res = new OrderedLongSet();
    // A start node not in the network at the link level gives an empty set.
    LogicalNetNode start = s.node(nodeId);
    if (start == null)
      return res;
    Deque<VisitedNode> open = new ArrayDeque<VisitedNode>();
    Map<Long, VisitedNode> labels = new HashMap<Long, VisitedNode>();
    Map<Long, Integer> depth = new HashMap<Long, Integer>();
    // The start node has zero costs and depth 0; it is never reported because it is labeled from
    // the start.
    VisitedNode first = new VisitedNode(start, null, null, new double[s.numberOfCosts], null, null);
    open.add(first);
    labels.put(nodeId, first);
    depth.put(nodeId, 0);
    while (!open.isEmpty()) {
      // The same deque serves both methods: newest first for depth first, oldest first for breadth
      // first.
      VisitedNode v = searchMethod == DEPTH_FIRST_SEARCH ? open.pollLast() : open.pollFirst();
      if (labels.get(v.getId()) != v)   // reached over fewer links since
        continue;
      int d = depth.get(v.getId()) + 1;
      for (LogicalNetLink l : s.links(v)) {
        VisitedNode w = s.step(v, l, false);
        // Skips moves that step refuses and nodes already reached over d links or fewer.
        if (w == null || depth.getOrDefault(w.getId(), Integer.MAX_VALUE) <= d)
          continue;
        // Reported on the first reach only; a reach over fewer links searches the node again
        // without adding it twice.
        if (!labels.containsKey(w.getId()) && (goal == null || goal.isGoal(w.node)))
          res.add(w.getId());
        labels.put(w.getId(), w);
        depth.put(w.getId(), d);
        open.add(w);
      }
    }
    return res;
  }

  public boolean isReachable(long startNodeId, long endNodeId, int linkLevel,
                             LODNetworkConstraint constraint)
    throws LODNetworkException {
    Dijkstra.Search s = dijkstra(linkLevel).new Search(NetworkExplorer.DIRECTION_FORWARD, constraint, null);
    s.addStarts(new PointOnNet[] { new PointOnNet(startNodeId) });
    VisitedNode v;
    while ((v = s.next()) != null)
      if (v.getId() == endNodeId)
        return true;
    return false;
  }

  /**
   * The (weakly) connected components of the network at the link level, as
   * sets of node ids, ordered by their smallest node id.
   */
  public OrderedLongSet[] findConnectedComponents(int linkLevel) throws LODNetworkException {
    Map<Long, Long> parent = new HashMap<Long, Long>();
    // Nodes are registered from their own partition; link ends from other partitions are
    // registered by union.
    for (LogicalPartition p : partitions(linkLevel, null)) {
      // A node without links of the level forms a component of its own.
      for (LogicalNetNode n : p.getNodes())
        if (p.isInternalNode(n.getId()))
          parent.putIfAbsent(n.getId(), n.getId());
      for (LogicalNetLink l : p.getLinks())
        if (l.getLevel() >= linkLevel)
          union(parent, l.getStartNodeId(), l.getEndNodeId());
    }
    // ids in ascending order: a component is met first at its smallest id
    Map<Long, OrderedLongSet> components = new LinkedHashMap<Long, OrderedLongSet>();
    for (long id : new TreeSet<Long>(parent.keySet())) {
      // The root of a component names it; ids reached first are the smallest.
      long r = find(parent, id);
      if (!components.containsKey(r))
        components.put(r, new OrderedLongSet());
      components.get(r).add(id);
    }
    return components.values().toArray(new OrderedLongSet[0]);
  }

  /**
   * The links of a minimum cost spanning tree (a forest if the network is
   * not connected) of the links of the level the constraint allows, by
   * Kruskal's algorithm on the first link cost.
   */
  public long[] mcst(int linkLevel, LODNetworkConstraint constraint) throws LODNetworkException {
    // The search serves only for its user data categories, analysis info and link costs.
    Dijkstra.Search s = dijkstra(linkLevel).new Search(NetworkExplorer.DIRECTION_FORWARD, constraint, null);
    Map<Long, LogicalNetLink> links = new HashMap<Long, LogicalNetLink>();
    Map<Long, Double> costs = new HashMap<Long, Double>();
    for (LogicalPartition p : partitions(linkLevel, s.categories))
      for (LogicalNetLink l : p.getLinks()) {
        // Each link is taken once, from the partition that holds its start node; inactive links
        // and links below the level are left out.
        if (l.getLevel() < linkLevel || !l.isActive() || links.containsKey(l.getId()) ||
            !p.isInternalNode(l.getStartNodeId()))
          continue;
        // The constraint judges the link as one move from its start node, with no previous link.
        LODAnalysisInfo in = s.info(null, l.getStartNode(), l, l.getEndNode());
        if (constraint != null && !constraint.isSatisfied(in))
          continue;
        links.put(l.getId(), l);
        costs.put(l.getId(), s.linkCosts(in)[0]);
      }
    List<Long> ids = new ArrayList<Long>(links.keySet());
    // Ties in cost are broken by link id, so the same network always gives the same tree.
    ids.sort((a, b) -> costs.get(a).equals(costs.get(b)) ? Long.compare(a, b) : Double.compare(costs.get(a), costs.get(b)));
    Map<Long, Long> parent = new HashMap<Long, Long>();
    List<Long> tree = new ArrayList<Long>();
    // Cheapest first, a link is kept only when it joins two different sets.
    for (long id : ids)
      if (union(parent, links.get(id).getStartNodeId(), links.get(id).getEndNodeId()))
        tree.add(id);
    return tree.stream().mapToLong(Long::longValue).toArray();
  }

  private List<LogicalPartition> partitions(int linkLevel, int[] categories) throws LODNetworkException {
    List<LogicalPartition> res = new ArrayList<LogicalPartition>();
    for (int pid : networkIO.readPartitionIds(linkLevel))
      res.add(networkIO.readLogicalPartition(pid, linkLevel, categories, null, true));
    return res;
  }

  private static long find(Map<Long, Long> parent, long id) {
    // An id not seen before becomes its own root.
    parent.putIfAbsent(id, id);
    long r = id;
    while (parent.get(r) != r)
      r = parent.get(r);
    // Only id itself is pointed at the root; the nodes between keep their parents.
    parent.put(id, r);
    return r;
  }

  /** Joins the sets of a and b; false if they were one already. */
  private static boolean union(Map<Long, Long> parent, long a, long b) {
    long ra = find(parent, a), rb = find(parent, b);
    // The root of a goes under the root of b; with no ranking, chains can grow long.
    parent.put(ra, rb);
    return ra != rb;
  }
}
