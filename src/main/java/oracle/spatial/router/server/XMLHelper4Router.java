/*
 * Converts between route server XML and the router's objects for the route server servlet. convert
 * builds a RouteRequest from a route_request element, using XMLHelper4Request for the shared
 * attributes and XMLHelperUtil for locations; when locations are not pre-geocoded it also keeps
 * their text for the geocoder. The geocode methods send that text to a geocoder URL in up to three
 * requests, one per group, and look up the answers by each location's id. They then return or
 * record an error code, or replace each location with its first match. reverse serializes a
 * RouteResponse, or a single error code, as a route_response document string.
 */
package oracle.spatial.router.server;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Proxy;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * XMLHelper4Router provides data converters between business objects and xml documents
 *                  for use with the route server servlet: route_request to RouteRequest,
 *                  RouteResponse to route_response, and the geocoding of input locations.
 */
public class XMLHelper4Router {

  /**
   * Converts a route_request element (plain, multi-stop, optimize_route or
   * drive time polygon) into a RouteRequest.
   */
  public static RouteRequest convert(XMLElement theElem) throws RouteServerException {
    // Any XSLException raised while selecting child nodes becomes RSE-0125 with the parser's
    // message.
    try {
      RouteRequest routeRequest = new RouteRequest();
      XMLHelper4Request.convert(routeRequest, "route_request", theElem);

      // These two attributes are not validated. optimize_route is true only for "true" in any
      // case, and any route_type other than "closed" means an open route.
      routeRequest.optimizeRoute = theElem.getAttribute("optimize_route").trim().equalsIgnoreCase("true");
      routeRequest.openRoute = !theElem.getAttribute("route_type").trim().equalsIgnoreCase("closed");

      // drive time polygon: cost in cost_unit, kept in metres (shortest) or seconds
      if (theElem.getAttribute("drive_time_polygon").trim().equalsIgnoreCase("true")) {
        routeRequest.computeDriveTimePolygon = true;
        String unit = theElem.getAttribute("cost_unit").trim();
        // An empty cost_unit is passed on as null rather than as an empty string.
        routeRequest.costUnit = unit.length() == 0 ? null : unit;
        try {
          // This relies on routePreference having already been set by XMLHelper4Request.convert.
          // An absent cost parses as "" and throws NumberFormatException, which is reported as
          // RSE-0127.
          routeRequest.driveTimePolygonCost = XMLHelperUtil.getConvertedDriveTimeCost(
              Double.parseDouble(theElem.getAttribute("cost").trim()), routeRequest.routePreference,
              routeRequest.costUnit);
        } catch (NumberFormatException nfe) {
          throw new RouteServerException("[RSE-0127: invalid value for cost attribute of route_request]");
        }
      }

      boolean pre = routeRequest.preGeocodedLocations;
      routeRequest.startLocation = XMLHelperUtil.extractLocation(theElem.selectNodes("start_location"),
          "route_request", "start_location", pre);
      routeRequest.intermediateLocations = XMLHelperUtil.extractMultipleLocations(
          theElem.selectNodes("location"), "route_request", "location", pre);
      routeRequest.endLocation = XMLHelperUtil.extractLocation(theElem.selectNodes("end_location"),
          "route_request", "end_location", pre);
      // In geocoding mode the same element lists are selected again to build the strings that
      // geocode sends out.
      if (!pre) {
        routeRequest.startLocationStringToGC = XMLHelperUtil.extractGeocoderLocation(
            theElem.selectNodes("start_location"), "route_request", "start_location");
        routeRequest.intermediateLocationStringsToGC = XMLHelperUtil.extractGeocoderMultipleLocations(
            theElem.selectNodes("location"), "route_request", "location");
        routeRequest.endLocationStringToGC = XMLHelperUtil.extractGeocoderLocation(
            theElem.selectNodes("end_location"), "route_request", "end_location");
      }
      return routeRequest;
    } catch (XSLException xsle) {
      throw new RouteServerException("[RSE-0125: Unable to traverse xml in route_request, "
          + xsle.getMessage() + "]");
    }
  }

