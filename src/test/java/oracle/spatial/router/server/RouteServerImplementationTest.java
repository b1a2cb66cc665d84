/*
 * Runs routing jobs through RouteServerImplementation against the grid network described on
 * NETWORK, and checks distances, times, edge lists, geometry, directions, drive time polygons and
 * batch results. The @BeforeAll method fills an in-memory H2 database, partitions it, and builds
 * one shared engine that every test then calls. JNDI is replaced by the Jndi factory, so each
 * lookup the engine makes returns the static ds. Tests that change data or static state restore it
 * before they return, because all tests share the same database and engine.
 */
package oracle.spatial.router.server;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Statement;
import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.router.util.AvoidZone;
import oracle.spatial.router.util.RouterTimeZone;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/** Jobs #15-#18 through RouteServerImplementation on a router network built by the partitioning programs. */
public class RouteServerImplementationTest {
    /** An 11 x 10 grid, 0.01 degree apart: node r * 11 + c + 1 at (-71 + c / 100, 42 + r / 100), partition 1 for
     *  columns 0-5, 2 for 6-10. Streets (10 m/s) run east (edge 10000 + 100 r + c) and north (20000 + 100 r + c),
     *  both ways (negative id) except one-way 20003; row 1 is the highway I-95 (30 m/s), the highway partition 0.
     *  No turn from 10000 onto 20001; trucks over 4 m high cannot take 10104; a ferry (30000) from node 110 to an
     *  island road (30001, nodes 111-112); a road (30002) on its own; all in time zone America/New_York. */
    static final String NETWORK = """
        CREATE TABLE pt AS SELECT a.X * 11 + b.X + 1 id, CASE WHEN b.X <= 5 THEN 1 ELSE 2 END p,
          -71 + b.X / 100.0 x, 42 + a.X / 100.0 y FROM SYSTEM_RANGE(0, 9) a, SYSTEM_RANGE(0, 10) b;
        INSERT INTO pt VALUES (111, 2, -70.9, 42.11), (112, 2, -70.89, 42.11), (113, 2, -70.85, 42.11), (114, 2, -70.84, 42.11);
        CREATE INDEX pt_id ON pt (id);
        CREATE TABLE node AS SELECT id node_id, p partition_id, 'SRID=8307;POINT (' || x || ' ' || y || ')' geometry FROM pt;
        CREATE TABLE street (id NUMBER, s NUMBER, t NUMBER, fc NUMBER, len NUMBER, speed NUMBER, name VARCHAR2(128), oneway CHAR(1));
        INSERT INTO street SELECT 10000 + 100 * a.X + b.X, a.X * 11 + b.X + 1, a.X * 11 + b.X + 2,
          CASE WHEN a.X = 1 THEN 1 ELSE 5 END, 830, CASE WHEN a.X = 1 THEN 30 ELSE 10 END,
          CASE WHEN a.X = 1 THEN 'I-95' ELSE 'Street ' || a.X END, 'N' FROM SYSTEM_RANGE(0, 9) a, SYSTEM_RANGE(0, 9) b;
        INSERT INTO street SELECT 20000 + 100 * a.X + b.X, a.X * 11 + b.X + 1, a.X * 11 + b.X + 12, 5, 1120, 10,
          'Avenue ' || b.X, CASE WHEN a.X * 11 + b.X = 3 THEN 'Y' ELSE 'N' END FROM SYSTEM_RANGE(0, 8) a, SYSTEM_RANGE(0, 10) b;
        INSERT INTO street VALUES (30000, 110, 111, 5, 2230, 5, 'Island Ferry', 'N'), (30001, 111, 112, 5, 830, 10, 'Island Road', 'N'),
          (30002, 113, 114, 5, 830, 10, 'Lost Road', 'N');
        CREATE TABLE edge AS SELECT e.*, s.p partition_id, 'SRID=8307;LINESTRING (' || s.x || ' ' || s.y || ', ' || t.x || ' ' || t.y || ')' geometry
          FROM (SELECT id edge_id, s start_node_id, t end_node_id, fc func_class, len length, speed speed_limit, name, 'N' divider FROM street
                UNION ALL SELECT -id, t, s, fc, len, speed, name, 'N' FROM street WHERE oneway = 'N') e
          JOIN pt s ON s.id = e.start_node_id JOIN pt t ON t.id = e.end_node_id;
        CREATE TABLE sign_post (from_edge_id NUMBER, to_edge_id NUMBER, ramp VARCHAR2(64), exit VARCHAR2(8), toward VARCHAR2(64));
        CREATE VIEW router_link AS SELECT edge_id link_id, start_node_id, end_node_id, length, geometry FROM edge;
        INSERT INTO user_sdo_network_metadata (network, network_category, geometry_type, no_of_hierarchy_levels,
          node_table_name, node_geom_column, link_table_name, link_geom_column, link_direction, link_cost_column,
          partition_blob_table_name) VALUES ('ROUTER', 'SPATIAL', 'SDO_GEOMETRY', 2, 'NODE', 'GEOMETRY', 'ROUTER_LINK',
          'GEOMETRY', 'DIRECTED', 'LENGTH', 'PARTITION');
        CREATE TABLE node_part AS SELECT id vertex_id, p p_id, x, y,
          (SELECT ARRAY_AGG(edge_id ORDER BY edge_id) FROM edge WHERE start_node_id = n.id) outedges,
          (SELECT ARRAY_AGG(edge_id ORDER BY edge_id) FROM edge WHERE end_node_id = n.id) inedges FROM pt n;
        CREATE TABLE edge_part AS SELECT e.edge_id, e.start_node_id source_id, e.end_node_id target_id,
          e.partition_id source_p_id, t.partition_id target_p_id, e.length, e.speed_limit, e.func_class,
          CAST(NULL AS NUMERIC ARRAY) turn_restrictions FROM edge e JOIN node t ON t.node_id = e.end_node_id;
        UPDATE edge_part SET turn_restrictions = ARRAY[20001] WHERE edge_id = 10000;
        CREATE TABLE super_edge_ids AS SELECT edge_id FROM edge WHERE func_class < 3;
        CREATE TABLE super_node_ids AS SELECT DISTINCT start_node_id node_id FROM edge WHERE func_class < 3;
        CREATE TABLE router_ferry_edges AS SELECT 30000 edge_id FROM dual;
        CREATE TABLE router_timezones AS SELECT 0 timezone_id, 'America/New_York' timezone_name FROM dual;
        CREATE TABLE partitioned_timezones_edges AS SELECT partition_id, edge_id, 0 timezone_id FROM edge
          UNION ALL SELECT 0, edge_id, 0 FROM super_edge_ids;
        CREATE TABLE partitioned_router_transport AS SELECT p.X partition_id, e.X edge_id, 10 maintype, 1 subtype, 4.0 value
          FROM SYSTEM_RANGE(0, 1) p, (SELECT 10104 X FROM dual UNION ALL SELECT -10104 FROM dual) e
        """;

