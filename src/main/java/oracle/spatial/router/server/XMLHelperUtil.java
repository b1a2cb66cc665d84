package oracle.spatial.router.server;

import java.io.CharArrayReader;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.router.engine.Network;
import oracle.spatial.router.util.AvoidZone;
import oracle.spatial.router.util.JSDOGeometry;
import oracle.spatial.router.util.RouterVersion;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static members, so the two static fields below are shared by every caller in every
 * thread.
 */
public class XMLHelperUtil {
  /**
   * Pattern #.##### keeps at most five fraction digits and drops trailing zeros; the English
   * symbols fix the decimal separator to a dot whatever the default locale is.
   */
  static DecimalFormat dFormat = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
  /**
   * Used for debug output of built geocoder strings, parsed geocoder matches and missing cost
   * units.
   */
  static Logger log = Logger
      .getLogger("oracle.spatial.router.server.XMLHelperUtil");

  /**
   * This method converts the inputed distance to metres based upon a specified
   * unit.
   * 
   * @param Request
   *          request - the request object holding the distance unit
   * @param double
   *          distance - distance in inputed units
   * @return double converted distance.
   */

  public static double convertDistance(Request request, double distance) {

    double convertedDistance = distance;
    // Only kilometer, km and mile (any letter case) are converted; any other unit, metres
    // included, passes the value through unchanged. For example 2 km gives 2000.0 and 3 mile gives
    // 4828.032.
    if (request.distanceUnit.equalsIgnoreCase("kilometer")
        || request.distanceUnit.equalsIgnoreCase("km"))
      convertedDistance = distance * 1000.0; // kilometers
    else if (request.distanceUnit.equalsIgnoreCase("mile"))
      convertedDistance = distance * 1609.344;

    return convertedDistance;
  }

  /**
   * This method converts the inputed length to metres based upon a specified
   * unit.
   * 
   * @param Request
   *          request - the request object holding the length unit
   * @param float
   *          length - length in inputed units
   * @return float converted length.
   */

  public static float convertLength(Request request, float length) {

    float convertedLength = length;
    // Only the unit us is scaled, by 0.3048, so a length of 10 becomes 3.048; any other unit
    // string returns the input as it is.
    if (request.lengthUnit.equalsIgnoreCase("us"))
      convertedLength = length * (float) 0.3048;

    return convertedLength;
  }

  /**
   * This method converts the inputed time to seconds based upon a specified
   * unit.
   * 
   * @param Request
   *          request - the request object holding the time unit
   * @param double
   *          time - time in inputed units
   * @return double converted time.
   */

  public static double convertTime(Request request, double time) {

    double convertedTime = time;
    // hour multiplies by 3600 and minute by 60, so 1.5 hour gives 5400.0; any other unit is taken
    // to be seconds already.
    if (request.timeUnit.equalsIgnoreCase("hour"))
      convertedTime = time * 3600;
    else if (request.timeUnit.equalsIgnoreCase("minute"))
      convertedTime = time * 60;

    return convertedTime;
  }

  /**
   * This method converts the inputed weight to metric units based upon a
   * specified unit.
   * 
   * @param Request
   *          request - the request object holding the weight unit
   * @param float
   *          weight - weight in inputed units
   * @return float converted weight.
   */

  public static float convertWeight(Request request, float weight) {
    float convertedWeight = weight;
    // Only us is scaled, by 0.9071847, so a weight of 2 gives about 1.8143694; any other unit
    // keeps the value.
    if (request.weightUnit.equalsIgnoreCase("us"))
      convertedWeight = weight * (float) 0.9071847;

    return convertedWeight;
  }

  /**
   * Extracts the location from the specified parent element. Location in the xml
   * representation is either pre-geocoded location, or an input location.
   * 
   * @param locations
   *          parent xml elements containing location element provided by user.
   * @param parentElementName
   *          name of parameters element that contains the location element.
   * @param tagName
   *          location element name
   * @param preGeocoded
   *          true if the location is of pre-geocoded type, or false if it is of
   *          input location type.
   * @return extracted location, or null if no location is given
   * @throws RouteServerException
   *           if more than one location specified, if it is improperly
   *           formatted, or some if it's required attributes are missing.
   */
  public static GeocoderAddress extractLocation(NodeList locations,
      String parentElementName, String tagName, boolean preGeocoded)
      throws RouteServerException {
    // Stays null when the first element has no child of the requested type, so that case reaches
    // the caller as null rather than as an error.
    GeocoderAddress paddr = null;

    try {
      int numLocations = locations.getLength();
      // No wrapping elements means no location was given, which is reported as null rather than as
      // an error.
      if (numLocations == 0)
        return null;
      String locType = (preGeocoded) ? "pre_geocoded_location"
          : "input_location";
      // Only the first wrapping element is searched; the child name is evaluated as a relative
      // XPath from that element.
      NodeList locNodeList = ((XMLElement) locations.item(0))
          .selectNodes(locType);
      // Exactly one wrapping element holding exactly one child of the chosen type is accepted; two
      // wrapping elements, or one element with two input_location children, raise RSE-0137.
      if (locNodeList != null && locNodeList.getLength() > 0) {
        // locations in the xml representation is either
        // pre-geocoded location, or input location.
        if (!(numLocations == 1 && locNodeList.getLength() == 1))
          throw new RouteServerException(
              "[RSE-0137: malformed "
                  + parentElementName
                  + " multiple "
                  + tagName
                  + " tags found]");
        // The two extractors differ in strictness: the pre-geocoded path validates every field
        // itself, while the input path checks only the id and hands the element to the geocoder
        // helper.
        if (preGeocoded) {
          paddr = extractPreGeocodedLocation((XMLElement) locNodeList.item(0));
        } else {
          paddr = extractInputLocation((XMLElement) locNodeList.item(0));
        }

      }

      return paddr;
    } catch (XSLException e) {
      // XPath evaluation failures become RSE-0138 naming the tag and parent; the XSLException
      // itself is not passed on.
      throw new RouteServerException("[RSE-0138: Could not extract " + tagName
          + " from " + parentElementName + "]");
    }
  }

  /**
   * Same single-location rule as extractLocation, but only input_location is looked for and the
   * result is an XML fragment for a geocoder request instead of a parsed address.
   */
  public static String extractGeocoderLocation(NodeList locations,
      String parentElementName, String tagName) throws RouteServerException {
    // Returned as the empty string when the first element holds no input_location, while an empty
    // list returns null, so callers see two different results for the two cases.
    String inGeocoderString = "";
    try {
      int numLocations = locations.getLength();
      if (numLocations == 0)
        return null;
      NodeList locNodeList = ((XMLElement) locations.item(0))
          .selectNodes("input_location");
      if (locNodeList != null && locNodeList.getLength() > 0) {
        // locations in the xml representation is either
        // pre-geocoded location, or input location.
        if (!(numLocations == 1 && locNodeList.getLength() == 1))
          throw new RouteServerException(
              "[RSE-0137: malformed "
                  + parentElementName
                  + " multiple "
                  + tagName
                  + " tags found]");
        // The fragment may itself be empty when the input_location carries neither coordinates nor
        // an input_address.
        inGeocoderString = extractGeocoderInputLocation((XMLElement) locNodeList
            .item(0));

      }

      return inGeocoderString;
    } catch (XSLException e) {
      throw new RouteServerException("[RSE-0138: Could not extract " + tagName
          + " from " + parentElementName + "]");
    }
  }