  /**
   * Replaces the input locations of a route request by the geocoder's matches.
   *
   * @return NO_ERROR, or the error code of the first location (start,
   *         intermediate, end) without a match (1, 3, 2) or with several (11, 13, 12)
   */
  public static int geocode(RouteRequest request, String url, Proxy proxy) throws RouteServerException {
    // All three groups are queried before any check, so a failed geocoder call throws even if an
    // earlier group would already have produced an error code.
    HashMap<Integer, GeocoderAddress[]> start = query(request.startLocationStringToGC, url, proxy);
    HashMap<Integer, GeocoderAddress[]> intermediates = query(request.intermediateLocationStringsToGC, url, proxy);
    HashMap<Integer, GeocoderAddress[]> end = query(request.endLocationStringToGC, url, proxy);
    int error = errorCode(start, request.startLocation, RouteServer.CANNOT_GEOCODE_START_LOCATION);
    // Checks run in the order start, each intermediate, end, and the loop stops at the first
    // error, so only that code is returned.
    for (int i = 0; error == RouteServer.NO_ERROR && i < request.intermediateLocations.length; i++)
      error = errorCode(intermediates, request.intermediateLocations[i], RouteServer.CANNOT_GEOCODE_INTERMEDIATE_LOCATION);
    if (error == RouteServer.NO_ERROR)
      error = errorCode(end, request.endLocation, RouteServer.CANNOT_GEOCODE_END_LOCATION);
    // On any error no location is replaced, so the request is never left half geocoded.
    if (error != RouteServer.NO_ERROR)
      return error;
    request.startLocation = match(start, request.startLocation);
    for (int i = 0; i < request.intermediateLocations.length; i++)
      request.intermediateLocations[i] = match(intermediates, request.intermediateLocations[i]);
    request.endLocation = match(end, request.endLocation);
    return RouteServer.NO_ERROR;
  }

  /**
   * Replaces the input locations of a batch route request by the geocoder's
   * matches; an end location without a single match gets error code 2 or 12.
   */
  public static void geocode(BatchRouteRequest request, String url, Proxy proxy) throws RouteServerException {
    HashMap<Integer, GeocoderAddress[]> start = query(request.startLocationStringToGC, url, proxy);
    // A start location without a single match fails the whole batch, because every route in it
    // shares that start.
    if (errorCode(start, request.startLocation, RouteServer.CANNOT_GEOCODE_START_LOCATION) != RouteServer.NO_ERROR)
      throw new RouteServerException("[RSE-0160: start_location could not be geocoded to a single match]");
    request.startLocation = match(start, request.startLocation);
    HashMap<Integer, GeocoderAddress[]> ends = query(request.endLocationStringsToGC, url, proxy);
    for (int i = 0; i < request.endLocations.length; i++)
      if (request.errorCodeArray[i] == RouteServer.NO_ERROR && (request.errorCodeArray[i] = errorCode(ends, request.endLocations[i],
          RouteServer.CANNOT_GEOCODE_END_LOCATION)) == RouteServer.NO_ERROR)
        request.endLocations[i] = match(ends, request.endLocations[i]);
  }

  private static GeocoderAddress match(HashMap<Integer, GeocoderAddress[]> matches, GeocoderAddress location) {
    // Callers reach this only after errorCode has passed, so a non-null location has an entry with
    // at least one match. Its id is cast to int to form the map key.
    return location == null ? null : matches.get((int) location.getId())[0];
  }

  // 0 if the location has one match, else its "cannot geocode" code or that code + 10 (multiple matches)
  private static int errorCode(HashMap<Integer, GeocoderAddress[]> matches, GeocoderAddress location,
      int cannotGeocode) {
    // An absent location, such as a missing end location, counts as having no error.
    if (location == null)
      return RouteServer.NO_ERROR;
    GeocoderAddress[] found = matches.get((int) location.getId());
    // an address without coordinates is the placeholder of an unmatched location
    if (found == null || found.length == 0 || found[0] == null || found[0].getCoordinates() == null)
      return cannotGeocode;
    // Several matches add 10 to the code: an end location with its code 2 becomes 12.
    return found.length > 1 ? cannotGeocode + 10 : RouteServer.NO_ERROR;
  }

