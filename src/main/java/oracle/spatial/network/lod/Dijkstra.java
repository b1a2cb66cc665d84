/*
 * Runs Dijkstra searches over a network that a NetworkExplorer loads lazily, one node or link at a
 * time. Each public query builds a Search and seeds it with the start points: a node, or every
 * usable end of a start link, charged for the part of the link travelled. It then files the
 * targets under the node where the search reaches them and offers any same-link paths directly.
 * runToTargets settles nodes in key order and offers the paths completing at each one, until
 * done() proves that no cheaper path can appear. Costs are arrays with one entry per link cost
 * calculator, only entry 0 is compared, and path() turns the chain of visited nodes into a
 * LogicalSubPath in travel direction.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

/**
 * Dijkstra's shortest path search; the analyses of NetworkAnalyst run on its
 * Search. At every link transition the search asks the link level selector
 * and the constraint, and adds the link costs and the costs of passing the
 * node (one value per cost calculator; the first one is minimized).
 */
public class Dijkstra implements ShortestPath, SingleSourceShortestPaths {
  protected NetworkExplorer explorer;
  /**
   * One cost per calculator; entry 0 is the one minimized and compared, and the others are only
   * accumulated alongside it.
   */
  protected LinkCostCalculator[] linkCostCalculators;
  /**
   * Matched to linkCostCalculators by index; the array may be null, shorter or contain nulls, and
   * missing entries add no pass cost.
   */
  protected NodeCostCalculator[] nodeCostCalculators;
  protected LinkLevelSelector linkLevelSelector;
  /** The link level of the partitions searched: links below it are not used. */
  protected int linkLevel = 1;

  /** For an algorithm named in an XML request; setNetworkAnalyst completes it. */
  public Dijkstra() {
  }

  public Dijkstra(NetworkExplorer explorer, LinkCostCalculator[] linkCostCalculators,
                  NodeCostCalculator[] nodeCostCalculators,
                  LinkLevelSelector linkLevelSelector) {
    this.explorer = explorer;
    this.linkCostCalculators = linkCostCalculators;
    this.nodeCostCalculators = nodeCostCalculators;
    this.linkLevelSelector = linkLevelSelector;
  }

  /**
   * Takes the explorer and calculators from the analyst only when no explorer was given, so a
   * fully constructed instance keeps its own; the link level selector is never taken from the
   * analyst.
   */
  public void setNetworkAnalyst(NetworkAnalyst analyst) {
    if (explorer == null) {
      explorer = analyst.getNetworkExplorer();
      linkCostCalculators = analyst.getLinkCostCalculators();
      nodeCostCalculators = analyst.getNodeCostCalculators();
    }
  }

  public LogicalSubPath shortestPath(PointOnNet[] startPoints, PointOnNet[] endPoints,
                                     LODNetworkConstraint constraint, int direction)
    throws LODNetworkException {
    Search s = new Search(direction, constraint, null);
    prepare(s, startPoints, endPoints);
    boolean forward = s.forward;
    // A backward search grows from the end points and completes at the start points; path() later
    // puts the result back into travel order.
    s.addStarts(forward ? startPoints : endPoints);
    s.addTargets(forward ? endPoints : startPoints, 0);
    s.direct(forward ? startPoints : endPoints, forward ? endPoints : startPoints, 0);
    // There is one target group (index 0), so the search stops once its best path is proven; null
    // means nothing was reached.
    return s.path(s.runToTargets(true)[0]);
  }

  public LogicalSubPath[] shortestPaths(PointOnNet[] source, PointOnNet[][] targets,
                                        LODNetworkConstraint constraint, int direction)
    throws LODNetworkException {
    Search s = new Search(direction, constraint, null);
    // Without end points the default prepare does not reset the link level selector.
    prepare(s, source, null);
    s.addStarts(source);
    // found must be sized before direct() runs, since direct() offers same-link candidates by
    // target index.
    s.found = new Candidate[targets.length];
    for (int i = 0; i < targets.length; i++) {
      s.addTargets(targets[i], i);
      s.direct(source, targets[i], i);
    }
    // Runs until every group has a proven best path or the queue empties; groups that were never
    // reached yield null.
    Candidate[] found = s.runToTargets(false);
    LogicalSubPath[] res = new LogicalSubPath[targets.length];
    for (int i = 0; i < res.length; i++)
      res[i] = s.path(found[i]);
    return res;
  }

