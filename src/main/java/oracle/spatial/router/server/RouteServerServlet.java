/*
 * Exposes the routing engine over HTTP. init reads servlet parameters, loads the LOD configuration
 * and builds one RouteServerImplementation; it records a start failure instead of throwing. doGet
 * and doPost both read xml_request and write an XML answer. process parses that request, checks or
 * geocodes its locations, then runs a route, drive time polygon or batch route while holding the
 * servlet's lock. Anything thrown while handling a request is written into the response by
 * WSServlet.reportException.
 */
package oracle.spatial.router.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.router.ws.WSServlet;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.XMLElement;

/**
 * The route server servlet: starts the routing engine (RouteServerImplementation)
 * on the JNDI data source container_ds and the network routeserver_network_name,
 * and answers the HTTP parameter "xml_request" holding a route_request (route,
 * optimize_route, drive time polygon) or a batch_route_request. Input locations
 * are geocoded by the geocoder at geocoder_http_url (geocoder_type httpclient).
 */
public class RouteServerServlet extends HttpServlet {
  static Logger log = Logger.getLogger("oracle.spatial.router.server.RouteServerServlet");

  /**
   * This stays null when init failed, and process then reports startError instead.
   */
  private RouteServerImplementation routeServer;
  private Exception startError = null;
  private String geocoderUrl = null;
  /**
   * This is set only when geocoder_type is httpclient and a proxy host is given, and it goes to
   * every geocode call along with geocoderUrl.
   */
  private Proxy geocoderProxy = null;

