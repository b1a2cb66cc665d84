/*
 * Carries one start location and several end locations for batch routing, adding a cutoff
 * distance, a sort flag and per-route error codes to the shared Request options; toString extends
 * the parent summary.
 */
package oracle.spatial.router.server;

import oracle.spatial.geocoder.client.GeocoderAddress;

public class BatchRouteRequest extends Request {

    public GeocoderAddress     startLocation;
    public GeocoderAddress[]   endLocations;
    public String              startLocationStringToGC;
    public String              endLocationStringsToGC;
    /**
     * When NaN, toString leaves the cutoff line out.
     */
    public double              cutoffDistance;
    public boolean             sortByDistance;
    public int[]               errorCodeArray;

    public GeocoderAddress getStartLocation() {
        return startLocation;
    }

    public GeocoderAddress[] getEndLocations() {
        return endLocations;
    }

    public String getStartLocationToGC() {
        return startLocationStringToGC;
    }

    public String getEndLocationsToGC() {
        return endLocationStringsToGC;
    }

    public double getCutoffDistance() {
        return cutoffDistance;
    }

    public boolean isSortByDistance() {
        return sortByDistance;
    }
    
    public int[] getErrorCodeArray() {
        return errorCodeArray;
    }

    public String toString () {
        String s = "\nBatchRouteRequest " + id + ": " + super.toString();

        if (!Double.isNaN (cutoffDistance)) {
            s += "\nCutoff Distance: " + cutoffDistance;
        }
        if (isSortByDistance())
            s += "\nResult routes sorted by distance";

        // Needs a non-null errorCodeArray. Codes print twenty per line: with 25 codes, indices
        // 0-19 follow the opening bracket and index 20 starts an indented second line.
        for (int i = 0; i < errorCodeArray.length; i++) {
            if ((i % 20) == 0) {
                if (i == 0) {
                    s += "\nError code array: [";
                } else {
                    s += ",\n                   ";
                }
            } else {
                s += ", ";
            }
            s += errorCodeArray[i];
        }
        s += "]";

        s += "\nStart location: " + startLocation;
        s += "\nEnd locations: ";
        // Labels run from 1 while the array is read at i-1; endLocations must be non-null.
        for (int i = 1; i <= endLocations.length; i++) {
            s += "\nEnd location " + i + ": ";
            s += endLocations[i-1];
        }
        
        return (s);
    }

}