  /** Called before a search with the start and end points. */
  protected void prepare(Search s, PointOnNet[] startPoints, PointOnNet[] endPoints)
    throws LODNetworkException {
    if (linkLevelSelector != null && endPoints != null)
      linkLevelSelector.reset(new HeavyPointOnNet[][] { s.heavy(startPoints), s.heavy(endPoints) });
  }

  /** The estimated cost from (forward) or to (backward) the node; 0 here. */
  protected double heuristic(Search s, LogicalNetNode node) {
    // With 0, a queue key equals the accumulated first cost, so done() compares found costs with
    // the cheapest unsettled cost.
    return 0;
  }

  /** Where a search completes: at a node, or over part of a link to a point. */
  static class Target {
    /**
     * Which target group this completes; it indexes Search.found.
     */
    int index;
    LogicalNetLink link;
    /**
     * For a link target, the id of the node at the far end of the link from where the search
     * enters it.
     */
    long other;
    /** the part of the link travelled, and where the point lies along the path */
    double fraction, pct;
  }

  /** A path found to a target. */
  static class Candidate {
    /**
     * The last settled node of the path; following prevNode leads back to the seed.
     */
    VisitedNode label;
    Target target;
    /**
     * costs is the total of the whole path, partial links included; linkCosts and passCosts belong
     * to the final target link only.
     */
    double[] costs, linkCosts, passCosts;
    /** a start and an end point on one link: the link, path node ids and percentages */
    LogicalNetLink link;
    long from, to;
    double startPct, endPct;
  }

  /**
   * One search from the start points in a direction: next() settles the
   * nodes in the order of their costs.
   */
  class Search {
    final int direction;
    final boolean forward;
    final LODNetworkConstraint constraint;
    final LODGoalNode goal;
    /**
     * Sorted union of the categories read by the constraint, goal, link level selector and every
     * cost calculator; each node or link load requests them.
     */
    final int[] categories;
    final int numberOfCosts;
    /**
     * Ordered by key, which is the first cost plus the heuristic.
     */
    final PriorityQueue<VisitedNode> queue =
      new PriorityQueue<VisitedNode>((a, b) -> Double.compare(a.key, b.key));
    /**
     * The cheapest pending label per node id; a superseded label is flagged dead rather than
     * removed from the queue.
     */
    final Map<Long, VisitedNode> best = new HashMap<Long, VisitedNode>();
    final Set<Long> closed = new HashSet<Long>();
    /**
     * Pairs of node id and arriving link already expanded, so a partially expanded node is
     * expanded at most once per arriving link.
     */
    final Set<List<Long>> expanded = new HashSet<List<Long>>();
    /**
     * A per-search cache that also stores null results, so the explorer is asked once per missing
     * node.
     */
    final Map<Long, LogicalNetNode> nodes = new HashMap<Long, LogicalNetNode>();
    /**
     * Targets keyed by the id of the node at which the search reaches them.
     */
    final Map<Long, List<Target>> targets = new HashMap<Long, List<Target>>();
    final Map<Long, Double> heuristics = new HashMap<Long, Double>();
    /**
     * One shared object that every info() call overwrites; calculators and constraints must finish
     * reading it before the next call.
     */
    final LODAnalysisInfo info = new LODAnalysisInfo();
    /**
     * One slot per target group; shortestPaths replaces it with a larger array.
     */
    Candidate[] found = new Candidate[1];
    HeavyPointOnNet[] heuristicPoints;

    Search(int direction, LODNetworkConstraint constraint, LODGoalNode goal) {
      // Any value other than backward is treated as forward.
      this.direction = direction == NetworkExplorer.DIRECTION_BACKWARD ?
        NetworkExplorer.DIRECTION_BACKWARD : NetworkExplorer.DIRECTION_FORWARD;
      forward = this.direction == NetworkExplorer.DIRECTION_FORWARD;
      this.constraint = constraint;
      this.goal = goal;
      numberOfCosts = linkCostCalculators.length;
      Set<Integer> cats = new TreeSet<Integer>();
      addCategories(cats, constraint == null ? null : constraint.getUserDataCategories());
      addCategories(cats, goal == null ? null : goal.getUserDataCategories());
      addCategories(cats, linkLevelSelector == null ? null : linkLevelSelector.getUserDataCategories());
      for (LinkCostCalculator c : linkCostCalculators)
        addCategories(cats, c.getUserDataCategories());
      for (int i = 0; nodeCostCalculators != null && i < nodeCostCalculators.length; i++)
        if (nodeCostCalculators[i] != null)
          addCategories(cats, nodeCostCalculators[i].getUserDataCategories());
      categories = cats.stream().mapToInt(Integer::intValue).toArray();
      // Clears the constraint's per-search state, so a Search must exist before the constraint is
      // consulted.
      if (constraint != null)
        constraint.reset();
    }

