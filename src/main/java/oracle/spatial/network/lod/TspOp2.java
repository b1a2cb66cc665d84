/*
 * Gives TspImpl a local-search stop-order optimizer and the forward search direction.
 * TwoOpt.optimize keeps the cost matrix, flag and constraint in fields that its helpers read,
 * builds a nearest-neighbour sequence from location 0, then keeps trying segment reversals and
 * single-stop moves inside the free positions. It accepts any candidate that evaluate ranks lower
 * and stops after a full pass with no change.
 */
package oracle.spatial.network.lod;

/**
 * TSP with a local search optimizer: a nearest neighbour tour improved by
 * 2-opt segment reversals and single stop moves, honouring the tour flag and
 * the TspConstraint (a feasible tour beats any infeasible one).
 */
public class TspOp2 extends TspImpl {

  public TspOp2(PairwiseCostCalculator pwcc, ShortestPath spAlgorithm) {
    super(pwcc, new TwoOpt(), spAlgorithm, NetworkExplorer.DIRECTION_FORWARD);
  }

  static class TwoOpt implements TspOptimizer {
    private Matrix<double[]> pwcs;
    private boolean closed;
    private TspConstraint constraint;

    public int[] optimize(Matrix<double[]> pwcs, TSP.TourFlag tourFlag,
                          TspConstraint constraint) {
      this.pwcs = pwcs;
      this.constraint = constraint;
      closed = tourFlag == TSP.TourFlag.CLOSED;
      int n = pwcs.getRowDimension();
      boolean fixedEnd = tourFlag == TSP.TourFlag.OPEN_FIXED_END ||
        tourFlag == TSP.TourFlag.OPEN_FIXED_START_END;
      // Only positions lo..hi may change: location 0 stays first unless the start is free (OPEN,
      // OPEN_FIXED_END), and n-1 stays last with a fixed end. E.g. n=5 with OPEN_FIXED_START_END
      // gives lo=1, hi=3.
      int lo = tourFlag == TSP.TourFlag.OPEN || tourFlag == TSP.TourFlag.OPEN_FIXED_END ? 0 : 1;
      int hi = fixedEnd ? n - 2 : n - 1;

      // nearest neighbour tour from location 0 (kept last with a fixed end)
      int[] seq = new int[n];
      boolean[] used = new boolean[n];
      used[0] = true;
      if (fixedEnd) {
        seq[n - 1] = n - 1;
        used[n - 1] = true;
      }
      // Each step takes the unused location with the lowest first cost from the previous stop;
      // ties keep the lower index, and if every cost is infinite the first unused location is
      // taken.
      for (int k = 1; k <= hi; k++) {
        int best = -1;
        for (int j = 0; j < n; j++)
          if (!used[j] && (best < 0 || cost(seq[k - 1], j) < cost(seq[k - 1], best)))
            best = j;
        seq[k] = best;
        used[best] = true;
      }

      double[] bestValue = evaluate(seq);
      boolean improved = true;
      while (improved) {
        improved = false;
        for (int i = lo; i < hi; i++) {
          for (int j = i + 1; j <= hi; j++) {
            for (int move = 0; move < 3; move++) {
              int[] cand = seq.clone();
              if (move == 0)
                reverse(cand, i, j);
              else if (move == 1)
                shift(cand, i, j);   // stop at i moves to j
              else
                shift(cand, j, i);   // stop at j moves to i
              double[] value = evaluate(cand);
              // Feasibility ranks first, so a feasible tour replaces an infeasible one whatever
              // its cost; among equals the cost must drop by more than 1e-9, so ties never count
              // as improvements and the loop ends.
              if (value[0] < bestValue[0] ||
                  (value[0] == bestValue[0] && value[1] < bestValue[1] - 1e-9)) {
                seq = cand;
                bestValue = value;
                improved = true;
              }
            }
          }
        }
      }
      return tour(seq);
    }

    // a closed tour returns to its first stop
    private int[] tour(int[] seq) {
      if (!closed)
        return seq;
      int[] res = java.util.Arrays.copyOf(seq, seq.length + 1);
      res[seq.length] = seq[0];
      return res;
    }

    private double cost(int i, int j) {
      double[] c = pwcs.get(i, j);
      // A missing or empty pairwise entry counts as unreachable; only the first cost category
      // drives the order.
      return c == null || c.length == 0 ? Double.POSITIVE_INFINITY : c[0];
    }

    private static void reverse(int[] a, int i, int j) {
      for (; i < j; i++, j--) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
      }
    }

    /**
     * Example: shift on [0,1,2,3,4] from 1 to 3 gives [0,2,3,1,4]; from 3 to 1 it gives
     * [0,3,1,2,4].
     */
    private static void shift(int[] a, int from, int to) {
      int v = a[from];
      int step = from < to ? 1 : -1;
      for (int k = from; k != to; k += step)
        a[k] = a[k + step];
      a[to] = v;
    }

    /**
     * Returns {1 if the constraint fails else 0, total cost}.
     */
    private double[] evaluate(int[] seq) {
      int[] order = tour(seq);
      double total = 0;
      TspAnalysisInfo info = constraint == null ? null : new TspAnalysisInfo(seq.length);
      double[] cum = new double[info == null ? 0 : numberOfCosts()];
      for (int k = 0; k < order.length; k++) {
        if (k > 0) {
          total += cost(order[k - 1], order[k]);
          double[] c = pwcs.get(order[k - 1], order[k]);
          // Cloned before adding, so each location keeps its own cumulative array instead of
          // sharing one that later stops change.
          cum = cum.clone();
          for (int m = 0; m < cum.length; m++)
            cum[m] += c == null || m >= c.length ? Double.POSITIVE_INFINITY : c[m];
        }
        if (info != null)
          info.setTspCosts(order[k], cum);
      }
      if (info == null)
        return new double[] { 0, total };
      info.setTspOrder(order);
      return new double[] { constraint.isSatisfied(info) ? 0 : 1, total };
    }

    /**
     * Takes the length of the first non-null entry, scanning row by row; with none, one category
     * is assumed.
     */
    private int numberOfCosts() {
      for (int i = 0; i < pwcs.getRowDimension(); i++)
        for (int j = 0; j < pwcs.getColumnDimension(); j++)
          if (pwcs.get(i, j) != null)
            return pwcs.get(i, j).length;
      return 1;
    }
  }
}
