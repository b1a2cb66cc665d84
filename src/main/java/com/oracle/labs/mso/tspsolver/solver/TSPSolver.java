package com.oracle.labs.mso.tspsolver.solver;

import com.oracle.labs.mso.rdsolver.common.CompareOp;
import com.oracle.labs.mso.rdsolver.common.DecVarFeature;
import com.oracle.labs.mso.rdsolver.common.GenerateRndArray;
import com.oracle.labs.mso.rdsolver.common.OptimizationGoal;
import com.oracle.labs.mso.rdsolver.common.RDMessage;
import com.oracle.labs.mso.rdsolver.common.RDMessageConstants;
import com.oracle.labs.mso.rdsolver.common.RDNumber;
import com.oracle.labs.mso.rdsolver.common.Solution;
import com.oracle.labs.mso.rdsolver.common.Utils;
import com.oracle.labs.mso.rdsolver.constraints.RDConstraint;
import com.oracle.labs.mso.rdsolver.interfaces.IRDConstraintFunct;
import com.oracle.labs.mso.rdsolver.interfaces.IRDDecisionVar;
import com.oracle.labs.mso.rdsolver.interfaces.IRDEvaluateFunction;
import com.oracle.labs.mso.rdsolver.interfaces.IRDObjectiveFunct;
import com.oracle.labs.mso.rdsolver.interfaces.IRDSubProblemGenerator;
import com.oracle.labs.mso.rdsolver.interfaces.IRDSubProblemSearchSpace;
import com.oracle.labs.mso.rdsolver.kernel.ChangeSolutionRunParameters;
import com.oracle.labs.mso.rdsolver.kernel.Constraints;
import com.oracle.labs.mso.rdsolver.kernel.DecisionVector;
import com.oracle.labs.mso.rdsolver.kernel.EvaluateResult;
import com.oracle.labs.mso.rdsolver.kernel.ImproveSolutionAdvanced;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

/**
 * TSP (and VRP from one depot) solved with the RDSolver kernel.
 * Locations are 1..n; distances[i-1][j-1] is the cost from i to j (+Infinity: no arc).
 * Decision variable p holds the location at position p of a closed tour; the kernel
 * (ImproveSolutionAdvanced) tries new orders of the locations of groups of positions,
 * minimising the tour cost, with the constraints as RDConstraints. A constrained run first
 * minimises the number of unmet constraints to reach a feasible tour. An open tour is
 * closed through a dummy stop; m vehicles visit m copies of the depot instead, and each
 * stretch between two copies is one vehicle's route. Fixed stops are the only ones the
 * dummy joins. Random numbers come from a fixed seed, so results repeat.
 */
public class TSPSolver {
  private static final long SEED = 1;
  private static final double INF = Double.POSITIVE_INFINITY;
  // largest group of positions permuted at once (6! points)
  private static final int MAX_GROUP = 6;
  // how many nearest stops a group may reach to
  private static final int NEAR = 5;

  private final int n, m;
  private double[][] distances, cost;
  private double[] fromDepot, toDepot;
  private double penalty, unmetCost;
  private boolean openTour;
  private int firstStop, lastStop;
  private Effort effort = Effort.MEDIUM;
  private RDConstraint[] constraints;
  private int[] allPositions;
  private List<int[]> routes;
  // per stop (domain index), the other stops by closeness
  private int[][] nearest;

  public TSPSolver(int numLocations) {
    this(numLocations, 0);
  }

  public TSPSolver(int numLocations, int numVehicles) {
    this.n = numLocations;
    this.m = numVehicles;
  }

  public void setLocationToLocationDistances(double[][] distances) {
    this.distances = distances;
  }

  public void setDepoDistances(double[] fromDepot, double[] toDepot) {
    this.fromDepot = fromDepot;
    this.toDepot = toDepot;
  }

  public void setOpenTour(boolean openTour) {
    this.openTour = openTour;
  }

  public void setFirstStop(int stop) {
    this.firstStop = stop;
  }