  /**
   * Extracts multiple locations from wrapper specified as the first parameter
   * Locations are either pre-geocoded locations (if preGeocoded parameter is
   * true) or input locations.
   * 
   * @param locations
   *          Parent xml element containing locations (wrapper.elements())
   * @param parentElementName
   *          Name of parent element (e.g. <parameters>)
   * @param tagName
   *          Name of location elements inside the parent element.
   * @param preGeocoded
   *          true if location are of pre-geocoded type, or false if they are of
   *          input location type.
   * @return non-null array of extracted location
   * @throws RouteServerException
   *           if some of the locations require fields are missing, of if some
   *           other formatting problem occured.
   */
  public static GeocoderAddress[] extractMultipleLocations(
      NodeList locations, String parentElementName, String tagName,
      boolean preGeocoded) throws RouteServerException {
    // Zero unless the parent is batch_route_request, so for any other parent an empty list yields
    // an empty array rather than an error.
    int numMandatoryLocations = 0;
    try {
      int numLocations = locations.getLength();
      if (parentElementName.equalsIgnoreCase("batch_route_request"))
        numMandatoryLocations = 1;
      if (locations == null || numLocations < numMandatoryLocations)
        throw new RouteServerException("[RSE-0139: " + parentElementName
            + " must contain at least " + numMandatoryLocations + " "
            + tagName + "]");
      // One slot per wrapping element in document order, so retVal[i] corresponds to
      // locations.item(i).
      GeocoderAddress[] retVal = new GeocoderAddress[numLocations];
      String locType = (preGeocoded) ? "pre_geocoded_location"
          : "input_location";
      if (preGeocoded) {
        int i;
        for (i = 0; i < numLocations; i++) {
          // Each wrapping element must hold a child of the chosen type; selectSingleNode takes the
          // first such child and any further ones are ignored.
          retVal[i] = extractPreGeocodedLocation((XMLElement) ((XMLElement) locations
              .item(i)).selectSingleNode(locType));
        }
      } else {
        int i;
        for (i = 0; i < numLocations; i++) {
          retVal[i] = extractInputLocation((XMLElement) ((XMLElement) locations
              .item(i)).selectSingleNode(locType));
        }
      }

      return retVal;
    } catch (XSLException e) {
      throw new RouteServerException("[RSE-0140: Could not extract "
          + tagName.substring(1) + " from " + parentElementName.substring(1)
          + "]");
    }
  }

  /**
   * Batch variant for end locations: the mandatory count is fixed at one and per-location
   * extraction failures are recorded instead of thrown, so one bad end location does not reject
   * the whole batch.
   */
  public static GeocoderAddress[] extractMultipleLocations(
      NodeList locations, String parentElementName, String tagName,
      BatchRouteRequest request) throws RouteServerException {
    // The choice between pre-geocoded and input locations comes from the request object rather
    // than from a parameter.
    boolean preGeocoded = request.preGeocodedLocations;
    assert (tagName.equalsIgnoreCase("end_location") && parentElementName
        .equalsIgnoreCase("batch_route_request"));

    int numMandatoryLocations = 0;
    try {
      int numLocations = locations.getLength();
      numMandatoryLocations = 1;
      if (locations == null || numLocations < numMandatoryLocations)
        throw new RouteServerException("[RSE-0139: " + parentElementName
            + " must contain at least " + numMandatoryLocations + " "
            + tagName + "]");
      GeocoderAddress[] retVal = new GeocoderAddress[numLocations];
      // Replaces any earlier array with a fresh zero-filled one as long as retVal; an entry left
      // at zero means that location was extracted without an error, and index i refers to
      // locations.item(i).
      request.errorCodeArray = new int[numLocations];
      String locType = (preGeocoded) ? "pre_geocoded_location"
          : "input_location";
      if (preGeocoded) {
        int i;
        for (i = 0; i < numLocations; i++) {
          try {
            retVal[i] = extractPreGeocodedLocation((XMLElement) ((XMLElement) locations
                .item(i)).selectSingleNode(locType));
          } catch (RouteServerException e) {
            // The error code is recorded and retVal[i] is left null, which triggers the id-only
            // fallback just below.
            request.errorCodeArray[i] = RouteServer.INVALID_PRE_GEOCODED_END_LOCATION;
          }
          // Fallback keeps the location addressable by id: extractPreGeocodedLocationId returns an
          // address carrying only the id, or -1 when the id is blank or not a number.
          if (retVal[i] == null)
            retVal[i] = extractPreGeocodedLocationId((XMLElement) ((XMLElement) locations
                .item(i)).selectSingleNode("pre_geocoded_location"));

        }
      } else {
        int i;
        for (i = 0; i < numLocations; i++) {
          try {
            retVal[i] = extractInputLocation((XMLElement) ((XMLElement) locations
                .item(i)).selectSingleNode(locType));
          } catch (RouteServerException e) {
            // retVal[i] stays null for this location, so errorCodeArray[i] has to be checked
            // before the entry is used.
            request.errorCodeArray[i] = RouteServer.CANNOT_GEOCODE_END_LOCATION;
          }
        }
      }

      return retVal;
    } catch (XSLException e) {
      throw new RouteServerException("[RSE-0140: Could not extract "
          + tagName.substring(1) + " from " + parentElementName.substring(1)
          + "]");
    }
  }

  /**
   * Builds one concatenated string of input_location fragments, one per wrapping element in
   * document order, to go into a single geocode request.
   */
  public static String extractGeocoderMultipleLocations(NodeList locations,
      String parentElementName, String tagName) throws RouteServerException {

    int numMandatoryLocations = 0;
    try {
      int numLocations = locations.getLength();
      // As in extractMultipleLocations, only batch_route_request demands at least one element.
      if (parentElementName.equalsIgnoreCase("batch_route_request")) {
        numMandatoryLocations = 1;
      }

      if (locations == null || numLocations < numMandatoryLocations)
        throw new RouteServerException("[RSE-0139: " + parentElementName
            + " must contain at least " + numMandatoryLocations + " "
            + tagName + "]");
      String inGeocoderString = "";
      String locType = "input_location";
      {
        int i;
        for (i = 0; i < numLocations; i++) {
          XMLElement addressNode = (XMLElement) locations.item(i);
          // A RouteServerException from any one element aborts the whole call here; the batch
          // overload below catches it per element instead.
          inGeocoderString += extractGeocoderInputLocation((XMLElement) addressNode
              .selectSingleNode(locType));
        }
      }
      return inGeocoderString;
    } catch (XSLException e) {
      throw new RouteServerException("[RSE-0140: Could not extract "
          + tagName.substring(1) + " from " + parentElementName.substring(1)
          + "]");
    }
  }

  /**
   * Batch overload: failing end locations are left out of the string and flagged in errorCodeArray
   * with CANNOT_GEOCODE_END_LOCATION, so the returned string can hold fewer fragments than
   * errorCodeArray has entries.
   */
  public static String extractGeocoderMultipleLocations(NodeList locations,
      String parentElementName, String tagName, BatchRouteRequest request)
      throws RouteServerException {
    boolean preGeocoded = request.preGeocodedLocations;
    assert (tagName.equalsIgnoreCase("end_location") && parentElementName
        .equalsIgnoreCase("batch_route_request"));

    int numMandatoryLocations = 0;
    try {
      int numLocations = locations.getLength();
      numMandatoryLocations = 1;
      if (locations == null || numLocations < numMandatoryLocations)
        throw new RouteServerException("[RSE-0139: " + parentElementName
            + " must contain at least " + numMandatoryLocations + " "
            + tagName + "]");
      String inGeocoderString = "";
      // Zero-filled with one entry per wrapping element; only the indices of failed locations are
      // set.
      request.errorCodeArray = new int[numLocations];
      String locType = "input_location";
      int i;
      for (i = 0; i < numLocations; i++) {
        try {
          XMLElement addressNode = (XMLElement) locations.item(i);
          inGeocoderString += extractGeocoderInputLocation((XMLElement) addressNode
              .selectSingleNode(locType));
        } catch (RouteServerException e) {
          request.errorCodeArray[i] = RouteServer.CANNOT_GEOCODE_END_LOCATION;
        }
      }
      return inGeocoderString;
    } catch (XSLException e) {
      throw new RouteServerException("[RSE-0140: Could not extract "
          + tagName.substring(1) + " from " + parentElementName.substring(1)
          + "]");
    }

  }

  /**
   * Lenient counterpart to extractPreGeocodedLocation: only the id attribute is read and no
   * sub-element is checked. For example id=" 42 " gives 42, while id="abc" or a blank id leaves
   * -1.
   */
  static GeocoderAddress extractPreGeocodedLocationId(XMLElement xe)
      throws RouteServerException {
    GeocoderAddress pga = new GeocoderAddress();
    // The -1 remains whenever the id is blank or not a valid long.
    pga.setId(-1);

    String id = xe.getAttribute("id").trim();
    if (id.length() > 0)
      try {
        pga.setId(Long.parseLong(id));
      } catch (NumberFormatException e) {
        // an unparsable id keeps the value -1
      }

    return pga;

  }