  public void init() {
    String dataSource = getInitParameter("container_ds");
    String networkName = getInitParameter("routeserver_network_name");
    // the data source and network of WSServlet
    getServletContext().setAttribute("datasource", dataSource);
    getServletContext().setAttribute("networkName", networkName);

    // Without httpclient geocoding, geocoderUrl stays null, and process leaves locations that are
    // not pre-geocoded as they were parsed.
    if (param("geocoder_type", "none").equalsIgnoreCase("httpclient")) {
      geocoderUrl = getInitParameter("geocoder_http_url");
      String proxyHost = param("geocoder_http_proxy_host", "");
      // The proxy port defaults to 80 when missing or blank, and this parsing runs before the try
      // block below.
      if (proxyHost.length() > 0)
        geocoderProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
            Integer.parseInt(param("geocoder_http_proxy_port", "80"))));
    }

    try {
      // the LOD configuration: lod_config_file, or WEB-INF/config/LODConfigs.xml of the web app
      String configFile = param("lod_config_file", "");
      // getResourceAsStream gives null when the resource is absent, and the null check in finally
      // then skips close.
      InputStream config = configFile.length() > 0 ? new FileInputStream(configFile)
          : getServletContext().getResourceAsStream("/WEB-INF/config/LODConfigs.xml");
      try {
        ConfigManager.getConfigManager().loadConfig(config);
      } finally {
        if (config != null)
          config.close();
      }

      // Each setting is parsed from its parameter or its default, e.g. an unset max_speed_limit
      // gives 34. A malformed value throws here and is caught below as the start error.
      routeServer = new RouteServerImplementation(null, null, null, networkName, dataSource, 0, 0,
          Short.parseShort(param("max_speed_limit", "34")),
          Integer.parseInt(param("partition_cache_size_limit", "70")),
          Double.parseDouble(param("border_distance_cost_modifier", "0")),
          Double.parseDouble(param("border_time_cost_modifier", "0")),
          Boolean.parseBoolean(param("restrict_highway_uturns", "true")),
          Float.parseFloat(param("highway_cost_multiplier", "1.5")),
          Float.parseFloat(param("local_road_threshold", "25")),
          param("driving_side", "R").charAt(0), param("language", "English"),
          param("distance_function_type", "geodetic"), param("partition_table_name", "PARTITION"),
          Short.parseShort(param("traffic_sampling_id", "2")),
          Short.parseShort(param("traffic_pattern_choice", "0")),
          param("date_format", "dd MMM yyyy"), param("time_format", "HH:mm"),
          param("date_time_format", "dd MMM yyyy HH:mm"), param("locale", "en"),
          Short.parseShort(param("timeout", "30")));
      log.info("Oracle Routeserver started on network " + networkName);
    } catch (Exception e) {
      // the web app's other servlets keep running; requests get this error
      startError = e;
      log.fatal("Oracle Routeserver initialization failed: " + e);
    }
  }

  /**
   * Missing or blank parameters fall back to dflt, and set values are trimmed, e.g. " 50 " becomes
   * "50".
   */
  private String param(String name, String dflt) {
    String v = getInitParameter(name);
    return v == null || v.trim().length() == 0 ? dflt : v.trim();
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // GET requests are answered exactly like POST.
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String xmlRequest = DataValidator.sanitize(request.getParameter("xml_request"), false,
        DataValidator.XML_ESCAPE_CHARS);
    response.setContentType("text/xml; charset=UTF-8");
    response.setCharacterEncoding("UTF-8");
    PrintWriter out = response.getWriter();
    try {
      // A null value here, after sanitizing, is answered with RSE-0100.
      if (xmlRequest == null)
        throw new RouteServerException("[RSE-0100: no xml_request given]");
      out.println(process(xmlRequest));
    } catch (Throwable t) {
      // Any Throwable, including RouteServerException from process, is written into the response
      // instead of propagating, and the writer is closed in finally.
      WSServlet.reportException(out, t);
    } finally {
      out.close();
    }
  }

  // RouteServerImplementation keeps the state of one request at a time
  private synchronized String process(String xmlRequest) throws Exception {
    // This is checked on every request, so after a failed start each request gets RSE-0102 with
    // the start exception.
    if (routeServer == null)
      throw new RouteServerException("[RSE-0102: Oracle Routeserver did not start: " + startError + "]");
    XMLElement root = (XMLElement) XMLHelperUtil.parseString(
        DataValidator.sanitizeXML(xmlRequest, false, DataValidator.XML_ESCAPE_CHARS)).getDocumentElement();
    if (root.getTagName().equals("route_request")) {
      RouteRequest routeRequest = XMLHelper4Router.convert(root);
      int error = RouteServer.NO_ERROR;
      if (routeRequest.preGeocodedLocations) {
        // Pre-geocoded locations are only checked for valid edge ids, start and end in one call
        // and intermediates in another, with Math.max choosing between the two results.
        error = Math.max(validate(routeRequest.startLocation, routeRequest.endLocation),
            validate(routeRequest.intermediateLocations));
      } else if (geocoderUrl != null) {
        error = XMLHelper4Router.geocode(routeRequest, geocoderUrl, geocoderProxy);
      }
      // On a location error, the answer carries that error code and no routing is done.
      if (error != RouteServer.NO_ERROR)
        return XMLHelper4Router.reverse(routeRequest, error);
      // a closed tour returns to its start
      if (!routeRequest.openRoute && !routeRequest.optimizeRoute)
        routeRequest.endLocation = routeRequest.startLocation;
      // computeDriveTimePolygon chooses a drive time polygon over a route, and either result is
      // turned back into XML together with the request.
      return XMLHelper4Router.reverse(routeRequest.computeDriveTimePolygon
          ? routeServer.driveTimePolygon(routeRequest) : routeServer.route(routeRequest), routeRequest);
    }
    if (root.getTagName().equals("batch_route_request")) {
      BatchRouteRequest batchRequest = XMLHelper4BatchRouter.convert(root);
      if (batchRequest.preGeocodedLocations) {
        // A bad start location fails the whole batch, while a bad end location only sets its own
        // error code.
        if (validate(batchRequest.startLocation) != RouteServer.NO_ERROR)
          throw new RouteServerException("[RSE-0161: start_location edge id not found in the road network]");
        // End locations that already hold an error code are left as they are.
        for (int i = 0; i < batchRequest.endLocations.length; i++)
          if (batchRequest.errorCodeArray[i] == RouteServer.NO_ERROR)
            batchRequest.errorCodeArray[i] = validate(batchRequest.endLocations[i]);
      } else if (geocoderUrl != null) {
        // batchRoute then receives the request as geocoded.
        XMLHelper4Router.geocode(batchRequest, geocoderUrl, geocoderProxy);
      }
      return XMLHelper4BatchRouter.reverse(routeServer.batchRoute(batchRequest));
    }
    throw new RouteServerException("[RSE-0101: RouteServerServlet can only process route_request and "
        + "batch_route_request]");
  }

  // INVALID_EDGE_ID if a pre-geocoded location is not on the road network
  private int validate(GeocoderAddress... locations) {
    // Null locations are skipped, and the first invalid edge id ends the scan.
    for (GeocoderAddress location : locations)
      if (location != null && !routeServer.getNetwork().isValidEdgeId(location.getEdgeId()))
        return RouteServer.INVALID_EDGE_ID;
    return RouteServer.NO_ERROR;
  }
}