  public void setLastStop(int stop) {
    this.lastStop = stop;
  }

  public void setEffort(Effort effort) {
    this.effort = effort;
  }

  // every route must give f(route) cmp rhs
  public void addConstraint(ITSPEvaluateFunction f, Compare cmp, double rhs) {
    // CompareOp.valueOf(cmp.name()) needs every Compare name to exist in CompareOp.
    add(new TourFunct(0, 0, null, f), CompareOp.valueOf(cmp.name()), rhs);
  }

  // time is the 0-based travel time matrix; times count from the start of the route
  public void arriveToLocationXAfterTime(int x, double[][] time, double t) {
    // The arrival time is summed from the route's first stop, which counts as time 0. Travel from
    // the depot is not included.
    add(new TourFunct(x, 0, time, null), CompareOp.GREATER_THAN_EQUALS, t);
  }

  public void arriveToLocationXBeforeTime(int x, double[][] time, double t) {
    add(new TourFunct(x, 0, time, null), CompareOp.LESS_THAN_EQUALS, t);
  }

  // x and y on the same route, x first
  public void arriveToLocationXBeforeLocationY(int x, int y) {
    add(new TourFunct(x, y, null, null), CompareOp.GREATER_THAN, 0);
  }

  private void add(TourFunct f, CompareOp op, double rhs) {
    // constraints stays null until the first add. unmet() and solve() accept null.
    constraints = Utils.appendToConstArray(constraints, new RDConstraint(f, op, new RDNumber(rhs)));
  }

  public void solve() {
    // Extra positions: m depot copies, or one dummy end for an open tour, or none. Example: n=10,
    // m=3 gives size 13, with copies at domain indices 10..12.
    int extra = m > 0 ? m : openTour ? 1 : 0;
    int size = n + extra;
    allPositions = Utils.constructIntArray(0, size);
    buildCostMatrix(size);
    buildNearest(size);
    // penalty is 1 plus the sum of all finite |arc| values, so no tour of size arcs costs more
    // than size*penalty. One unmet constraint therefore outweighs any cost difference. Example:
    // size 4, penalty 101 gives unmetCost 405.
    unmetCost = size * penalty + 1;
    Random rnd = new Random(SEED);
    // firstStop and lastStop are left out here because they are added at the ends below. A 0 in
    // the list excludes nothing.
    int[] mid = Utils.constructIntArray(1, n + 1, new int[] {firstStop, lastStop});
    IRDDecisionVar[] best = null;
    double bestUnmet = 0, bestCost = 0;

    for (int r = 0; r < effort.restarts; r++) {
      // first a greedy start, then random ones; depot copies spread over the tour
      int[] order = r == 0 ? greedyOrder(mid) : new GenerateRndArray(mid, rnd).getNext(mid.length);
      if (firstStop > 0) {
        order = Utils.joinArrays(new int[] {firstStop}, order);
      }
      if (lastStop > 0) {
        order = Utils.appendToArray(order, lastStop);
      }
      IRDDecisionVar[] vars = new IRDDecisionVar[size];
      for (int i = 0, v = 0, p = 0; p < size; p++) {
        // Copy v goes in once v*order.length/extra stops are placed, or after all of them.
        // Example: 9 stops and 3 copies puts the copies before stops 0, 3 and 6. Position 0 is
        // always a copy when extra > 0.
        boolean depot = v < extra && (i == order.length || i >= v * order.length / extra);
        // Depot copies take domain indices n..n+extra-1. Stops are 1-based, so they take stop-1.
        vars[p] = new StopVar(size, depot ? n + v++ : order[i++] - 1);
      }
      // With fewer than 2 positions there is nothing to reorder, so the tour stays as built.
      if (size >= 2) {
        if (constraints != null) {
          // phase 1: fewest unmet constraints, then cost; stop at none unmet
          DecisionVector dv = new DecisionVector(vars, new TourObjective(true));
          // The objective is -(cost + unmet*unmetCost). With no unmet constraint it is at least
          // -size*penalty = 1-unmetCost, and with one unmet it is below that. So the target is
          // reached exactly when the tour is feasible.
          dv.setObjTarget(new RDNumber(1 - unmetCost));
          // Phase 1 passes no hard constraints, so the kernel can move through infeasible tours
          // while it counts them in the objective.
          vars = improve(dv, new Constraints(size, null), rnd);
        }
        // This also runs when there are no constraints, because unmet() is 0 then.
        if (unmet(vars) == 0) {
          // phase 2: cheapest tour among the feasible ones
          DecisionVector dv = new DecisionVector(vars, new TourObjective(false));
          vars = improve(dv, new Constraints(size, constraints), rnd);
        }
      }
      double u = unmet(vars), c = arcsCost(vars);
      // Fewer unmet constraints wins, then lower cost. The first restart is always kept. Every
      // Effort has at least 2 restarts, so best is never null.
      if (best == null || u < bestUnmet || (u == bestUnmet && c < bestCost)) {
        best = vars;
        bestUnmet = u;
        bestCost = c;
      }
    }
    routes = routes(stops(best));
  }