  /**
   * Strict parser for a pre_geocoded_location element. It checks, in order, the id attribute, then
   * the edge_id, percent and side children, then an optional country child, and throws a distinct
   * RSE code at the first problem found.
   */
  static GeocoderAddress extractPreGeocodedLocation(XMLElement xe)
      throws RouteServerException {
    GeocoderAddress pga = new GeocoderAddress();

    // Id is required.
    String id = xe.getAttribute("id").trim();
    // A blank id after trimming is RSE-0141; a non-numeric id such as 12a is RSE-0142.
    if (id.length() == 0)
      throw new RouteServerException(
          "[RSE-0141: pre_geocoded_location element is missing required id attribute]");
    else
      try {
        pga.setId(Long.parseLong(id));
      } catch (NumberFormatException e) {
        throw new RouteServerException(
            "[RSE-0142: Invalid format for id attribute of pre_geocoded_location element]");
      }

    String edgeId;
    try {
      // Only the first edge_id child is read; its text is trimmed before being parsed as a long.
      Node node = xe.selectSingleNode("edge_id");
      if (node == null)
        throw new RouteServerException(
            "[RSE-0143: edge_id element missing in pre_geocoded_location element]");
      edgeId = ((XMLElement) node).getText();
    } catch (XSLException e) {
      throw new RouteServerException(
          "[RSE-0144: Could not extract edge_id from pre_geocoded_location element]");
    }
    try {
      pga.setEdgeId(Long.parseLong(edgeId.trim()));
    } catch (NumberFormatException e) {
      throw new RouteServerException(
          "[RSE-0145: Invalid format for edge_id sub-element of pre_geocoded_location element]");
    }

    String percent;
    try {
      Node node = xe.selectSingleNode("percent");
      if (node == null)
        throw new RouteServerException(
            "[RSE-0146: percent element missing in pre_geocoded_location element]");
      percent = ((XMLElement) node).getText();
    } catch (XSLException e) {
      throw new RouteServerException(
          "[RSE-0147: Could not extract percent from pre_geocoded_location element]");
    }
    try {
      pga.setPercent(Double.parseDouble(percent.trim()));
    } catch (NumberFormatException e) {
      throw new RouteServerException(
          "[RSE-0148: Invalid format for percent sub-element of pre_geocoded_location element]");
    }
    // The range is inclusive: 0.0 and 1.0 both pass, while 1.01 or -0.1 fail with RSE-0149.
    if (pga.getPercent() < 0.0 || pga.getPercent() > 1.0)
      throw new RouteServerException(
          "[RSE-0149: Percent sub-element of pre_geocoded_location element must be between 0.0 and 1.0]");

    String side;
    try {
      Node node = xe.selectSingleNode("side");
      if (node == null)
        throw new RouteServerException(
            "[RSE-0150: side element missing in pre_geocoded_location element]");
      side = ((XMLElement) node).getText();
    } catch (XSLException e) {
      throw new RouteServerException(
          "[RSE-0151: Could not extract side from pre_geocoded_location element]");
    }
    // After trimming, the side text must be exactly one character; " R " passes, while "RL" or an
    // empty element fails with RSE-0152.
    if (side == null || side.trim().length() != 1)
      throw new RouteServerException(
          "[RSE-0152: Invalid format for side sub-element of pre_geocoded_location element]");
    pga.setSide(side.trim().charAt(0));
    // The comparison is case-sensitive, so a lowercase l or r is rejected with RSE-0153.
    if (pga.getSide() != 'L' && pga.getSide() != 'R')
      throw new RouteServerException(
          "[RSE-0153: Side sub-element of pre_geocoded_location element must be either L or R]");

    // Country is optional: without a country child the address gets none, while a present child
    // must trim to exactly two characters, so " US " is stored as US and USA raises RSE-0155.
    String co = null;
    try {
      Node node = xe.selectSingleNode("country");
      if (node != null)
        co = ((XMLElement) node).getText();
    } catch (XSLException e) {
      throw new RouteServerException(
          "[RSE-0151: Could not a extract coutry code from pre_geocoded_location element]");
    }

    if (co != null) {
      if (co.trim().length() != 2)
        throw new RouteServerException(
            "[RSE-0155: Invalid country code format sub-element of pre_geocoded_location element]");
      else
        pga.setCountry(co.trim());
    }

    return pga;
  }

  /**
   * Only the id attribute is checked here; all other parsing and validation of the input location
   * is left to XMLHelper4Geocoder, whose address is then converted to the client GeocoderAddress
   * type.
   */
  static GeocoderAddress extractInputLocation(XMLElement xe)
      throws RouteServerException {
    // Id is required.
    String id = xe.getAttribute("id").trim();
    if (id.length() == 0)
      throw new RouteServerException(
          "[RSE-0154: input_location element is missing required id attribute]");

    return XMLHelper4Geocoder.createGCAddrFromLocationNode(xe)
        .toClientGeocoderAddress();

  }

  // Extract Geocoder input address from location xml elements
  public static String extractGeocoderInputLocation(XMLElement xe)
      throws RouteServerException {
    String id;
    // Stays null only when getElementsByTagName returns null, in which case null is returned.
    String geocoderString = null;
    // Id is required.
    id = xe.getAttribute("id").trim();

    if (id == null || id.length() == 0) {
      throw new RouteServerException(
          "[RSE-0154: input_location element is missing required id attribute]");
    }

    NodeList locNList = null;

    String country, longitude, latitude;
    country = longitude = latitude = null;
    // Country, longitude and latitude are attributes of input_location itself; a non-empty country
    // is copied into the fragment in both branches below.
    country = xe.getAttribute("country");
    longitude = xe.getAttribute("longitude");
    latitude = xe.getAttribute("latitude");
    String coOpt = "";
    if (country != null && country.length() > 0) {
      coOpt = "  country=\"" + escapeXml(country) + "\"  ";
    }
    boolean optGivenWithCoordinates = false;

    // Both coordinates must be non-empty to take the coordinate branch; one of them alone falls
    // through to the address branch.
    if (longitude != null && latitude != null && longitude.length() > 0
        && latitude.length() > 0) {
      optGivenWithCoordinates = true;
    }

    if (optGivenWithCoordinates) {
      // Coordinates take precedence over any nested address: with id 7, longitude 10.5 and
      // latitude 20.25 the fragment is an input_location with id="7", longitude="10.5" and
      // latitude="20.25" closed as an empty element, and input_address is never read.
      geocoderString = "<input_location"
          + " id=\""
          + escapeXml(id)
          + "\" "
          + coOpt
          + " longitude=\""
          + escapeXml(longitude)
          + "\"  latitude=\"" + escapeXml(latitude) + "\"  />";
      log.debug("Geocoder String : " + geocoderString);
      return geocoderString;

    } else {
      // getElementsByTagName searches all descendants, not only direct children, so a nested
      // input_address also counts.
      locNList = xe.getElementsByTagName("input_address");

      if (locNList != null) {
        int nLength = locNList.getLength();

        // No coordinates and no address gives the empty string, which adds nothing when
        // extractGeocoderMultipleLocations concatenates the fragments.
        if (nLength == 0)
          return "";
        if (nLength != 1)
          throw new RouteServerException(
              "[RSE-0137: malformed  multiple input_address  tags found]");

        // match_mode is always default; the address body comes from
        // composeGeocoderInputFromAddress, with the location's country passed down as the fallback
        // for forms that carry a country.
        geocoderString = " <input_location id=\"" + escapeXml(id) + "\"  "
            + coOpt
            + " > <input_address match_mode=\"default\"> "
            + composeGeocoderInputFromAddress(locNList, country)
            + " </input_address>  </input_location> ";
      }
    }
    log.debug("Geocoder String : " + geocoderString);
    return geocoderString;
  }