    private void addCategories(Set<Integer> cats, int[] c) {
      for (int i = 0; c != null && i < c.length; i++)
        cats.add(c[i]);
    }

    LogicalNetNode node(long id) throws LODNetworkException {
      if (!nodes.containsKey(id))
        nodes.put(id, explorer.getNetNode(id, linkLevel, categories));
      return nodes.get(id);
    }

    /**
     * Wraps points with their loaded element and categorized user data for the link level
     * selector; links come from getLink, not at the search link level.
     */
    HeavyPointOnNet[] heavy(PointOnNet[] points) throws LODNetworkException {
      HeavyPointOnNet[] res = new HeavyPointOnNet[points.length];
      for (int i = 0; i < points.length; i++) {
        if (points[i].isNode()) {
          LogicalNode n = node(points[i].getNodeId());
          res[i] = new HeavyPointOnNet(n, n.getCategorizedUserData());
        } else {
          LogicalLink l = explorer.getLink(points[i].getLinkId(), categories);
          res[i] = new HeavyPointOnNet(l, points[i].getPercentage(), l.getCategorizedUserData());
        }
      }
      return res;
    }

    LODAnalysisInfo info(VisitedNode from, LogicalNetNode current, LogicalNetLink link,
                         LogicalNetNode next) {
      info.currentNode = current;
      // currentLink is the link by which the current node was reached, and null at a start.
      info.currentLink = from == null ? null : from.prevLink;
      info.nextLink = link;
      info.nextNode = next;
      // A fresh zero array at a start, otherwise the label's own array, which readers must not
      // change.
      info.currentCosts = from == null ? new double[numberOfCosts] : from.costs;
      info.direction = direction;
      info.expandedNode = from;
      return info;
    }

    double[] linkCosts(LODAnalysisInfo in) {
      double[] c = new double[numberOfCosts];
      for (int i = 0; i < c.length; i++)
        c[i] = linkCostCalculators[i].getLinkCost(in);
      return c;
    }

    /** The costs of passing the current node; nothing at a start node. */
    double[] passCosts(VisitedNode from, LODAnalysisInfo in) {
      double[] c = new double[numberOfCosts];
      // The loop ends at once for a label without an arriving link; a missing or null node
      // calculator leaves its cost at 0.
      for (int i = 0; from.prevLink != null && i < c.length; i++)
        if (nodeCostCalculators != null && i < nodeCostCalculators.length && nodeCostCalculators[i] != null)
          c[i] = nodeCostCalculators[i].getNodeCost(in);
      return c;
    }

    /** Entry node, other node and part of the link travelled, for a point on a link. */
    private long[][] onLink(LogicalNetLink l, boolean leaving) {
      long s = l.getStartNodeId(), e = l.getEndNodeId();
      // When leaving the point, the entry node is the end node, so the point is left along the
      // link; when reaching it, the pair flips. A bidirected link also yields the reversed pair,
      // so both of its ends are tried.
      long[] a = leaving ? new long[] { e, s } : new long[] { s, e };
      return l.isBidirected() ? new long[][] { a, { a[1], a[0] } } : new long[][] { a };
    }

    private double fraction(LogicalNetLink l, long entry, double pct, boolean leaving) {
      // Example: pct 0.3, leaving over the end node travels 0.7 of the link; leaving over the
      // start node of a bidirected link travels 0.3.
      boolean alongLink = entry == (leaving ? l.getEndNodeId() : l.getStartNodeId());
      return leaving == alongLink ? 1 - pct : pct;
    }

    /** Where the point lies along the link in the direction of the path. */
    private double position(LogicalNetLink l, long entry, double pct, boolean leaving) {
      // Counted from the first node of the link in travel order: leaving over the end node keeps
      // 0.3, and leaving over the start node gives 0.7.
      return (leaving ? l.getStartNodeId() != entry : l.getStartNodeId() == entry) ? pct : 1 - pct;
    }