  // a group of all positions (exhaustive) when the tour is short enough
  private IRDDecisionVar[] improve(DecisionVector dv, Constraints cs, Random rnd) {
    ChangeSolutionRunParameters rp = new ChangeSolutionRunParameters();
    rp.maxGroupSizeRndVars = Math.min(dv.size(), MAX_GROUP);
    // A tour of at most MAX_GROUP positions is one group holding every position, which gives all
    // orders (at most 720). Longer tours start with groups of 2.
    rp.groupSizeRndVars = dv.size() <= MAX_GROUP ? dv.size() : 2;
    rp.neighDomainRadii = -1;
    rp.numTrials = effort.trials;
    // a group that fails marks only its first position as considered
    rp.markOnlyBestN = 1;
    rp.evalResult = EvaluateResult.SINGLE_OBJECTIVE;
    rp.constraints = cs;
    rp.subGroupGenerator = new PositionGroups();
    rp.subGroupSearchSpace = new GroupOrders();
    // Every position may move, fixed stops included. They stay at the ends only because the
    // dummy's other arcs are +Infinity and are charged penalty.
    rp.varsToChangeIx = allPositions;
    Solution sol = new Solution();
    new ImproveSolutionAdvanced(rp).getSolution(dv, rnd, sol);
    return sol.getSolutionVector().getVariables();
  }

  // the stops in visiting order; for CLOSED the start is not repeated
  public int[] getTour() {
    // Only valid after solve(), because routes is null before. For an open tour, route 0 runs from
    // the stop after the dummy round to the stop before it.
    return routes.get(0);
  }

  // one row per vehicle: 0 (the depot), then the route's locations
  public int[][] getFinalTours() {
    int[][] rVal = new int[routes.size()][];
    for (int i = 0; i < rVal.length; i++) {
      rVal[i] = new int[routes.get(i).length + 1];
      // Element 0 stays at its default 0, which stands for the depot.
      System.arraycopy(routes.get(i), 0, rVal[i], 1, routes.get(i).length);
    }
    return rVal;
  }

  /**
   * Locations, then the depot copies: the vehicles' depot, or the open tour's dummy
   * end that links only to the fixed stops. No arc joins two copies (no empty route).
   */
  private void buildCostMatrix(int size) {
    cost = new double[size][size];
    // Starting at 1 makes penalty exceed any single finite arc's absolute cost.
    penalty = 1;
    for (int i = 0; i < size; i++) {
      for (int j = 0; j < size; j++) {
        if (i < n && j < n) {
          cost[i][j] = distances[i][j];
        } else if (i < n) {
          // Without toDepot, only lastStop may enter the dummy end (at cost 0). If no lastStop is
          // set, any stop may.
          cost[i][j] = toDepot != null ? toDepot[i] : lastStop > 0 && i + 1 != lastStop ? INF : 0;
        } else if (j < n) {
          cost[i][j] = fromDepot != null ? fromDepot[j] : firstStop > 0 && j + 1 != firstStop ? INF : 0;
        } else {
          cost[i][j] = INF;
        }
        // +Infinity arcs are left out so penalty stays finite.
        if (cost[i][j] != INF) {
          penalty += Math.abs(cost[i][j]);
        }
      }
    }
  }

