/*
 * Holds the options shared by route requests, each a public field with a default value: which
 * result parts to return, route and road preferences, units, vehicle and truck dimensions, border
 * cost modifiers, traffic sampling, date and time formats and avoid zones. Callers set fields
 * directly or through the few setters, which turn empty strings into null or a default and record
 * whether a date or time format carries a time zone. Getters return fields as stored, and toString
 * renders a multi-line summary that subclasses such as BatchRouteRequest prepend their own header
 * to.
 */
package oracle.spatial.router.server;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

import oracle.spatial.router.util.AvoidZone;

public class Request implements Serializable {
    /**
     * A fixed serialVersionUID lets Java serialization read instances written by builds with the
     * same value, as long as the fields stay compatible.
     */
    static final long serialVersionUID = 2316303413904154114L;

    /**
     * Request number; subclass summaries such as BatchRouteRequest.toString print it, while this
     * class's toString does not.
     */
    public int                 id;
    // options indicating which elements to return
    public boolean             preGeocodedLocations           = false;
    public boolean             returnStartEndLocations        = true;
    public boolean             returnSubRoutes                = true;
    public boolean             returnDrivingDirections        = true;
    public boolean             returnHierarchicalDirections   = false;
    public String              drivingDirectionsDetail        = "medium";
    // default language is English
    public Locale              language                       = Locale.ENGLISH;
    public boolean             returnLanguageOptions          = false;
    // different route geometry options
    // the default is to return the detailed route geometry.
    public boolean             returnRouteGeometry            = false;
    public boolean             returnSegmentGeometry          = false;
    public boolean             returnSubRouteGeometry     = false;
    public boolean             returnDetailedGeometry         = true;
    public boolean             returnSimplifiedGeometry   = false;
    // different edge ID list options
    public boolean             returnRouteEdgeIDs             = false;
    public boolean             returnSegmentEdgeIDs           = false;
    public boolean             returnSubRouteEdgeIDs      = false;
    // the route preference: fastest or shortest
    public String              routePreference                = "fastest";
    // the road preference, e.g. highway
    public String              roadPreference                 = "highway";
    // turn ferries on/off
    public boolean             avoidFerryEdges                = false;
    /**
     * This unit and the driving-directions units below are stored as given; no setter here checks
     * them against a known list.
     */
    public String              distanceUnit                   = "mile";
    // driving directions unit preferences
    public String              lengthUnit                     = "us";
    public String              timeUnit                       = "minute";
    public String              weightUnit                     = "us";
    // vehicle type preferences (auto or truck) and truck details
    public String              vehicleType                    = "auto";
    /**
     * Truck fields default to null or zero, and toString prints each one only when it is non-null
     * or positive and the vehicle type is truck.
     */
    public String              truckType                      = null;
    public float               truckHeight                    = 0f;
    public float               truckLength                    = 0f;
    public float               truckPerAxleWeight             = 0f;
    public float               truckWeight                    = 0f;
    public float               truckWidth                     = 0f;

    // border cost modifiers
    public double              borderDistanceCostModifier     = -1;
    public double              borderTimeCostModifier         = -1;

    // related to traffic sampling
    public short               trafficSamplingId                 = 2;
    public int                 trafficIntervals               = 0;
    public float               trafficConversionFactor        = 0f;

    // the locale of the client
    public Locale              locale                         = null;

    // date and time formats
    public SimpleDateFormat    dateFormat                     = null;
    public SimpleDateFormat    timeFormat                     = null;
    public SimpleDateFormat    dateTimeFormat                 = null;

    // date and time format strings; a 'z' or 'Z' in either marks the
    // time zone as specified
    public String              dateFormatStr                  = null;
    public String              timeFormatStr                  = null;
    // the format to be used for output of calculated times
    public String              outputTimeFormatStr                  = null;
    /**
     * Set to true by setDateFormatStr or setTimeFormatStr when the stored pattern holds 'z' or
     * 'Z'; neither setter ever resets it to false.
     */
    public boolean             timeZoneSpecified              = false;

    // options to return route and subroute times
    public boolean             returnRouteTime                = false;
    public boolean             returnSubRouteTime         = false;

