/*
 * Builds a six-node router network in an in-memory H2 database from the NETWORK script. It then
 * runs the turn-restriction, partitioning and user-data procedures once and reads the resulting
 * BLOBs back through NDM. build() runs these procedures and renames their output tables to the
 * names the metadata and the user-data readers use. Most tests create a CachedNetworkIO with
 * readFromBlob set and RouterPartitionBlobTranslator11gR2. With it they check partitions, user
 * data per category, turn-restricted shortest paths and the dump and validation log text. All
 * tests share the static connection c and the log file, and tests that change tables restore them
 * afterwards.
 */
package oracle.spatial.router.partitioning;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CachedNetworkIO;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.router.ndm.CountryBorderUserDataIO;
import oracle.spatial.router.ndm.RouterPartitionBlobTranslator11gR2;
import oracle.spatial.router.ndm.TimezoneUserData;
import oracle.spatial.router.ndm.TimezoneUserDataIO;
import oracle.spatial.router.ndm.TruckingUserData;
import oracle.spatial.router.ndm.TruckingUserDataIO;
import oracle.spatial.router.ndm.TurnRestrictionConstraint;
import oracle.spatial.router.ndm.TurnRestrictionUserDataIO;
import oracle.spatial.router.ndm.TurnRestrictionUserData.TurnRestrictionData;
import oracle.spatial.router.ndm.TwoLinkProhibitedTurnConstraint;
import oracle.spatial.router.ndm.TwoLinkTurnRestrictionConstraint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NETWORK puts nodes 1-3 in partition 1 and nodes 4-6 in partition 2, with edges 4 and 5 (function
 * class 1) crossing between them. Its timezone rows give each edge timezone partition_id - 1, plus
 * two partition 0 rows for the highway edges. Nav strand 100 (edges 1, 3) carries condition 512,
 * while strand 200 (edges 1, 4, 6) has no condition row. Statements end in ";" at line end, and
 * the last one has none, because network() splits on ";\n".
 */