  private void buildNearest(int size) {
    nearest = new int[size][];
    for (int i = 0; i < size; i++) {
      final int s = i;
      // Ranked by the cheaper direction, so a one-way arc still counts as close. The stable sort
      // keeps lower indices first on ties.
      nearest[i] = java.util.stream.IntStream.range(0, size).filter(j -> j != s).boxed()
          .sorted(java.util.Comparator.comparingDouble(j -> Math.min(cost[s][j], cost[j][s])))
          .mapToInt(Integer::intValue).toArray();
    }
  }

  // each next stop the closest to the one before
  private int[] greedyOrder(int[] stopsLeft) {
    int[] rVal = new int[0];
    // With no firstStop (0), the comparison is skipped on the first pass and left[0] is taken.
    // Ties keep the earlier stop.
    int cur = firstStop;
    for (int[] left = stopsLeft; left.length > 0; ) {
      int b = left[0];
      for (int s : left) {
        if (cur > 0 && cost[cur - 1][s - 1] < cost[cur - 1][b - 1]) {
          b = s;
        }
      }
      rVal = Utils.appendToArray(rVal, b);
      left = Utils.removeEntryFromArray(left, b);
      cur = b;
    }
    return rVal;
  }

  private static int position(DecisionVector dv, int domainIx) {
    int p = 0;
    // In a tour every domain index is held by exactly one position, so the scan ends.
    while (dv.getVarDomainIx(p) != domainIx) {
      p++;
    }
    return p;
  }

  // cost of the tour's arcs; a missing arc costs more than any tour without one
  private double arcsCost(IRDDecisionVar[] v) {
    double c = 0;
    for (int p = 0; p < v.length; p++) {
      // The modulo adds the arc from the last position back to the first, which closes the tour.
      double a = cost[v[p].getDomainIndex()][v[(p + 1) % v.length].getDomainIndex()];
      c += a == INF ? penalty : a;
    }
    return c;
  }

  private int unmet(IRDDecisionVar[] v) {
    int cnt = 0;
    DecisionVector dv = new DecisionVector(v);
    for (int i = 0; constraints != null && i < constraints.length; i++) {
      if (!constraints[i].isVectorFeasible(dv)) {
        cnt++;
      }
    }
    return cnt;
  }

  private static int[] stops(IRDDecisionVar[] v) {
    int[] s = new int[v.length];
    for (int i = 0; i < v.length; i++) {
      s[i] = v[i].getDomainIndex() + 1;
    }
    return s;
  }

  // the stretches between depot copies, or the whole tour
  private List<int[]> routes(int[] s) {
    List<int[]> r = new ArrayList<int[]>();
    int start = 0;
    // Find the first depot copy. If there is none, the whole tour in position order is the single
    // route.
    while (start < s.length && s[start] <= n) {
      start++;
    }
    if (start == s.length) {
      r.add(s);
      return r;
    }
    // A route holds at most n locations.
    int[] cur = new int[n];
    int k = 0;
    // The walk starts just after the first copy and ends on that copy (at i = s.length), so each
    // copy closes one stretch. Example with n=10: s=[11,3,1,12,2] gives [3,1] and [2].
    for (int i = 1; i <= s.length; i++) {
      int stop = s[(start + i) % s.length];
      if (stop > n) {
        r.add(Arrays.copyOf(cur, k));
        k = 0;
      } else {
        cur[k++] = stop;
      }
    }
    return r;
  }

