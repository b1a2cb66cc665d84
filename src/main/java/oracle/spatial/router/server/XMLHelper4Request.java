/*
 * Fills a Request from the attributes that route_request and batch_route_request share, one
 * attribute at a time, using three private readers: bool, choice and number. Each reader trims the
 * text, treats an empty value as absent and returns a default for it, and rejects any other
 * unexpected value with the RSE-0127 exception that invalid builds. The parentName argument is
 * used only to name the element in error messages. The truck dimensions are converted with the
 * request after length_unit and weight_unit have been stored in it.
 */
package oracle.spatial.router.server;

import oracle.spatial.router.util.RouteTranslator;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;

/**
 * XMLHelper4Request reads the attributes that route_request and
 * batch_route_request have in common into a Request. An attribute that is
 * absent takes the default of the Oracle routing engine XML API.
 */
public class XMLHelper4Request {

  /**
   * Fields are set in order, so an exception part way through leaves the request partly filled.
   * XSLException can come only from the avoid zone selection at the end.
   */
  public static void convert(Request request, String parentName, XMLElement elem)
    throws RouteServerException, XSLException {
    // The id attribute is required. An absent attribute reads as the empty string, which parseInt
    // rejects like any other non-integer, so both cases raise RSE-0126 rather than RSE-0127.
    String id = elem.getAttribute("id").trim();
    try {
      request.id = Integer.parseInt(id);
    } catch (NumberFormatException e) {
      throw new RouteServerException("[RSE-0126: missing or invalid id attribute of " + parentName + "]");
    }
    request.preGeocodedLocations = bool(elem, parentName, "pre_geocoded_locations", false);
    // The first value listed for choice is its default, so an absent route_preference gives
    // "shortest".
    request.routePreference = choice(elem, parentName, "route_preference", "shortest", "fastest", "traffic");
    request.roadPreference = choice(elem, parentName, "road_preference", "highway", "local");
    request.returnDrivingDirections = bool(elem, parentName, "return_driving_directions", false);
    request.returnHierarchicalDirections = bool(elem, parentName, "return_hierarchical_directions", false);
    request.drivingDirectionsDetail = choice(elem, parentName, "driving_directions_detail", "medium", "low", "high");
    request.returnStartEndLocations = bool(elem, parentName, "return_locations", false);
    // Two flags default to true, unlike the others: return_subroutes and return_detailed_geometry.
    request.returnSubRoutes = bool(elem, parentName, "return_subroutes", true);
    request.returnRouteGeometry = bool(elem, parentName, "return_route_geometry", false);
    request.returnSubRouteGeometry = bool(elem, parentName, "return_subroute_geometry", false);
    request.returnSegmentGeometry = bool(elem, parentName, "return_segment_geometry", false);
    request.returnDetailedGeometry = bool(elem, parentName, "return_detailed_geometry", true);
    request.returnRouteEdgeIDs = bool(elem, parentName, "return_route_edge_ids", false);
    request.returnSubRouteEdgeIDs = bool(elem, parentName, "return_subroute_edge_ids", false);
    request.returnSegmentEdgeIDs = bool(elem, parentName, "return_segment_edge_ids", false);
    request.returnRouteTime = bool(elem, parentName, "return_route_time", false);
    request.returnSubRouteTime = bool(elem, parentName, "return_subroute_time", false);

    // no language: the server's default language is used
    String language = elem.getAttribute("language").trim();
    // The field is reset first because the assignment inside the condition runs only for a
    // non-empty name. An empty attribute therefore leaves null, and a name for which findLocale
    // returns null is rejected.
    request.language = null;
    if (language.length() > 0 && (request.language = RouteTranslator.findLocale(language)) == null)
      throw invalid(parentName, "language");

    // Both spellings are accepted, but "kilometer" is stored as "km", so later code sees only
    // mile, km or meter.
    request.distanceUnit = choice(elem, parentName, "distance_unit", "mile", "km", "kilometer", "meter");
    if (request.distanceUnit.equals("kilometer"))
      request.distanceUnit = "km";
    request.timeUnit = choice(elem, parentName, "time_unit", "minute", "hour", "second");
    request.lengthUnit = choice(elem, parentName, "length_unit", "us", "metric");
    request.weightUnit = choice(elem, parentName, "weight_unit", "us", "metric");

    request.vehicleType = choice(elem, parentName, "vehicle_type", "auto", "truck");
    // truck_type has no default. An empty value gives null, and any other value is read again by
    // choice to check it.
    String truckType = elem.getAttribute("truck_type").trim();
    request.truckType = truckType.length() == 0 ? null
      : choice(elem, parentName, "truck_type", "delivery", "public", "resident", "trailer");
    // number returns 0 for an absent attribute, so each missing dimension reaches the conversion
    // as 0.
    request.truckHeight = XMLHelperUtil.convertLength(request, number(elem, parentName, "truck_height"));
    request.truckLength = XMLHelperUtil.convertLength(request, number(elem, parentName, "truck_length"));
    request.truckWidth = XMLHelperUtil.convertLength(request, number(elem, parentName, "truck_width"));
    request.truckWeight = XMLHelperUtil.convertWeight(request, number(elem, parentName, "truck_weight"));
    request.truckPerAxleWeight = XMLHelperUtil.convertWeight(request,
      number(elem, parentName, "truck_per_axle_weight"));

    String v;
    // Each format and start value is passed on only when non-empty. An absent attribute leaves
    // whatever the Request already holds.
    if ((v = elem.getAttribute("date_format").trim()).length() > 0)
      request.setDateFormatStr(v);
    if ((v = elem.getAttribute("time_format").trim()).length() > 0)
      request.setTimeFormatStr(v);
    if ((v = elem.getAttribute("start_date").trim()).length() > 0)
      request.setStartDateStr(v);
    if ((v = elem.getAttribute("start_time").trim()).length() > 0)
      request.setStartTimeStr(v);
    // The cast drops any fraction, so 3.9 becomes 3. A result of 0, whether from an absent
    // attribute or from a value such as 0.5, is replaced by 2.
    request.trafficSamplingId = (short) number(elem, parentName, "traffic_sampling_id");
    if (request.trafficSamplingId == 0)
      request.trafficSamplingId = 2;

    NodeList zones = elem.selectNodes("avoid_zones/avoid_zone");
    // avoidZones is assigned only when at least one avoid_zone is found, and is otherwise left as
    // it was.
    if (zones != null && zones.getLength() > 0)
      request.avoidZones = XMLHelperUtil.getAvoidZonesInRequest(zones, "avoid_zones", "avoid_zone");
  }