public class ElocationPartitionTest {
    /** Router network: partition 1 = nodes 1-3, partition 2 = nodes 4-6; highway nodes 2, 4 and edges 4, 5. */
    public static final String NETWORK = """
        CREATE TABLE node (node_id NUMBER, partition_id NUMBER, geometry SDO_GEOMETRY);
        INSERT INTO node VALUES (1, 1, 'SRID=8307;POINT (-71 42)'), (2, 1, 'SRID=8307;POINT (-70.99 42)'),
          (3, 1, 'SRID=8307;POINT (-70.998 41.995)'), (4, 2, 'SRID=8307;POINT (-70.97 42)'),
          (5, 2, 'SRID=8307;POINT (-70.96 42)'), (6, 2, 'SRID=8307;POINT (-70.97 42.01)');
        CREATE TABLE edge (edge_id NUMBER, start_node_id NUMBER, end_node_id NUMBER, partition_id NUMBER,
          func_class NUMBER, length NUMBER, speed_limit NUMBER, divider VARCHAR2(1));
        INSERT INTO edge VALUES (1, 1, 2, 1, 4, 1000, 50, '2'), (2, 2, 1, 1, 4, 1000, 50, 'N'),
          (3, 2, 3, 1, 5, 500, 30, 'N'), (4, 2, 4, 1, 1, 2000, 100, 'N'), (5, 4, 2, 2, 1, 2000, 100, 'N'),
          (6, 4, 5, 2, 3, 1500, 70, 'N'), (7, 5, 4, 2, 3, 1500, 70, 'N'), (8, 4, 6, 2, 4, 800, 40, 'N');
        CREATE TABLE node_part AS SELECT node_id vertex_id, partition_id p_id,
          SDO_POINT_ORD(geometry, 'X') x, SDO_POINT_ORD(geometry, 'Y') y,
          (SELECT ARRAY_AGG(edge_id ORDER BY edge_id) FROM edge WHERE start_node_id = n.node_id) outedges,
          (SELECT ARRAY_AGG(edge_id ORDER BY edge_id) FROM edge WHERE end_node_id = n.node_id) inedges FROM node n;
        CREATE TABLE edge_part AS SELECT e.edge_id, e.start_node_id source_id, e.end_node_id target_id,
          s.partition_id source_p_id, t.partition_id target_p_id, e.length, e.speed_limit, e.func_class,
          CAST(NULL AS NUMERIC ARRAY) turn_restrictions
          FROM edge e JOIN node s ON s.node_id = e.start_node_id JOIN node t ON t.node_id = e.end_node_id;
        CREATE TABLE super_node_ids AS SELECT node_id FROM node WHERE node_id IN (2, 4);
        CREATE TABLE super_edge_ids AS SELECT edge_id FROM edge WHERE func_class < 3;
        CREATE TABLE restricted_nodes AS SELECT inedges, outedges FROM node_part WHERE vertex_id = 2;
        CREATE TABLE restricted_edges AS SELECT e.edge_id, e.divider, s.x startx1, s.y starty1, t.x startx2,
          t.y starty2, s.x endx1, s.y endy1, t.x endx2, t.y endy2
          FROM edge e JOIN node_part s ON s.vertex_id = e.start_node_id JOIN node_part t ON t.vertex_id = e.end_node_id;
        CREATE TABLE partitioned_router_border_edge (partition_id NUMBER, to_edge_id NUMBER, to_country VARCHAR2(2),
          from_edge_id NUMBER, from_country VARCHAR2(2));
        INSERT INTO partitioned_router_border_edge VALUES (0, 5, 'CA', 4, 'US'), (1, 2, 'US', 5, 'CA'),
          (1, 3, 'US', 5, 'CA'), (2, 6, 'CA', 4, 'US'), (2, 8, 'CA', 4, 'US');
        CREATE TABLE router_timezones (timezone_id NUMBER, timezone_name VARCHAR2(64));
        INSERT INTO router_timezones VALUES (0, 'America/New_York'), (1, 'America/Chicago');
        CREATE TABLE partitioned_timezones_edges AS SELECT partition_id, edge_id, partition_id - 1 timezone_id FROM edge;
        INSERT INTO partitioned_timezones_edges VALUES (0, 4, 0), (0, 5, 1);
        CREATE TABLE partitioned_router_transport (partition_id NUMBER, edge_id NUMBER, maintype NUMBER,
          subtype NUMBER, value NUMBER);
        INSERT INTO partitioned_router_transport VALUES (0, 4, 30, 6, 18), (1, 3, 10, 1, 4.1), (1, 3, 20, 6, 7.5),
          (2, 8, 50, 21, 0);
        CREATE TABLE partitioned_router_nav_strand (partition_id NUMBER, nav_strand_id NUMBER, link_id NUMBER,
          seq_num NUMBER);
        INSERT INTO partitioned_router_nav_strand VALUES (1, 100, 1, 0), (1, 100, 3, 1),
          (1, 200, 1, 0), (1, 200, 4, 1), (0, 200, 4, 1), (2, 200, 6, 2);
        CREATE TABLE router_condition (nav_strand_id NUMBER, applies_to NUMBER);
        INSERT INTO router_condition VALUES (100, 512);
        CREATE TABLE router_max_seq AS SELECT nav_strand_id, MAX(seq_num) max_seq_num
          FROM partitioned_router_nav_strand GROUP BY nav_strand_id;
        CREATE VIEW router_link AS SELECT edge_id link_id, start_node_id, end_node_id, length FROM edge;
        INSERT INTO user_sdo_network_metadata (network, network_category, node_table_name, link_table_name,
          link_direction, link_cost_column, partition_blob_table_name)
          VALUES ('ROUTER', 'LOGICAL', 'NODE', 'ROUTER_LINK', 'DIRECTED', 'LENGTH', 'PARTITION')
        """;

    /**
     * JUnit creates one temporary directory for the class, shared by all tests for their log
     * files.
     */
    @TempDir
    static Path dir;
    static Connection c;
    static String log;

    /** The network, with turn restrictions, partitions and user data built, under the readers' table names. */
    @BeforeAll
    static void build() throws Exception {
        c = network("part");
        log = dir.resolve("part.log").toString();
        // Each procedure takes the log path as its first argument, so build and dump output
        // collect in one file that dumpsAndValidation later reads.
        call("TurnRestriction.buildTurnRestrictions('" + log + "', 'N')");
        call("ElocationPartition.partition_router('" + log + "', 'SECUREFILE')");
        // Builds names such as ElocationPartition.create_border_data, one call per user-data
        // category.
        for (String d : new String[] {"border", "timezone", "trucking", "turn_restriction"})
            call("ElocationPartition.create_" + d + "_data('" + log + "')");
        // the database's part: the names the readers and the NDM metadata use
        c.createStatement().execute("ALTER TABLE new_partition RENAME TO partition");
        // For example, new_turn_restriction_data becomes router_turn_restriction_data, which
        // userDataReadAgainAfterAFailedRead temporarily renames.
        for (String d : new String[] {"border", "timezone", "trucking", "turn_restriction"})
            c.createStatement().execute("ALTER TABLE new_" + d + "_data RENAME TO router_" + d + "_data");
    }