  // value of v with the variables ix moved to newIx
  private static RDNumber evalAt(IRDDecisionVar[] v, int[] ix, int[] newIx, Function<IRDDecisionVar[], RDNumber> eval) {
    // v is changed in place and restored after eval, so eval must not keep the array's values.
    int[] old = new int[ix.length];
    for (int i = 0; i < ix.length; i++) {
      old[i] = v[ix[i]].getDomainIndex();
      v[ix[i]].setDomainIndex(newIx[i]);
    }
    RDNumber rVal = eval.apply(v);
    for (int i = 0; i < ix.length; i++) {
      v[ix[i]].setDomainIndex(old[i]);
    }
    return rVal;
  }

  /**
   * Minus (the kernel maximises) the tour cost, plus for countUnmet a cost above any tour's
   * per unmet constraint.
   */
  private class TourObjective implements IRDObjectiveFunct {
    private final boolean countUnmet;
    private RDNumber target;

    TourObjective(boolean countUnmet) {
      this.countUnmet = countUnmet;
    }

    public RDNumber evalFunct(IRDDecisionVar[] v) {
      return new RDNumber(-(arcsCost(v) + (countUnmet ? unmet(v) * unmetCost : 0)));
    }

    public RDNumber evalFunctIncremental(IRDDecisionVar[] v, int[] ix, int[] newIx, RDNumber current, RDMessage msg) {
      return evalAt(v, ix, newIx, this::evalFunct);
    }

    public TourObjective clone() {
      TourObjective rVal = new TourObjective(countUnmet);
      rVal.target = target;
      return rVal;
    }

    public boolean targetReached(RDNumber eval) {
      // With no target set, the target is never reached.
      return target != null && eval.gte(target);
    }

    public void setTargetVal(RDNumber targetVal) {
      this.target = targetVal;
    }

    // always minimised
    public void setObjectiveGoal(OptimizationGoal goal) {
    }

    public boolean useIncrementalEvalFunct() {
      return false;
    }
  }

  /**
   * One constraint's value: the arrival time at x (time != null), the position of y minus
   * that of x on x's route (negative when y is elsewhere), or the least f over the routes.
   */
  private class TourFunct implements IRDConstraintFunct {
    private final int x, y;
    private final double[][] time;
    private final ITSPEvaluateFunction f;

    TourFunct(int x, int y, double[][] time, ITSPEvaluateFunction f) {
      this.x = x;
      this.y = y;
      this.time = time;
      this.f = f;
    }

    public RDNumber evalFunct(IRDDecisionVar[] v) {
      // The value for f is the minimum over routes. If x is on no route, the value stays
      // +Infinity.
      double rVal = Double.POSITIVE_INFINITY;
      for (int[] route : routes(stops(v))) {
        int px = Utils.arrayPosition(route, x);
        if (f != null) {
          rVal = Math.min(rVal, f.evaluateFunction(route));
        } else if (px >= 0 && time != null) {
          double t = 0;
          for (int i = 1; i <= px; i++) {
            // Times are 0-based while stops are 1-based. The sum covers route[0] up to x.
            t += time[route[i - 1] - 1][route[i] - 1];
          }
          return new RDNumber(t);
        } else if (px >= 0) {
          // Only the first route holding x counts. Example: x at 2 and y at 5 gives 3. With y on
          // another route the result is negative.
          return new RDNumber(Utils.arrayPosition(route, y) - px);
        }
      }
      return new RDNumber(rVal);
    }

    public RDNumber evalFunctIncremental(IRDDecisionVar[] v, int[] ix, int[] newIx) {
      return evalAt(v, ix, newIx, this::evalFunct);
    }

    public IRDEvaluateFunction getEvaluateFunct() {
      return null;
    }

    public int[] getVarsUsedInConstraintIx() {
      // Any move can change the routes, so every position matters.
      return allPositions;
    }

    public int[] getMustSearchPtIx(DecisionVector dv, int varIx, int optIx) {
      return null;
    }

    public void setMustSearchPtIx(int[] mustSearchPtIx) {
    }

