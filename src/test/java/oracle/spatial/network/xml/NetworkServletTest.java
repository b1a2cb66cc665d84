/*
 * Drives the network servlet through faked request and response objects. It runs an is-reachable
 * analysis, a data source switch and a restart, each tried first without and then with the admin
 * role. Requests go through service with parameters from a map, and headers and error codes
 * collect in a shared map. The steps depend on their order. The switch hides GRID and exposes
 * NDMOTHER, and the restart brings GRID back.
 */
package oracle.spatial.network.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.lod.NetworkAnalystTest;
import oracle.spatial.network.lod.NetworkIOTest;
import oracle.spatial.router.server.RouteServerImplementationTest;
import oracle.spatial.router.server.RouteServerServletTest;
import org.junit.jupiter.api.Test;

/** Jobs 6 and 7 through NetworkServlet as web.xml starts it: an analysis, connection=true, restart=true (role ndm-admin only). */
public class NetworkServletTest {
  static NetworkServlet servlet;
  /**
   * Holds setHeader values, plus the sendError code under "error". Entries persist across posts
   * until cleared.
   */
  static Map<Object, Object> headers = new HashMap<Object, Object>();
  static boolean admin;   // the caller is in the role ndm-admin

  /** The servlet's answer to a request with these parameters (name, value, ...). */
  static String post(String... params) throws Exception {
    // The params alternate name and value.
    Map<Object, Object> p = new HashMap<Object, Object>();
    for (int i = 0; i < params.length; i += 2)
      p.put(params[i], params[i + 1]);
    StringWriter out = new StringWriter();
    PrintWriter writer = new PrintWriter(out);
    // Methods not matched here return null from either fake.
    servlet.service(RouteServerServletTest.fake(HttpServletRequest.class, (m, a) -> m.equals("getMethod") ? "POST"
                      : m.equals("getParameter") ? p.get(a[0]) : m.equals("isUserInRole") ? admin && a[0].equals("ndm-admin") : null),
                    RouteServerServletTest.fake(HttpServletResponse.class, (m, a) -> m.equals("getWriter") ? writer
                      : m.equals("setHeader") ? headers.put(a[0], a[1]) : m.equals("sendError") ? headers.put("error", a[0]) : null));
    return out.toString();
  }

  static String isReachable(String network, int from, int to) throws Exception {
    return post("xml_request", "<networkAnalysisRequest xmlns=\"http://xmlns.oracle.com/spatial/network\"><networkName>"
                + network + "</networkName><isReachable><sourceNodeID>" + from + "</sourceNodeID><targetNodeID>" + to
                + "</targetNodeID></isReachable></networkAnalysisRequest>");
  }

  @Test
  void analysisAnotherDatabaseAndRestart() throws Exception {
    NetworkAnalystTest.grid("ndmservlet");   // network GRID in the JNDI data source's database
    NetworkIOTest.network("ndmother");        // network NDMOTHER in another database
    // The database holding GRID is set as the data source behind the JNDI context factory before
    // the servlet starts.
    RouteServerImplementationTest.ds = new OracleDataSource();
    RouteServerImplementationTest.ds.setURL("jdbc:h2:mem:ndmservlet;DB_CLOSE_DELAY=-1");
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, RouteServerImplementationTest.Jndi.class.getName());
    servlet = RouteServerServletTest.start(new NetworkServlet(), "jndi_datasource", "java:comp/env/jdbc/ndm",
                                           "lod_config_file", "", "logFile", "target/network.log");
    String reachable = "<reachable>true</reachable>";
    // Polls for up to 100 x 50 ms, since the servlet only answers once its start-up thread has
    // finished.
    for (int i = 0; i < 100 && !servletStarted(); i++)   // init starts the servlet in a thread
      Thread.sleep(50);
    assertTrue(isReachable("GRID", 1, 9).contains(reachable));

    // refused to a caller not in the role ndm-admin: the data source stays
    admin = false;
    post("connection", "true", "databaseUrl", "jdbc:h2:mem:ndmother;DB_CLOSE_DELAY=-1");
    assertEquals(HttpServletResponse.SC_FORBIDDEN, headers.get("error"));
    // A refused request sets no status, and GRID stays reachable.
    assertNull(headers.get("status"));
    assertTrue(isReachable("GRID", 1, 9).contains(reachable));

    admin = true;
    post("connection", "true", "databaseUrl", "jdbc:h2:mem:ndmother;DB_CLOSE_DELAY=-1");
    assertEquals("successful", headers.get("status"));
    // NDMOTHER reaches 1-2-3-4 over its active links.
    assertTrue(isReachable("NDMOTHER", 1, 4).contains(reachable));
    // GRID lives only in the first database, so after the switch it is not found.
    ServletException e = assertThrows(ServletException.class, () -> isReachable("GRID", 1, 9));
    assertTrue(e.getMessage().contains("Network GRID not found"), e.getMessage());

    // Clearing stops the earlier error and status from satisfying the next checks.
    headers.clear();
    admin = false;
    post("restart", "true");
    assertEquals(HttpServletResponse.SC_FORBIDDEN, headers.get("error"));
    assertNull(headers.get("status"));
    assertTrue(isReachable("NDMOTHER", 1, 4).contains(reachable));

    admin = true;
    post("restart", "true");
    assertEquals("successful", headers.get("status"));
    // The restart brings back the JNDI data source and with it GRID.
    assertTrue(isReachable("GRID", 1, 9).contains(reachable));
  }

  static boolean servletStarted() {
    try {
      // Any exception, such as not being started yet, counts as not ready.
      isReachable("GRID", 1, 1);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