  // sends the input locations to the geocoder (xml_request, POST) and reads its matches by location id
  private static HashMap<Integer, GeocoderAddress[]> query(String locations, String url, Proxy proxy)
      throws RouteServerException {
    // With no text to send, an empty map is returned and the geocoder is not contacted.
    if (locations == null || locations.trim().length() == 0)
      return new HashMap<Integer, GeocoderAddress[]>();
    try {
      URLConnection conn = XMLHelperUtil.getConnection(url, proxy);
      // setDoOutput must be called before getOutputStream so that the request carries a POST body.
      conn.setDoOutput(true);
      // The body is one form field, xml_request, URL-encoded as UTF-8. The writer is closed before
      // the input stream is opened, so the whole body is sent first.
      try (Writer out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
        out.write("xml_request="
            + URLEncoder.encode(XMLHelperUtil.constructXMLRequestStringForGeocoder(locations), "UTF-8"));
      }
      String answer;
      try (InputStream in = conn.getInputStream()) {
        answer = new String(in.readAllBytes(), "UTF-8");
      }
      return XMLHelperUtil.convertToGeocoderAddresses(XMLHelperUtil.parseString(answer));
    } catch (RouteServerException e) {
      throw e;
    } catch (Exception e) {
      throw new RouteServerException("[RSE-0159: geocoder request to " + url + " failed: " + e + "]");
    }
  }

  /**
   * The reverse method for the route server servlet: the route_response of a
   * route (with its subroutes) or of a drive time polygon.
   */
  public static String reverse(RouteResponse response, RouteRequest request) throws RouteServerException {
    XMLElement root = new XMLElement("route_response");
    // The response holds either a drive time polygon or a route with its subroutes, never both.
    if (response.getComputeDriveTimePolygon()) {
      XMLElement polygon = XMLHelperUtil.getXMLGeometry(response.getDriveTimePolygonGeometry(),
          "drive_time_polygon");
      polygon.setAttribute("id", String.valueOf(response.id));
      polygon.setAttribute("cost", format(response.getDriveTimeCost()));
      polygon.setAttribute("cost_unit", response.getDriveTimeCostUnit());
      root.appendChild(polygon);
    } else {
      root.appendChild(route(response, request, ""));
    }
    // toXML omits the XML declaration, so the header from getResponseXMLHeader is the only one.
    return XMLHelperUtil.getResponseXMLHeader() + toXML(root);
  }

  /** A route_response holding the router_error of a location (codes 1-13 and 31). */
  public static String reverse(RouteRequest request, int errorCode) {
    XMLElement root = new XMLElement("route_response");
    XMLElement error = new XMLElement("router_error");
    error.setAttribute("id", String.valueOf(request.id));
    error.setAttribute("error_code", String.valueOf(errorCode));
    // Apart from the edge id code, errorCode % 10 picks the location name and codes above 10 get
    // the multiple-match text. For example, 12 gives index 2, "end_location has multiple geocode
    // matches", and 3 gives "location could not be geocoded".
    error.setAttribute("error_msg", errorCode == RouteServer.INVALID_EDGE_ID
        ? "edge id not found in the road network"
        : new String[] {"", "start_location", "end_location", "location"}[errorCode % 10]
          + (errorCode > 10 ? " has multiple geocode matches" : " could not be geocoded"));
    root.appendChild(error);
    return XMLHelperUtil.getResponseXMLHeader() + toXML(root);
  }