    public boolean isFunctionOfVar(int varIx) {
      return true;
    }

    public boolean useIncrementalEvalFunct() {
      return false;
    }

    public TourFunct clone() {
      // The same object is shared, and its fields are final.
      return this;
    }
  }

  /**
   * Groups of positions, each from a position p not yet considered and a near stop of
   * p's stop, at position q: positions from p and from just before q; after a group that
   * did not improve, the stretch after p up to q.
   */
  private class PositionGroups implements IRDSubProblemGenerator {
    private int[] vars;
    private GenerateRndArray order;

    public void reshuffle(Random r) {
      order = new GenerateRndArray(vars, r);
    }

    public int[] getVars(DecisionVector dv, int groupSize, Random rnd, int radii, RDMessage msg, int numVarsInNeigh) {
      // p is a random position not yet considered. A negative p means none is left, and then no
      // group is returned.
      int size = dv.size(), p = order.getNext();
      while (p >= 0 && dv.getVarConsideredFlagForVar(p)) {
        p = order.getNext();
      }
      if (p < 0) {
        return null;
      }
      int[] near = nearest[dv.getVarDomainIx(p)];
      // q is the position of one of the NEAR closest stops to p's stop, chosen at random.
      int q = position(dv, near[rnd.nextInt(Math.min(NEAR, near.length))]);
      // len is the forward distance from p to q, wrapping past the end. a positions start at p and
      // the rest start at q-1. Example: size 10, p=8, q=2, group 4 gives [8,9,1,2].
      int len = (q - p + size) % size, a = (groupSize + 1) / 2;
      int[] rVal = new int[0];
      // This stretch can be longer than MAX_GROUP. GroupOrders then offers only its seven moves.
      if (msg.b && len >= 2) {
        for (int i = 1; i <= len; i++) {
          rVal = Utils.appendToArray(rVal, (p + i) % size);
        }
        return rVal;
      }
      // Duplicates are skipped and i keeps growing. This ends because improve never asks for more
      // than size positions.
      for (int i = 0; rVal.length < groupSize; i++) {
        // Adding size keeps q-1 non-negative when q is 0.
        int x = ((i < a ? p + i : q - 1 + i - a) + size) % size;
        if (!Utils.inArray(rVal, x)) {
          rVal = Utils.appendToArray(rVal, x);
        }
      }
      return rVal;
    }

    public void setConstraints(RDConstraint[] constraints, int maxGroupSize) {
    }

    public void setVarsToChange(int[] varsToChangeIx) {
      this.vars = varsToChangeIx;
    }
  }

  /** Every order of the stops the group's positions hold now. */
  private static class GroupOrders implements IRDSubProblemSearchSpace {
    // orders of 0..k-1, by k
    private final int[][][] orders = new int[MAX_GROUP + 1][][];

    public int[][] getPointsInLocalNeigh(DecisionVector current, int[] variablesIx, int maxRadii,
        Constraints constraints, RDMessage message, int[] currentPt) {
      int k = currentPt.length;
      if (k > MAX_GROUP) {
        // a long stretch: reversed, or 1 to 3 stops moved from one end to the other
        int[][] rVal = new int[7][k];
        for (int i = 0; i < k; i++) {
          rVal[0][i] = currentPt[k - 1 - i];
          for (int j = 1; j <= 3; j++) {
            rVal[2 * j - 1][i] = currentPt[(i + j) % k];
            rVal[2 * j][i] = currentPt[(i - j + 3 * k) % k];
          }
        }
        return rVal;
      }
      if (orders[k] == null) {
        // The tables are built once per k and cached. k=6 gives 720 rows.
        orders[k] = Utils.makePermutationTableNoRepetition(Utils.constructIntArray(0, k));
      }
      int[][] rVal = new int[orders[k].length][k];
      for (int r = 0; r < rVal.length; r++) {
        for (int i = 0; i < k; i++) {
          rVal[r][i] = currentPt[orders[k][r][i]];
        }
      }
      return rVal;
    }