    // start date string
    public String              startDateStr                   = null;
    // start time string
    public String              startTimeStr                   = null;

    // avoid zones
    public AvoidZone[] avoidZones = null;


    //
    // get methods
    //

    public int getID() { return id; }

    /**
     * Reports whether callers supplied locations that are already geocoded; toString marks this
     * with a "Locations pre-geocoded" line.
     */
    public boolean preGeocodedLocationsProvided () {
	return preGeocodedLocations;
    }

    public boolean subRoutesRequested() {
        return returnSubRoutes;
    }

    public boolean drivingDirsRequested() {
	return returnDrivingDirections;
    }

    public boolean hierarchicalDirsRequested() {
	return returnHierarchicalDirections;
    }

    /**
     * Returns the detail level, "medium" unless changed.
     */
    public String drivingDirectionsDetail() {
	return drivingDirectionsDetail;
    }

    /**
     * Calls language.toString() without a null check, so language must be non-null here;
     * Locale.ENGLISH yields "en".
     */
    public String getLanguage() {
	return language.toString();
    }

    public boolean languageOptionsRequested() {
	return returnLanguageOptions;
    }

    public boolean routeGeomRequested() {
	return returnRouteGeometry;
    }

    public boolean subRouteGeomRequested() {
	return returnSubRouteGeometry;
    }

    public boolean segGeomRequested() {
	return returnSegmentGeometry;
    }

    public boolean detailedGeomRequested() {
	return returnDetailedGeometry;
    }

    public boolean simplifiedGeomRequested() {
	return returnSimplifiedGeometry;
    }

    public boolean routeEdgeIDsRequested() {
	return returnRouteEdgeIDs;
    }

    public boolean subRouteEdgeIDsRequested() {
	return returnSubRouteEdgeIDs;
    }

    public boolean segEdgeIDsRequested() {
	return returnSegmentEdgeIDs;
    }

    public boolean startEndLocationsRequested() {
	return returnStartEndLocations;
    }

    public String getRoutePreference() {
	return routePreference;
    }
    
    public String getRoadPreference() {
	return roadPreference;
    }
    
    public boolean avoidFerryEdges() {
	return avoidFerryEdges;
    }

    public String getDistanceUnit() {
	return distanceUnit;
    }

    public String getLengthUnit() {
	return lengthUnit;
    }

    public String getTimeUnit() {
	return timeUnit;
    }

    public String getWeightUnit() {
	return weightUnit;
    }

    public String getVehicleType() {
	return vehicleType;
    }


    public String getTruckType() {
        return truckType;
    }

    public float getTruckHeight() {
        return truckHeight;
    }

    public float getTruckLength() {
        return truckLength;
    }

    public float getTruckPerAxleWeight() {
        return truckPerAxleWeight;
    }

    public float getTruckWeight() {
        return truckWeight;
    }

    public float getTruckWidth() {
        return truckWidth;
    }


    public String getDateFormatStr() {
        return dateFormatStr;
    }

    public String getTimeFormatStr() {
        return timeFormatStr;
    }

    public String getStartDateStr() {
        return startDateStr;
    }

    public String getStartTimeStr() {
        return startTimeStr;
    }

    public boolean timeZoneSpecified() {
	return timeZoneSpecified;
    }

    /**
     * Returns the stored array itself, null by default.
     */
    public AvoidZone[] getAvoidZones() {
        return avoidZones;
    }


    //
    // set methods
    //

    public void setRoutePreferenceFastest() {
	// Restores the default preference value.
	routePreference = "fastest";
    }

    /**
     * Accepts null; an empty string is stored as null so later checks see no format. A pattern
     * such as "yyyy-MM-dd z" also sets timeZoneSpecified, while a pattern without a zone letter
     * leaves the flag as it was.
     */
    public void setDateFormatStr(String dateFormatStr) {
        if ((dateFormatStr != null) && (dateFormatStr.length() == 0)) {
            dateFormatStr = null;
        }
        this.dateFormatStr = dateFormatStr;

	// The check uses the normalized local value, so an empty argument cannot set the flag.
	if ((dateFormatStr != null) &&
            ((dateFormatStr.contains("z")) || (dateFormatStr.contains("Z")))) {
	    timeZoneSpecified = true;
	}
    }

