/*
 * Carries the result of a route, batch or drive-time polygon computation and renders it as a
 * readable summary. Each constructor fills a different subset of fields; every other field keeps
 * its declared default. Callers can then set addresses, geometry and edge IDs, and can add to the
 * step, time and distance totals through the update methods. toString formats the totals with
 * their units and appends each segment. It then recurses into any sub-routes, so nested responses
 * print as an indented tree of text.
 */
package oracle.spatial.router.server;

import java.io.Serializable;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.router.util.JSDOGeometry;
import oracle.spatial.router.util.RouteTranslator;

/**
 *  A class for representing a response to a routeRequest
 */
public class RouteResponse implements Serializable{
  /**
   * Java serialization only reads a stored instance back into a class that has this same value.
   */
  static final long serialVersionUID = 5463904192238800083L;
  public int id;
  public int stepCount = 0;
  public double distance = 0.0;
  public double time = 0.0;
  public String distanceUnit = "mile";
  public String timeUnit = "minute";
  public String routeEdgeIDs = null;
  public String startLocationID = null;
  public String endLocationID = null;
  public String startTime = null;
  public String endTime = null;
  public RouteSegment[] segments = null;
  public JSDOGeometry routeGeometry = null;
  public JSDOGeometry polygonGeometry; //drive time polygon
  public GeocoderAddress startLocation = null;
  public GeocoderAddress endLocation = null;
  public RouteResponse[] subRoutes = null;
  
  /**
   * The default points at the static array held by RouteTranslator, not at a copy of it.
   */
  public String[] translatedLanguages = RouteTranslator.translatedLanguages;
  
  // for drive time polygon
  public double driveTimeCost = 0;
  public String driveTimeCostUnit = "second";
  public boolean computeDriveTimePolygon = false;
  
  /**
   * Fills the route totals and geometry. The addresses, location IDs, times and sub-routes stay
   * null.
   */
  public RouteResponse(int id, int stepCount,
      double distance, double time, RouteSegment[] segments,
      JSDOGeometry routeGeometry, String routeEdgeIDs, String timeUnit, String distanceUnit){
    this.id = id;
    this.stepCount = stepCount;
    this.distance = distance;
    this.time = time;
    this.segments = segments;
    this.routeGeometry = routeGeometry;
    this.routeEdgeIDs = routeEdgeIDs;
    this.timeUnit = timeUnit;
    this.distanceUnit = distanceUnit;
  }
  
  
  /**
   * Starts every total at zero so that the update methods can sum results into it.
   */
  public RouteResponse(int id, String timeUnit, String distanceUnit) {
    this.id = id;
    this.timeUnit = timeUnit;
    this.distanceUnit = distanceUnit;
  }
  
  /**
   * The units stay at their defaults, "mile" and "minute".
   */
  public RouteResponse(int id, String[] translatedLanguages) {
    this.id = id;
    this.translatedLanguages = translatedLanguages;
  }
  
  /**
   * The only constructor that sets computeDriveTimePolygon to true. The route totals stay zero and
   * the segments stay null.
   */
  public RouteResponse(int id, double driveTimeCost, String costUnit, JSDOGeometry polyGeo) {
    this.id = id;
    this.driveTimeCost = driveTimeCost;
    this.driveTimeCostUnit = costUnit;
    this.polygonGeometry = polyGeo;
    this.computeDriveTimePolygon = true;
  }
  
  public int getID() {
    return id;
  }
  
  public int getStepCount() {
    return(stepCount);
  }
  
  public double getDistance() {
    return(distance);
  }
  
  public double getTime() {
    return(time);
  }
  
  public String getStartTime() {
    return(startTime);
  }
  
  public String getEndTime() {
    return(endTime);
  }
  
  public RouteSegment[] getRouteSegments() {
    return(segments);
  }
  
  public JSDOGeometry getRouteGeometry() {
    return(routeGeometry);
  }
  
  public GeocoderAddress getStartLocation() {
    return(startLocation);
  }
  
  public GeocoderAddress getEndLocation() {
    return(endLocation);
  }
  
  public String getStartLocationID() {
    return(startLocationID);
  }
  
  public String getEndLocationID() {
    return(endLocationID);
  }
  
  public RouteResponse[] getSubRoutes() {
    return(subRoutes);
  }
  
  public String getRouteEdgeIDs() {
    return routeEdgeIDs;
  }
  
  public String[] getTranslatedLanguages() {
    return translatedLanguages;
  }
  
  public double getDriveTimeCost() {
    return driveTimeCost;
  }
  