    /**
     * Shared by Jndi and by RouteServerServletTest. network() reassigns it, and Jndi reads it at
     * lookup time, so every lookup made after a later network() call reaches the newer database.
     */
    public static OracleDataSource ds;
    static RouteServerImplementation rsi;

    /** JNDI for RouterDataSource: every name is the test database. */
    public static class Jndi implements InitialContextFactory {
        /**
         * Gives back a Context proxy where lookup of any name returns ds. Every other method
         * returns null, so only lookup is usable.
         */
        public Context getInitialContext(Hashtable<?, ?> env) {
            return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class<?>[] {Context.class},
                    (p, m, a) -> m.getName().equals("lookup") ? ds : null);
        }
    }

    /** NETWORK in database db, partitioned with its time zone and trucking data; every JNDI name is db. */
    static void network(String db) throws Exception {
        ds = new OracleDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // later connections and tests see the same tables.
        ds.setURL("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        Statement s = ds.getConnection().createStatement();
        // Text blocks always use \n line endings, so ";\n" splits each statement on any platform.
        // The last statement has no semicolon, so no empty piece is produced.
        for (String sql : NETWORK.split(";\n")) s.execute(sql);
        String log = Files.createTempFile("router", ".log").toString();
        // The three procedures write new_partition, new_timezone_data and new_trucking_data. The
        // renames below move them to the names the engine reads, so these calls must run first.
        s.execute("CALL ElocationPartition.partition_router('" + log + "', 'BASICFILE')");
        s.execute("CALL ElocationPartition.create_timezone_data('" + log + "')");
        s.execute("CALL ElocationPartition.create_trucking_data('" + log + "')");
        // the database's part: the readers' table names
        s.execute("ALTER TABLE new_partition RENAME TO partition");
        s.execute("ALTER TABLE new_timezone_data RENAME TO router_timezone_data");
        s.execute("ALTER TABLE new_trucking_data RENAME TO router_trucking_data");
        // Must be set before the engine is constructed, so its lookup of "jdbc/router" uses Jndi.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
    }

    @BeforeAll
    static void build() throws Exception {
        network("rsitest");
        // Created after network(), so its data source and partition tables exist when the
        // constructor looks them up.
        rsi = new RouteServerImplementation(null, null, null, "ROUTER", "jdbc/router", 1, 1, (short) 30, 10, 0, 0,
                true, 1.5f, 10f, 'R', "english", "geodetic", "PARTITION", (short) 2, (short) 0, "dd MMM yyyy", "HH:mm",
                "dd MMM yyyy HH:mm", "en", (short) 30);
    }

    /**
     * A pre-geocoded stop on the right side of an edge. pct is the fraction of the edge from its
     * start node: 0.5 on an 830 m street is 415 m in.
     */
    static GeocoderAddress loc(long id, long edge, double pct) {
        GeocoderAddress a = new GeocoderAddress();
        a.setId(id);
        a.setEdgeId(edge);
        a.setPercent(pct);
        a.setSide('R');
        return a;
    }

    /**
     * Needs at least two stops. With one stop, copyOfRange(1, 0) throws IllegalArgumentException.
     * With exactly two stops, the intermediate array is empty.
     */
    static RouteRequest request(String preference, GeocoderAddress... stops) {
        RouteRequest r = new RouteRequest();
        r.preGeocodedLocations = true;
        r.routePreference = preference;
        r.distanceUnit = "meter";
        r.timeUnit = "second";
        r.returnRouteGeometry = r.returnRouteEdgeIDs = true;
        r.startLocation = stops[0];
        r.intermediateLocations = Arrays.copyOfRange(stops, 1, stops.length - 1);
        r.endLocation = stops[stops.length - 1];
        return r;
    }

    /**
     * A sits in the middle of 10000 (node 1 to 2), and B in the middle of 10009 (node 10 to 11).
     * Both lie on Street 0, nine street lengths apart.
     */
    static final GeocoderAddress A = loc(1, 10000, 0.5), B = loc(2, 10009, 0.5);

    /**
     * The padding puts ", " before the first id and "," after the last. contains() can then match
     * an id at either end of the list as well as in the middle.
     */
    static String edges(RouteResponse r) {
        return ", " + r.routeEdgeIDs + ",";
    }

    @Test
    void fastestAndShortestRoutes() throws Exception {
        // shortest: along Street 0; fastest: up to I-95 and back down, not turning from 10000 onto 20001
        RouteResponse shortest = rsi.route(request("shortest", A, B));
        // 415 to node 2, then 10001-10008 (8 × 830), then 415 into 10009: 7470 m. At 10 m/s that
        // takes 747 s.
        assertEquals(9 * 830, shortest.distance, 1);
        assertEquals(747, shortest.time, 1);
        // ", 101" matches any forward I-95 id (10100-10109), so the shortest route must stay off
        // the highway.
        assertFalse(edges(shortest).contains(", 101"));
        // a location on an edge the router data lacks goes to the start nodes of the nearest edge (10009, -10009)
        GeocoderAddress near = loc(7, 99999, 0);
        near.setCoordinates(-70.905, 42.0002);
        // A to node 10, the start of 10009, is 415 + 8 × 830. That is shorter than going on to
        // node 11, the start of -10009.
        assertEquals(415 + 8 * 830, rsi.route(request("shortest", A, near)).distance, 1);
        // 20003 is one-way north: from I-95 down to Street 0 by Avenue 2
        assertEquals(415 + 1120 + 830 + 207.5, rsi.route(request("shortest", loc(8, 10102, 0.5), loc(9, 10003, 0.25))).distance, 1);
        RouteRequest request = request("fastest", A, B);
        request.returnRouteTime = true;
        RouteResponse fastest = rsi.route(request);
        // Going east to node 2 and up 20001 is barred by the turn restriction on 10000. So the
        // route backs west on -10000 to node 1 and climbs Avenue 0 instead.
        assertEquals(", -10000, 20000, 10100, 10101, 10102, 10103, 10104, 10105, 10106, 10107, 10108, -20009, 10009,",
                edges(fastest));
        assertEquals(415 + 2 * 1120 + 9 * 830 + 415, fastest.distance, 1);
        // 41.5 + 112 at 10 m/s to reach I-95, 9 × 830 / 30 ≈ 249 on it, then 112 + 41.5 back down:
        // about 556 s, against 747 s on Street 0.
        assertEquals(41.5 + 2 * 112 + 9 * 830 / 30.0 + 41.5, fastest.time, 1);
        double[] xy = fastest.routeGeometry.getOrdinatesArray();
        // The first two points run from A (the middle of 10000, x = -70.995) west to node 1.
        assertArrayEquals(new double[] {-70.995, 42, -71, 42}, Arrays.copyOf(xy, 4), 1e-9);
        // The last two points run from node 10 to B, halfway along 10009.
        assertArrayEquals(new double[] {-70.91, 42, -70.905, 42}, Arrays.copyOfRange(xy, xy.length - 4, xy.length), 1e-9);
        StringBuilder directions = new StringBuilder();
        for (RouteSegment s : fastest.segments) directions.append(s.instruction).append(". ");
        assertEquals("Start out on Street 0 (Going West). Turn RIGHT onto Avenue 0 (Going North). Turn RIGHT onto I-95 "
                + "(Going East). Merge onto Avenue 9 (Going South). Turn LEFT onto Street 0 (Going East). ", directions.toString());
        assertNotNull(fastest.startTime);
    }

    @Test
    void truckAvoidZoneAndFrench() throws Exception {
        // a truck of 4.5 m cannot pass under 10104 on I-95: Street 0 is its fastest way; one of 3.5 m can
        RouteRequest truck = request("fastest", A, B);
        truck.vehicleType = "truck";
        truck.truckHeight = 4.5f;
        // 10104 carries a 4.0 value under maintype 10, subtype 1. A 4.5 m truck is barred from it
        // and gets Street 0's 747 s, while a 3.5 m truck gets the highway's 556 s.
        assertEquals(747, rsi.route(truck).time, 1);
        truck.truckHeight = 3.5f;
        assertEquals(556, rsi.route(truck).time, 1);
        RouteRequest avoid = request("fastest", A, B);
        // The box spans x -70.965 to -70.945 at y 42.01 and so covers I-95 around columns 4 and 5.
        // The fastest route then falls back to Street 0.
        avoid.avoidZones = new AvoidZone[] {new AvoidZone(1, -70.965, 42.005, -70.945, 42.015)};
        assertEquals(", 10000, 10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009,", edges(rsi.route(avoid)));
        RouteRequest french = request("fastest", A, B);
        french.language = Locale.FRENCH;
        assertEquals("Partez sur Street 0 (direction ouest)", rsi.route(french).segments[0].instruction);
    }

    @Test
    void threeStopsAndOptimizedOrder() throws Exception {
        GeocoderAddress x = loc(3, 10008, 0.5), y = loc(4, 10003, 0.5);
        RouteResponse r = rsi.route(request("shortest", A, x, y, B));
        assertEquals(3, r.subRoutes.length);
        // A→x is 8 × 830 eastward. x→y backtracks 5 × 830 (half of 10008, -10007 to -10004, half
        // of 10003). y→B is 6 × 830.
        assertEquals((8 + 5 + 6) * 830, r.distance, 1);
        RouteRequest tsp = request("shortest", A, x, y, B);
        tsp.optimizeRoute = true;
        r = rsi.route(tsp);
        // The optimized order visits 4 before 3, so the three legs run east only and total 9 ×
        // 830.
        assertEquals("1 4 3", r.subRoutes[0].startLocationID + " " + r.subRoutes[1].startLocationID + " " + r.subRoutes[2].startLocationID);
        assertEquals(9 * 830, r.distance, 1);
    }

    @Test
    void driveTimePolygon() throws Exception {
        RouteRequest r = request("fastest", A, A);
        r.computeDriveTimePolygon = true;
        r.driveTimePolygonCost = 300;
        r.costUnit = "second";
        Geometry polygon = polygon(rsi.driveTimePolygon(r).polygonGeometry.getOrdinatesArray());
        GeometryFactory f = new GeometryFactory();
        // The covered points follow from A: 41.5 + 83 = 124.5 s east on Street 0 for node (0, 2),
        // and 41.5 + 112 + 3 × 27.7 ≈ 236.5 s via Avenue 0 and I-95 for node (1, 3).
        assertTrue(polygon.covers(f.createPoint(new Coordinate(-70.98, 42))));   // node (0, 2): 125 s
        assertTrue(polygon.covers(f.createPoint(new Coordinate(-70.97, 42.01)))); // node (1, 3) on I-95: 237 s
        assertFalse(polygon.covers(f.createPoint(new Coordinate(-70.94, 42))));  // node (0, 6): 373 s
        assertFalse(polygon.covers(f.createPoint(new Coordinate(-71, 42.05))));  // node (5, 0)
    }

    /**
     * Pairs the flat x, y array into coordinates. JTS createPolygon rejects a ring whose last
     * point differs from its first, so the engine's polygon must close on itself.
     */
    static Geometry polygon(double[] xy) {
        Coordinate[] c = new Coordinate[xy.length / 2];
        for (int i = 0; i < c.length; i++) c[i] = new Coordinate(xy[2 * i], xy[2 * i + 1]);
        return new GeometryFactory().createPolygon(c);
    }

    @Test
    void batchRouteWithUnreachableEnd() throws Exception {
        BatchRouteRequest r = new BatchRouteRequest();
        // Both assignments take true. Avoiding ferries is what makes the island stop unreachable
        // here.
        r.preGeocodedLocations = r.avoidFerryEdges = true;
        r.distanceUnit = "km";
        r.timeUnit = "minute";
        r.cutoffDistance = Double.NaN;
        r.startLocation = A;
        r.endLocations = new GeocoderAddress[] {B, loc(5, 30001, 0.5), loc(6, 30002, 0.5)};
        // One slot per end location.
        r.errorCodeArray = new int[3];
        BatchRouteResponse.RouteResult[] results = rsi.batchRoute(r).resultArray;
        assertEquals(0, results[0].errorCode);
        // 10.54 km and 556 / 60 minutes are the fastest car route: 415 + 2 × 1120 + 9 × 830 + 415
        // = 10540 m.
        assertEquals(10.54, results[0].distance, 0.01);
        assertEquals(556 / 60.0, results[0].time, 0.02);
        assertEquals(21, results[1].errorCode); // the island only by ferry
        assertEquals(21, results[2].errorCode); // not connected at all
        // with the ferry the island is reached
        RouteResponse ferry = rsi.route(request("fastest", A, loc(5, 30001, 0.5)));
        // Without avoidFerryEdges the same island stop is routed, and the ferry edge appears in
        // the list.
        assertTrue(edges(ferry).contains(" 30000,"));
    }

    @Test
    void requestWithoutIntermediatesOrVehicleTypePrinted() {
        RouteRequest r = new RouteRequest();
        r.startLocation = A;
        r.endLocation = B;
        // The request is built by hand, so intermediateLocations stays unset. An empty vehicle
        // type must print as auto.
        r.setVehicleType("");
        assertTrue(r.toString().contains("Vehicle type: auto"), r.toString());
    }

    @Test
    void driveTimePolygonAroundAnIntermediateLocation() throws Exception {
        RouteRequest r = request("fastest", A, A, A);
        // One A remains, as the only intermediate location. The polygon must be centred on it
        // alone.
        r.startLocation = r.endLocation = null;
        r.computeDriveTimePolygon = true;
        r.driveTimePolygonCost = 300;
        r.costUnit = "second";
        Geometry polygon = polygon(rsi.driveTimePolygon(r).polygonGeometry.getOrdinatesArray());
        assertTrue(polygon.covers(new GeometryFactory().createPoint(new Coordinate(-70.98, 42))));
    }

    @Test
    void tooManyAvoidZonesFailTheRoute() {
        RouteRequest avoid = request("fastest", A, B);
        // Six identical zones are enough for the engine to reject the request with RSE-0168 rather
        // than route it.
        avoid.avoidZones = new AvoidZone[6];
        for (int i = 0; i < 6; i++) avoid.avoidZones[i] = new AvoidZone(i, -70.965, 42.005, -70.945, 42.015);
        assertTrue(assertThrows(RouteServerException.class, () -> rsi.route(avoid)).getMessage().contains("RSE-0168"));
    }

    @Test
    void untranslatedLanguageAndTimeZoneByName() throws Exception {
        // a language without translations keeps the English directions
        RouteRequest japanese = request("fastest", A, B);
        japanese.language = Locale.JAPANESE;
        assertEquals("Start out on Street 0 (Going West)", rsi.route(japanese).segments[0].instruction);
        // a time zone by name, where the ids are not in the order of the names
        Statement s = ds.getConnection().createStatement();
        // Names sort Chicago before New_York, but Chicago has the higher id (1). The check below
        // fails if ids are taken from positions in name order.
        s.execute("CREATE TABLE two_timezones AS SELECT * FROM router_timezones");
        s.execute("INSERT INTO two_timezones VALUES (1, 'America/Chicago')");
        new RouterTimeZone(s.getConnection(), "two_timezones");
        assertEquals(1, RouterTimeZone.getTimeZoneID("America/Chicago"));
        // getTimeZoneID is static, so the table loaded last governs every later test. Reloading
        // router_timezones restores the network's single zone.
        new RouterTimeZone(s.getConnection(), "router_timezones");
    }

    @Test
    void truckOnRoadOfItsOwn() {
        // Lost Road reaches fewer nodes than the 100 a truck's search around a location widens to: the search
        // ends, and the truck gets a car's answer, no way to the highway network
        RouteRequest truck = request("fastest", loc(10, 30002, 0.25), loc(11, 30002, 0.75));
        truck.vehicleType = "truck";
        // The preemptive timeout aborts the test if the truck search on the isolated road does not
        // stop on its own.
        RoutingEngineException e = assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> assertThrows(RoutingEngineException.class, () -> rsi.route(truck)));
        assertTrue(e.getMessage().startsWith("[REE-0124"), e.getMessage());
    }

    @Test
    void simplifiedGeometryEndingOnHighway() throws Exception {
        // I-95 with 41 points an edge, so that the route has more than 250 points to simplify
        Statement s = ds.getConnection().createStatement();
        s.execute("CREATE TABLE i95 AS SELECT edge_id, geometry FROM edge WHERE func_class = 1");
        // Replaces each I-95 edge with a straight line of 41 evenly spaced points (r = 0..40) at
        // the edge's y. Eight and a half highway edges then give over 250 route points.
        s.execute("UPDATE edge e SET geometry = (SELECT 'SRID=8307;LINESTRING (' || LISTAGG((a.x + (b.x - a.x) * r.X / 40) || ' ' || a.y, ', ') "
                + "WITHIN GROUP (ORDER BY r.X) || ')' FROM pt a, pt b, SYSTEM_RANGE(0, 40) r WHERE a.id = e.start_node_id AND b.id = e.end_node_id) "
                + "WHERE func_class = 1");
        try {
            RouteRequest r = request("fastest", A, loc(12, 10108, 0.5));
            r.returnSimplifiedGeometry = true;
            double[] xy = rsi.route(r).routeGeometry.getOrdinatesArray();
            assertTrue(xy.length / 2 < 250, "points: " + xy.length / 2);
            assertArrayEquals(new double[] {-70.995, 42, -71, 42}, Arrays.copyOf(xy, 4), 1e-9);
            // The route ends halfway along 10108, between node (1, 8) at -70.92 and node (1, 9) at
            // -70.91. Simplification must keep that final point.
            assertArrayEquals(new double[] {-70.915, 42.01}, Arrays.copyOfRange(xy, xy.length - 2, xy.length), 1e-9);
        } finally {
            // Runs even when an assertion fails, so later tests on the shared database see
            // two-point I-95 edges again.
            s.execute("UPDATE edge e SET geometry = (SELECT geometry FROM i95 WHERE edge_id = e.edge_id) WHERE func_class = 1");
            s.execute("DROP TABLE i95");
        }
    }
}