  /**
   * Chooses one address form inside the first input_address node and turns it into geocoder XML.
   * Forms are tried in fixed priority us_form1, us_form2, unformatted, gdf_form, gen_form, and a
   * form only counts when it occurs exactly once; for example two us_form1 elements plus one
   * gen_form produce gen_form output.
   */
  public static String composeGeocoderInputFromAddress(NodeList inputAddess,
      String defCountry) throws RouteServerException {
    NodeList inputAddr = null;
    String geoAddrStr = "";
    XMLElement x_element = (XMLElement) inputAddess.item(0);
    inputAddr = x_element.getElementsByTagName("us_form1");
    NodeList inputAddrAlt = x_element.getElementsByTagName("us_form2");
    NodeList inputAddrUnf = x_element.getElementsByTagName("unformatted");
    NodeList inputAddrGdf = x_element.getElementsByTagName("gdf_form");
    NodeList inputAddrGen = x_element.getElementsByTagName("gen_form");

    if (inputAddr != null && inputAddr.getLength() == 1) {
      geoAddrStr = processUs1FormType(inputAddr);

    } else if (inputAddrAlt != null && inputAddrAlt.getLength() == 1) {
      geoAddrStr = processUs2FormType(inputAddrAlt);

    } else if (inputAddrUnf != null && inputAddrUnf.getLength() == 1) {
      XMLElement addrFLocN = (XMLElement) inputAddrUnf.item(0);
      // A country attribute on the unformatted element replaces the default country passed down
      // from input_location.
      String ctry = addrFLocN.getAttribute("country");
      if (ctry == null || ctry.length() == 0) {
        ctry = defCountry;
      }
      geoAddrStr = processUnformattedType(inputAddrUnf, ctry);

    } else if (inputAddrGdf != null && inputAddrGdf.getLength() == 1) {
      geoAddrStr = processGdfFormType(inputAddrGdf, defCountry);

    } else if (inputAddrGen != null && inputAddrGen.getLength() == 1) {
      geoAddrStr = processGenFormType(inputAddrGen, defCountry);

    } else {
      // Raised when no form occurs exactly once, which includes the case where every form is
      // absent.
      throw new RouteServerException("[RSE-0137: malformed input address]");
    }
    return geoAddrStr;
  }

  // Escapes a value for use inside a double-quoted XML attribute.
  private static String escapeXml(String value) {
    if (value == null)
      return null;
    // Each of the five XML special characters is replaced by its predefined entity and every other
    // character is copied, so a"b&c becomes a&quot;b&amp;c; a null value comes back as null.
    StringBuffer escaped = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
      case '&':
        escaped.append("&amp;");
        break;
      case '<':
        escaped.append("&lt;");
        break;
      case '>':
        escaped.append("&gt;");
        break;
      case '"':
        escaped.append("&quot;");
        break;
      case '\'':
        escaped.append("&apos;");
        break;
      default:
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * 
   * @param inputAddr
   *          - us_form1 element
   * @return - geocoder request xml for us_form1 elements
   * @throws RouteServerException
   */
  public static String processUs1FormType(NodeList inputAddr)
      throws RouteServerException {
    // Attributes are appended in the fixed order name, street, intersecting_street, lastline, each
    // as a double-quoted escaped value; any other attribute on us_form1 is dropped.
    String addrOpts = "";
    // Only the first node is read; when called from composeGeocoderInputFromAddress the list holds
    // exactly one node.
    XMLElement addrF1Loc = (XMLElement) inputAddr.item(0);

    String mval = addrF1Loc.getAttribute("name");
    
    if (mval != null)
      addrOpts += " name=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("street");
    
    if (mval != null) 
      addrOpts += " street=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("intersecting_street");
    
    if (mval != null) 
      addrOpts += " intersecting_street=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("lastline");
    
    if (mval != null) 
      addrOpts += " lastline=\"" + escapeXml(mval) + "\" ";

    // The element is only built when at least one attribute was appended; otherwise RSE-0137
    // reports the form as having no fields.
    if (addrOpts.length() > 0)
      addrOpts = "<" + "us_form1 " + addrOpts + " />";
    else if (addrOpts.length() == 0)
      throw new RouteServerException(
          "[RSE-0137: malformed input address  (UsFormat1) All fields null]");

    return addrOpts;
  }

  /**
   * 
   * @param inputAddr
   *          - us_form2 element
   * @return - geocoder request xml for us_form2 elements
   * @throws RouteServerException
   */
  public static String processUs2FormType(NodeList inputAddr)
      throws RouteServerException {
    // Same scheme as processUs1FormType with the fields name, street, intersecting_street, city,
    // state and zipcode in that order; this form gets no country attribute.
    String addrOpts = "";
    XMLElement addrF1Loc = (XMLElement) inputAddr.item(0);

    String mval = addrF1Loc.getAttribute("name");
    
    if (mval != null)
      addrOpts += " name=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("street");
    
    if (mval != null)
      addrOpts += " street=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("intersecting_street");
    
    if (mval != null)
      addrOpts += " intersecting_street=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("city");
    
    if (mval != null)
      addrOpts += " city=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("state");

    if (mval != null)
      addrOpts += " state=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("zipcode");

    if (mval != null)
      addrOpts += " zipcode=\"" + escapeXml(mval) + "\" ";

    if (addrOpts.length() > 0)
      addrOpts = "<" + "us_form2 " + addrOpts + " />";
    else
      throw new RouteServerException(
          "[RSE-0137: malformed input address  (UsFormat2) All fields null]");

    return addrOpts;
  }

  /**
   * 
   * @param inputAddr
   *          - unformatted element
   * @param defCountry
   *          - default country
   * @return - geocoder request xml for unformatted elements
   * @throws RouteServerException
   */
  public static String processUnformattedType(NodeList inputAddr,
      String defCountry) throws RouteServerException {
    // Unlike the attribute forms, this one produces child elements: a start tag holding the
    // country, then one address_line element per input line in document order, then the closing
    // tag.
    String addrOpts = "";
    String country = "";

    XMLElement addrF1Loc = (XMLElement) inputAddr.item(0);
    country = addrF1Loc.getAttribute("country");

    // The element's own country wins over defCountry; with country="US" and lines "1 Main St" and
    // "Springfield" the result is <unformatted   country="US" >  <address_line value="1 Main St"
    // /> <address_line value="Springfield" /></unformatted>.
    if (country != null && country.length() > 0) {
      addrOpts += "  country=\"" + escapeXml(country) + "\" > ";
    } else if (defCountry != null && defCountry.length() > 0) {
      addrOpts += "  country=\"" + escapeXml(defCountry) + "\" > ";
    }

    NodeList addrLines = addrF1Loc.getElementsByTagName("address_line");

    if (addrLines != null) {
      for (int ctr = 0; ctr < addrLines.getLength(); ctr++) {
        XMLElement elem = (XMLElement) addrLines.item(ctr);
        // Only the value attribute of each address_line is copied; any text content of the element
        // is not read.
        String val = elem.getAttribute("value");
        addrOpts += " <address_line value=\"" + escapeXml(val) + "\" />";
      }
      if (addrOpts.length() > 0)
        addrOpts = "<" + "unformatted " + addrOpts + "</unformatted>";
      else
        throw new RouteServerException(
            "[RSE-0137: malformed input address  (Unformatted) All fields null]");

    } else
      throw new RouteServerException(
          "[RSE-0137: malformed input address  (UnformattedType requires address_line]");

    return addrOpts;
  }

  /**
   * 
   * @param inputAddr
   *          - gen_form element
   * @param defCountry
   *          - default country
   * @return - geocoder request xml for gen_form elements
   * @throws RouteServerException
   */
  public static String processGenFormType(NodeList inputAddr, String defCountry)
      throws RouteServerException {
    // Fields are appended in the fixed order name, street, intersecting_street, sub_area, city,
    // region, country, postal_code, postal_addon_code.
    String addrOpts = "";
    XMLElement addrF1Loc = (XMLElement) inputAddr.item(0);

    String mval = addrF1Loc.getAttribute("name");

    if (mval != null)
      addrOpts += " name=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("street");

    if (mval != null)
      addrOpts += " street=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("intersecting_street");

    if (mval != null)
      addrOpts += " intersecting_street=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("sub_area");

    if (mval != null)
      addrOpts += " sub_area=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("city");

    if (mval != null)
      addrOpts += " city=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("region");

    if (mval != null)
      addrOpts += " region=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("country");

    // A non-empty country attribute on gen_form wins; otherwise the input_location's country
    // passed in as defCountry is used, and with neither the country attribute is left out.
    if (mval != null && mval.length() > 0) {
      addrOpts += " country=\"" + escapeXml(mval) + "\" ";
    } else if (defCountry != null && defCountry.length() > 0) {
      addrOpts += " country=\"" + escapeXml(defCountry) + "\" ";
    }

    mval = addrF1Loc.getAttribute("postal_code");

    if (mval != null)
      addrOpts += " postal_code=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("postal_addon_code");

    if (mval != null)
      addrOpts += " postal_addon_code=\"" + escapeXml(mval) + "\" ";

    if (addrOpts.length() > 0)
      addrOpts = "<" + "gen_form " + addrOpts + " />";
    else
      throw new RouteServerException(
          "[RSE-0137: malformed input address  (GenFormat) All fields null]");

    return addrOpts;
  }

  /**
   * 
   * @param inputAddr
   *          - gdf_form element
   * @param defCountry
   *          - default country
   * @return - geocoder request xml for gdf_form elements
   * @throws RouteServerException
   */
  public static String processGdfFormType(NodeList inputAddr, String defCountry)
      throws RouteServerException {
    // Same scheme as processGenFormType, but builtup_area and the order8, order2 and order1 areas
    // take the place of sub_area, city and region.
    String addrOpts = "";
    XMLElement addrF1Loc = (XMLElement) inputAddr.item(0);

    String mval = addrF1Loc.getAttribute("name");
    
    if (mval != null)
      addrOpts += " name=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("street");
    
    if (mval != null)
      addrOpts += " street=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("intersecting_street");
    
    if (mval != null)
      addrOpts += " intersecting_street=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("builtup_area");
    
    if (mval != null)
      addrOpts += " builtup_area=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("order8_area");
    
    if (mval != null)
      addrOpts += " order8_area=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("order2_area");
    
    if (mval != null)
      addrOpts += " order2_area=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("order1_area");
    
    if (mval != null)
      addrOpts += " order1_area=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("country");
    
    // Country follows the same rule as gen_form: the element's own non-empty attribute first, then
    // defCountry, otherwise omitted.
    if (mval != null && mval.length() > 0) {
      addrOpts += " country=\"" + escapeXml(mval) + "\" ";
    } else if (defCountry != null && defCountry.length() > 0) {
      addrOpts += " country=\"" + escapeXml(defCountry) + "\" ";
    }

    mval = addrF1Loc.getAttribute("postal_code");
    
    if (mval != null)
      addrOpts += " postal_code=\"" + escapeXml(mval) + "\" ";

    mval = addrF1Loc.getAttribute("postal_addon_code");
    
    if (mval != null)
      addrOpts += " postal_addon_code=\"" + escapeXml(mval) + "\" ";

    if (addrOpts.length() > 0)
      addrOpts = "<" + "gdf_form " + addrOpts + " />";
    else
      throw new RouteServerException(
          "[RSE-0137: malformed input address  (GdfFormat) All fields null]");

    return addrOpts;
  }

  /**
   * Generates the header of xml response.
   * 
   * @return xml declaration followed by a version comment
   */
  public static String getResponseXMLHeader() {
    // The first line is the XML declaration with UTF-8 encoding and the second is an XML comment
    // carrying the router version and data version from RouterVersion; each line ends in a
    // newline.
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
        + "<!-- Oracle Routeserver version " + RouterVersion.getRouterVersion()
        + " (data version " + RouterVersion.getRouterDataVersion() + ") -->\n");

  }

