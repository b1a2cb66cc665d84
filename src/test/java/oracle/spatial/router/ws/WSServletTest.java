/*
 * Runs WSServlet's speed limit, traffic speed and time zone requests against
 * ElocationPartitionTest's network, extended by DATA with edge geometries and one traffic pattern.
 * Setup fills an in-memory H2 database and replaces JNDI so any lookup returns it. Each post
 * builds a fresh servlet, initialises it and calls doPost with one proxy answering as config,
 * context and request. The tests check the edgeResponse for a location near edge 3 and the error
 * for a location far from every edge.
 */
package oracle.spatial.router.ws;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.router.partitioning.ElocationPartitionTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job #19: WSServlet's three requests on the router network of ElocationPartitionTest, with edge geometries and
 *  traffic patterns. Location 1 is near edge 3 (30 m/s, America/New_York), location 2 is far from any edge. */
public class WSServletTest {
    /**
     * Geometries are straight lines between the node_part coordinates of each edge's ends. The
     * traffic rows give link 3 in partition 1 a 90 max speed and speed offsets at four time
     * indices.
     */
    static final String DATA = """
        ALTER TABLE edge ADD geometry SDO_GEOMETRY;
        UPDATE edge e SET geometry = (SELECT 'SRID=8307;LINESTRING (' || s.x || ' ' || s.y || ', ' || t.x || ' ' || t.y
          || ')' FROM node_part s, node_part t WHERE s.vertex_id = e.start_node_id AND t.vertex_id = e.end_node_id);
        CREATE TABLE ndm_traffic_metadata (network_name VARCHAR2(32), sampling_id NUMBER, num_time_intervals NUMBER,
          traf_attr_unit VARCHAR2(8));
        INSERT INTO ndm_traffic_metadata VALUES ('ROUTER', 2, 24, 'kmph');
        CREATE TABLE tp_user_data (partition_id NUMBER, sampling_id NUMBER, link_id NUMBER, pattern_id NUMBER,
          max_speed NUMBER, time_index NUMBER, speed_offset NUMBER);
        INSERT INTO tp_user_data VALUES (1, 2, 3, 4, 90, 1, 0), (1, 2, 3, 4, 90, 8, 40), (1, 2, 3, 4, 90, 10, 20),
          (1, 2, 3, 4, 90, 20, 0)
        """;
    /**
     * Location 2, at longitude -72, is far from the network, and every request answers it with an
     * invalid-location error.
     */
    static final String LOCATIONS = "<location id=\"1\" longitude=\"-70.994\" latitude=\"41.9976\" requestTime=\"10 Feb 2017 10:00\"/>"
        + "<location id=\"2\" longitude=\"-72\" latitude=\"42\" requestTime=\"10 Feb 2017 10:00\"/>";

    static OracleDataSource ds;

    /** JNDI for RouterDataSource: every name is the test database. */
    public static class Jndi implements InitialContextFactory {
        public Context getInitialContext(Hashtable<?, ?> env) {
            return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class<?>[] {Context.class},
                    (p, m, a) -> m.getName().equals("lookup") ? ds : null);
        }
    }

    @BeforeAll
    static void build() throws Exception {
        ds = new OracleDataSource();
        ds.setURL("jdbc:h2:mem:ws;DB_CLOSE_DELAY=-1");
        Statement s = ds.getConnection().createStatement();
        // Appending ";\n" joins the two scripts into one list of statements, split the same way as
        // each script alone.
        for (String sql : (ElocationPartitionTest.NETWORK + ";\n" + DATA).split(";\n")) s.execute(sql);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
    }

    /** Posts xml_request; one fake plays the servlet config, the servlet context and the request. */
    static String post(String xml) throws Exception {
        Map<String, String> values = Map.of("datasource", "jdbc/router", "networkName", "ROUTER", "xml_request", xml);
        StringWriter out = new StringWriter();
        Object in = Proxy.newProxyInstance(WSServletTest.class.getClassLoader(),
                new Class<?>[] {ServletConfig.class, ServletContext.class, HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getServletContext") ? p : a == null ? null : values.get(a[0]));
        Object response = Proxy.newProxyInstance(WSServletTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class},
                (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(out) : null);
        WSServlet servlet = new WSServlet();
        servlet.init((ServletConfig) in);
        servlet.doPost((HttpServletRequest) in, (HttpServletResponse) response);
        return out.toString();
    }

    @Test
    void speedLimit() throws Exception {
        String r = post("<speedLimitRequest requestId=\"7\">" + LOCATIONS + "</speedLimitRequest>");
        // Edge 3's 30 m/s is 108 km/h, which is 108 / 1.609 ≈ 67.1 mph.
        assertTrue(r.contains("<edgeResponse locationId=\"1\" edgeId=\"3\" speedLimit=\"67.1\"/>"), r); // mph
        assertTrue(r.contains("<edgeResponse locationId=\"2\" error=\"Invalid location input.\"/>"), r);
    }

    @Test
    void trafficSpeed() throws Exception {
        // Friday 10:00: the weekday pattern's 10:00 entry, 90 - 20 km/h
        String r = post("<trafficSpeedRequest requestId=\"8\" unit=\"kmph\">" + LOCATIONS + "</trafficSpeedRequest>");
        assertTrue(r.contains("locationId=\"1\" edgeId=\"3\" speedLimit=\"108.0\" requestTime=\"10 Feb 2017 10:00\" "
                + "trafficSpeed=\"70.0\"/>"), r);
        assertTrue(r.contains("<edgeResponse locationId=\"2\" error=\"Invalid location input.\"/>"), r);
    }

    @Test
    void timezone() throws Exception {
        String r = post("<timezoneRequest requestId=\"9\">" + LOCATIONS + "</timezoneRequest>");
        // -18000 s is five hours behind UTC, and 3600 s is one hour of daylight saving time.
        assertTrue(r.contains("locationId=\"1\" edgeId=\"3\" timezoneId=\"America/New_York\" rawOffset=\"-18000\" "
                + "dstOffset=\"3600\""), r);
        assertTrue(r.contains("<edgeResponse locationId=\"2\" error=\"Invalid location input.\"/>"), r);
        // A request type WSServlet does not handle yields a WSE-0003 error.
        assertTrue(post("<routeRequest/>").contains("WSE-0003"));
    }

    @Test
    void speedLimitUnderACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Germany's locale formats decimals with a comma. The response must still read 67.1.
        Locale.setDefault(Locale.GERMANY);
        try {
            String r = post("<speedLimitRequest requestId=\"7\">" + LOCATIONS + "</speedLimitRequest>");
            assertTrue(r.contains("<edgeResponse locationId=\"1\" edgeId=\"3\" speedLimit=\"67.1\"/>"), r);
        } finally {
            // Restored in finally, so a failing assertion does not leave other tests under the
            // German locale.
            Locale.setDefault(locale);
        }
    }
}