    public boolean currentPtIncluded() {
      return true;
    }
  }

  /** The stop (domain index + 1) at one tour position. */
  private static class StopVar implements IRDDecisionVar, Cloneable {
    private final int size;
    private int ix, initIx;
    private boolean doNotChange, ignore, considered;
    private int[] neigh;
    private RDConstraint[] cs;

    StopVar(int size, int ix) {
      this.size = size;
      this.ix = this.initIx = ix;
    }

    public StopVar clone() {
      try {
        // A shallow copy, so the neigh and cs arrays are shared with the original.
        return (StopVar) super.clone();
      } catch (CloneNotSupportedException e) {
        throw new RuntimeException(e);
      }
    }

    public DecVarFeature getVarFeatures() {
      return null;
    }

    public void updateVar(IRDDecisionVar val) {
      ix = val.getDomainIndex();
    }

    public void setInitValue(RDNumber value) {
      initIx = getDomainIndexAtValue(value);
    }

    public int getDomainIndexAtValue(RDNumber value) {
      // Values are 1-based stops and domain indices are 0-based. Example: value 3 gives index 2.
      return value.getInt() - 1;
    }

    public RDNumber getInitValue() {
      return getDomainValueAtIndex(initIx);
    }

    public int getInitIx() {
      return initIx;
    }

    public void setDomainIndex(int domainIx) {
      ix = domainIx;
    }

    public int getDomainIndex() {
      return ix;
    }

    public RDNumber getDomainValue() {
      return getDomainValueAtIndex(ix);
    }

    public int getDomainLength() {
      return size;
    }

    public RDNumber getDomainValueAtIndex(int domainIx) {
      return new RDNumber(domainIx + 1);
    }

    public RDNumber getImageValueAtDomainIndex(int domainIx, int num) {
      throw new RuntimeException(RDMessageConstants.messageImageNotDefined(num));
    }

    public RDNumber getImageValue(int num) {
      throw new RuntimeException(RDMessageConstants.messageImageNotDefined(num));
    }

    public RDNumber getImageValue() {
      return getImageValue(0);
    }

    public void setDoNotChangeFlag(boolean flag) {
      doNotChange = flag;
    }

    public void clearDoNotChangeFlag() {
      doNotChange = false;
    }

    public boolean getDoNotChangeFlag() {
      return doNotChange;
    }

    public void setIgnoreFlag() {
      ignore = true;
    }

    public void clearIgnoreFlag() {
      ignore = false;
    }

    public boolean getIgnoreFlag() {
      return ignore;
    }

    public void setVarConsideredFlag() {
      considered = true;
    }

    public void clearVarConsideredFlag() {
      considered = false;
    }

    public boolean getVarConsideredFlag() {
      return considered;
    }

    public void setConstraints(RDConstraint[] constraints) {
      cs = constraints;
    }

    public void addConstraint(RDConstraint constraint) {
      cs = Utils.appendToConstArray(cs, constraint);
    }

    public void addConstraints(RDConstraint[] constraints) {
      cs = Utils.joinConstraintArrays(cs, constraints);
    }

    public boolean hasConstraints() {
      return cs != null;
    }

    // any stop may go to any position
    public int[] getAllowedDomainIx(DecisionVector dv, int varIx, int[] mustInclude, int cntMustInclude) {
      return Utils.constructIntArray(0, size);
    }

    public int[] getVarsInLocalNeigh() {
      return neigh;
    }

    public void setVarsInLocalNeigh(int[] varsInLocalNeigh) {
      neigh = varsInLocalNeigh;
    }

    public void addImage(RDNumber[] imagePoints) {
      throw new RuntimeException(RDMessageConstants.IMAGE_NOT_DEFINED);
    }

    public void replaceImage(int idx, RDNumber[] imagePoints) {
      throw new RuntimeException(RDMessageConstants.IMAGE_NOT_DEFINED);
    }

    public int getNumImages() {
      return 0;
    }
  }
}