  /**
   * Creates an XMlElement containing route_geometry of the RouteRequest.
   * 
   * @param geom
   *          Geometry
   * @return XMLElement
   */
  public static XMLElement getXMLRouteGeometry(JSDOGeometry geom, String routeIdAppended) {
    // The caller's prefix is joined directly to route_geometry, so a prefix of r1_ yields the tag
    // r1_route_geometry.
    return getXMLGeometry(geom, routeIdAppended + "route_geometry");
  }

  /**
   * Creates an XMlElement containing a simple segment_geometry of the
   * RouteRequest.
   * 
   * @param geom
   *          Geometry
   * @return XMLElement
   */
  public static XMLElement getXMLSegmentGeometry(JSDOGeometry geom) {
    return getXMLGeometry(geom, "segment_geometry");
  }

  /**
   * Creates an XMlElement with the given tag name containing the geometry.
   * 
   * @param geom
   *          Geometry
   * @param tagname
   *          Tagname
   * @return XMLElement
   */
  static XMLElement getXMLGeometry(JSDOGeometry geom, String tagname) {

    // Always returns an element with the given tag; a null geometry, or a geometry whose type is
    // not line string, multi line string or polygon, leaves it without children.
    XMLElement geomE = new XMLElement(tagname);

    if (geom != null) {
      // geometry types: 2 line string, 6 multi line string, 3 polygon
      if (geom.getType() == JSDOGeometry.GTYPE_CURVE)
        geomE.appendChild(getXMLLineString(geom));
      else if (geom.getType() == 6)
        geomE.appendChild(getXMLMultiLineString(geom));
      else if (geom.getType() == JSDOGeometry.GTYPE_POLYGON)
        geomE.appendChild(getXMLPolygon(geom));
    }
    return geomE;
  }

  /**
   * Creates an XMLElement containing LineString Element.
   * 
   * @param geom
   *          Geometry
   * @return XMLElement
   */
  static XMLElement getXMLLineString(JSDOGeometry geom) {

    // Produces a LineString element with one coordinates child whose text lists x,y pairs
    // separated by spaces.
    XMLElement geomE = new XMLElement("LineString");

    XMLElement point = new XMLElement("coordinates");

    StringBuffer coords = new StringBuffer(" ");

    double[] ordinates = null;
    int j = 0;

    ordinates = geom.getOrdinatesArray();

    int l = ordinates.length;

    // Ordinates are read two at a time, x then y, so [1, 2, 3, 4] gives the text " 1.0,2.0 3.0,4.0
    // "; with an odd count the last ordinate is left out because l / 2 rounds down. Values keep
    // full double precision, unlike getXMLPolygon.
    for (int i = 0; i < l / 2; i++) {
      coords.append(ordinates[j++]);
      coords.append(",");
      coords.append(ordinates[j++]);
      coords.append(" ");
    }
 
    point.appendChild(new XMLText(coords.toString()));
    geomE.appendChild(point);
    return geomE;
  }

  /**
   * Creates an XMLElement containing a Point element.
   * 
   * @param addr
   *          Geocoded address
   * @param tagname
   *          Tagname
   * @return XMLElement
   */
  static XMLElement getXMLLocation(GeocoderAddress addr, String tagname) {
    // Coordinates default to empty strings so that the longitude and latitude attributes are still
    // written when the address has no coordinates.
    String longt = "";
    String lati = "";
    XMLElement location = new XMLElement(tagname);
    XMLElement point = new XMLElement("location");
    // The outer element uses the caller's tag and holds a single child named location that carries
    // the whole address as attributes.
    point.setAttribute("id", String.valueOf(addr.getId()));

    if (addr.getCoordinates() != null) {
      longt = String.valueOf(addr.getCoordinates()[0]);
      lati = String.valueOf(addr.getCoordinates()[1]);
    }
    point.setAttribute("longitude", longt); // Geocoder longitude
    point.setAttribute("latitude", lati); // Geocoder latitude
    point.setAttribute("house_number", addr.getHouseNumber()); // Geocoder
                                                               // houseNumber
    point.setAttribute("street", addr.getStreet()); // Geocoder street
    // The settlement is written as city and order1 as state, so response attribute names differ
    // from the geocoder field names.
    point.setAttribute("city", addr.getSettlement());// Geocoder settelement
    point.setAttribute("state", addr.getOrder1());// Geocoder order1
    point.setAttribute("country", addr.getCountry());// Geocoder country
    // driving_side is not read from the address; it is looked up from Network for this address
    // each time an element is built.
    point.setAttribute("driving_side", String
        .valueOf(Network.getDrivingSide(addr, 'N')));
    point.setAttribute("postal_code", addr.getPostalCode());// Geocoder
                                                            // postalCode
    point.setAttribute("edge_id", String.valueOf(addr.getEdgeId()));
    point.setAttribute("percent", String.valueOf(addr.getPercent()));
    location.appendChild(point);
    return location;

  }