    void addStarts(PointOnNet[] points) throws LODNetworkException {
      for (PointOnNet p : points) {
        if (p.isNode()) {
          LogicalNetNode n = node(p.getNodeId());
          // Start nodes enter with zero costs and no arriving link.
          if (n != null)
            push(new VisitedNode(n, null, null, new double[numberOfCosts], null, null));
          continue;
        }
        LogicalNetLink l = explorer.getNetLink(p.getLinkId(), linkLevel, categories);
        if (l == null)
          continue;
        for (long[] ends : onLink(l, forward)) {
          LogicalNetNode entry = node(ends[0]), other = node(ends[1]);
          if (entry == null || other == null)
            continue;
          // current is the node the link is travelled from and next is the entry node, so
          // calculators see the link in its direction of travel.
          LODAnalysisInfo in = info(null, other, l, entry);
          if (constraint != null && !constraint.isSatisfied(in))
            continue;
          double[] lc = linkCosts(in);
          double f = fraction(l, ends[0], p.getPercentage(), forward);
          double[] c = new double[numberOfCosts];
          for (int i = 0; i < c.length; i++)
            c[i] = f * lc[i];
          VisitedNode v = new VisitedNode(entry, null, l, c, lc, new double[numberOfCosts]);
          v.fraction = f;
          v.pct = position(l, ends[0], p.getPercentage(), forward);
          push(v);
        }
      }
    }

    void addTargets(PointOnNet[] points, int index) throws LODNetworkException {
      for (PointOnNet p : points) {
        if (p.isNode()) {
          Target t = new Target();
          t.index = index;
          // A node target completes when that node is settled; no link part is added.
          targetsAt(p.getNodeId()).add(t);
          continue;
        }
        LogicalNetLink l = explorer.getNetLink(p.getLinkId(), linkLevel, categories);
        if (l == null)
          continue;
        // Ends are taken as for reaching the point, so the target hangs on the node from which the
        // search enters the link toward the point; forward at pct 0.3 from the start node, that
        // gives fraction 0.3.
        for (long[] ends : onLink(l, !forward)) {
          Target t = new Target();
          t.index = index;
          t.link = l;
          t.other = ends[1];
          t.fraction = fraction(l, ends[0], p.getPercentage(), !forward);
          t.pct = position(l, ends[0], p.getPercentage(), !forward);
          targetsAt(ends[0]).add(t);
        }
      }
    }

    private List<Target> targetsAt(long nodeId) {
      if (!targets.containsKey(nodeId))
        targets.put(nodeId, new ArrayList<Target>());
      return targets.get(nodeId);
    }

    /** Paths between a start and an end point on the same link. */
    void direct(PointOnNet[] seeds, PointOnNet[] ends, int index) throws LODNetworkException {
      for (PointOnNet a : seeds)
        for (PointOnNet b : ends) {
          // Only two points on the same link form a direct path; node points are left to the
          // search.
          if (a.isNode() || b.isNode() || a.getLinkId() != b.getLinkId())
            continue;
          // In a backward shortestPath the seeds are the end points, so the swap keeps ps at the
          // point where travel begins and pe at the point where it ends.
          double ps = forward ? a.getPercentage() : b.getPercentage();
          double pe = forward ? b.getPercentage() : a.getPercentage();
          LogicalNetLink l = explorer.getNetLink(a.getLinkId(), linkLevel, categories);
          // Travel against the link direction (pe < ps) needs a bidirected link.
          if (l == null || (pe < ps && !l.isBidirected()))
            continue;
          Candidate c = new Candidate();
          c.link = l;
          c.from = pe < ps ? l.getEndNodeId() : l.getStartNodeId();
          c.to = pe < ps ? l.getStartNodeId() : l.getEndNodeId();
          // Against the link, the percentages are mirrored to count from c.from: ps 0.8 and pe 0.2
          // become 0.2 and 0.8, and the cost is 0.6 of the link costs.
          c.startPct = pe < ps ? 1 - ps : ps;
          c.endPct = pe < ps ? 1 - pe : pe;
          LogicalNetNode from = node(c.from), to = node(c.to);
          if (from == null || to == null)
            continue;
          LODAnalysisInfo in = forward ? info(null, from, l, to) : info(null, to, l, from);
          if (constraint != null && !constraint.isSatisfied(in))
            continue;
          c.linkCosts = linkCosts(in);
          c.costs = new double[numberOfCosts];
          for (int i = 0; i < c.costs.length; i++)
            c.costs[i] = (c.endPct - c.startPct) * c.linkCosts[i];
          offer(index, c);
        }
    }