  // a route or subroute ("sub" prefix) element with its locations, segments, geometry and edge ids
  private static XMLElement route(RouteResponse response, RouteRequest request, String prefix) {
    // The prefix is "" for the top-level route and "sub" for each nested level, so deeper
    // subroutes are also named "subroute".
    XMLElement route = new XMLElement(prefix + "route");
    route.setAttribute("id", String.valueOf(response.id));
    route.setAttribute("step_count", String.valueOf(response.stepCount));
    route.setAttribute("distance", format(response.distance));
    route.setAttribute("distance_unit", response.distanceUnit);
    route.setAttribute("time", format(response.time));
    route.setAttribute("time_unit", response.timeUnit);
    // Optional attributes are left out when null rather than written as empty strings.
    if (response.startLocationID != null)
      route.setAttribute("start_location", response.startLocationID);
    if (response.endLocationID != null)
      route.setAttribute("end_location", response.endLocationID);
    if (response.startTime != null)
      route.setAttribute("start_time", response.startTime);
    if (response.endTime != null)
      route.setAttribute("end_time", response.endTime);

    // The order of children is start_location, subroutes, segments, geometry, edge ids,
    // end_location.
    if (response.startLocation != null)
      route.appendChild(XMLHelperUtil.getXMLLocation(response.startLocation, "start_location"));
    if (response.subRoutes != null)
      for (int i = 0; i < response.subRoutes.length; i++)
        route.appendChild(route(response.subRoutes[i], request, "sub"));
    if (response.segments != null)
      for (int i = 0; i < response.segments.length; i++)
        route.appendChild(segment(response.segments[i], request));
    // The level decides which flag applies: the top-level route uses returnRouteGeometry and a
    // subroute uses returnSubRouteGeometry. The edge ids below follow the same rule.
    if (response.routeGeometry != null
        && (prefix.length() == 0 ? request.returnRouteGeometry : request.returnSubRouteGeometry))
      route.appendChild(XMLHelperUtil.getXMLRouteGeometry(response.routeGeometry, prefix));
    if (response.routeEdgeIDs != null
        && (prefix.length() == 0 ? request.returnRouteEdgeIDs : request.returnSubRouteEdgeIDs))
      route.appendChild(XMLHelperUtil.getXMLRouteEdgeIDs(response.routeEdgeIDs, prefix));
    if (response.endLocation != null)
      route.appendChild(XMLHelperUtil.getXMLLocation(response.endLocation, "end_location"));
    return route;
  }

  // a driving direction, with its hierarchical sub-directions
  private static XMLElement segment(RouteSegment segment, RouteRequest request) {
    XMLElement e = new XMLElement("segment");
    e.setAttribute("sequence", String.valueOf(segment.sequence));
    e.setAttribute("instruction", segment.instruction);
    e.setAttribute("distance", format(segment.distance));
    e.setAttribute("time", format(segment.time));
    // Geometry and edge ids are written only when the request asked for segment-level output, even
    // if the segment holds them.
    if (segment.geometry != null && request.returnSegmentGeometry)
      e.appendChild(XMLHelperUtil.getXMLSegmentGeometry(segment.geometry));
    if (segment.edgeIDs != null && request.returnSegmentEdgeIDs)
      e.appendChild(XMLHelperUtil.getXMLSegmentEdgeIDs(segment.edgeIDs));
    // Hierarchical sub-directions nest recursively as further segment elements.
    if (segment.subSegments != null)
      for (int i = 0; i < segment.subSegments.length; i++)
        e.appendChild(segment(segment.subSegments[i], request));
    return e;
  }

  private static String format(double value) {
    // new BigDecimal(double) keeps the exact binary value before rounding half up to two places.
    // So 2.5 gives "2.50", but 1.005, which is stored slightly below 1.005, gives "1.00".
    return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toString();
  }

  private static String toXML(XMLElement elem) {
    // The serializer comes from the element's own document implementation. Turning off
    // xml-declaration returns just the element's markup.
    LSSerializer serializer = ((DOMImplementationLS) elem.getOwnerDocument().getImplementation())
        .createLSSerializer();
    serializer.getDomConfig().setParameter("xml-declaration", false);
    return serializer.writeToString(elem);
  }
}
