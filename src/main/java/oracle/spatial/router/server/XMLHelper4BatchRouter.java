package oracle.spatial.router.server;

import java.math.BigDecimal;
import java.math.RoundingMode;

import oracle.spatial.router.util.RouterVersion;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

/**
 * XMLHelper4BatchRouter provides data converters between business objects and xml documents
 *                       for use with the batch router server class.
 */
public class XMLHelper4BatchRouter {

  /**
   * These are attributes a batch_route_request may leave empty or set to "false". The loop in
   * convert rejects any other value with RSE-0171.
   */
  private static String[] unsupportedParameters = {"return_subroutes", "return_driving_directions",
    "return_hierarchical_directions", "driving_directions_detail", "language", "return_route_geometry",
    "return_subroute_geometry", "return_segment_geometry", "return_detailed_geometry",
    "return_route_edge_ids", "return_subroute_edge_ids", "return_segment_edge_ids",
    "optimize_route", "route_type"};
    
/**
 * The convert(XMLElement) method converts a batch_route_request XMLElement into
 * a BatchRouteRequest object.  This conversion
 * will be aborted should any error occur during processing, and an
 * appropriate RouteServerException will be thrown.
 * 
 * <p><b>Input Parameters</b>
 * 
 *  @param theElem XMLElement whose root element is <b>batch_route_request</b>.
 * 
 * <p><b>Return</b>
 * 
 *  @return A BatchRouteRequest object populated with the information
 *          contained within theElem.
 */
  public static BatchRouteRequest convert(XMLElement theElem)
  throws RouteServerException {
    try {
      BatchRouteRequest batchRouteRequest = new BatchRouteRequest();
      
      // check if there are any parameters that are not supported
      for (int i=0;i<unsupportedParameters.length;i++) {
        // This check runs before the base conversion, so return_subroutes="yes" is reported as
        // unsupported (RSE-0171) rather than as an invalid boolean (RSE-0127).
        String v = theElem.getAttribute(unsupportedParameters[i]).trim();
        if (v.length()!=0 && !v.equalsIgnoreCase("false")) {
          throw new RouteServerException("[RSE-0171: "+
                    unsupportedParameters[i]+
          " is an unsupported attribute of a batch_route_request]");
        }
      }
      
      // extract parameters from base class
      XMLHelper4Request.convert(batchRouteRequest,"batch_route_request",theElem);
      
      // extract cutoff_distance
      String cutoffDistanceStr = theElem.getAttribute("cutoff_distance").trim();
      // An absent cutoff_distance is stored as NaN, and every comparison with NaN is false.
      if (cutoffDistanceStr.length() == 0) {
        batchRouteRequest.cutoffDistance = Double.NaN;
      } else {
        try {
          // Any text Double.parseDouble accepts is kept as is, e.g. "1e3" gives 1000.0.
          batchRouteRequest.cutoffDistance = Double.parseDouble(cutoffDistanceStr);
        } catch (NumberFormatException nfe) {
          throw new RouteServerException("[RSE-0172: invalid format for cutoff_distance"+
          " attribute of batch_route_request]");
        }
      }
      
      // extract sort_by_distance
      String sortByDistanceStr = theElem.getAttribute("sort_by_distance").trim();
      // Empty or "false" in any case gives false, and "true" in any case gives true. Anything else
      // ends the conversion with RSE-0173.
      if (sortByDistanceStr.length() == 0 || sortByDistanceStr.equalsIgnoreCase("false")) {
        batchRouteRequest.sortByDistance = false;
      } else if (sortByDistanceStr.equalsIgnoreCase("true")) {
        batchRouteRequest.sortByDistance = true;
      } else {
        throw new RouteServerException("[RSE-0173: invalid value for sort_by_distance"+
        " attribute of batch_route_request]");
      }
      
      // extract the start location and the end locations
      if (batchRouteRequest.preGeocodedLocations) {
        // With pre-geocoded locations the geocoder request strings stay unset. Extracting the end
        // locations also allocates request.errorCodeArray, one slot per end_location.
        batchRouteRequest.startLocation = XMLHelperUtil.extractLocation(
            theElem.selectNodes("start_location"),
            "batch_route_request","start_location",batchRouteRequest.preGeocodedLocations);
        batchRouteRequest.endLocations = XMLHelperUtil.extractMultipleLocations(
            theElem.selectNodes("end_location"),
            "batch_route_request","end_location", batchRouteRequest);
      } else {
        batchRouteRequest.startLocation = XMLHelperUtil.extractLocation(
            theElem.selectNodes("start_location"),
            "batch_route_request","start_location", batchRouteRequest.preGeocodedLocations);
        batchRouteRequest.endLocations = XMLHelperUtil.extractMultipleLocations(
            theElem.selectNodes("end_location"),
            "batch_route_request","end_location", batchRouteRequest);

        batchRouteRequest.startLocationStringToGC = XMLHelperUtil.extractGeocoderLocation(
            theElem.selectNodes("start_location"),
            "batch_route_request","start_location");
        // The end location text for the geocoder is one string joining the fragments of the end
        // locations that could be read, in document order.
        batchRouteRequest.endLocationStringsToGC = XMLHelperUtil.extractGeocoderMultipleLocations(
            theElem.selectNodes("end_location"),
            "batch_route_request","end_location", batchRouteRequest);
      }
      
      return(batchRouteRequest);
    } catch (XSLException xsle) {
      // The XSLException comes from the XPath selections and is reported with its message as
      // RSE-0125.
      throw new RouteServerException("[RSE-0125: Unable to traverse xml in batch_route_request, "+
          xsle.getMessage()+"]");
    }
  }
  
