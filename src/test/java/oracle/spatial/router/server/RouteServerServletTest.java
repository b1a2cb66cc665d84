/*
 * Drives RouteServerServlet through fake servlet objects built as dynamic proxies, posting XML
 * route and batch route requests and reading the answers by XPath. Setup builds the grid network
 * of RouteServerImplementationTest in a fresh database. It serves GeocoderServlet over a JDK
 * HttpServer on a free local port, then starts the router servlet with geocoder_type httpclient
 * pointed at that port. Requests with input_location elements therefore reach the geocoder over
 * HTTP, while pre-geocoded requests go straight to the router.
 */
package oracle.spatial.router.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sun.net.httpserver.HttpServer;

import oracle.spatial.geocoder.server.GeocoderServlet;
import oracle.xml.parser.v2.XMLDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs #15-#18 over the servlet's request handling, on RouteServerImplementationTest's grid network. */
public class RouteServerServletTest {
    static HttpServer geocoder;
    static RouteServerServlet servlet = new RouteServerServlet();

    /**
     * Each call is answered by name and arguments. A method the function does not handle gets
     * null, which a primitive return type cannot accept, so proxy callers must only use methods
     * that return objects or that answer covers.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer.apply(m.getName(), a));
    }

    /** A servlet started with these init parameters, in the web app src/main/webapp. */
    public static <S extends HttpServlet> S start(S s, String... params) throws Exception {
        Map<Object, Object> init = new HashMap<>(), attributes = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) init.put(params[i], params[i + 1]);
        ServletContext context = fake(ServletContext.class, (m, a) -> m.equals("setAttribute") ? attributes.put(a[0], a[1])
                : m.equals("getAttribute") ? attributes.get(a[0]) : m.equals("getRealPath") ? "src/main/webapp" + a[0] : null);
        s.init(fake(ServletConfig.class, (m, a) -> m.equals("getInitParameter") ? init.get(a[0])
                : m.equals("getServletContext") ? context : null));
        return s;
    }

    static String post(HttpServlet s, String xml) throws Exception {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        // getMethod returns "POST", so HttpServlet.service dispatches to doPost. getParameter
        // returns the xml for any parameter name.
        s.service(fake(HttpServletRequest.class, (m, a) -> m.equals("getMethod") ? "POST" : m.equals("getParameter") ? xml : null),
                fake(HttpServletResponse.class, (m, a) -> m.equals("getWriter") ? writer : null));
        return out.toString();
    }

    @BeforeAll
    static void build() throws Exception {
        // Reassigns the shared data source, so RouteServerImplementationTest's Jndi now returns
        // this database.
        RouteServerImplementationTest.network("servlet");
        // the geocoder stand-in over HTTP
        GeocoderServlet gc = start(new GeocoderServlet(), "container_ds", "jdbc/router");
        // Port 0 lets the system pick a free port, which is read back below for the geocoder URL.
        geocoder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        geocoder.createContext("/geocoder/gcserver", x -> {
            String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer;
            try {
                // The body must start with the xml_request= field. Everything after that prefix is
                // URL-decoded and posted to the geocoder servlet.
                answer = post(gc, URLDecoder.decode(form.substring("xml_request=".length()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // An HttpHandler may only throw IOException, so other failures are wrapped.
                throw new java.io.IOException(e);
            }
            // Headers with the exact length must be sent before the body is written.
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        geocoder.start();
        // The geocoder server must already be started, so its port is known and the servlet can
        // reach it.
        start(servlet, "container_ds", "jdbc/router", "routeserver_network_name", "ROUTER", "local_road_threshold", "10",
                "geocoder_type", "httpclient", "geocoder_http_url", "http://localhost:" + geocoder.getAddress().getPort() + "/geocoder/gcserver");
    }

    @AfterAll
    static void stop() {
        geocoder.stop(0);
    }

    static XMLDocument answer(String xml) throws Exception {
        String answer = post(servlet, xml);
        return XMLHelperUtil.parseString(answer);
    }

    static String at(XMLDocument d, String xpath) throws Exception {
        // selectSingleNode gives null when nothing matches, and this then throws
        // NullPointerException instead of failing an assertion.
        return d.selectSingleNode(xpath).getNodeValue();
    }

    static String pre(String tag, long id, long edge) {
        return "<" + tag + "><pre_geocoded_location id='" + id + "'><edge_id>" + edge + "</edge_id><percent>0.5</percent>"
                + "<side>R</side></pre_geocoded_location></" + tag + ">";
    }

    @Test
    void routeRequests() throws Exception {
        String request = "<route_request id='7' route_preference='shortest' distance_unit='meter' time_unit='second' "
                + "pre_geocoded_locations='true' return_driving_directions='true' return_route_geometry='true'>";
        XMLDocument d = answer(request + pre("start_location", 1, 10000) + pre("end_location", 2, 10009) + "</route_request>");
        assertEquals("7470.00", at(d, "/route_response/route/@distance"));
        assertEquals("Start out on Street 0 (Going East)", at(d, "/route_response/route/segment[1]/@instruction"));
        assertTrue(at(d, "/route_response/route/route_geometry/LineString/coordinates/text()").startsWith(" -70.995,42.0 "));
        // French directions, start and end time in the network's time zone
        d = answer(request.replace("id='7'", "id='7' language='French' return_route_time='true' start_date='10 Feb 2017' "
                + "start_time='08:30'") + pre("start_location", 1, 10000) + pre("end_location", 2, 10009) + "</route_request>");
        assertEquals("Partez sur Street 0 (direction est)", at(d, "//segment[1]/@instruction"));
        // 747 s at 10 m/s is about 12.5 minutes, so an 08:30 start ends at 08:42.
        assertEquals("10 Feb 2017 08:42", at(d, "/route_response/route/@end_time"));
        // a stop on an edge the network does not have
        d = answer(request + pre("start_location", 1, 10000) + pre("end_location", 2, 99999) + "</route_request>");
        // Edge 99999 is not in the network, and the servlet answers with router error 31.
        assertEquals("31", at(d, "/route_response/router_error/@error_code"));
        // the order of the stops optimized
        d = answer(request.replace("id='7'", "id='7' optimize_route='true'") + pre("start_location", 1, 10000)
                + pre("location", 3, 10008) + pre("location", 4, 10003) + pre("end_location", 2, 10009) + "</route_request>");
        assertEquals("1 4 3", at(d, "//subroute[1]/@start_location") + " " + at(d, "//subroute[2]/@start_location") + " "
                + at(d, "//subroute[3]/@start_location"));
        // input locations through the geocoder: coordinates, an address, and a street it cannot find
        request = "<route_request id='8' route_preference='shortest' distance_unit='meter' return_locations='true'>"
                + "<start_location><input_location id='1' longitude='-70.995' latitude='42.0001'/></start_location>"
                + "<end_location><input_location id='2'><input_address><us_form1 street='%s' lastline='Boston, MA'/>"
                + "</input_address></input_location></end_location></route_request>";
        d = answer(request.formatted("1 Avenue 9"));
        assertEquals("20009", at(d, "//end_location/location/@edge_id"));
        // 415 + 8 × 830 brings A to node 10 (7055 m). Then 560, half of 20009's 1120, reaches the
        // matched address.
        assertEquals((9 * 830 - 415 + 560) + ".00", at(d, "/route_response/route/@distance"));
        assertEquals("2", at(answer(request.formatted("Nowhere Rd")), "/route_response/router_error/@error_code"));
        // drive time polygon
        d = answer("<route_request id='9' route_preference='fastest' drive_time_polygon='true' cost='5' cost_unit='minute' "
                + "pre_geocoded_locations='true'>" + pre("start_location", 1, 10000) + "</route_request>");
        assertEquals("5.00", at(d, "/route_response/drive_time_polygon/@cost"));
        assertNotNull(d.selectSingleNode("//drive_time_polygon/Polygon/coordinates"));
        // A request type the servlet does not route is answered with a RouteServerException
        // document.
        assertTrue(post(servlet, "<speedLimitRequest/>").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RouteServerException>"));
    }

    @Test
    void batchRouteRequests() throws Exception {
        XMLDocument d = answer("<batch_route_request id='5' route_preference='shortest' distance_unit='km' pre_geocoded_locations='true'>"
                + pre("start_location", 1, 10000) + pre("end_location", 2, 10009) + pre("end_location", 3, 99999)
                + "<end_location><pre_geocoded_location id='4'><percent>0.5</percent></pre_geocoded_location></end_location>"
                + "</batch_route_request>");
        assertEquals("7.47", at(d, "/batch_route_response/route[@id='2']/@distance"));
        assertEquals("31", at(d, "//router_error[@id='3']/@error_code"));
        // Location 4 has no edge_id, and its error code (4) differs from the unknown edge's 31.
        assertEquals("4", at(d, "//router_error[@id='4']/@error_code"));
        d = answer("<batch_route_request id='6' route_preference='shortest' distance_unit='km'>"
                + "<start_location><input_location id='1'><input_address><us_form1 street='Street 0'/></input_address></input_location></start_location>"
                + "<end_location><input_location id='2' longitude='-70.905' latitude='42'/></end_location>"
                + "<end_location><input_location id='3'><input_address><us_form1 street='Nowhere Rd'/></input_address></input_location></end_location>"
                + "</batch_route_request>");
        assertEquals("7.47", at(d, "/batch_route_response/route[@id='2']/@distance"));
        assertEquals("2", at(d, "//router_error[@id='3']/@error_code"));
    }

    @Test
    void unmatchedGeocodeKeepsTheFollowingIds() throws Exception {
        XMLDocument d = XMLHelperUtil.parseString("<geocode_response><geocode id='1'><match match_code='1' longitude='-70.995' "
                + "latitude='42'><output_address edge_id='10000' percent='0.5' side='R'/></match></geocode>"
                + "<geocode id='2'><match match_code='0'/></geocode><geocode id='3'/><geocode id='4'/></geocode_response>");
        // Ids 2 to 4 have no usable match, but each still gets an entry, so the ids after an
        // unmatched geocode keep their positions.
        assertEquals(Set.of(1, 2, 3, 4), XMLHelperUtil.convertToGeocoderAddresses(d).keySet());
    }
}
