/*
 * Holds every input for one route or drive-time polygon request and summarizes it as text. The
 * route is described by an open/closed flag, a TSP flag (optimizeRoute), a start time and geocoded
 * start, intermediate and end addresses. The raw location strings that still need geocoding are
 * kept alongside them. All fields are public and can be set directly, and each getter returns its
 * field as is. toString combines these fields with the id and text supplied by the Request
 * superclass.
 */
package oracle.spatial.router.server;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.router.util.RouterDateTime;

/**
 * Includes all the parameters needed to compute a route
 **/
public class RouteRequest extends Request{
  // route stuff
  public boolean openRoute = true;
  public boolean optimizeRoute = false;
  public RouterDateTime startTime;
  public GeocoderAddress startLocation = null;
  /**
   * Defaults to an empty array rather than null, so code that reads length, such as toString,
   * needs no null check.
   */
  public GeocoderAddress[] intermediateLocations = new GeocoderAddress[0];
  public GeocoderAddress endLocation = null;

  
  // unprocessed location info to be passed to geocoder
  public String startLocationStringToGC = null;
  public String intermediateLocationStringsToGC = null;
  public String endLocationStringToGC = null;
  
  // for drive time polygon
  public boolean computeDriveTimePolygon = false;
  public double driveTimePolygonCost = 0;
  public String costUnit = null;
  
  /**
   * A closed route has no field of its own; it is just the negation of openRoute.
   */
  public boolean isClosedRoute() {
    return(!openRoute);
  }
  
  public boolean isOpenRoute() {
    return(openRoute);
  }
  
  public boolean isTsp() {
    return(optimizeRoute);
  }
  
  public RouterDateTime getStartTime() {
    return(startTime);
  }

  public GeocoderAddress getStartLocation() {
    return(startLocation);
  }
  
  public String getStartLocationToGC() {
    return(startLocationStringToGC);
  }
  
  /**
   * No bounds check: an index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
   */
  public GeocoderAddress getIntermediateLocation(int index) {
    return(intermediateLocations[index]);
  }
  
  public String getIntermediateLocationsToGC() {
    return intermediateLocationStringsToGC;
  }
  
  /**
   * Returns the array itself, so changes a caller makes to its elements change this request.
   */
  public GeocoderAddress[] getIntermediateLocations() {
    return(intermediateLocations);
  }
  
  public GeocoderAddress getEndLocation() {
    return(endLocation);
  }
  
  public String getEndLocationToGC() {
    return(endLocationStringToGC);
  }
  
  public boolean getComputeDriveTimePolygon() {
    return computeDriveTimePolygon;
  }
  
  public double getDriveTimePolygonCost() {
    return driveTimePolygonCost;
  }
  
  public String getCostUnit() {
    return costUnit;
  }
  
  public String toString() {
    String thisString = "";
    
    // Counts a non-null start, each intermediate entry and a non-null end, in that order.
    int numLocations = 0;
    if (optimizeRoute) {
      thisString = "\nTSP RouteRequest "+id+": ";
    } else {
      thisString = "\nRouteRequest "+id+": ";
    }
    
    thisString += super.toString();
    
    if (startLocation != null) {
      thisString += "\nStart location: "+startLocation;
      numLocations++;
    }

    for (int i = 0; i < intermediateLocations.length; i++) {
      thisString += "\nIntermediate location: "+intermediateLocations[i];
    }
    
    numLocations += intermediateLocations.length;
    
    if (endLocation != null) {
      thisString += "\nEnd location: "+endLocation;
      numLocations++;
    }
    
    // The summary sentence is added only for more than two locations. For example, a start, one
    // intermediate and an end give 3, so an open route reads "Open route requested for 3 locations
    // with fixed start and end locations".
    if (numLocations > 2) {
      if (openRoute) {
        thisString += "\nOpen ";
      } else {
        thisString += "\nClosed ";
      }
      
      thisString += "route requested for "+numLocations+" locations";
      
      // A closed route always reports fixed start and end, even when one of them is null.
      if (!openRoute || (startLocation != null && endLocation != null)) {
        thisString += " with fixed start and end locations";
      } else {
        if (startLocation != null) {
          thisString += " with a fixed start location";
        } else if (endLocation != null) {
          thisString += " with a fixed end location";
        }
      }
    }
    
    return(thisString);
  }
  
}