    static Connection network(String name) throws SQLException {
        OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        Connection c = ds.getConnection();
        // The name picks a separate in-memory database, and DB_CLOSE_DELAY=-1 keeps it alive for
        // the JVM.
        for (String sql : NETWORK.split(";\n")) c.createStatement().execute(sql);
        return c;
    }

    static Object one(Connection c, String sql) throws SQLException {
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            // Returns the first column of the first row, or null when the query returns no rows.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    static void call(String program) throws SQLException {
        c.createStatement().execute("CALL " + program);
    }

    static Object data(LogicalNetLink l, int category) {
        // Returns the first value that the link holds for the category.
        return l.getCategorizedUserData().getUserData(category).get(0);
    }

    @Test
    void partitionBlobsReadBackThroughTheNdmLibrary() throws Exception {
        CachedNetworkIO io = LODNetworkManager.getCachedNetworkIO(c, "ROUTER", "ROUTER", null);
        io.setReadFromBlob(true);
        io.setPartitionBlobTranslator(new RouterPartitionBlobTranslator11gR2());
        // Reads partition 1 at link level 1, including the boundary links into partition 2.
        LogicalPartition p = io.readLogicalPartition(1, 1, null, null, true);
        assertEquals(4, p.getNodes().length); // 1, 2, 3 and the far end 4 of the boundary links
        assertEquals(5, p.getLinks().length);
        LogicalNetNode n2 = p.getNode(2);
        // Edge 4 starts at node 2 and is a level 2 (highway) link, which raises node 2's maximum
        // level to 2.
        assertEquals(2, n2.getMaxLinkLevel()); // a highway node
        // Category 0 holds the node's coordinates, x first.
        assertEquals(-70.99, (Double) n2.getCategorizedUserData().getUserData(0).get(0), 1e-5);
        assertEquals(1, p.getNode(1).getMaxLinkLevel());
        // Node 4 appears only as the far end of edge 4, and still keeps its own partition ID.
        assertEquals(2, p.getNodePartitionId(4));
        LogicalNetLink l1 = p.getLink(1);
        assertEquals(1000, l1.getCost());
        assertEquals(4.0, l1.getCategorizedUserData().getUserData(0).get(0)); // function class
        assertEquals(50.0, l1.getCategorizedUserData().getUserData(0).get(1)); // speed limit
        assertArrayEquals(new long[] {2, 3}, (long[]) l1.getCategorizedUserData().getUserData(0).get(2));
        assertEquals(2, p.getLink(4).getLevel()); // function class 1: highway
        assertEquals(4, p.getLink(4).getEndNodeId());

        // Level 2 partition 0 holds only highway nodes 2 and 4 and the edges in super_edge_ids (4
        // and 5).
        LogicalPartition highway = io.readLogicalPartition(0, 2, null, null, true);
        assertEquals(2, highway.getNodes().length);
        assertEquals(2, highway.getLinks().length);
        assertEquals(2000, highway.getLink(5).getCost());
    }

