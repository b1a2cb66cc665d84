/*
 * Runs VrpSolverImpl with two vehicles and one depot at grid node 5 over six nodes in the left and
 * right grid columns, first with closed tours and then with open ones. For each run it sums tour
 * costs, checks where tours start and end relative to the depot, and collects the visited nodes to
 * show that every location is served.
 */
package oracle.spatial.network.ext.rdsolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Set;
import java.util.TreeSet;

import oracle.spatial.network.lod.DefaultPairwiseCostCalculator;
import oracle.spatial.network.lod.DefaultPairwiseShortestPaths;
import oracle.spatial.network.lod.Dijkstra;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkAnalystTest;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.TspPath;
import org.junit.jupiter.api.Test;

public class VrpSolverImplTest {

  @Test
  public void twoVehiclesFromDepot() throws Exception {
    NetworkAnalyst na = NetworkAnalystTest.grid("vrpgrid");
    Dijkstra sp = new Dijkstra(na.getNetworkExplorer(), na.getLinkCostCalculators(),
                               na.getNodeCostCalculators(), null);
    // One Dijkstra instance serves the pairwise cost calculator and both path arguments.
    VrpSolverImpl vrp = new VrpSolverImpl(new DefaultPairwiseCostCalculator(new DefaultPairwiseShortestPaths(sp)),
                                          sp, sp, NetworkExplorer.DIRECTION_FORWARD, Effort.LOW);
    // the left (1, 4, 7) and right (3, 6, 9) columns of the grid, depot 5 in the middle
    long[] nodes = { 1, 4, 7, 3, 6, 9 };
    PointOnNet[][] locations = new PointOnNet[nodes.length][];
    for (int i = 0; i < nodes.length; i++)
      locations[i] = new PointOnNet[] { new PointOnNet(nodes[i]) };
    // The depot list holds a single point array for node 5; the last two arguments are null.
    TspPath[] tours = vrp.vrp(locations, TSP.TourFlag.CLOSED, 2, new PointOnNet[][] { { new PointOnNet(5) } }, null, null);

    assertEquals(2, tours.length);
    // two splits are cheapest (12): the two columns, or 5-4-5 and the rest
    double total = 0;
    Set<Long> visited = new TreeSet<Long>();
    for (TspPath tour : tours) {
      total += tour.getCosts()[0];
      assertEquals(5, tour.getPaths()[0].getReferencePath().getStartNodeId());
      assertEquals(5, tour.getPaths()[tour.getPaths().length - 1].getReferencePath().getEndNodeId());
      // The first and last order entries are skipped because a closed tour starts and ends at the
      // depot; the rest index into nodes.
      for (int i = 1; i < tour.getTspOrder().length - 1; i++)
        visited.add(nodes[tour.getTspOrder()[i]]);
    }
    // Either cheapest split totals 12, so only the sum is checked, not which split was chosen.
    assertEquals(12, total, 1e-9);
    assertEquals(Set.of(1L, 3L, 4L, 6L, 7L, 9L), visited);

    // open: no leg back to the depot; two routes cost 8 at best (e.g. 5-4-1-7 and 5-6-3-9)
    tours = vrp.vrp(locations, TSP.TourFlag.OPEN, 2, new PointOnNet[][] { { new PointOnNet(5) } }, null, null);
    total = 0;
    visited.clear();
    for (TspPath tour : tours) {
      total += tour.getCosts()[0];
      assertEquals(5, tour.getPaths()[0].getReferencePath().getStartNodeId());
      // With no return leg, the last path must end at a served location, not at the depot.
      assertNotEquals(5, tour.getPaths()[tour.getPaths().length - 1].getReferencePath().getEndNodeId());
      // Only the first entry is skipped here, since an open tour does not come back.
      for (int i = 1; i < tour.getTspOrder().length; i++)
        visited.add(nodes[tour.getTspOrder()[i]]);
    }
    assertEquals(8, total, 1e-9);
    assertEquals(Set.of(1L, 3L, 4L, 6L, 7L, 9L), visited);
  }
}