 /**
   * The reverse method for the BatchRoute Servlet. This method takes an instance of
 * BatchRouteResponse and generates its corresponding XML string for presentation by the
 * servlet.
 * 
 * <p><b>Input Parameters</b>
 * 
 *  @param response BatchRouteReponse to send back to user
 * 
 * <p><b>Return</b>
 * 
 *  @return String representing xml format of batch route response
 */
  public static String reverse(BatchRouteResponse response)
    throws RouteServerException {
    // The response is built by string concatenation. Unlike getResponseXMLHeader, this declaration
    // carries standalone="yes".
    String xmlOut = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n"+
    "<!-- Oracle Routeserver version " + RouterVersion.getRouterVersion() + 
        " (data version " + RouterVersion.getRouterDataVersion() + ") -->\n"+
        
        "<batch_route_response id=\"";
    
    xmlOut += String.valueOf(response.id)+"\">\n";
    
    // Each result becomes one element, in the order of resultArray: a route element on success and
    // a router_error element otherwise.
    for (int i=0; i<response.resultArray.length; i++) {
      BatchRouteResponse.RouteResult rr = response.resultArray[i];
      if (rr.errorCode == RouteServer.NO_ERROR) {
        // no error, add this route(return no estimation results)
        xmlOut += "<route id=\"";
        // step_count is always written as 0; only distance and time are reported for each route.
        xmlOut += String.valueOf(rr.id)+"\" step_count=\"0\" distance=\"";
        // new BigDecimal(double) rounds the exact binary value, so 2.675, stored just below that,
        // becomes "2.67". NaN or an infinite value throws NumberFormatException.
        xmlOut += new BigDecimal(rr.distance).setScale(2,RoundingMode.HALF_UP).toString();
        xmlOut += "\" distance_unit=\""+response.distanceUnit;
        xmlOut += "\" time=\"";
        xmlOut += new BigDecimal(rr.time).setScale(2,RoundingMode.HALF_UP).toString();
        xmlOut += "\" time_unit=\""+response.timeUnit;
        xmlOut += "\" />\n";
      } else {
        // error encountered with this route, add error message
        xmlOut += "<router_error id=\"";
        // A negative id is written as a single space instead of a number.
        xmlOut += (rr.id >= 0)?String.valueOf(rr.id):" ";
        xmlOut += "\" error_code=\"";
        // Each code a result can carry needs a branch in this chain; any other code aborts the
        // whole response with RSE-0174, and the routes already written are discarded.
        if (rr.errorCode == RouteServer.CANNOT_GEOCODE_END_LOCATION) {
          xmlOut += String.valueOf(rr.errorCode);
          xmlOut += "\" error_msg=\"end_location could not be geocoded\"/>\n";
        } else if (rr.errorCode == RouteServer.MULTIPLE_MATCH_END_LOCATION) {
          xmlOut += String.valueOf(rr.errorCode);
          xmlOut += "\" error_msg=\"end_location has multiple geocode matches\"/>\n";
        } else if (rr.errorCode == RouteServer.CANNOT_COMPUTE_ROUTE) {
          xmlOut += String.valueOf(rr.errorCode);
          xmlOut += "\" error_msg=\"route could not be computed\"/>\n";
        } else if (rr.errorCode == RouteServer.INVALID_EDGE_ID) {
          xmlOut += String.valueOf(rr.errorCode);
          xmlOut += "\" error_msg=\"edge id not found in the road network\"/>\n";
        } else if (rr.errorCode == RouteServer.INVALID_PRE_GEOCODED_END_LOCATION) {
          xmlOut += String.valueOf(rr.errorCode);
          // extractPreGeocodedLocationId leaves the id at -1 when it is absent or unparsable, so a
          // negative id selects the message about the id and a valid id selects the one about the
          // content.
          if (rr.id < 0) {
            xmlOut += "\" error_msg=\"invalid or missing pre-geocoded end location id\"/>\n";
          } else {
            xmlOut += "\" error_msg=\"invalid format or values found in the pre-geocoded end location\"/>\n";
          }
        } else {
          // whoa, unexpected error encountered...
          throw new RouteServerException("[RSE-0174: unexpected error code encountered "+
              "while generating batch_route_response!]");
        }
      }
    }
    xmlOut += "</batch_route_response>";
    return(xmlOut);
  }
  
}