    @Test
    void userDataBlobsReadBack() throws Exception {
        DbDataSource ds = new DbDataSource(c);
        CachedNetworkIO io = LODNetworkManager.getCachedNetworkIO(ds, "ROUTER", "ROUTER", null);
        io.setReadFromBlob(true);
        io.setPartitionBlobTranslator(new RouterPartitionBlobTranslator11gR2());
        // The array index is the user-data category: 1 trucking, 2 turn restriction, 3 timezone
        // and 5 country border. Slots 0 and 4 are left null.
        io.setUserDataIOs(new LODUserDataIO[] {null, new TruckingUserDataIO(ds, 1, 7),
            new TurnRestrictionUserDataIO(ds, 2, 7), new TimezoneUserDataIO(ds, 3, 7), null,
            new CountryBorderUserDataIO(ds, 5)});
        int[] all = {1, 2, 3, 5};
        LogicalPartition p = io.readLogicalPartition(1, 1, all, null, true);
        TruckingUserData truck = (TruckingUserData) data(p.getLink(3), 1);
        // The partition 1 transport rows for edge 3 give a height of 4.1 and a weight of 7.5.
        assertEquals(4.1f, truck.getHeight());
        assertEquals(7.5f, truck.getWeight());
        TurnRestrictionData[] tr = (TurnRestrictionData[]) data(p.getLink(3), 2);
        assertFalse(tr[0].isSoftRestriction());
        // Strand 100, ending on edge 3, has a router_condition with applies_to 512, which the dump
        // labels Trucks.
        assertTrue(tr[0].getAppliesTo((short) 9)); // trucks only
        assertFalse(tr[0].getAppliesTo((short) 0));
        // The subpath is the strand's link before edge 3, edge 1.
        assertArrayEquals(new long[] {1}, tr[0].getSubPath());
        // Strand 200 has no router_condition row and is read as a soft restriction.
        assertTrue(((TurnRestrictionData[]) data(p.getLink(4), 2))[0].isSoftRestriction()); // a part of strand 200
        // Edges in partition 1 get timezone 1 - 1 = 0.
        assertEquals(0, ((TimezoneUserData) data(p.getLink(1), 3)).getTimeZoneId());
        // The border row (1, 2, 'US', 5, 'CA') gives edge 2 the inbound border edge 5.
        assertArrayEquals(new long[] {5}, (long[]) data(p.getLink(2), 5));

        LogicalPartition p2 = io.readLogicalPartition(2, 1, all, null, true);
        // Edge 6 ends strand 200 (1, 4, 6), and its subpath lists the earlier links 4 and 1.
        assertArrayEquals(new long[] {4, 1}, ((TurnRestrictionData[]) data(p2.getLink(6), 2))[0].getSubPath());
        // Edges in partition 2 get timezone 2 - 1 = 1.
        assertEquals(1, ((TimezoneUserData) data(p2.getLink(7), 3)).getTimeZoneId());

        // partition 0: the BLOBs start with the router data version
        LogicalPartition highway = io.readLogicalPartition(0, 2, all, null, true);
        // The partition 0 transport row (0, 4, 30, 6, 18) gives edge 4 a length of 18.
        assertEquals(18f, ((TruckingUserData) data(highway.getLink(4), 1)).getLength());
        // The border row (0, 5, 'CA', 4, 'US') gives edge 5 the inbound edge 4.
        assertArrayEquals(new long[] {4}, (long[]) data(highway.getLink(5), 5));
        // The extra timezones row (0, 5, 1) gives highway edge 5 timezone 1.
        assertEquals(1, ((TimezoneUserData) data(highway.getLink(5), 3)).getTimeZoneId());
    }

    @Test
    void dumpsAndValidation() throws Exception {
        call("ElocationPartition.validatePartition('" + log + "', 0, 2, TRUE, FALSE)");
        call("ElocationPartition.dumpPartition('" + log + "', 0, 2, TRUE, FALSE)");
        call("ElocationPartition.dumpPartitionRestrictions('" + log + "', 'turns', 0, 2, FALSE)");
        call("ElocationPartition.dumpBorderData('" + log + "', 0, 2)");
        call("ElocationPartition.dumpTimezoneData('" + log + "', 0, 2)");
        call("ElocationPartition.dumpTruckingData('" + log + "', 0, 2, TRUE)");
        call("ElocationPartition.dumpTurnRestrictionData('" + log + "', 0, 2, FALSE)");
        // validate_logfile appends "Java logging OK" with its label to the same log, which the
        // next check looks for.
        call("ElocationPartition.validate_logfile('" + log + "', 'dumps')");
        String text = Files.readString(dir.resolve("part.log"));
        for (String line : new String[] {"Partition validation complete", "Turn Restrictions(2): 2, 3",
                "Partition ID/Node ID/X/Y/Highway: 2/4/-70.97/42.0/true", "Start Node Partition ID/Length: 1/2000.0",
                "to country code [US] edge id [3] has 1 inbound border edges", "edge id/Timezone 6/America/Chicago(1)",
                "Sub-type(21): All trucks forbidden", "AppliesTo(512): Trucks", "Java logging OK (dumps)"})
            assertTrue(text.contains(line), line);
        assertFalse(text.contains("Soft/None")); // soft restrictions are dumped only when asked for
        // turn 1: from edge 1 onto edge 2 at node 2, turn 2: onto edge 3
        assertEquals(4L, ((Number) one(c, "SELECT COUNT(*) FROM turns WHERE node_id = 2 AND "
                + "(seq_num = 1 AND link_id = 1 OR seq_num = 2 AND link_id = turn_id + 1)")).longValue());

        // Moving node 3 into partition 2 makes validating partition 1 fail. The next statement
        // restores the row so the other tests see the original network.
        c.createStatement().execute("UPDATE node SET partition_id = 2 WHERE node_id = 3");
        assertThrows(SQLException.class, () -> call("ElocationPartition.validatePartition('" + log + "', 1, 1, FALSE, FALSE)"));
        c.createStatement().execute("UPDATE node SET partition_id = 1 WHERE node_id = 3");
    }