  /**
   * Creates an XMLElement containing MultiLineString element.
   * 
   * @param geom
   * @return XMLElement
   */
  static XMLElement getXMLMultiLineString(JSDOGeometry geom) {
    XMLElement geomE = new XMLElement("MultiLineString");
    // Each entry of getOrdinatesOfElements is cast to a double array holding the ordinates of one
    // part.
    Object elementOrdinates[] = geom.getOrdinatesOfElements();

    for (int i = 0; i < elementOrdinates.length; i++) {
      // Every part becomes its own LineString child, built from a new linear line string that
      // keeps the parent's dimensions and SRID; parts stay in their original order.
      geomE.appendChild(getXMLLineString(JSDOGeometry.createLinearLineString(
          (double[]) elementOrdinates[i], geom.getDimensions(), geom.getSRID())));
    }
    return geomE;
  }

  /**
   * Creates an XMlElement containing Polygon element.
   * 
   * @param geom
   * @return XMLElement
   */
  static synchronized XMLElement getXMLPolygon(JSDOGeometry geom) {
    // The method is synchronized because it formats with the shared static DecimalFormat, which is
    // not safe for concurrent use; locking on the class serializes those calls.
    XMLElement geomE = new XMLElement("Polygon");

    XMLElement point = new XMLElement("coordinates");

    StringBuffer coords = new StringBuffer(" ");

    double[] ordinates = null;

    ordinates = geom.getOrdinatesArray();

    int l = ordinates.length;

    // Each ordinate is rounded to at most five decimals and parsed back into a double, so
    // -71.1234567 is written as -71.12346 and 3.0 stays 3.0; pairs are x,y separated by spaces as
    // in getXMLLineString.
    for (int i = 0; i < l; i += 2) {
      coords.append(Double.parseDouble(dFormat.format(ordinates[i])));
      coords.append(",");
      coords.append(Double.parseDouble(dFormat.format(ordinates[i + 1])));
      coords.append(" ");
    }
    
    point.appendChild(new XMLText(coords.toString()));
    geomE.appendChild(point);
    return geomE;

  }

  /**
   * Creates an XML element containing list(comma separated string) of edge ids
   * representing route geometry associated with the result of routing request.
   * 
   * @param comma
   *          separated edge ids
   * @return XML element holding the edge ids
   */
  public static XMLElement getXMLRouteEdgeIDs(String commaSepEdgeIDs, String routeIdAppended) {
    // Same prefixing as getXMLRouteGeometry: the caller's prefix goes directly before
    // route_edge_ids.
    return getXMLEdgeIDs(commaSepEdgeIDs, routeIdAppended + "route_edge_ids");
  }

  /**
   * Creates an XML element containing list(comma separated string) of edge ids
   * representing segment geometry associated with the result of routing
   * request.
   * 
   * @param comma
   *          separated edge ids
   * @return XML element holding the edge ids
   */
  public static XMLElement getXMLSegmentEdgeIDs(String commaSepEdgeIDs) {
    return getXMLEdgeIDs(commaSepEdgeIDs, "segment_edge_ids");
  }

  public static XMLElement getXMLEdgeIDs(String commaSepEdgeIDs,
      String tagname) {

    // The edge id string is placed unchanged as the text of a single edge_ids child; nothing here
    // splits or checks it.
    XMLElement geomE = new XMLElement(tagname);
    XMLElement point = new XMLElement("edge_ids");
    point.appendChild(new XMLText(commaSepEdgeIDs));
    geomE.appendChild(point);
    return geomE;
  }

  public static String constructXMLRequestStringForGeocoder(
      String elocationRequestNode) throws RouteServerException {
    String headNode = "<?xml version=\"1.0\" standalone=\"yes\"?>";
    String baseNode = "<geocode_request vendor=\"elocation\">";
    String startNode = "<address_list>";
    String endNode = "</address_list>";
    String endBase = "</geocode_request>";
    StringBuffer request = new StringBuffer();
    // A null or empty fragment is refused with RSE-0158; otherwise the fragment is placed
    // unchanged inside address_list, giving the declaration, then geocode_request, address_list,
    // the fragment and both closing tags with no separators between them.
    if ((elocationRequestNode != null) && (elocationRequestNode.length() != 0)) {
      request.append(headNode);
      request.append(baseNode);
      request.append(startNode);
      request.append(elocationRequestNode);
      request.append(endNode);
      request.append(endBase);
      return request.toString();
    } else {
      throw new RouteServerException("[RSE-0158: null request for Geocoder!!]");
    }
  }

