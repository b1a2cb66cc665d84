/*
 * Builds the partitioned router network of ElocationPartitionTest in an in-memory database, adds
 * street names, link geometries and a sign_post table, and opens it through a cached network IO
 * that reads partitions from blobs. Dijkstra paths on that network feed RouterDirectionsGenerator.
 * The tests check instruction text, step edge ids, distances and times in the chosen units, a
 * batched two-leg route, legs that yield no steps, and how geocoded edge positions become network
 * points.
 */
package oracle.spatial.network.apps.router;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CachedNetworkIO;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.router.ndm.RouterPartitionBlobTranslator11gR2;
import oracle.spatial.router.partitioning.ElocationPartitionTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job #20 on the router network of ElocationPartitionTest, with street names and edge geometries. */
public class RouterDirectionsGeneratorTest {
    /**
     * Each edge gets the name 'Road <id>' and a two-point line from its start node to its end
     * node; router_link exposes that geometry and the metadata points at it. The ';' in the SRID
     * prefix has no newline after it, so the split in build keeps it inside its statement.
     */
    static final String NAMES = """
        ALTER TABLE edge ADD name VARCHAR2(64);
        ALTER TABLE edge ADD geometry SDO_GEOMETRY;
        UPDATE edge e SET name = 'Road ' || edge_id, geometry = (SELECT 'SRID=8307;LINESTRING (' || s.x || ' ' || s.y
          || ', ' || t.x || ' ' || t.y || ')' FROM node_part s, node_part t WHERE s.vertex_id = e.start_node_id
          AND t.vertex_id = e.end_node_id);
        CREATE OR REPLACE VIEW router_link AS SELECT edge_id link_id, start_node_id, end_node_id, length, geometry FROM edge;
        UPDATE user_sdo_network_metadata SET link_geom_column = 'GEOMETRY';
        CREATE TABLE sign_post (from_edge_id NUMBER, to_edge_id NUMBER, ramp VARCHAR2(64), exit VARCHAR2(8),
          toward VARCHAR2(64))
        """;

    static CachedNetworkIO io;

    @BeforeAll
    static void build() throws Exception {
        OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:h2:mem:directions;DB_CLOSE_DELAY=-1");
        Statement s = ds.getConnection().createStatement();
        // Joins the base script and NAMES with the separator that the split uses, so every
        // statement runs once, in order.
        for (String sql : (ElocationPartitionTest.NETWORK + ";\n" + NAMES).split(";\n")) s.execute(sql);
        s.execute("CALL ElocationPartition.partition_router('" + Files.createTempFile("dir", ".log") + "', 'BASICFILE')");
        // The partitioner's output table is new_partition; it takes the name partition before the
        // network IO is opened.
        s.execute("ALTER TABLE new_partition RENAME TO partition");
        // a new connection for each look-up, closed after it: not a cached one
        io = LODNetworkManager.getCachedNetworkIO(new DbDataSource(ds), "ROUTER", "ROUTER", null);
        // Partitions are read from stored blobs, which the translator set next decodes.
        io.setReadFromBlob(true);
        io.setPartitionBlobTranslator(new RouterPartitionBlobTranslator11gR2());
    }

    /**
     * Shortest path from the midpoint (0.5) of fromLink to the midpoint of toLink, using a fresh
     * analyst over the shared io on each call.
     */
    static LogicalSubPath path(long fromLink, long toLink) throws Exception {
        NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(io);
        return analyst.shortestPathDijkstra(new PointOnNet[] {new PointOnNet(fromLink, 0.5)},
                                            new PointOnNet[] {new PointOnNet(toLink, 0.5)}, 1, null);
    }

