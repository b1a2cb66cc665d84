/*
 * Solves a closed tour over five grid nodes with TspSolverImpl through NetworkAnalyst.tsp and
 * checks it against brute force. Pairwise shortest-path costs go into d first; both the per-leg
 * checks and best read d, so it must be filled before best runs.
 */
package oracle.spatial.network.ext.rdsolver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.spatial.network.lod.DefaultPairwiseCostCalculator;
import oracle.spatial.network.lod.DefaultPairwiseShortestPaths;
import oracle.spatial.network.lod.Dijkstra;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkAnalystTest;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.TspPath;
import org.junit.jupiter.api.Test;

public class TspSolverImplTest {
  /**
   * Node ids on the grid; tour orders hold positions in this array, not ids.
   */
  static final long[] NODES = { 1, 3, 9, 7, 5 };
  /**
   * d[i][j] is the shortest-path cost from location i to location j; the diagonal stays 0.
   */
  double[][] d = new double[NODES.length][NODES.length];

  @Test
  public void tourOnNetwork() throws Exception {
    NetworkAnalyst na = NetworkAnalystTest.grid("tspgrid");
    PointOnNet[][] locations = new PointOnNet[NODES.length][];
    for (int i = 0; i < NODES.length; i++)
      locations[i] = new PointOnNet[] { new PointOnNet(NODES[i]) };
    for (int i = 0; i < NODES.length; i++)
      for (int j = 0; j < NODES.length; j++)
        if (i != j)
          d[i][j] = na.shortestPathDijkstra(locations[i], locations[j], 1, null).getCosts()[0];

    Dijkstra sp = new Dijkstra(na.getNetworkExplorer(), na.getLinkCostCalculators(),
                               na.getNodeCostCalculators(), null);
    TspSolverImpl tsp = new TspSolverImpl(new DefaultPairwiseCostCalculator(new DefaultPairwiseShortestPaths(sp)),
                                          sp, NetworkExplorer.DIRECTION_FORWARD, Effort.LOW);
    TspPath path = na.tsp(locations, TSP.TourFlag.CLOSED, null, tsp);

    int[] order = path.getTspOrder();
    // A closed tour repeats its start at the end, so five locations give six entries.
    assertEquals(NODES.length + 1, order.length);
    assertEquals(order[0], order[NODES.length]);
    for (int i = 0; i < NODES.length; i++) {
      LogicalSubPath p = path.getPaths()[i];
      assertEquals(NODES[order[i]], p.getReferencePath().getStartNodeId());
      assertEquals(NODES[order[i + 1]], p.getReferencePath().getEndNodeId());
      // Each leg must cost what the standalone shortest path between its two stops costs.
      assertEquals(d[order[i]][order[i + 1]], p.getCosts()[0], 1e-9);
    }
    // Starting at k = 1 leaves tour[0] = 0, fixing location 0 as the start; a closed tour costs
    // the same from any start, so this is the optimum.
    assertEquals(best(new int[NODES.length], 1, new boolean[NODES.length]), path.getCosts()[0], 1e-9);
  }

  /** The cheapest closed tour from location 0, by enumeration. */
  double best(int[] tour, int k, boolean[] used) {
    // A full order: the return leg to location 0 plus each leg between consecutive entries.
    if (k == tour.length) {
      double c = d[tour[k - 1]][0];
      for (int i = 1; i < k; i++)
        c += d[tour[i - 1]][tour[i]];
      return c;
    }
    double min = Double.POSITIVE_INFINITY;
    // Backtracking: used[j] is cleared after each try so sibling branches can take j; with five
    // locations, 4! = 24 orders are scored.
    for (int j = 1; j < tour.length; j++)
      if (!used[j]) {
        used[j] = true;
        tour[k] = j;
        min = Math.min(min, best(tour, k + 1, used));
        used[j] = false;
      }
    return min;
  }
}