  public static XMLDocument parseString(String xmlString) throws Exception {
    // Parses the string with the XML library's DOM parser in non-validating mode. Before parsing,
    // the entity resolver is cleared, the input is marked standalone, entity references are not
    // expanded and entity expansion depth is limited to one; any parse failure propagates as the
    // declared Exception.
    DOMParser parser = new DOMParser();
    parser.setEntityResolver(null);
    parser.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
    parser.setAttribute("oracle.xml.parser.XMLParser.UseDTDForValidation", Boolean.TRUE);
    parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);
    parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);
    // non-validating mode
    parser.setValidationMode(0);
    // The whole string is read through a CharArrayReader, so the parser works on characters and no
    // byte decoding takes place.
    parser.parse(new CharArrayReader(xmlString.toCharArray()));
    return parser.getDocument();

  }

  @SuppressWarnings("unchecked")
  public static HashMap<Integer, GeocoderAddress[]> convertToGeocoderAddresses(
      XMLDocument geoResponseDoc) throws RouteServerException {
    // Keys are the id attribute of each geocode element and each value holds one GeocoderAddress
    // per match element, in match order.
    HashMap<Integer, GeocoderAddress[]> coordMap = new HashMap<Integer, GeocoderAddress[]>();
    // A null document gives null rather than an empty map.
    if (geoResponseDoc == null)
      return null;
    NodeList geocodes = null;
    String geo_rt = "geocode_response/geocode";
    try {
      // Selects the geocode elements that are children of a geocode_response root.
      geocodes = geoResponseDoc.selectNodes(geo_rt);
    } catch (Exception e) {
      e.printStackTrace();
    }
    int total = geocodes.getLength();
    for (int i = 0; i < total; i++) {
      XMLElement geocodeNode = (XMLElement) geocodes.item(i);
      // The id attribute must be an integer; a missing or non-numeric id throws
      // NumberFormatException out of this method.
      int geocode_id = Integer.parseInt(geocodeNode.getAttribute("id"));
      NodeList matches = geocodeNode.getElementsByTagName("match");
      // Sized to the match count so that gaddrs[j] lines up with the j-th match element.
      GeocoderAddress[] gaddrs = new GeocoderAddress[matches.getLength()];

      if ((matches != null) && (matches.getLength() > 0)) {
        for (int j = 0; j < matches.getLength(); j++) {
          XMLElement matchNode = (XMLElement) matches.item(j);
          int match_code = Integer.parseInt(matchNode
              .getAttribute("match_code"));
          String errorMessage = matchNode.getAttribute("error_message");
          // A match counts as unmatched when its match_code is 0 or its error_message contains
          // "not geocoded"; the first such match ends the whole conversion.
          if (match_code == 0 || errorMessage.contains("not geocoded")) {
            // Unmatched address: fill this and all remaining ids with a
            // placeholder address and stop.
            GeocoderAddress gaddr = new GeocoderAddress();
            gaddr.setId(geocode_id);
            gaddr.setMatchCode(0);
            GeocoderAddress[] gcoords = new GeocoderAddress[1];
            gcoords[0] = gaddr;
            // New keys start one past the largest key already in the map, or at 0 when it is
            // empty, and then run consecutively for this geocode and each remaining one; for
            // example with keys {1, 2} and an unmatched address at i = 2 of 5 geocodes, keys 3, 4
            // and 5 are added.
            int id2keep = 0;
            if (coordMap != null && coordMap.size() > 0)
              id2keep = Collections.max(coordMap.keySet()) + 1;
            coordMap.put(id2keep, gcoords);
            for (int k = i + 1; k < total; k++) {
              // Every added key maps to the same placeholder array, so changing one entry changes
              // them all; matches already parsed for this geocode are not stored.
              coordMap.put(id2keep + k - i, gcoords);
            }
            return coordMap;
          } else {
            double longitude = 0;
            double latitude = 0;
            try {
              longitude = Double.parseDouble(matchNode
                  .getAttribute("longitude"));
              latitude = Double.parseDouble(matchNode.getAttribute("latitude"));
              // Only the first output_address of the match is used; without one the slot stays
              // null while the match still counts toward the array length.
              XMLElement outputAddress = (XMLElement) ((XMLElement) matches
                  .item(j)).getElementsByTagName("output_address").item(0);
              if (outputAddress != null) {
                long edge_id = Long.parseLong(outputAddress
                    .getAttribute("edge_id"));
                double percent = Double.parseDouble(outputAddress
                    .getAttribute("percent"));
                String country = outputAddress.getAttribute("country");
                String side = outputAddress.getAttribute("side");
                String streetName = outputAddress.getAttribute("street");
                String city = outputAddress.getAttribute("municipality");
                String state = outputAddress.getAttribute("order1_area");
                String postalCode = outputAddress.getAttribute("postal_code");
                log
                    .debug("Output ::::: " + edge_id + "   " + percent
                        + "   " + country + "    " + longitude + "    "
                        + latitude + "  " + side);
                GeocoderAddress gaddr = new GeocoderAddress(country, longitude,
                    latitude);

                gaddr.setId(geocode_id);
                gaddr.setEdgeId(edge_id);
                gaddr.setPercent(percent);
                // Only the first character of the side attribute is kept.
                gaddr.setSide(side.charAt(0));
                gaddr.setStreet(streetName);
                gaddr.setMatchCode(match_code);
                gaddr.setPostalCode(postalCode);
                gaddr.setMunicipality(city);
                gaddr.setOrder1(state);

                gaddrs[j] = gaddr;
              }
              else {
                gaddrs[j] = null;
              }

            } catch (Exception e) {
              // Any parsing failure inside a match, such as a non-numeric edge_id or percent or an
              // empty side, is rethrown as this one generic RouteServerException without its
              // cause.
              throw new RouteServerException(
                  "Error while parsing Geocoder Response  for paramaters ");
            }
          }
        } // ends - iterating over matches obtained for each id in single
        // geocode request (for example id = n)
        coordMap.put(geocode_id, gaddrs);

      } // ends - true iff > 0 matches for id n available in geocode response.
      else {
        // A geocode with no match elements gets a one-element placeholder with match code 0 under
        // its own id, and the loop goes on with the next geocode, unlike the unmatched-match case
        // above.
        GeocoderAddress gaddr = new GeocoderAddress();
        gaddr.setId(geocode_id);
        gaddr.setMatchCode(0);
        GeocoderAddress[] gcoords = new GeocoderAddress[1];
        gcoords[0] = gaddr;
        coordMap.put(geocode_id, gcoords);
      }

    } // ends - n iterations for each id available in geocode response
    return coordMap;
  }

  /**
   * Opens a URLConnection directly or through the given proxy. Any failure, such as a malformed
   * URL or an I/O error, is printed and null is returned, so callers must check for null;
   * openConnection does not connect yet, so connection errors can still surface later.
   */
  public static URLConnection getConnection(String url, Proxy proxy) {
    URLConnection conn = null;
    try {
      if (proxy == null) {
        conn = new URL(url).openConnection();
      } else {
        conn = new URL(url).openConnection(proxy);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return conn;
  }

  public static AvoidZone[] getAvoidZonesInRequest(NodeList avoidList,
      String elementName, String recordName) throws RouteServerException {
    // At most five avoid zones are accepted; six or more raise RSE-0168 before any zone is read.
    int avoidZoneCount = avoidList.getLength();
    if(avoidList.getLength() > 5){
      throw new RouteServerException(
          "[RSE-0168: Number of avoid zones exceeds the maximum (5) allowed. ");
    }
    AvoidZone[] avoidZoneInRequest = new AvoidZone[avoidZoneCount];

    AvoidZone avoidzone;

    // iterate over avoid zones
    for (int i = 0; i < avoidZoneCount; i++) {

      avoidzone = null;
      XMLElement avoidZoneNode = (XMLElement) avoidList.item(i);
      // Each zone needs an integer id attribute; a missing or non-numeric id throws
      // NumberFormatException, as do non-numeric coordinate or radius attributes below.
      int avoidZoneId = Integer.parseInt(avoidZoneNode.getAttribute("id"));
      double minx = 0.0;
      double miny = 0.0;
      double maxx = 0.0;
      double maxy = 0.0;
      // check for center_x and center_y as input
      if (avoidZoneNode.getAttribute("center_x").trim().length() > 0
          && avoidZoneNode.getAttribute("center_y").trim().length() > 0
          && avoidZoneNode.getAttribute("radius").trim().length() > 0) {
        // The three input styles are tried in priority order: center_x, center_y and radius
        // together, then all four min/max corners, then edge_ids; attributes of a lower style are
        // ignored once a higher one is complete. A radius zone is turned into its bounding
        // rectangle.
        double[] mbrFromCenterAndRadius = getMbrFromCenterAndRadius(Double
            .parseDouble(avoidZoneNode.getAttribute("center_x")), Double
            .parseDouble(avoidZoneNode.getAttribute("center_y")), Double
            .parseDouble(avoidZoneNode.getAttribute("radius")));
        // The array from getMBR is read as minx, miny, maxx, maxy at indices 0 to 3.
        minx = mbrFromCenterAndRadius[0];
        miny = mbrFromCenterAndRadius[1];
        maxx = mbrFromCenterAndRadius[2];
        maxy = mbrFromCenterAndRadius[3];
        // The derived rectangle must have positive width and height, otherwise RSE-0157 is raised.
        if ((minx >= maxx) || (miny >= maxy)){
          throw new RouteServerException("RSE-0157: min value > max value; " +
              "Check the MBR coordinates (" + minx
                + ", " + miny + ") (" + maxx + ", " + maxy + ")");
        }
        avoidzone = new AvoidZone(avoidZoneId, minx, miny, maxx, maxy);
      }

      // check for mbr as input
      else if (avoidZoneNode.getAttribute("min_x").trim().length() > 0
          && avoidZoneNode.getAttribute("min_y").trim().length() > 0
          && avoidZoneNode.getAttribute("max_x").trim().length() > 0
          && avoidZoneNode.getAttribute("max_y").trim().length() > 0) {
        minx = Double.parseDouble(avoidZoneNode.getAttribute("min_x"));
        miny = Double.parseDouble(avoidZoneNode.getAttribute("min_y"));
        maxx = Double.parseDouble(avoidZoneNode.getAttribute("max_x"));
        maxy = Double.parseDouble(avoidZoneNode.getAttribute("max_y"));
        // Equal bounds also fail: min_x=5 with max_x=5 raises RSE-0157, as does any minimum
        // greater than its maximum.
        if ((minx >= maxx) || (miny >= maxy)){
          throw new RouteServerException("RSE-0157: min value > max value; " +
              "Check the MBR coordinates (" + minx
                + ", " + miny + ") (" + maxx + ", " + maxy + ")");
        }
        avoidzone = new AvoidZone(avoidZoneId, minx, miny, maxx, maxy);
      }

      // check for edge id as input
      else if (avoidZoneNode.getAttribute("edge_ids").trim().length() > 0) {
        // Edge ids come from one comma-separated attribute; getAvoidZoneEdgeIdsFromRequest splits
        // and parses it.
        long[] edgeIds = getAvoidZoneEdgeIdsFromRequest(avoidZoneNode
            .getAttribute("edge_ids"));
        avoidzone = new AvoidZone(avoidZoneId, edgeIds);
      }

      else {
        // A zone with none of the three input styles complete fails the whole request with
        // RSE-0156; partial sets such as min_x without max_y count as missing.
        throw new RouteServerException("RSE-0156: " +
            " Avoid zone input parameter(s) missing");
      }

      avoidZoneInRequest[i] = avoidzone;
    } // for

    return avoidZoneInRequest;
  }

  /**
   * @param centerx Center x coordinate
   * @param centery Center y coordinate
   * @param radius The radius
   * @return The mbr of the circle defined by the center(x, y) coordinates and the radius
   */
  private static double[] getMbrFromCenterAndRadius(double centerx,
    double centery, double radius) {
    // SRID 8307
    JSDOGeometry circle = JSDOGeometry.createCircle(centerx, centery, radius,
          8307);
    // The circle is always built with SRID 8307; only its bounding rectangle is returned.
    return circle.getMBR();
  }

  /**
   *
   * @param cost
   * @param type
   * @param unit
   * @return cost in seconds for time and meters for distance
   */
  public static double getConvertedDriveTimeCost(double cost, String type, String unit)throws RouteServerException {
    // Type shortest treats the cost as a distance and returns metres; any other type treats it as
    // time and returns seconds. Null or unrecognized units fall back to miles or minutes, so 5
    // with unit mile gives 8000.0, 5 with unit furlong also 8000.0, and 2 with unit hours and a
    // non-shortest type gives 7200.0.
    double retVal = cost;
    if (type.equalsIgnoreCase("shortest")) {
      if (unit != null) {
        if (unit.equalsIgnoreCase("km") || unit.equalsIgnoreCase("kilometer")
            || unit.equalsIgnoreCase("kilometers")) {
          retVal = cost * 1000.0;
        }
        else if (unit.equalsIgnoreCase("mile") || unit.equalsIgnoreCase("mi")
            || unit.equalsIgnoreCase("miles")) {
          // The mile factor here is 1600.0; convertCostForResponse divides by the same factor, so
          // a value converted there and back comes out unchanged.
          retVal = cost * 1600.0;
        }
        else if (unit.equalsIgnoreCase("m") || unit.equalsIgnoreCase("meter")
            || unit.equalsIgnoreCase("meters")) {
          retVal = cost;
        }
        else
          retVal = cost * 1600.0;
      } else {
        log.debug("Unit for distance is missing");
        retVal = cost * 1600.0;
      }
    } else {
      if (unit != null) {
        if (unit.equalsIgnoreCase("min") || unit.equalsIgnoreCase("minute")
            || unit.equalsIgnoreCase("mins") || unit.equalsIgnoreCase("minutes")) {
          retVal = cost * 60.0;
        }
        else if (unit.equalsIgnoreCase("h") || unit.equalsIgnoreCase("hour")
            || unit.equalsIgnoreCase("hr") || unit.equalsIgnoreCase("hours")
            || unit.equalsIgnoreCase("hrs")) {
          retVal = cost * 3600.0;
        }
        else if  (unit.equalsIgnoreCase("s") || unit.equalsIgnoreCase("second")
            || unit.equalsIgnoreCase("sec") || unit.equalsIgnoreCase("seconds")){
          retVal = cost;
        }
        else {
          retVal = cost * 60.0;
        }
      } else {
        log.debug("Unit for time is missing.");
        retVal = cost * 60.0;
      }
    }
    return retVal;
  }

  /**
   * Inverse of getConvertedDriveTimeCost with the same unit lists and fallbacks, dividing instead
   * of multiplying; 8000 metres with unit miles gives 5.0 and 7200 seconds with unit hrs gives
   * 2.0.
   */
  public static double convertCostForResponse(double cost, String type, String unit)throws RouteServerException {
    double retVal = cost;
    if (type.equalsIgnoreCase("shortest")) {
      if (unit != null) {
        if (unit.equalsIgnoreCase("km") || unit.equalsIgnoreCase("kilometer")
            || unit.equalsIgnoreCase("kilometers")) {
          retVal = cost / 1000.0;
        } else if (unit.equalsIgnoreCase("mile") || unit.equalsIgnoreCase("mi")
            || unit.equalsIgnoreCase("miles")) {
          retVal = cost / 1600.0;
        } else if (unit.equalsIgnoreCase("m") || unit.equalsIgnoreCase("meter")
            || unit.equalsIgnoreCase("meters")) {
          retVal = cost;
        } else{
          retVal = cost / 1600.0;
        }
      } else {
        log.debug("Unit for distance is missing");
        retVal = cost / 1600.0;
      }
    } else {
      if (unit != null) {
        if (unit.equalsIgnoreCase("min") || unit.equalsIgnoreCase("minute")
            || unit.equalsIgnoreCase("mins") || unit.equalsIgnoreCase("minutes")) {
          retVal = cost / 60.0;
        } else if (unit.equalsIgnoreCase("h") || unit.equalsIgnoreCase("hour")
            || unit.equalsIgnoreCase("hr") || unit.equalsIgnoreCase("hours")
            || unit.equalsIgnoreCase("hrs")) {
          retVal = cost / 3600.0;
        } else if (unit.equalsIgnoreCase("s") || unit.equalsIgnoreCase("second")
            || unit.equalsIgnoreCase("sec") || unit.equalsIgnoreCase("seconds")) {
          retVal = cost;
        } else {
          retVal = cost / 60.0;
        }
      } else {
        log.debug("Unit for time is missing.");
        retVal = cost / 60.0;
      }
    }
    return retVal;
  }

  /**
   * Names the unit that convertCostForResponse applied: a recognized unit is echoed with its
   * original spelling and case, so KM stays KM, while a null or unrecognized unit becomes mile for
   * shortest and minute otherwise, matching the fallback factors.
   */
  public static String convertUnitForResponse(String type, String unit)throws RouteServerException {
    String retVal = "";
    if (type.equalsIgnoreCase("shortest")) {
      if (unit != null) {
        if (unit.equalsIgnoreCase("km") || unit.equalsIgnoreCase("kilometer")
            || unit.equalsIgnoreCase("kilometers")) {
          retVal = unit;
        } else if (unit.equalsIgnoreCase("mile") || unit.equalsIgnoreCase("mi")
            || unit.equalsIgnoreCase("miles")) {
          retVal = unit;
        } else if (unit.equalsIgnoreCase("m") || unit.equalsIgnoreCase("meter")
            || unit.equalsIgnoreCase("meters")) {
          retVal = unit;
        } else{
          retVal = "mile";
        }
      } else {
        log.debug("Unit for distance is missing");
        retVal = "mile";
      }
    } else {
      if (unit != null) {
        if (unit.equalsIgnoreCase("min") || unit.equalsIgnoreCase("minute")
            || unit.equalsIgnoreCase("mins") || unit.equalsIgnoreCase("minutes")) {
          retVal = unit;
        } else if (unit.equalsIgnoreCase("h") || unit.equalsIgnoreCase("hour")
            || unit.equalsIgnoreCase("hr") || unit.equalsIgnoreCase("hours")
            || unit.equalsIgnoreCase("hrs")) {
          retVal = unit;
        } else if (unit.equalsIgnoreCase("s") || unit.equalsIgnoreCase("second")
            || unit.equalsIgnoreCase("sec") || unit.equalsIgnoreCase("seconds")) {
          retVal = unit;
        } else {
          retVal = "minute";
        }
      } else {
        log.debug("Unit for time is missing.");
        retVal = "minute";
      }
    }
    return retVal;
  }

  private static long[] getAvoidZoneEdgeIdsFromRequest(
      String avoidZoneInputEdgeIds) {
    // StringTokenizer skips empty tokens, so "12, 34,,56" gives [12, 34, 56]; each token is
    // trimmed, and a non-numeric one throws NumberFormatException.
    StringTokenizer st = new StringTokenizer(avoidZoneInputEdgeIds, ",");
    ArrayList<Long> ids = new ArrayList<Long>();
    while (st.hasMoreElements()) {
      ids.add(Long.parseLong(((String) st.nextElement()).trim()));
    }
    // Copied into a primitive array in the same order as the ids appear in the attribute.
    long[] retVal = new long[ids.size()];
    for (int i = 0; i < ids.size(); i++) {
      retVal[i] = ids.get(i);
    }
    return retVal;
  }

  public static boolean timeZoneSpecifiedInFormat(String departureTimeString) {
    boolean retVal = false;
    // Any z or Z anywhere in the string counts, so 10:30Z and 10:30z return true, 10:30+01:00
    // returns false, and null returns false.
    if(departureTimeString != null && (departureTimeString.contains("z")||departureTimeString.contains("Z")))
      retVal = true;
    return retVal;
  }
  
}