    /**
     * Same normalization as setDateFormatStr: "HH:mm Z" is stored and sets timeZoneSpecified,
     * while "" becomes null and leaves the flag unchanged.
     */
    public void setTimeFormatStr(String timeFormatStr) {
        if ((timeFormatStr != null) && (timeFormatStr.length() == 0)) {
            timeFormatStr = null;
        }
        this.timeFormatStr = timeFormatStr;

	if ((timeFormatStr != null) &&
            ((timeFormatStr.contains("z")) || (timeFormatStr.contains("Z")))) {
	    timeZoneSpecified = true;
	}
    }

    /**
     * Needs a non-null argument, since length() is called before any null test; an empty string is
     * stored as null.
     */
    public void setStartDateStr(String startDateStr) {
        if (startDateStr.length() == 0) {
            startDateStr = null;
        }
        this.startDateStr = startDateStr;
    }

    /**
     * Same rule as setStartDateStr: null is not accepted and "" becomes null.
     */
    public void setStartTimeStr(String startTimeStr) {
        if (startTimeStr.length() == 0) {
            startTimeStr = null;
        }
        this.startTimeStr = startTimeStr;
    }

    /**
     * An empty type falls back to the default "auto"; a null argument is not accepted because
     * length() is called on it.
     */
    public void setVehicleType(String vehicleType) {
        if (vehicleType.length() == 0) {
            vehicleType = "auto";
        }
        this.vehicleType = vehicleType;
    }

    /**
     * Builds the summary by string concatenation: the preferences and the four units always
     * appear, each boolean option adds a line only when true, and the language line is skipped
     * when language is null.
     */
    public String toString () {
        String s = "\nRoute preference: " + routePreference +
            ", Road preference: " + roadPreference;
        s += "\nDistance unit: " + distanceUnit +
            ", Length unit: " + lengthUnit +
            ", Time unit: " + timeUnit +
            ", Weight unit: " + weightUnit;


	if (preGeocodedLocations)
	    s += "\n Locations pre-geocoded";

        if (returnSubRoutes)
            s += "\nSubroutes requested";

	if (returnDrivingDirections)
	    s += "\nDriving directions requested";

	if (returnHierarchicalDirections)
	    s += "\nHierarchical driving directions requested";

	// Unlike getLanguage, this guards against a null language; Locale.ENGLISH prints as EN.
	if (language != null)
	    s += "\nDriving directions language: " +
		language.toString().toUpperCase();

	if (returnRouteGeometry)
	    s += "\nRoute geometry requested";

        if (returnSubRouteGeometry)
            s += "\nSubroute geometry requested";

	if (returnSegmentGeometry)
	    s += "\nSegment geometry requested";

	if (returnDetailedGeometry)
	    s += "\nDetailed geometry requested";

	if (returnSimplifiedGeometry)
	    s += "\nSimplified geometry requested";

	if (returnRouteEdgeIDs)
	    s += "\nRoute Edge IDs requested";

        if (returnSubRouteEdgeIDs)
            s += "\nSubroute Edge IDs requested";

	if (returnSegmentEdgeIDs)
	    s += "\nSegment Edge IDs requested";

	if (returnLanguageOptions)
	    s += "\nLanguage Options requested";

	// The vehicle type line always appears; it defaults to "auto".
	s += "\nVehicle type: " + vehicleType;
	// Case-insensitive, so "Truck" or "TRUCK" also lists truck details; vehicleType must be
	// non-null here.
	if (vehicleType.equalsIgnoreCase("truck")) {
            if (truckType != null)
                s += "\n    truck type: " + truckType;

	    // Only positive values print, so the 0f defaults and any negative inputs are left out.
	    if (truckHeight > 0)
		s += "\n    truck height: " + truckHeight;

	    if (truckLength > 0)
		s += "\n    truck length: " + truckLength;

	    if (truckPerAxleWeight > 0)
		s += "\n    truck per axle weight: " + truckPerAxleWeight;

	    if (truckWeight > 0)
		s += "\n    truck weight: " + truckWeight;

	    if (truckWidth > 0)
		s += "\n    truck width: " + truckWidth;
	}

        return (s);
    }
}
