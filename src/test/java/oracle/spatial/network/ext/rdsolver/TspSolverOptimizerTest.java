/*
 * Runs TspSolverOptimizer straight on a cost matrix with five stops on a line, where each cost is
 * the distance between two stops. The cases are a closed tour, an open tour with fixed ends, a
 * time window that pushes one stop last, and an order constraint, each checked against a
 * hand-worked optimum.
 */
package oracle.spatial.network.ext.rdsolver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.labs.mso.rdsolver.common.Utils;

import oracle.spatial.network.lod.Matrix;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.TimeWindow;
import oracle.spatial.network.lod.TspOrderConstraint;
import oracle.spatial.network.lod.TspTimeWindowConstraint;
import org.junit.jupiter.api.Test;

public class TspSolverOptimizerTest {
  // stops on a line; the cost between two stops is their distance
  static final double[] X = { 0, 10, 2, 8, 12 };

  /**
   * Only off-diagonal cells are set; for example, stops 1 and 2 sit at 10 and 2, so both
   * directions cost 8.
   */
  static Matrix<double[]> costs() {
    Matrix<double[]> m = new Matrix<double[]>(X.length, X.length);
    for (int i = 0; i < X.length; i++)
      for (int j = 0; j < X.length; j++)
        if (i != j)
          m.set(i, j, new double[] { Math.abs(X[i] - X[j]) });
    return m;
  }

  static double cost(int[] tour) {
    double c = 0;
    for (int i = 1; i < tour.length; i++)
      c += Math.abs(X[tour[i]] - X[tour[i - 1]]);
    return c;
  }

  @Test
  public void optimize() {
    TspSolverOptimizer o = new TspSolverOptimizer(Effort.LOW);
    int[] closed = o.optimize(costs(), TSP.TourFlag.CLOSED, null);
    assertEquals(6, closed.length);
    assertEquals(closed[0], closed[5]);
    // Any closed tour must reach 12 and come back to 0, so 2 × 12 = 24 is the least possible.
    assertEquals(24, cost(closed), 1e-9);

    // open from stop 0 to the last stop: straight along the line
    assertArrayEquals(new int[] { 0, 2, 3, 1, 4 },
                      o.optimize(costs(), TSP.TourFlag.OPEN_FIXED_START_END, null));

    // stop 2 (at 2) may only be reached after time 20: it is visited last
    TimeWindow[] windows = new TimeWindow[5];
    windows[2] = new TimeWindow(20, 100);
    int[] tw = o.optimize(costs(), TSP.TourFlag.OPEN_FIXED_START, new TspTimeWindowConstraint(windows, 0));
    assertEquals(2, tw[4]);
    // The tour 0-3-1-4-2 costs 8 + 2 + 2 + 10 = 22, the cheapest with stop 2 last.
    assertEquals(22, cost(tw), 1e-9);

    // stop 4 (at 12) before stop 2 (at 2)
    int[] ordered = o.optimize(costs(), TSP.TourFlag.OPEN_FIXED_START, new TspOrderConstraint(4, 2));
    assertEquals(0, ordered[0]);
    assertTrue(Utils.arrayPosition(ordered, 4) < Utils.arrayPosition(ordered, 2));
    // Reaching 12 before stop 2 costs at least 12, and coming back to 2 costs at least 10 more, so
    // 22 is the least.
    assertEquals(22, cost(ordered), 1e-9);
  }
}
