/*
 * Runs shortest-path and reachability searches of the network analyst on small networks built in
 * H2 in-memory databases. The grid helper writes node and link tables plus a metadata row, then
 * returns an analyst over a cached network reader. Each test passes its own database name, so
 * tests don't share data. Two constraints steer the searches. One refuses any step onto a given
 * link. The turn ban refuses one link pair and records the node where it fired, so the analyst may
 * take that node up again when it is reached over another link.
 */
package oracle.spatial.network.lod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeSet;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.router.ndm.ReachableNodeDepthConstraint;
import org.junit.jupiter.api.Test;

public class NetworkAnalystTest {

  /**
   * Loads a 3x3 grid network GRID (node i at ((i-1)%3, (i-1)/3), bidirected
   * links of cost 1 except link 9 (2-5) of cost 1.5 and the top row links 5
   * and 6 of cost 5) into an H2 database.
   */
  public static NetworkAnalyst grid(String db) throws Exception {
    OracleDataSource ds = new OracleDataSource();
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its connections close, so
    // NetworkServletTest can reach the same GRID data again by URL.
    ds.setURL("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
    Connection c = ds.getConnection();
    try (Statement s = c.createStatement()) {
      s.execute("CREATE TABLE GRID_NODE (NODE_ID NUMBER, GEOMETRY SDO_GEOMETRY)");
      s.execute("CREATE TABLE GRID_LINK (LINK_ID NUMBER, START_NODE_ID NUMBER, END_NODE_ID NUMBER, " +
                "COST NUMBER, BIDIRECTED VARCHAR2(1), GEOMETRY SDO_GEOMETRY)");
      for (int i = 1; i <= 9; i++)
        s.execute("INSERT INTO GRID_NODE VALUES (" + i + ", 'POINT (" + (i - 1) % 3 + " " + (i - 1) / 3 + ")')");
      int[][] links = { { 1, 2 }, { 2, 3 }, { 4, 5 }, { 5, 6 }, { 7, 8 }, { 8, 9 },
                        { 1, 4 }, { 4, 7 }, { 2, 5 }, { 5, 8 }, { 3, 6 }, { 6, 9 } };
      for (int i = 0; i < links.length; i++) {
        int a = links[i][0] - 1, b = links[i][1] - 1;
        // Link id is the array index plus one. Index 8 (link 9, 2-5) costs 1.5 and indexes 4 and 5
        // (links 5 and 6, on row y = 2) cost 5. The 1.5 breaks the tie when link 2 is forbidden:
        // 1-4-5-6-3 costs 4 and 1-2-5-6-3 costs 4.5.
        s.execute("INSERT INTO GRID_LINK VALUES (" + (i + 1) + ", " + links[i][0] + ", " + links[i][1] + ", " +
                  (i == 8 ? 1.5 : i == 4 || i == 5 ? 5 : 1) + ", 'Y', 'LINESTRING (" + a % 3 + " " + a / 3 + ", " + b % 3 + " " + b / 3 + ")')");
      }
      s.execute("INSERT INTO USER_SDO_NETWORK_METADATA (NETWORK, NETWORK_CATEGORY, GEOMETRY_TYPE, " +
                "NODE_TABLE_NAME, NODE_GEOM_COLUMN, LINK_TABLE_NAME, LINK_GEOM_COLUMN, LINK_DIRECTION, " +
                "LINK_COST_COLUMN) VALUES ('GRID', 'SPATIAL', 'SDO_GEOMETRY', 'GRID_NODE', 'GEOMETRY', " +
                "'GRID_LINK', 'GEOMETRY', 'DIRECTED', 'COST')");
    }
    return LODNetworkManager.getNetworkAnalyst(LODNetworkManager.getCachedNetworkIO(c, "GRID", "GRID", null));
  }

  /** Forbids one link in either direction. */
  static class ForbiddenLink implements LODNetworkConstraint {
    long linkId;
    ForbiddenLink(long linkId) { this.linkId = linkId; }
    /**
     * Only the next link's id is tested, and a bidirected link has one id for both directions, so
     * it is blocked whichever way it is entered.
     */
    public boolean isSatisfied(LODAnalysisInfo info) { return info.getNextLink().getId() != linkId; }
    public int getNumberOfUserObjects() { return 0; }
    public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) { return false; }
    public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) { return false; }
    public int[] getUserDataCategories() { return null; }
    public void reset() { }
    public void setNetworkAnalyst(NetworkAnalyst analyst) { }
  }

  /** Forbids the turn from link 1 to link 2; node 2 stays open to other in-links. */
  static class TurnBan extends ForbiddenLink {
    /**
     * Ids of the nodes where the ban has fired, reported back as partially expanded until reset
     * clears them.
     */
    java.util.Set<Long> partial = new java.util.HashSet<Long>();
    /**
     * The inherited link id goes unused, because isSatisfied is overridden.
     */
    TurnBan() { super(0); }
    public boolean isSatisfied(LODAnalysisInfo info) {
      // The null check covers steps with no current link, as at the start point. A step is banned
      // only when it arrives over link 1 and leaves over link 2.
      boolean banned = info.getCurrentLink() != null && info.getCurrentLink().getId() == 1 && info.getNextLink().getId() == 2;
      if (banned)
        partial.add(info.getCurrentNode().getId());
      return !banned;
    }
    public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) { return partial.contains(info.getCurrentNode().getId()); }
    public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) { return partial.contains(info.getNextNode().getId()); }
    public void reset() { partial.clear(); }
  }

  @Test
  public void searchByLinksFindsEveryNodeWithinTheDepth() throws Exception {
    // links 1->2->3->4->5->6 (cost 1 each), 1->6 (cost 10), 6->7 (cost 1): node 7 is two links from node 1
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:h2:mem:lodline;DB_CLOSE_DELAY=-1");
    Connection c = ds.getConnection();
    try (Statement s = c.createStatement()) {
      s.execute("CREATE TABLE LINE_NODE AS SELECT X NODE_ID FROM SYSTEM_RANGE(1, 7)");
      // Each link X runs from X to X+1 at cost 1, for X from 1 to 6.
      s.execute("CREATE TABLE LINE_LINK AS SELECT X LINK_ID, X START_NODE_ID, X + 1 END_NODE_ID, 1 COST FROM SYSTEM_RANGE(1, 6)");
      // Link 5 becomes 1->6 at cost 10. Node 6 is then one link from node 1, but the cheapest
      // route to it (through nodes 2 to 5) costs 5 and takes five links.
      s.execute("UPDATE LINE_LINK SET START_NODE_ID = 1, COST = 10 WHERE LINK_ID = 5");
      // Link 7 restores the step 5->6 that link 5 gave up.
      s.execute("INSERT INTO LINE_LINK VALUES (7, 5, 6, 1)");
      s.execute("INSERT INTO USER_SDO_NETWORK_METADATA (NETWORK, NODE_TABLE_NAME, LINK_TABLE_NAME, LINK_DIRECTION, " +
                "LINK_COST_COLUMN) VALUES ('LINE', 'LINE_NODE', 'LINE_LINK', 'DIRECTED', 'COST')");
    }
    NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(LODNetworkManager.getCachedNetworkIO(c, "LINE", "LINE", null));
    // Both search orders must yield the same node sets.
    for (int method : new int[] { NetworkAnalyst.BREADTH_FIRST_SEARCH, NetworkAnalyst.DEPTH_FIRST_SEARCH }) {
      Set<Long> reached = new TreeSet<Long>(), reaching = new TreeSet<Long>();
      // The start node itself is in neither set: node 1 is absent from reached and node 7 is
      // absent from reaching.
      na.findReachableNodes(method, 1, 1, new ReachableNodeDepthConstraint(), null).iterator().forEachRemaining(reached::add);
      na.findReachingNodes(method, 7, 1, new ReachableNodeDepthConstraint(), null).iterator().forEachRemaining(reaching::add);
      assertEquals(Set.of(2L, 3L, 4L, 5L, 6L, 7L), reached);
      assertEquals(Set.of(1L, 2L, 3L, 4L, 5L, 6L), reaching);
    }
  }

  @Test
  public void prohibitedTurnReachesNodeAgainOverAnotherLink() throws Exception {
    NetworkAnalyst na = grid("lodgrid2");
    // Forbidding link 11 (3-6) leaves link 2 as the only way into node 3, and the turn ban forbids
    // entering it from link 1.
    LODNetworkConstraint c = ConstraintOperator.and(new LODNetworkConstraint[] { new TurnBan(), new ForbiddenLink(11) });
    LogicalSubPath p = na.shortestPathDijkstra(new PointOnNet[] { new PointOnNet(1) },
                                               new PointOnNet[] { new PointOnNet(3) }, 1, c);
    // The route must reach node 2 over link 9. Node 5 costs 2 via 1-4-5 (cheaper than 2.5 via
    // 1-2-5), so the total is 2 + 1.5 + 1 = 4.5.
    assertArrayEquals(new long[] { 1, 4, 5, 2, 3 }, p.getReferencePath().getNodeIds());
    assertEquals(4.5, p.getCosts()[0], 1e-9);
  }

  @Test
  public void constraintForcesPathRoundForbiddenLink() throws Exception {
    NetworkAnalyst na = grid("lodgrid1");
    PointOnNet[] from = { new PointOnNet(1) }, to = { new PointOnNet(3) };
    LogicalSubPath p = na.shortestPathDijkstra(from, to, 1, null);
    assertArrayEquals(new long[] { 1, 2 }, p.getReferencePath().getLinkIds());
    // Links 1 and 2 cost 1 each.
    assertEquals(2, p.getCosts()[0], 1e-9);

    p = na.shortestPathDijkstra(from, to, 1, new ForbiddenLink(2));
    // With link 2 gone, 1-4-5-6-3 costs 4 links x 1 = 4. The route through link 9 would cost 4.5.
    assertArrayEquals(new long[] { 1, 4, 5, 6, 3 }, p.getReferencePath().getNodeIds());
    assertEquals(4, p.getCosts()[0], 1e-9);

    // A* with a straight line heuristic finds the same path
    HeuristicCostFunction straightLine = (a, b) -> Math.hypot((a.getNodeId() - 1) % 3 - (b.getNodeId() - 1) % 3,
                                                               (a.getNodeId() - 1) / 3 - (b.getNodeId() - 1) / 3);
    // Every grid link is one unit long and costs at least 1, so the straight-line distance never
    // exceeds the true remaining cost.
    p = na.shortestPathAStar(from, to, new ForbiddenLink(2), straightLine, new DummyLinkLevelSelector(1));
    assertArrayEquals(new long[] { 1, 4, 5, 6, 3 }, p.getReferencePath().getNodeIds());

    // from the middle of link 1 (1->2) to the middle of link 11 (3->6), backwards over link 1
    p = na.shortestPathDijkstra(new PointOnNet[] { new PointOnNet(1, 0.1) },
                                new PointOnNet[] { new PointOnNet(11, 0.5) }, 1, new ForbiddenLink(2));
    // Going back 0.1 to node 1, then 1-4-5-6 for 3, then half of link 11 gives 3.6. Going forward
    // to node 2 would cost 0.9 + 1.5 + 1 + 0.5 = 3.9.
    assertEquals(0.1 + 3 + 0.5, p.getCosts()[0], 1e-9);
    assertArrayEquals(new long[] { 2, 1, 4, 5, 6, 3 }, p.getReferencePath().getNodeIds());
    // Link 1 is traversed 2->1 here, so the start point, at 10% from node 1, lies 90% along from
    // node 2.
    assertEquals(0.9, p.getStartPercentage(), 1e-9);
    assertEquals(0.5, p.getEndPercentage(), 1e-9);
  }
}
