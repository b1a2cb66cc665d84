/*
 * Checks TSPSolver against brute force on a seven-location asymmetric matrix: permutations
 * enumerates every order of 1..N, cost prices one order as a closed or open tour, and best keeps
 * the cheapest order that passes a filter. solve loads D, runs the solver and checks that the tour
 * is a permutation.
 */
package com.oracle.labs.mso.tspsolver.solver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.function.Predicate;

import com.oracle.labs.mso.rdsolver.common.Utils;
import org.junit.jupiter.api.Test;

/** TSPSolver (on the RDSolver kernel) against every permutation of a small asymmetric instance;
 * open tours, time windows and visit order: TspSolverOptimizerTest. */
class TSPSolverTest {
  /**
   * An infinite entry makes any tour that uses it cost infinity, so that tour never wins while a
   * finite tour exists.
   */
  static final double X = Double.POSITIVE_INFINITY;
  // 4 -> 3 is forbidden
  static final double[][] D = {
      {X, 19, 29, 32, 36, 34, 28},
      {21, X, 14, 34, 28, 15, 15},
      {28, 10, X, 3, 39, 35, 12},
      {9, 27, X, X, 6, 22, 29},
      {38, 9, 2, 15, X, 15, 30},
      {9, 32, 37, 16, 40, X, 9},
      {35, 30, 13, 33, 3, 24, X}};
  static final int N = D.length;

  /**
   * Locations are 1-based, hence the -1 on both indices, and the modulo adds the wrap-around leg
   * only when closed. Example: t = {1, 2, 3} closed costs 19 + 14 + 28 = 61, and open costs 19 +
   * 14 = 33.
   */
  static double cost(int[] t, boolean closed) {
    double c = 0;
    for (int i = 0; i < t.length - (closed ? 0 : 1); i++) {
      c += D[t[i] - 1][t[(i + 1) % t.length] - 1];
    }
    return c;
  }

  static int indexOf(int[] t, int x) {
    return Arrays.stream(t).boxed().toList().indexOf(x);
  }

  // best cost over all orders of 1..N that pass ok
  static double best(boolean closed, Predicate<int[]> ok) {
    return permutations(new int[0]).filter(ok).mapToDouble(t -> cost(t, closed)).min().getAsDouble();
  }

  /**
   * Each call appends one unused location to a copy of head, so branches never share an array; N =
   * 7 yields 5040 orders.
   */
  static java.util.stream.Stream<int[]> permutations(int[] head) {
    if (head.length == N) {
      return java.util.stream.Stream.of(head);
    }
    return java.util.stream.IntStream.rangeClosed(1, N).filter(s -> indexOf(head, s) < 0).boxed().flatMap(s -> {
      int[] h = Arrays.copyOf(head, head.length + 1);
      h[head.length] = s;
      return permutations(h);
    });
  }

  static int[] solve(TSPSolver s) {
    s.setLocationToLocationDistances(D);
    s.solve();
    int[] t = Arrays.copyOf(s.getTour(), N);
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, Arrays.stream(t).sorted().toArray());
    return t;
  }

  @Test
  void closedTourIsOptimal() {
    int[] t = solve(new TSPSolver(N));
    // The minimum is taken over all 5040 closed orders, so equality means the solver's tour is
    // optimal, not just valid.
    assertEquals(best(true, p -> true), cost(t, true));
  }

  @Test
  void twoVehiclesFromDepotIsOptimal() {
    double[] from = {5, 30, 12, 8, 25, 7, 40}, to = {6, 20, 30, 4, 35, 9, 18};
    TSPSolver s = new TSPSolver(N, 2);
    s.setDepoDistances(from, to);
    s.setLocationToLocationDistances(D);
    s.solve();
    int[][] tours = s.getFinalTours();
    double c = 0;
    for (int[] r : tours) {
      assertEquals(0, r[0]);
      // A route costs the depot leg to its first location, the open path through the rest, and the
      // leg back from its last location.
      c += from[r[1] - 1] + cost(Arrays.copyOfRange(r, 1, r.length), false) + to[r[r.length - 1] - 1];
    }
    assertEquals(2, tours.length);
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7},
        Arrays.stream(tours).flatMapToInt(r -> Arrays.stream(r, 1, r.length)).sorted().toArray());
    // best split of every order into two non-empty routes
    double best = permutations(new int[0]).mapToDouble(p -> java.util.stream.IntStream.range(1, N)
        .mapToDouble(k -> from[p[0] - 1] + cost(Arrays.copyOf(p, k), false) + to[p[k - 1] - 1]
            + from[p[k] - 1] + cost(Arrays.copyOfRange(p, k, N), false) + to[p[N - 1] - 1])
        .min().getAsDouble()).min().getAsDouble();
    // best tries, for each order p, every k from 1 to N - 1, which cuts p into p[0..k-1] and
    // p[k..N-1] so both routes are non-empty; for example, k = 3 on 1..7 prices 1-2-3 and 4-5-6-7.
    assertEquals(best, c);
  }

  // the kernel drops the current point from a group's points by the rows findRow gives
  @Test
  void findRowGivesEveryEqualRow() {
    assertArrayEquals(new int[] {1}, Utils.findRow(new int[][] {{2, 1}, {1, 2}}, new int[] {1, 2}));
    // With two equal rows both indices come back in order, not just the first.
    assertArrayEquals(new int[] {0, 1}, Utils.findRow(new int[][] {{1, 2}, {1, 2}}, new int[] {1, 2}));
  }
}