  public String getDriveTimeCostUnit() {
    return driveTimeCostUnit;
  }
  
  public boolean getComputeDriveTimePolygon() {
    return this.computeDriveTimePolygon;
  }
  
  public JSDOGeometry getDriveTimePolygonGeometry() {
    return polygonGeometry;
  }
  
  public void setTranslatedLanguages(String[] translatedLanguages) {
    this.translatedLanguages = translatedLanguages;
  }
  
  public void setRouteGeometry(JSDOGeometry routeGeometry) {
    this.routeGeometry = routeGeometry;
  }
  
  public void setRouteEdgeIDs(String routeEdgeIDs) {
    this.routeEdgeIDs = routeEdgeIDs;
  }
  
  public void setStartLocation(GeocoderAddress startLocation) {
    this.startLocation = startLocation;
  }
  
  public void setEndLocation(GeocoderAddress endLocation) {
    this.endLocation = endLocation;
  }
  
  /**
   * Like updateTime and updateDistance, this adds to the current value instead of replacing it.
   * For example, a time of 10.0 followed by updateTime(2.5) gives 12.5.
   */
  public void updateStepCount(int stepCount) {
    this.stepCount += stepCount;
  }
  
  public void updateTime(double time) {
    this.time += time;
  }
  
  public void updateDistance(double distance) {
    this.distance += distance;
  }
  
  public void setDriveTimeCost(double cost) {
    this.driveTimeCost = cost;
  }
  
  public void setDriveTimeCostUnit(String unit) {
    this.driveTimeCostUnit = unit;
  }
  
  public String toString() {
    // round to tenths first so that e.g. 1.96 becomes 2.0, not 1.10
    int roundedTenths = (int)Math.round(distance * 10);
    // For example, distance 3.46 gives 34.6, which rounds to 35, so the text shows 3 and 5 as
    // "3.5".
    int distanceBeforeDot = roundedTenths / 10;
    int distanceAfterDot = roundedTenths % 10;
    
    // Rounds time to whole units. Math.round rounds halves up, so 2.5 becomes 3.
    int roundedTime = (int)Math.round(time);
    
    String thisString = "RouteResponse "+id+": ";
    
    // With zero steps the step clause is left out. A single step is written as "1 step", with no
    // plural.
    if (stepCount > 0) {
      thisString += "" + stepCount + " step";
      if (stepCount > 1) {
        thisString += "s";
      }
      
      thisString += ", ";
    }
    
    thisString += distanceBeforeDot+"."+distanceAfterDot+" ";
    thisString += distanceUnit;
    
    // A "km" unit never gets an "s". For other units the 1.05 threshold means 1.04 shows as "1.0
    // mile", while 1.2 shows as "1.2 miles".
    if (!(distanceUnit.equals("km")) && distance >= 1.05) {
      thisString += "s";
    }
    
    thisString += " in "+roundedTime+" ";
    thisString += timeUnit;
    
    // At 1.5 and above the time rounds to 2 or more and is made plural. At 1.49 it shows as "1
    // minute".
    if (time >= 1.5) {
      thisString += "s";
    }
    
    if (routeGeometry != null) {
      thisString += "\n  Route geometry: "+routeGeometry.getNumPoints()+" points returned";
    }
    
    if (routeEdgeIDs != null) {
      // Counts the commas found from index 1 onward, plus one. For example, "7,8,9" finds commas
      // at 1 and 3 and then -1, giving 3. An empty string gives 1.
      int count = 0, startIndex = 0;
      while (startIndex > -1) {
        startIndex = routeEdgeIDs.indexOf(",", startIndex+1);
        count++;
      }
      thisString += "\n  Route Edge IDs: "+count+" ids returned";
    }
    
    if (startLocation != null) {
      thisString += "\n-Start location: "+startLocation;
    }
    
    if (segments != null) {
      thisString += "\n  Route segments: ";
      for (int i = 0; i < segments.length; i++) {
        // Segments are formatted with this response's distance and time units.
        thisString += "\n    "+segments[i].toString(distanceUnit, timeUnit);
      }
    }
    
    if (endLocation != null) {
      thisString += "\n-End location: "+endLocation;
    }
    
    if (subRoutes != null) {
      for (int i = 0; i < subRoutes.length; i++) {
        // Each sub-route is formatted recursively. The "Sub" prefix turns its header into
        // "SubRouteResponse n:".
        thisString += "\n****Sub"+subRoutes[i].toString();
      }
    }
    
    return(thisString);
  }
}