    private void offer(int index, Candidate c) {
      // Only the first cost is compared; on a tie the earlier candidate stays.
      if (found[index] == null || c.costs[0] < found[index].costs[0])
        found[index] = c;
    }

    private void push(VisitedNode v) {
      VisitedNode old = best.get(v.getId());
      // Against an open label, a new label wins only if strictly cheaper. A settled node skips
      // this check, so labels reaching it again are queued and next() decides whether to settle it
      // again.
      if (old != null && !closed.contains(v.getId())) {
        if (old.costs[0] <= v.costs[0])
          return;
        old.dead = true;
      }
      v.key = v.costs[0] + heuristic(this, v.node);
      best.put(v.getId(), v);
      queue.add(v);
    }

    /**
     * Settles and expands the next node and returns its visited node, or null
     * when the search is exhausted. A node is settled again (returned again)
     * only while a constraint reports it partially expanded.
     */
    VisitedNode next() throws LODNetworkException {
      while (!queue.isEmpty()) {
        VisitedNode v = queue.poll();
        if (v.dead)
          continue;
        List<Long> key = List.of(v.getId(), v.getPrevLink());
        // A settled node is skipped unless the constraint reports it partially expanded for this
        // label and its arriving link has not been expanded yet.
        if (closed.contains(v.getId()) &&
            (constraint == null || !constraint.isCurrentNodePartiallyExpanded(info(v, v.node, null, null))
             || expanded.contains(key)))
          continue;
        closed.add(v.getId());
        expanded.add(key);
        // Successors are queued before the node is returned, even if the caller stops after it.
        expand(v);
        return v;
      }
      return null;
    }

    private void expand(VisitedNode from) throws LODNetworkException {
      for (LogicalNetLink l : links(from)) {
        VisitedNode v = step(from, l, true);
        if (v != null)
          push(v);
      }
    }

    LogicalNetLink[] links(VisitedNode from) {
      // Forward follows out-links and backward follows in-links, so step() always moves away from
      // the settled node in search direction.
      return forward ? from.node.getOutLinks(true) : from.node.getInLinks(true);
    }

    /**
     * Returns the visited node the search reaches over the link from the
     * given one, or null if the link may not be taken (or leads to a settled
     * node that is not partially expanded, when skipClosed).
     */
    VisitedNode step(VisitedNode from, LogicalNetLink l, boolean skipClosed) throws LODNetworkException {
      long id = from.getId();
      boolean alongLink = forward ? l.getStartNodeId() == id : l.getEndNodeId() == id;
      // Example: forward from a link's start node moves to its end node, and forward from its end
      // node moves to its start node; backward mirrors this.
      long nextId = alongLink == forward ? l.getEndNodeId() : l.getStartNodeId();
      LogicalNetNode next = node(nextId);
      if (next == null || !next.isActive())
        return null;
      if (l.getLevel() < 0)   // a link entering a partition: take it from its own partition
        l = NetworkExplorer.find(forward ? next.getInLinks(true) : next.getOutLinks(true), l.getId());
      // A link found in the other partition may be missing, and links below the search level are
      // never taken.
      if (l == null || l.getLevel() < linkLevel)
        return null;
      // frontier() passes false here so that links into settled nodes still count.
      if (skipClosed && closed.contains(nextId) &&
          (constraint == null || !constraint.isNextNodePartiallyExpanded(info(from, from.node, l, next))))
        return null;
      LODAnalysisInfo in = info(from, from.node, l, next);
      if (linkLevelSelector != null) {
        int level = linkLevelSelector.getLinkLevelToExpand(in);
        // A negative level from the selector forbids the step; otherwise links below the chosen
        // level are skipped.
        if (level < 0 || l.getLevel() < level)
          return null;
      }
      if (constraint != null && !constraint.isSatisfied(in))
        return null;
      double[] lc = linkCosts(in), pc = passCosts(from, in);
      double[] c = new double[numberOfCosts];
      for (int i = 0; i < c.length; i++)
        c[i] = from.costs[i] + lc[i] + pc[i];
      return new VisitedNode(next, from, l, c, lc, pc);
    }