    @Test
    void directionsOfATwoLinkPath() throws Exception {
        // half of Road 1 (1000 m at 50 m/s), then half of Road 3 (500 m at 30 m/s)
        Route route = RouterDirectionsGenerator.generateDirections(path(1, 3), Leg.Mode.DRIVING, true, true,
                Route.DetailLevel.HIGH, Route.DistanceUnit.METER, Route.TimeUnit.SECOND, Locale.ENGLISH, io);
        // Worked values: 500 m of Road 1 at 50 m/s take 10 s and 250 m of Road 3 at 30 m/s take
        // 250 / 30 ≈ 8.3 s, hence the 750 m and 10 + 250 / 30 s checked below.
        List<Step> steps = route.getLegs().get(0).getSteps();
        assertTrue(steps.get(0).getInstruction().contains("Road 1"), steps.get(0).getInstruction());
        assertTrue(steps.get(1).getInstruction().contains("Road 3"), steps.get(1).getInstruction());
        // The second step runs on Road 3 alone, so its edge ids are just {3}.
        assertArrayEquals(new long[] {3}, steps.get(1).getEdgeIds());
        assertEquals(750, steps.stream().mapToDouble(Step::getDistance).sum(), 1);
        assertEquals(10 + 250 / 30.0, steps.stream().mapToDouble(Step::getTime).sum(), 0.1);
        assertNotNull(steps.get(0).getGeometry());

        // one route of two legs, in km and minutes: the connection must outlive the first leg
        Route[] routes = RouterDirectionsGenerator.batchGenerateDirections(new LogicalSubPath[][] {{path(2, 1), path(1, 3)}},
                new Leg.Mode[][] {{Leg.Mode.DRIVING, Leg.Mode.DRIVING}}, new boolean[] {false}, new boolean[] {false},
                new Route.DetailLevel[] {Route.DetailLevel.LOW}, new Route.DistanceUnit[] {Route.DistanceUnit.KM},
                new Route.TimeUnit[] {Route.TimeUnit.MINUTE}, new Locale[] {Locale.ENGLISH}, io);
        // The paths Road 2 to Road 1 and Road 1 to Road 3 form one route of two legs.
        assertEquals(2, routes[0].getLegs().size());
        // In km, the second leg's 750 m reads as 0.75.
        assertEquals(0.75, routes[0].getLegs().get(1).getSteps().stream().mapToDouble(Step::getDistance).sum(), 0.01);
    }

    @Test
    void legsWithoutSteps() throws Exception {
        // a path within one link has no steps, a missing path none either: each still makes its leg, in any language
        LogicalSubPath oneLink = LODNetworkManager.getNetworkAnalyst(io).shortestPathDijkstra(
                new PointOnNet[] {new PointOnNet(1, 0.25)}, new PointOnNet[] {new PointOnNet(1, 0.75)}, 1, null);
        // Both locales must give the same leg layout, so text generation in another language
        // cannot drop or merge legs.
        for (Locale language : new Locale[] {Locale.ENGLISH, Locale.FRENCH}) {
            Route route = RouterDirectionsGenerator.generateDirections(new LogicalSubPath[] {path(1, 3), null, oneLink},
                    new Leg.Mode[] {Leg.Mode.DRIVING, Leg.Mode.DRIVING, Leg.Mode.DRIVING}, false, true, Route.DetailLevel.HIGH,
                    Route.DistanceUnit.METER, Route.TimeUnit.SECOND, language, io);
            // The null path and the one-link path still make legs, so the leg count stays equal to
            // the path count.
            assertEquals(3, route.getLegs().size());
            // The first leg repeats the first test, with one step for each of its two roads.
            assertEquals(2, route.getLegs().get(0).getSteps().size());
            assertTrue(route.getLegs().get(1).getSteps().isEmpty());
            assertTrue(route.getLegs().get(2).getSteps().isEmpty());
        }
    }

    @Test
    void networkPointsOfGeocodedAddresses() throws Exception {
        ArrayList<GeocoderAddress> addresses = new ArrayList<GeocoderAddress>();
        for (long edge : new long[] {1, -3}) { // the router has edge 3 only: the point is on it, from its other end
            GeocoderAddress a = new GeocoderAddress();
            a.setEdgeId(edge);
            a.setPercent(0.25);
            addresses.add(a);
        }
        PointOnNet[][] points = RouterUtil.addressToPointOnNet(addresses, 'R', io);
        assertEquals(1, points[0][0].getLinkId());
        assertEquals(0.25, points[0][0].getPercentage(), 1e-6);
        assertEquals(3, points[1][0].getLinkId());
        // Walked from the other end, 25% along -3 becomes 1 - 0.25 = 0.75 along edge 3.
        assertEquals(0.75, points[1][0].getPercentage(), 1e-6);
    }
}