    @Test
    void dumpWithoutNodesDumpsTheEdges() throws Exception {
        Path edges = dir.resolve("edges.log");
        // Passing FALSE for nodes leaves node lines out of the dump while still writing the edges
        // of partitions 1 and 2.
        call("ElocationPartition.dumpPartition('" + edges + "', 1, 2, FALSE, FALSE)");
        String text = Files.readString(edges);
        for (String line : new String[] {"Turn Restrictions(2): 2, 3", "Start Node Partition ID/Length: 1/2000.0",
                "Ending dump of partition 2"})
            assertTrue(text.contains(line), line);
        assertFalse(text.contains("Node ID/X/Y/Highway"));
    }

    static CachedNetworkIO io(DbDataSource ds) throws Exception {
        CachedNetworkIO io = LODNetworkManager.getCachedNetworkIO(ds, "ROUTER", "ROUTER", null);
        io.setReadFromBlob(true);
        io.setPartitionBlobTranslator(new RouterPartitionBlobTranslator11gR2());
        // Only turn-restriction (2) and timezone (3) user data are read, at the same category
        // indexes as in userDataBlobsReadBack.
        io.setUserDataIOs(new LODUserDataIO[] {null, null, new TurnRestrictionUserDataIO(ds, 2, 7),
            new TimezoneUserDataIO(ds, 3, 7)});
        return io;
    }

    @Test
    void turnChecksAndLinksEnteringAPartition() throws Exception {
        CachedNetworkIO io = io(new DbDataSource(c));
        NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(io);
        PointOnNet[] from = {new PointOnNet(1)}, to = {new PointOnNet(3)};
        // With no constraint, the route from node 1 to node 3 goes over edges 1 and 3 through node
        // 2.
        assertArrayEquals(new long[] {1, 3}, na.shortestPathDijkstra(from, to, 1, null).getReferencePath().getLinkIds());
        // no turn from edge 1 onto 3: prohibited, and for trucks a hard turn restriction; node 3 has no other way in
        assertNull(na.shortestPathDijkstra(from, to, 1, new TwoLinkProhibitedTurnConstraint()));
        assertNull(na.shortestPathDijkstra(from, to, 1, new TwoLinkTurnRestrictionConstraint("truck", 2)));
        // The hard restriction applies to trucks only, so the auto profile still finds a route.
        assertNotNull(na.shortestPathDijkstra(from, to, 1, new TwoLinkTurnRestrictionConstraint("auto", 2)));
        // the full turn restriction check takes a truck round by node 4
        assertArrayEquals(new long[] {1, 4, 5, 3},
            na.shortestPathDijkstra(from, to, 1, new TurnRestrictionConstraint("truck", 2)).getReferencePath().getLinkIds());
        // edge 5 enters partition 1 from node 4 with its speed limit
        assertEquals(100.0, io.readLogicalPartition(1, 1, null, null, true).getLink(5).getCategorizedUserData().getUserData(0).get(1));
    }

    @Test
    void userDataReadAgainAfterAFailedRead() throws Exception {
        CachedNetworkIO io = io(new DbDataSource(c));
        // The stored data version is kept so that the finally block can put it back.
        Object version = one(c, "SELECT data_version FROM sdo_router_data_version");
        // A different version makes the version check fail for partition 0, whose BLOBs start with
        // the router data version.
        c.createStatement().execute("UPDATE sdo_router_data_version SET data_version = 'other'");
        LogicalPartition highway, p;
        try {
            highway = io.readLogicalPartition(0, 2, new int[] {2, 3}, null, true);
            // With the turn-restriction table missing, reading category 2 for partition 1 fails.
            c.createStatement().execute("ALTER TABLE router_turn_restriction_data RENAME TO trd");
            p = io.readLogicalPartition(1, 1, new int[] {2}, null, true);
        } finally {
            // The version and the table name are restored even if a read throws, because the other
            // tests use the same database.
            c.createStatement().execute("UPDATE sdo_router_data_version SET data_version = '" + version + "'");
            c.createStatement().execute("ALTER TABLE trd RENAME TO router_turn_restriction_data");
        }
        assertFalse(highway.isUserDataCategoryLoaded(2)); // the data versions differ
        assertFalse(highway.isUserDataCategoryLoaded(3));
        assertFalse(p.isUserDataCategoryLoaded(2));       // the table is missing
        // Reading again with the original data in place loads the categories. The checks below
        // expect them on the same partition objects returned by the failed reads.
        io.readLogicalPartition(0, 2, new int[] {2, 3}, null, true);
        io.readLogicalPartition(1, 1, new int[] {2}, null, true);
        assertEquals(1, ((TimezoneUserData) data(highway.getLink(5), 3)).getTimeZoneId());
        assertArrayEquals(new long[] {1}, ((TurnRestrictionData[]) data(p.getLink(3), 2))[0].getSubPath());
    }
}