    /**
     * The links leaving the settled node (in search direction) as far as
     * maxCost reaches along them: target.fraction is the part reached.
     */
    List<Candidate> frontier(VisitedNode v, double maxCost) throws LODNetworkException {
      List<Candidate> res = new ArrayList<Candidate>();
      for (LogicalNetLink l : links(v)) {
        VisitedNode w = step(v, l, false);
        if (w == null)
          continue;
        // Example: maxCost 10, settled cost 6, pass cost 1, link cost 6: rest is 3, half the link
        // is reached and costs[0] is 6 + 1 + 3 = 10.
        double rest = maxCost - v.costs[0] - w.passCosts[0];
        if (rest <= 0)
          continue;
        Candidate c = new Candidate();
        c.label = v;
        c.target = new Target();
        c.target.link = w.prevLink;
        c.target.other = w.getId();
        c.target.fraction = w.linkCosts[0] <= rest ? 1 : rest / w.linkCosts[0];
        // pct counts from the first node in travel order, which for a backward search is the far
        // node.
        c.target.pct = forward ? c.target.fraction : 1 - c.target.fraction;
        c.linkCosts = w.linkCosts;
        c.passCosts = w.passCosts;
        c.costs = new double[numberOfCosts];
        for (int i = 0; i < numberOfCosts; i++)
          c.costs[i] = v.costs[i] + w.passCosts[i] + c.target.fraction * w.linkCosts[i];
        res.add(c);
      }
      return res;
    }

    /** Offers the paths completing at the settled node to its targets. */
    void complete(VisitedNode v) throws LODNetworkException {
      List<Target> ts = targets.get(v.getId());
      for (int k = 0; ts != null && k < ts.size(); k++) {
        Target t = ts.get(k);
        Candidate c = new Candidate();
        c.label = v;
        c.target = t;
        // A node target costs exactly the settled label's costs and shares its array.
        c.costs = v.costs;
        if (t.link != null) {
          LogicalNetNode other = node(t.other);
          if (other == null)
            continue;
          LODAnalysisInfo in = info(v, v.node, t.link, other);
          if (constraint != null && !constraint.isSatisfied(in))
            continue;
          c.linkCosts = linkCosts(in);
          c.passCosts = passCosts(v, in);
          c.costs = new double[numberOfCosts];
          for (int i = 0; i < c.costs.length; i++)
            c.costs[i] = v.costs[i] + c.passCosts[i] + t.fraction * c.linkCosts[i];
        }
        offer(t.index, c);
      }
    }

    /**
     * Searches until the best path to one target (firstOnly) or to every
     * target is known; returns the best path found per target.
     */
    Candidate[] runToTargets(boolean firstOnly) throws LODNetworkException {
      VisitedNode v;
      // done() is checked before each settling, so direct candidates offered up front can end the
      // search before any node is settled.
      while (!done(firstOnly) && (v = next()) != null)
        complete(v);
      return found;
    }

    private boolean done(boolean firstOnly) {
      // With the zero heuristic, the head key is the cheapest cost of any unsettled label; if
      // costs do not decrease along a path, a found cost at or below it cannot be beaten. Example:
      // found 7 with head 9 is done, with head 6 it continues.
      double bound = queue.isEmpty() ? Double.POSITIVE_INFINITY : queue.peek().key;
      double worst = Double.NEGATIVE_INFINITY, least = Double.POSITIVE_INFINITY;
      for (Candidate c : found) {
        // A group not yet found counts as infinite, which blocks the all-targets test; the finite
        // check keeps infinity <= infinity from counting as done.
        double cost = c == null ? Double.POSITIVE_INFINITY : c.costs[0];
        worst = Math.max(worst, cost);
        least = Math.min(least, cost);
      }
      return (firstOnly ? least : worst) <= bound && (firstOnly ? least : worst) < Double.POSITIVE_INFINITY;
    }

    /** The path from the start to the settled node. */
    LogicalSubPath pathTo(VisitedNode v) {
      // A candidate without a target makes path() end the sub-path at this node.
      Candidate c = new Candidate();
      c.label = v;
      c.costs = v.costs;
      return path(c);
    }