  /**
   * Returns the exception rather than throwing it, so callers write "throw invalid(...)" and the
   * compiler sees the branch end.
   */
  private static RouteServerException invalid(String parentName, String name) {
    return new RouteServerException("[RSE-0127: invalid value for " + name + " attribute of " + parentName + "]");
  }

  /**
   * The check ignores case, so "TRUE" gives true and "yes" is rejected.
   */
  private static boolean bool(XMLElement elem, String parentName, String name, boolean dflt)
    throws RouteServerException {
    String v = elem.getAttribute(name).trim();
    if (v.length() == 0)
      return dflt;
    if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false"))
      throw invalid(parentName, name);
    return v.equalsIgnoreCase("true");
  }

  // the value in lower case, which must be one of values; the first is the default
  private static String choice(XMLElement elem, String parentName, String name, String... values)
    throws RouteServerException {
    // The input is lower-cased before the comparison, so "Fastest" matches and comes back as
    // "fastest". The values passed in must therefore be lower case.
    String v = elem.getAttribute(name).trim().toLowerCase();
    if (v.length() == 0)
      return values[0];
    for (String value : values)
      if (value.equals(v))
        return v;
    throw invalid(parentName, name);
  }

  // a non-negative number, 0 when absent
  private static float number(XMLElement elem, String parentName, String name) throws RouteServerException {
    // "-1" is rejected, and so is "NaN", because NaN >= 0 is false. A parse failure falls through
    // the empty catch to the same throw.
    String v = elem.getAttribute(name).trim();
    if (v.length() == 0)
      return 0;
    try {
      float f = Float.parseFloat(v);
      if (f >= 0)
        return f;
    } catch (NumberFormatException e) {
    }
    throw invalid(parentName, name);
  }
}