    /** Builds the sub-path (in travel direction) of a found path. */
    LogicalSubPath path(Candidate c) {
      if (c == null)
        return null;
      // A direct candidate becomes a one-link path with zero costs at c.from and the full link
      // costs at c.to, spanning startPct to endPct on that link.
      if (c.link != null) {
        LogicalPath p = new LogicalPathImpl(new long[] { c.from, c.to }, new long[] { c.link.getId() },
                                            new double[][] { new double[numberOfCosts], c.linkCosts });
        return new LogicalSubPathImpl(p, 0, c.startPct, 0, c.endPct, c.costs);
      }
      double[] zero = new double[numberOfCosts];
      List<VisitedNode> chain = new ArrayList<VisitedNode>();
      // Walking prevNode gives the chain from the settled node back to the seed; reversing it puts
      // the seed first.
      for (VisitedNode v = c.label; v != null; v = v.prevNode)
        chain.add(v);
      Collections.reverse(chain);
      boolean toLink = c.target != null && c.target.link != null;
      VisitedNode seed = chain.get(0);
      // search order: the start link part, the visited nodes, the target link part
      List<Long> nodeIds = new ArrayList<Long>(), linkIds = new ArrayList<Long>();
      List<double[]> full = new ArrayList<double[]>(), pass = new ArrayList<double[]>();
      // A seed that came from a point on a link starts with that link's far node and the full link
      // costs; the partial cost shows only through the percentages and c.costs.
      if (seed.prevLink != null) {
        nodeIds.add(seed.prevLink.getStartNodeId() == seed.getId() ?
                    seed.prevLink.getEndNodeId() : seed.prevLink.getStartNodeId());
        pass.add(zero);
        linkIds.add(seed.prevLink.getId());
        full.add(seed.linkCosts);
      }
      for (int j = 0; j < chain.size(); j++) {
        nodeIds.add(chain.get(j).getId());
        if (j + 1 < chain.size()) {
          // Pass entry j is the cost of passing node j before the link that follows it, which is
          // exactly the next label's passCosts.
          pass.add(chain.get(j + 1).passCosts);
          linkIds.add(chain.get(j + 1).prevLink.getId());
          full.add(chain.get(j + 1).linkCosts);
        } else
          pass.add(toLink ? c.passCosts : zero);
      }
      if (toLink) {
        linkIds.add(c.target.link.getId());
        full.add(c.linkCosts);
        nodeIds.add(c.target.other);
        pass.add(zero);
      }
      // -1 marks that there is no link part, since 0 is a valid percentage.
      double seedPct = seed.prevLink != null ? seed.pct : -1;
      double targetPct = toLink ? c.target.pct : -1;
      // Backward lists are in reverse travel order, so all four lists are reversed together, and
      // the seed and target percentages swap ends below.
      if (!forward) {
        Collections.reverse(nodeIds);
        Collections.reverse(linkIds);
        Collections.reverse(full);
        Collections.reverse(pass);
      }
      double startPct = forward ? seedPct : targetPct, endPct = forward ? targetPct : seedPct;
      double[][] costsToNode = new double[nodeIds.size()][];
      costsToNode[0] = zero;
      // Cumulative costs of node passes and full links: links of cost 4 and 6 with a pass cost of
      // 1 at the middle node give 0, 4 and 11.
      for (int i = 0; i < linkIds.size(); i++) {
        costsToNode[i + 1] = costsToNode[i].clone();
        for (int k = 0; k < numberOfCosts; k++)
          costsToNode[i + 1][k] += pass.get(i)[k] + full.get(i)[k];
      }
      LogicalPath p = new LogicalPathImpl(nodeIds.stream().mapToLong(Long::longValue).toArray(),
                                          linkIds.stream().mapToLong(Long::longValue).toArray(),
                                          costsToNode);
      // Missing link parts mean 0 on the first link and 1 on the last; a single-node path has no
      // links, so the max keeps the index at 0. The costs are a copy of the candidate totals,
      // which include partial links, unlike costsToNode.
      return new LogicalSubPathImpl(p, 0, startPct >= 0 ? startPct : 0,
                                    Math.max(0, linkIds.size() - 1), endPct >= 0 ? endPct : 1,
                                    c.costs.clone());
    }
  }
}
