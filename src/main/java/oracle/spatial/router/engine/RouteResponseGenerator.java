/*
 * Builds router responses from a computed path of EdgeSegment objects, or from a stored drive-time
 * polygon. For a route it converts total distance and time into the requested units and fetches
 * edge geometry through SDO_ROUTER_PARTITION functions. It clips the first and last edges to the
 * source and destination percentages and, on request, simplifies the highway stretch. Driving
 * directions come from a second query for road names, link IDs and ramp strings: turn angles
 * between edges become maneuver steps, which are then merged by detail level and optionally
 * grouped into high-level steps. The edgeSegments array is shared state: the geometry methods
 * store coordinate lists on the segments, and the direction builder later merges those lists into
 * step geometry.
 */
package oracle.spatial.router.engine;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.router.server.RouteRequest;
import oracle.spatial.router.server.RouteResponse;
import oracle.spatial.router.server.RouteSegment;
import oracle.spatial.router.util.JSDOGeometry;
import oracle.spatial.router.util.RouteTranslator;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.NUMBER;

/**
 * Holds the results of one routing computation, either a route (edge segments plus totals in
 * meters and seconds, as the conversion methods treat them) or a drive-time polygon, depending on
 * which constructor filled it.
 */
public class RouteResponseGenerator {
    static Logger log = Logger.getLogger("oracle.spatial.router.engine.RouteResponseGenerator");
    /**
     * Index into every RoutingTextMessages array used here; nothing in this class assigns it after
     * initialization, so each message lookup uses index 0.
     */
    private int language = 0;

    // the source and destination percentage of the path
    private double sourcePercentage, destinationPercentage;

    // for route request
    private EdgeSegment[] edgeSegments;    
    /**
     * Meters, since generateRouteResponse passes it to convertDistance, which divides by meters
     * per unit.
     */
    private float totalDistance;
    /**
     * Seconds, since convertTime divides it by 60 or 3600.
     */
    private float totalTime;

    // for compute-drive-time-polygon request
    private JSDOGeometry driveTimePolygon;
    /**
     * Default unit, overwritten by the drive-time polygon constructor.
     */
    private String driveTimeCostUnit = "second";
    private double driveTimeCost;   
    // map span for each zoom level, used to pick the simplification threshold
    private double[] mapSpans = new double[] {
	    78271, 39135, 19567, 9783, 4891, 2445, 
	    1222, 611, 305, 152, 76, 38, 19.105, 9.555, 4.777, 2.390, 1.194, 0.597, 0.298
    };

    // for simplified route geometry
    private static final int HIGHWAY_LINK_LEVEL = 2;
    /**
     * Segments at level 1 get the merge-onto and stay-on checks in getManeuvers; level
     * HIGHWAY_LINK_LEVEL (2) marks where the locally kept head and tail end during simplification.
     */
    private static final int LOCAL_LINK_LEVEL = 1;
    
	
    /**
     * Percentages 0.0 and 1.0 mean the whole first and last edge are kept when clipping; no
     * segments are set.
     */
    public RouteResponseGenerator() {
	try {
		sourcePercentage = 0.0;
		destinationPercentage = 1.0;
	    edgeSegments = null;		
	    totalDistance = 0;
	    totalTime = 0;		
	}
	catch (Exception exc) {
	    log.error(exc);
	    exc.printStackTrace();
	}		
    }

    /**
     * Takes the clip percentages from the sub-path; if either getter throws, the exception is
     * logged and the segments and totals are still stored.
     */
    public RouteResponseGenerator(LogicalSubPath path,
				  EdgeSegment[] edgeSegments,
				  float totalDistance,
				  float totalTime) {
	try {
		sourcePercentage = path.getStartPercentage();
        destinationPercentage = path.getEndPercentage();  
	}
	catch (Exception exc) {
	    log.error(exc);
	    exc.printStackTrace();
	}		
	
	this.edgeSegments = edgeSegments;
	this.totalDistance = totalDistance;
	this.totalTime = totalTime;
    }
	
    /**
     * Same as the sub-path constructor, but reads the source and destination percentages from the
     * two points on the network.
     */
    public RouteResponseGenerator(PointOnNet source, PointOnNet destination,
				  EdgeSegment[] edgeSegments,
				  float totalDistance,
				  float totalTime) {
	try {
		sourcePercentage = source.getPercentage();
        destinationPercentage = destination.getPercentage();   
	}
	catch (Exception exc) {
	    log.error(exc);
	    exc.printStackTrace();
	}		

	this.edgeSegments = edgeSegments;
	this.totalDistance = totalDistance;
	this.totalTime = totalTime;
    }

    /**
     * Leaves edgeSegments null; it pairs with the single-argument generateRouteResponse, which
     * reads only the polygon fields.
     */
    public RouteResponseGenerator(JSDOGeometry driveTimePolygon,
				  double driveTimeCost, String driveTimeCostUnit) 
    {
	this.driveTimePolygon = driveTimePolygon;	
	this.driveTimeCost = driveTimeCost;
	this.driveTimeCostUnit = driveTimeCostUnit;
    }
	
    /**
     * Returns null for a null request, and also when neither language options nor a drive-time
     * polygon is requested.
     */
    public RouteResponse generateRouteResponse(RouteRequest request) {
	RouteResponse response = null;
	String[] languageList = null;

	if (request == null) return null;

	// to get all translation languages
	if (request.languageOptionsRequested()) {
	    languageList = RouteTranslator.getTranslatedLanguages();
	    response = new RouteResponse(request.id, languageList);
	}

	// for compute-drive-time-polygon
	if (request.computeDriveTimePolygon == true)  {  
	    // When both flags are set, this polygon response replaces the language-list response built
	    // above.
	    response = new RouteResponse(request.id, this.driveTimeCost, 
				     this.driveTimeCostUnit, driveTimePolygon);
	}
		
	return response;
    }

    /**
     * Order matters: the Oracle connection is unwrapped first because every stored-function call
     * binds its edge-ID list as an SDO_LIST_TYPE array built from the descriptor created here;
     * geometry is computed before directions so the segments already carry coordinate lists when
     * maneuver steps merge them.
     */
    public RouteResponse generateRouteResponse(RouteRequest request,
					       Connection connection)
	throws Exception {
        ArrayDescriptor edgeSegmentCoordsArrayDescriptor = null;
        Connection oconnection = null;
        try {
            // check connection wrapper
            if (connection instanceof OracleConnection) {
                log.debug("OracleConnection");
                oconnection = (OracleConnection) connection;
            } else if (connection.isWrapperFor(OracleConnection.class)) {
                log.debug("Unwrap the connection");
                oconnection = connection.unwrap(OracleConnection.class);
            }
            if (oconnection == null)
                throw new RoutingEngineException(
                                                 "[REE-0102: get OracleConnection failed");
            // This one descriptor is reused for the edge-ID arrays of all three stored-function
            // calls.
            edgeSegmentCoordsArrayDescriptor =
                    ArrayDescriptor.createDescriptor("SDO_LIST_TYPE",
                                                     oconnection);
        } catch (Exception exc) {
            log.error(exc);
            throw exc;
        }
        
	RouteResponse response = null;
	JSDOGeometry routeGeometry = null;
	RouteSegment[] segmentList = null;

	if (request == null || connection == null) return null;

	// ensure valid values for distance and time units
	// some code to ensure no null errors
	String distUnit;
	// Missing units default to mile and minute; lowercasing lets "KM" or "Hour" match the
	// case-sensitive checks in the converters. The response itself is still built with the
	// request's raw unit strings.
	if (request.distanceUnit == null) distUnit = "mile";
	else distUnit = request.distanceUnit.toLowerCase();
	
	String timeUnit;
	if (request.timeUnit == null) timeUnit = "minute";
	else timeUnit = request.timeUnit.toLowerCase();

	// convert distance from metres to units specified in request
	double distance = convertDistance(this.totalDistance, distUnit);

	// convert time from seconds to units specified in request	
	double time = convertTime(this.totalTime, timeUnit);

	// generate the route geometry as a JSDOGeometry object, NULL if
	// not requested
	JSDOGeometry detailedRouteGeometry = null;
	// Geometry is computed even when only segment geometry is wanted, because the computation
	// stores each edge's coordinates on its segment; the route-level geometry is attached only for
	// route or sub-route requests.
	if (request.routeGeomRequested() || request.subRouteGeomRequested()
	    || request.segGeomRequested())
	    {
		if (request.detailedGeomRequested())
		{
			// The segment-geometry flag decides whether coordinates are stored on the segments,
			// and the simplified flag switches to the link-level query.
			detailedRouteGeometry =
				computeDetailedGeometry(oconnection, edgeSegmentCoordsArrayDescriptor, 
							request.segGeomRequested(), request.simplifiedGeomRequested());
		}
		else
		{
			// Non-detailed geometry joins edge end points with straight lines and needs no
			// database call.
			detailedRouteGeometry =
				computeNonDetailedGeometry(request.segGeomRequested());
		}
		if (request.routeGeomRequested() || request.subRouteGeomRequested())
		{
			routeGeometry = detailedRouteGeometry;
		}
	    }
	
	// generate list of edge IDs in route
	String edgeIDs = null;
	// One comma-separated string of all edge IDs, shared by the route and sub-route options.
	if (request.routeEdgeIDsRequested() || request.subRouteEdgeIDsRequested()) {
	    edgeIDs = computeEdgeIDs();
	}
	
	// generate segment info, NULL if not requested
	int numSegments = 0;
	
	// computeRouteSegments returns null for routes of fewer than two edges, so segmentList can be
	// null here.
	if (request.drivingDirsRequested()) {
	    segmentList =
		computeRouteSegments(oconnection, 
		    request.returnHierarchicalDirections,
		    request.returnSegmentEdgeIDs,
		    request.drivingDirectionsDetail,
		    edgeSegmentCoordsArrayDescriptor, distUnit, timeUnit);
				
	    // translate if necessary
		if (segmentList != null && edgeSegments.length > 1) {
		int numSteps = segmentList.length;
		numSegments = numSteps;
		// English is skipped by a case-insensitive comparison; for any other language each
		// top-level instruction and each sub-step instruction is replaced in place with its
		// translation.
		if (request.language.getLanguage().compareToIgnoreCase("en")
		    != 0) {
		    
		    for (int i=0; i<numSteps; i++) {
			RouteSegment[] subSegList =
			    segmentList[i].getSubSegments();
			segmentList[i].instruction =
			    RouteTranslator.translate(
					segmentList[i].instruction, 
					request.language);

			if (subSegList != null) {
			    for (int j=0; j<subSegList.length; j++) {
				subSegList[j].instruction =
				    RouteTranslator.translate(
					subSegList[j].instruction, 
					    request.language);
			    }
			}
		    }
		}
	    }
	} 
	
	// generate the response
	response = new RouteResponse(request.id, numSegments, distance, 
				     time, segmentList, 
				     routeGeometry, edgeIDs, 
				     request.timeUnit, request.distanceUnit);
	return response;
    }

    public float getTotalTime()
    {
	return totalTime;
    }

    /**
     * Case-sensitive; callers pass lowercased units. With 1609.3 meters per mile, 3218.6 meters
     * becomes 2.0 miles and 2500 meters becomes 2.5 km.
     */
    private double convertDistance(double distInMetres, String distanceUnit) {
	if (distanceUnit.equals("meter")) return distInMetres;
	else if (distanceUnit.equals("mile")) {
	    return (distInMetres / 1609.3);	    
	}
	else if (distanceUnit.equals("km")) {
	    return (distInMetres / 1000);
	}
	throw new RoutingEngineException(
               "[REE-0103: invalid value for distanceUnit!!!]");
    }

    /**
     * Case-sensitive like convertDistance; 5400 seconds becomes 90 minutes or 1.5 hours.
     */
    private double convertTime(double timeInSecs, String timeUnit) {
	if (timeUnit.equals("second")) return timeInSecs;
	else if (timeUnit.equals("minute")) {
	    return (timeInSecs / 60);
	}
	else if (timeUnit.equals("hour")) {
	    return (timeInSecs / 3600);
	}
	throw new RoutingEngineException(
		    "[REE-0104: invalid value for timeUnit!!!]");
    }

    /**
     * Always stores the coordinates on the segments and never simplifies.
     */
    public JSDOGeometry computeDetailedGeometry(Connection connection, ArrayDescriptor edgeListDesc) 
	throws Exception,RoutingEngineException
    {
    	return computeDetailedGeometry(connection, edgeListDesc, true, false);
    }
	
    /**
     * One call to get_geometry_info returns, for all edges, a value count (parameter 1), a flat
     * list of blocks each made of a length followed by that many ordinates (parameter 3), and the
     * edge IDs in the order the blocks come back (parameter 4).
     */
    private JSDOGeometry computeDetailedGeometry(Connection connection, ArrayDescriptor edgeListDesc, boolean populateSegmetList, boolean simplified) 
	throws Exception,RoutingEngineException
    {
    	
		java.sql.CallableStatement stmt = null;
		// Maps each edge ID to its position in edgeSegments, so returned blocks can be matched to
		// segments whatever order the database uses; if an ID occurs twice, the later position
		// wins.
		Map indexMap = new HashMap();
	
		long edgeIDs[] = new long[edgeSegments.length];
		double[] coordsArray;
		double[][] segmentCoords = new double[edgeSegments.length][];
		double[] tmpCoords;
		int coordsCount = 0;
	
		// The simplified path makes its own query and returns directly; nothing below runs for it.
		if (simplified) {
	    	return computeDetailedGeometrySimplified(connection, edgeListDesc, populateSegmetList);  	
	    }
	    else {
			try {		    
				stmt =connection.prepareCall("{ ? = call SDO_ROUTER_PARTITION.get_geometry_info(?, ?, ?) } ");
		
				NUMBER[] tmpEdgeList = new NUMBER[edgeSegments.length];
				for (int i=0; i<edgeSegments.length; i++) {
					tmpEdgeList[i] = new NUMBER(edgeSegments[i].getEdgeID());
					// Keys are autoboxed Long values; the lookups below also box a long, so the
					// keys compare equal.
					indexMap.put(edgeSegments[i].getEdgeID(),i);
				}
				ARRAY tmpEdgeArray = new ARRAY(edgeListDesc, connection, tmpEdgeList);
			
				// Both arrays are typed as MDSYS.SDO_LIST_TYPE and parameter 1 as an integer
				// count.
				stmt.registerOutParameter(3, Types.ARRAY, "MDSYS.SDO_LIST_TYPE");
				stmt.registerOutParameter(1, Types.INTEGER);
				stmt.registerOutParameter(4, Types.ARRAY, "MDSYS.SDO_LIST_TYPE");
				
				stmt.setObject(2, tmpEdgeArray);
			
				stmt.executeUpdate();
			
		// get the number of elements in the coords array
		coordsCount = stmt.getInt(1);
		// Sized by the count from parameter 1, which must match the number of values in array 3.
		coordsArray = new double[coordsCount];
		
		// get the actual returned arrays
					   ARRAY array1 = JDBCUtil.safeCastARRAY(stmt.getArray(3));
					   
					   Datum[] data = array1.getOracleArray();
		
		// edge IDs in the order their coordinates are returned
						ARRAY array4 = JDBCUtil.safeCastARRAY(stmt.getArray(4));
		Datum[] tempLinkList = array4.getOracleArray();
		// Reads exactly one returned ID per segment, so the database must return one block per
		// edge.
		for (int i=0; i<edgeSegments.length; i++) {
		    edgeIDs[i]= ((NUMBER)tempLinkList[i]).longValue();		    
		}
		
	    // populate temp coordinate list
			int segmentIndex = 0;
			for (int i=0; i<coordsCount; i++) {
			    coordsArray[i] = ((NUMBER)data[i]).doubleValue();
			}
			
		} 
		    
		catch (SQLException exc) {
			exc.printStackTrace();
			throw new RoutingEngineException("[REE-0106: " +
				"SQL Exception caught while trying to query edge geometries " +
				"from database: [" + exc.getMessage() + "]]");
				} catch (Exception e) {
				e.printStackTrace();
				throw new RoutingEngineException("[REE-0106: " +
				"JDBC Exception caught while trying to query edge geometries " +
				"from database: [" + e.getMessage() + "]]");
		} finally {
		    // Runs on success and failure; if prepareCall threw, stmt is null and the resulting
		    // exception is swallowed here along with any close error.
		    try {
			stmt.close();
		    }
		    catch (Exception exc) {
				
		    }
			}
		} 	
	
		// For a single edge the list is one block: its leading length value is skipped and both
		// clip percentages apply to the same edge. A count of 9 gives 8 ordinates, four points.
		if (edgeSegments.length == 1) {
		int coordListLength = coordsCount - (1);
		   // skip the leading coordinate count
		double[] tmpCoordsList = new double[coordListLength];
		for (int i=0; i<coordListLength; i++) {
		    tmpCoordsList[i] = coordsArray[i+1];
		}
		// Clipping runs on the ordinates only, so the length value must be removed first.
		coordsArray = clipSegmentCoords(
				tmpCoordsList, this.sourcePercentage, this.destinationPercentage);
			//set on segment list
		if (populateSegmetList)
			edgeSegments[0].setCoordsList(coordsArray);
	    }
		else {
	    // separate the geometry for each individual link
		    int lastIndex = edgeSegments.length-1;
		// The first and last edge IDs pick which returned blocks get clipped at the source and
		// destination ends.
		long link1ID = edgeSegments[0].getEdgeID();
		long linkNID = edgeSegments[lastIndex].getEdgeID();
		int segmentIndex = 0;
		int newCoordListIndex=0;
		int totalCoords = 0;
		int counter=0;
		int index;
		int edgeListLength;
		int listLength;
		
			// Blocks are read in returned order; each is stored at its segment's position. The
			// first edge keeps the part from the source percentage to its end, the last edge the
			// part from its start to the destination percentage, and middle edges are copied
			// whole.
			for (int i=0; i<edgeSegments.length; i++) {
		    index = ((Integer)indexMap.get(edgeIDs[i])).intValue();
		    if (edgeIDs[i] == link1ID) {
			listLength = (int) coordsArray[newCoordListIndex++];
			tmpCoords = new double[listLength];
			for (int j=0; j<listLength; j++) {
			    tmpCoords[j] = coordsArray[newCoordListIndex++];
			}
			segmentCoords[index] = clipSegmentCoords(
			    tmpCoords, this.sourcePercentage, 1);
			totalCoords += segmentCoords[0].length;
		    }
		    else if (edgeIDs[i] == linkNID) {
			listLength = (int) coordsArray[newCoordListIndex++];
			tmpCoords = new double[listLength];
			for (int j=0; j<listLength; j++) {
			    tmpCoords[j] = coordsArray[newCoordListIndex++];
			}
			tmpCoords = clipSegmentCoords(
					tmpCoords, 0, this.destinationPercentage);
			// The clipped array is copied into a fresh array of its own length.
			edgeListLength = tmpCoords.length;
							segmentCoords[index] = new double[edgeListLength];
				
			for(int j=0; j<edgeListLength; j++)
				segmentCoords[index][j] = tmpCoords[j];

			totalCoords += edgeListLength;
		    }
		    else {
			listLength = (int) coordsArray[newCoordListIndex++];
							segmentCoords[index] = new double[listLength];
			for (int j=0; j<listLength; j++) {
				segmentCoords[index][j] = coordsArray[newCoordListIndex++];
			}
			totalCoords += listLength;
		    }
		}
						
			// The route is assembled in returned order, with each edge's ordinates appended in
			// full.
			coordsArray = new double[totalCoords];
	    
			segmentIndex = 0;
			
			for (int i=0; i<edgeSegments.length; i++) {
		    index = ((Integer)indexMap.get(edgeIDs[i])).intValue();
		    for (int j=0; j<segmentCoords[index].length; j++) {
			coordsArray[counter++] = segmentCoords[index][j];
		    }
		    // Stores the clipped or whole per-edge coordinates on the segment, where getManeuvers
		    // later reads them.
		    if (populateSegmetList)
		    	edgeSegments[index].setCoordsList(segmentCoords[index]);
		}
	    }
	   
		// generate and return the equivalent linestring geometry
		return JSDOGeometry.createLinearLineString(
		    coordsArray, 2, 0);
    }
    
    // computes the detailed route geometry together with the link levels and
    // simplifies the highway part of the route when it has many points
    private JSDOGeometry computeDetailedGeometrySimplified(Connection connection, ArrayDescriptor edgeListDesc, boolean makeCoordsList) 
	throws Exception,RoutingEngineException
    {
    	
		java.sql.CallableStatement stmt = null;
		
		double[] coordsArray;
		double[][] segmentCoords = new double[edgeSegments.length][];
		short[] level = new short[edgeSegments.length];
		int[] segmentCoordCount = new int[edgeSegments.length];
		
		int coordsCount = 0;
        // Fixed at true here, so coordinates are always stored on the segments and routes of more
        // than 250 points are simplified.
        boolean makeSimplifiedRouteGeom = true;
        int routeGeomSimplificationThreshold = 250;
		
		try {		    
			// get_geometry_info_link_lvl returns blocks of length, link level, then ordinates,
			// with no edge-ID list, so blocks are matched to edgeSegments by position.
			stmt = connection.prepareCall("{ ? = call SDO_ROUTER_PARTITION.get_geometry_info_link_lvl(?, ?) } ");
			
			NUMBER[] tmpEdgeList = new NUMBER[edgeSegments.length];
			for (int i=0; i<edgeSegments.length; i++) {
			    tmpEdgeList[i] = new NUMBER(edgeSegments[i].getEdgeID());
			}
			ARRAY tmpEdgeArray = new ARRAY(edgeListDesc, connection, tmpEdgeList);
		
			stmt.registerOutParameter(3, Types.ARRAY, "MDSYS.SDO_LIST_TYPE");
			stmt.registerOutParameter(1, Types.INTEGER);
		
			stmt.setObject(2, tmpEdgeArray);
		
			stmt.executeUpdate();
		
			// get the number of elements in the coords array
			coordsCount = stmt.getInt(1);
			coordsArray = new double[coordsCount];
		
			//get the actual returned arrays
		    ARRAY array1 = JDBCUtil.safeCastARRAY(stmt.getArray(3));
		
		    Datum[] data = array1.getOracleArray();
		
			// populate temp coordinate list
			for (int i=0; i<coordsCount; i++) {
			    coordsArray[i] = ((NUMBER)data[i]).doubleValue();
			}
			
		} 
		    
		catch (SQLException exc) {
			// Any SQL failure here is reported as a hint that the link-level function may be
			// missing from the package.
			log.debug("SQL Exception caught while trying to query edge geometries, link level from database: \n [" 
			    		+ exc.getMessage() + "]] \n  Check whether get_geometry_info_link_lvl exists in  SDO_ROUTER_PARTITION package");
			throw new RoutingEngineException(" Check whether GET_GEOMETRY_INFO_LINK_LVL exists in  SDO_ROUTER_PARTITION package : Geometry simplification cannot be done ");
		} catch (Exception e) {
				throw new RoutingEngineException("[REE-0106: " +
				"JDBC Exception caught while trying to query edge geometries " +
				"from database: [" + e.getMessage() + "]]");
		} finally {
		    try {
		    	stmt.close();
		    }
		    catch (Exception exc) { }
		} 	
	
		int l_highwayPart = 0;
		int newCoordListIndex=0;
		int totalCoords = 0;
		int counter=0;
		
		int lastIndex ;
		// A single block holds the length at index 0 and the level at index 1, so two values are
		// skipped: a count of 10 leaves 8 ordinates.
		if (edgeSegments.length == 1) {
			// skip the coordinate count and the link level
			int coordListLength = coordsCount - (2);
			double[] tmpCoordsList = new double[coordListLength];
			
			// Getting LinkLevel from the returned result 
			level[0] = (short)coordsArray[1];
			for (int i=0; i<coordListLength; i++) {
			    tmpCoordsList[i] = coordsArray[i+2];
			}
			//If percentage refers to the complete array then no clipping is required.
			coordsArray = clipSegmentCoords(tmpCoordsList, this.sourcePercentage, this.destinationPercentage);
			
			// Recorded as the clipped ordinate count.
			segmentCoordCount[0] = coordsArray.length;
			
			//set on segment list
			if (makeCoordsList || makeSimplifiedRouteGeom)
				edgeSegments[0].setCoordsList(coordsArray);
	    }
		else {
	    // separate the geometry for each individual link
		    lastIndex = edgeSegments.length-1;
			int listLength;
			int startLength;
			double[] tmpCoords;
			// The first block is read separately because only it is clipped at the source end.
			startLength = (int)coordsArray[0];  //to get the length of the first segment.
			tmpCoords = new double[startLength];
			
			// Getting LinkLevel from the returned result 
			level[0] = (short)coordsArray[1];  // to get the linkLevel of first segment: startNode.
			for(int j = 0; j<coordsArray[0]; j++){  //Extracting the coordinates of first segment
				tmpCoords[j] = coordsArray[j+2];
			}
			
            
			segmentCoords[0] = clipSegmentCoords(
			    tmpCoords, this.sourcePercentage, 1);
			
			totalCoords = segmentCoords[0].length;
			segmentCoordCount[0] = segmentCoords[0].length;
			// The next block begins after the first block's length value, its level value and its
			// startLength ordinates.
			newCoordListIndex = startLength+2; // to get the length of the second segment.
			
			// Middle edges are stored whole. Each later edge's first point is dropped when
			// assembling, so only listLength - 2 ordinates count toward the total.
			for (int i=1; i<edgeSegments.length; i++) {
			    if (i < lastIndex) {
					listLength = (int) coordsArray[newCoordListIndex++];
					level[i] = (short) coordsArray[newCoordListIndex++];
						
					segmentCoordCount[i] = listLength;
					segmentCoords[i] = new double[listLength];
					for (int j=0; j<listLength ; j++) {
					    segmentCoords[i][j] = coordsArray[newCoordListIndex++];
					}
					// the first point is shared with the previous segment
					totalCoords += listLength - 2;
			    }
			    else {
					// The last block is clipped from its start to the destination percentage.
					listLength = (int) coordsArray[newCoordListIndex++];
					
					//with the last linksegment we get the linklevel, before getting all the coordinates. 
					level[i] = (short) coordsArray[newCoordListIndex++];
					tmpCoords = new double[listLength];
					
					for (int j=0; j<listLength; j++) {
					    tmpCoords[j] = coordsArray[newCoordListIndex++];
			
					}
					tmpCoords = clipSegmentCoords(
					tmpCoords, 0, this.destinationPercentage);
					segmentCoordCount[i] = tmpCoords.length;
					segmentCoords[i] = new double[tmpCoords.length];
					for(int j=0; j<tmpCoords.length; j++){
							segmentCoords[i][j]= tmpCoords[j];
					}
					totalCoords += segmentCoords[i].length - 2;
	
			    }
			}
	
			
			// Assembly takes edge 0 in full and each later edge from ordinate index 2. First edge
			// 3 points (6 values) plus second edge 4 points (8 values) gives 6 + 6 = 12 values.
			// The lists stored on the segments keep their shared first point.
			coordsArray = new double[totalCoords];
			int start=0;
			
			for (int i=0; i<edgeSegments.length; i++) {
		    for (int j=start; j<segmentCoords[i].length; j++) {
				coordsArray[counter++] = segmentCoords[i][j];
		    } 
		    if (makeCoordsList || makeSimplifiedRouteGeom)
		    	edgeSegments[i].setCoordsList(segmentCoords[i]);
		    // From the second edge on, the first point is skipped.
		    if (i ==0)
		    	start=2;
		}
	    }
	    
	    /* simplify the geometry if simplification is allowed and the route has more than threshold number of points*/
	    if (makeSimplifiedRouteGeom && ((coordsArray.length/2) > routeGeomSimplificationThreshold)) {

			// Coordinates are split into a head of leading non-highway edges, a middle highway
			// part that is simplified, and a tail of trailing non-highway edges.
			int p_startLength=0;
			int q_endLength=0;
			int indexOfHighway=0;
			int initialLocalCount=0; 
			int terminalLocalCount=0;
			double[] head;
			double[] mid;
			double[] tail;
	    	    	
			/*Counting the local links at the start of the route*/
			for ( indexOfHighway = 0; indexOfHighway < edgeSegments.length; indexOfHighway++) {
			    // Sums the ordinate counts stored on the leading segments until the first
			    // highway-level edge. With leading edges of 12 and 10 values, p_startLength
			    // becomes 22 - 2 = 20 once the shared point is removed.
			    if (level[indexOfHighway] != HIGHWAY_LINK_LEVEL) {
			    	p_startLength +=edgeSegments[indexOfHighway].getCoordsList().length;
			    	initialLocalCount++;
			    } else {
			    	break;
			    }
			}
			
			// A route with no highway-level edge is returned unsimplified.
			if (indexOfHighway == edgeSegments.length) {
			    log.debug("There are no highway edges; route geometry is not simplified");
			    return JSDOGeometry.createLinearLineString(
				    coordsArray, 2, 0);
			}
			
			/*The local links at both ends are kept and the highway part between them is simplified*/
			p_startLength = p_startLength - ((initialLocalCount - 1) *2);
			
			// Counts trailing non-highway edges from the end and stops at the first highway edge
			// or at index 1, so edge 0 is never counted as part of the tail.
			for(int terminalIndex = edgeSegments.length-1; terminalIndex > 0 && level[terminalIndex] != HIGHWAY_LINK_LEVEL; terminalIndex--) {
				q_endLength += edgeSegments[terminalIndex].getCoordsList().length;	
				terminalLocalCount++;
			}
			
			/* Getting the start and end point of local links at the two ends; without local links at the end the tail is the last point*/
			l_highwayPart = coordsArray.length - Math.max(q_endLength - (terminalLocalCount * 2), 2);
							
			// The three parts overlap at their boundary points. For 600 ordinates, p_startLength
			// 20 and one trailing edge of 30 values, l_highwayPart is 600 - 28 = 572, giving head
			// 22 values, mid 554 values (indices 20 to 573) and tail 28 values (indices 572 to
			// 599).
			head= new double[p_startLength+2];
			mid = new double[l_highwayPart-p_startLength+2];
			tail = new double[coordsArray.length-l_highwayPart];
			
			for (int i = 0; i<(p_startLength+2); i++) {
				head[i] =coordsArray[i];
			}
			
			for(int i = p_startLength; i < l_highwayPart+2; i++) {
				mid[i-p_startLength] = coordsArray[i];
			}
			
			for(int i= l_highwayPart; i<coordsArray.length; i++) {
				tail[i-l_highwayPart] = coordsArray[i];
			}
		
			/* Returns concatenated simplified Head, mid and the Tail geometry.*/
			int dimensions =2;
			// The JGeometry objects carry this SRID for the length and simplify calls, while the
			// returned JSDOGeometry uses 0.
			int SRID=8307;
			JGeometry originalGeo = JGeometry.createLinearLineString(coordsArray,dimensions, SRID);
			JGeometry headGeom = JGeometry.createLinearLineString(head,dimensions, SRID);
			JGeometry midGeom = JGeometry.createLinearLineString(mid,dimensions, SRID);
			JGeometry tailGeom = JGeometry.createLinearLineString(tail,dimensions, SRID);
			
			
			// If simplification cannot proceed, the original coordinates come back unchanged.
			JGeometry simplifiedGeoObj = simplifyRouteGeometry(originalGeo, headGeom, midGeom, tailGeom, dimensions, SRID);
			coordsArray = simplifiedGeoObj.getOrdinatesArray();
	    }
	    
		// generate and return the equivalent linestring geometry
		return JSDOGeometry.createLinearLineString(
		    coordsArray, 2, 0);
    }

    /**
     * Treats the list as x,y pairs measured with planar distance and keeps the part between two
     * fractions of its total length, interpolating new end points. It returns null when start
     * exceeds end and returns the same array when the range covers all of it.
     */
    private static final double[] clipSegmentCoords(double[] coordList,
					double startPercentage, double endPercentage) 
    {
	// check that endpercentage cannot be less than start percentage
	if (startPercentage > endPercentage) 
	    return null;

   	// ensure that endpoint percentages are within 0 and 1
	if (startPercentage < 0)  startPercentage = 0;
	// Out-of-range fractions are clamped to 0 and 1 before the full-range check.
	if (endPercentage > 1) endPercentage = 1;

	// if clipped range is entire range then return coordList
	if (startPercentage == 0 && endPercentage == 1) return coordList;

	// step 1: calculate tot length of coords
	double[] dist = new double[coordList.length/2 - 1];	
	// dist[k] is the length of the piece from point k to point k+1. For (0,0),(10,0),(10,10) it
	// holds [10, 10] with a total of 20.
	double totDist = 0;
	for (int i=0; i<coordList.length/2 - 1 ; i++) {
	    double dist_x = coordList[2*i+2] - coordList[2*i];
	    double dist_y = coordList[2*i+3] - coordList[2*i+1];
	    double dist_i = Math.sqrt(dist_x * dist_x + dist_y * dist_y);
	    dist[i] = dist_i;
	    totDist += dist_i;
	}

	// step 2: find which segment of coord list startPercentage lies on
	// calculate startDist and endDist
	double startDist = startPercentage * totDist;
	double endDist = endPercentage * totDist;
	int i = 0;
	double interDist = 0.0;

	// Walks pieces until the running length reaches startDist; with start 0.25, startDist is 5, so
	// the loop stops after adding the first piece (i is 1, interDist 10).
	while (i < coordList.length/2 - 1 && interDist < startDist) {
	    interDist += dist[i];
	    i++;
	}
	// Steps back one piece so i is the piece containing the start; in the example i becomes 0 and
	// interDist 0, leaving startDistDiff 5.
	if (i > 0) {
	    i--;
	    interDist -= dist[i];
	}
	double startDistDiff = startDist - interDist;

	// step 3: find which segment of coord list lies on endpoint percentage
	int j = i;
	// Continues from piece i to find the end; with end 0.75 (endDist 15) j reaches 2, then steps
	// back to 1 with interDist 10, leaving endDistDiff 5.
	while (j < coordList.length/2 - 1 && interDist < endDist) {
	    interDist += dist[j];
	    j++;
	}
	if (j > 0) {
	    j--;
	    interDist -= dist[j];
	}
	double endDistDiff = endDist - interDist;

	// step 4: create new clipped coordList from segments i to j
	double[] newCoordList = new double[(j - i + 2) * 2];

	// add starting point to newCoordList
	double xdiff = startDistDiff/dist[i] * (coordList[2*i+2] - coordList[2*i]);
	// Moves startDistDiff along piece i: 5/10 of (10,0) from (0,0) gives (5,0).
	double ydiff = startDistDiff/dist[i] * (coordList[2*i+3] - coordList[2*i+1]);
	newCoordList[0] = coordList[2*i] + xdiff;
	newCoordList[1] = coordList[2*i+1] + ydiff;

	// add all intermediate vertices
	for (int k=i+1; k<=j; k++) {
	    newCoordList[2*(k-i)] = coordList[2*k];
	    newCoordList[2*(k-i)+1] = coordList[2*k+1];
	}

	// add end point
	xdiff = endDistDiff/dist[j] * (coordList[2*j+2] - coordList[2*j]);
	ydiff = endDistDiff/dist[j] * (coordList[2*j+3] - coordList[2*j+1]);
	// Moves endDistDiff along piece j: 5/10 of (0,10) from (10,0) gives (10,5), so the result is
	// (5,0),(10,0),(10,5).
	newCoordList[2*(j-i+1)] = coordList[2*j] + xdiff;
	newCoordList[2*(j-i+1)+1] = coordList[2*j+1] + ydiff;
		
	return newCoordList;
}
	
    /**
     * Joins the first edge's start point and every edge's end point with straight lines: n edges
     * give n + 1 points. When requested, setCoordsList is called with the first segment's start
     * point and then with each segment's end point.
     */
    private JSDOGeometry computeNonDetailedGeometry(boolean makeCoordsList) 
    {
	
		double[] coordsArray = new double[2 * (edgeSegments.length + 1)];
		
		// for SOURCE
		coordsArray[0] = edgeSegments[0].getStartX();
		coordsArray[1] = edgeSegments[0].getStartY();
		
		if (makeCoordsList)
			edgeSegments[0].setCoordsList(edgeSegments[0].getStartX(), edgeSegments[0].getStartY());
		
		for (int i=0; i<edgeSegments.length; i++) {
		    coordsArray[2*i+2] = edgeSegments[i].getEndX();
		    coordsArray[2*i+3] = edgeSegments[i].getEndY();
		    if (makeCoordsList)
		    	edgeSegments[i].setCoordsList(edgeSegments[i].getEndX(),	edgeSegments[i].getEndY());
		}
	
		return JSDOGeometry.createLinearLineString(
			coordsArray, 2, 0);
    }
    
    private String computeEdgeIDs() 
    {
		// Edges 11, 12 and 13 give "11, 12, 13"; the last ID is appended separately so no trailing
		// separator is left.
		StringBuffer edgeIDs = new StringBuffer("");
		int edgeLength = edgeSegments.length - 1;
		for (int i=0; i<edgeLength; i++) {
		    edgeIDs.append(edgeSegments[i].getEdgeID());
		    edgeIDs.append(", ");
		}
		// to append the last edge
		edgeIDs.append(edgeSegments[edgeSegments.length-1].getEdgeID());
	
		return edgeIDs.toString();
    }
	
    /**
     * Reads x as east and y as north and maps the edge's overall direction to eight 45-degree
     * compass sectors. dx = 1, dy = 1 gives 45 degrees, northeast; exactly 22.5 falls to northeast
     * and exactly -22.5 to southeast.
     */
    private String getDirectionOfEdgeSegment(EdgeSegment eSegment) {
	double dx = eSegment.getEndX() - eSegment.getStartX();
	double dy = eSegment.getEndY() - eSegment.getStartY();
	String dirStr = null;
	
	double angle = Math.atan2(dy, dx) * 180/Math.PI;
	if (angle > -22.5 && angle < 22.5) 
	    dirStr = RoutingTextMessages.EAST[language];
	else if (angle >= 22.5 && angle <= 67.5)
	    dirStr = RoutingTextMessages.NORTHEAST[language];
	else if (angle > 67.5 && angle < 112.5)
	    dirStr = RoutingTextMessages.NORTH[language];
	else if (angle >= 112.5 && angle <= 157.5)
	    dirStr = RoutingTextMessages.NORTHWEST[language];
	else if (angle > 157.5 || angle < -157.5)
	    dirStr = RoutingTextMessages.WEST[language];
	else if (angle >= -157.5 && angle <= -112.5)
	    dirStr = RoutingTextMessages.SOUTHWEST[language];
	else if (angle > -112.5 && angle < -67.5)
	    dirStr = RoutingTextMessages.SOUTH[language];
	else if (angle >= -67.5 && angle <= -22.5)
	    dirStr = RoutingTextMessages.SOUTHEAST[language];
	
	return dirStr;
    }

    /**
     * Measures the turn between the direction of the from segment's EndX1/EndY1 to EndX2/EndY2
     * vector and the to segment's StartX1/StartY1 to StartX2/StartY2 vector. These values come
     * from setSegmentCoords, so fillInEdgeSegmentInfoFromDatabase must run first. Positive angles
     * are counterclockwise.
     */
    private static double getAngleBetweenEdgeSegments(EdgeSegment fromSegment, 
					EdgeSegment toSegment)
    {
	double from_dx= fromSegment.getEndX2()-fromSegment.getEndX1();
	double from_dy= fromSegment.getEndY2()-fromSegment.getEndY1();
	double to_dx  = toSegment.getStartX2()-toSegment.getStartX1();
	double to_dy  = toSegment.getStartY2()-toSegment.getStartY1();
	double angle  = 0;
	
	// Exact floating-point equality is required between the from segment's end and the to
	// segment's start, otherwise REE-0107 is thrown.
	if ((fromSegment.getEndX() != toSegment.getStartX()) ||
	    (fromSegment.getEndY() != toSegment.getStartY())) {
	    throw new RoutingEngineException(
		"[REE-0107: Severe error: endpoint of fromSegment does not match " +
		"startpoint of toSegment!]");
	}

	// turn angle in degrees, normalized to (-180, 180]
	angle =
	    (Math.atan2(to_dy,to_dx) - Math.atan2(from_dy,from_dx)) * 180.0/Math.PI;
		
	// Folds the difference into (-180, 180]: from 170 degrees to -170 degrees gives -340, and
	// adding 360 gives a 20-degree left turn.
	if (angle <= -180) angle += 360;
	if (angle > 180) angle -= 360;
	return angle;
    }
	
    /**
     * Positive angles are left turns and negative ones right turns: 20 gives slight left, -60
     * gives right, and exactly 180 or -180 falls through to a U-turn.
     */
    private String getManeuverFromAngle(double angle) {
	Object[] stringAArgs = null;
	String maneuver = null;

	if (angle > -15 && angle < 15) 
	    maneuver = RoutingTextMessages.STAY_STRAIGHT[language];
	else if (angle >= 15 && angle < 45)
	    maneuver = RoutingTextMessages.TURN_SLT_LEFT[language];
	else if (angle >= 45 && angle < 135)
	    maneuver = RoutingTextMessages.TURN_LEFT[language];
	else if (angle >= 135 && angle < 180)
	    maneuver = RoutingTextMessages.TURN_SHP_LEFT[language];
	else if (angle <= -15 && angle > -45)
	    maneuver = RoutingTextMessages.TURN_SLT_RIGHT[language];
	else if (angle <= -45 && angle > -135)
	    maneuver = RoutingTextMessages.TURN_RIGHT[language];
	else if (angle <= -135 && angle > -180)
	    maneuver = RoutingTextMessages.TURN_SHP_RIGHT[language];
	else
	    maneuver = RoutingTextMessages.MAKE_U_TURN[language];
	
	return maneuver;
    }
	
    /**
     * Removes a trailing space plus abbreviation and a leading abbreviation plus space by cutting
     * exactly two characters at each end, which matches a one-character abbreviation. Names
     * differing only in such prefixes or suffixes then compare equal.
     */
    private String getBaseName(String roadName) {
	String newName = roadName;
	int strLength = roadName.length();

	if (newName.endsWith(" " + RoutingTextMessages.N[language]) ||
	    newName.endsWith(" " + RoutingTextMessages.S[language]) ||
	    newName.endsWith(" " + RoutingTextMessages.E[language]) ||
	    newName.endsWith(" " + RoutingTextMessages.W[language]))
	{
	    newName = newName.substring(0, strLength-2);
	}
	
	if (newName.startsWith(RoutingTextMessages.N[language] + " ") ||
	    newName.startsWith(RoutingTextMessages.S[language] + " ")||
	    newName.startsWith(RoutingTextMessages.E[language] + " ")||
	    newName.startsWith(RoutingTextMessages.W[language] + " "))
	{
	    newName = newName.substring(2);
	}
	
	return newName;
    }
	
	/**
	 * One instruction step. startIndex holds the edgeSegments index reached when the step was
	 * made, which grows along the list. aux is extra text, shown in parentheses or after "toward"
	 * when isToward is set. isExit stops low-level merging.
	 */
	private static class ManeuverStep {
		int startIndex;
		String name, maneuver, aux;
		double distance, time;
		boolean isExit, isToward;
		double[] coordList;
		StringBuffer edgeIDs;
	
		public ManeuverStep(int startIndex, String name, double distance, double time, 
				String maneuver, boolean isExit, String aux, 
				boolean isToward, double[] coordList, StringBuffer edgeIDs) 
		{
		    this.startIndex = startIndex;
		    this.name = name;
		    this.distance = distance;
		    this.time = time;
		    this.maneuver = maneuver;
		    this.isExit = isExit;
		    this.aux = aux;
		    this.isToward = isToward;
		    this.coordList = coordList;
		    this.edgeIDs = edgeIDs;
		}
	    }

    /**
     * Returns null for fewer than two edges or when no steps are produced; otherwise it returns
     * one RouteSegment per step, numbered from 1.
     */
    public RouteSegment[] computeRouteSegments(Connection connection, 
					boolean isHierarchical, boolean edgeList,
					String instructionDetail,
					ArrayDescriptor edgeListDesc,
					String distUnit, String timeUnit) 
    {
		ArrayList maneuverList=null;
	    RouteSegment[] segList = null;
		int maneuverListSize;
	    ArrayList mergedManeuverList;
		RouteSegment[] subSegList;
		String segmentEdgeIDs;
		ManeuverStep curStep, nextStep;
		int numSubSteps;
		String maneuver;
		String subManeuver;
		int startIndex, endIndex, counter, j;
		double distance, time;
		JSDOGeometry segmentGeometry;
		
		// to handle the case of a route with only 1 segment
		if (edgeSegments.length < 2) return null;

		// make manuever list and get info from database
		maneuverList = getManeuvers(connection, edgeListDesc, instructionDetail);
		
		if (maneuverList == null || maneuverList.size() <= 0) return null;

		// if isHierarchical, generate the high-level maneuver list; the
		// original list provides the sub steps
		mergedManeuverList = maneuverList;
		// In hierarchical mode the grouped list gives the top-level segments and the unmerged list
		// gives their sub-steps.
		if (isHierarchical) {
		    mergedManeuverList =
			generateHighLevelManeuvers(maneuverList);
		}
		
		// now generate the segments (including substeps)
		maneuverListSize = mergedManeuverList.size();
		
		segList = new RouteSegment[maneuverListSize];
		
		int subSegCounter;
		
		for (counter=0; counter < maneuverListSize; counter++) {
	    curStep = (ManeuverStep) mergedManeuverList.get(counter);
	    subSegList = null;
	    // combine maneuver and street name
	    maneuver = curStep.maneuver;
	    
	    segmentGeometry = null;
	    segmentEdgeIDs = null;
	    // Steps whose coordinates were lost (mergeCoordLists returns null if either list is null)
	    // or are empty get no geometry.
	    if (curStep.coordList != null && curStep.coordList.length > 0) {
		segmentGeometry = JSDOGeometry.createLinearLineString(
				curStep.coordList, 2, 0);
	    }
	    if (edgeList == true) {
		segmentEdgeIDs = curStep.edgeIDs.toString();
	    }
	    // For maneuver text M, name "Main St" and aux A the result is "M Main St (A)"; toward
	    // steps omit the name and add the TOWARD message followed by aux instead.
	    if (curStep.isToward == false) 
		maneuver = maneuver + " " + curStep.name;
	    if (curStep.aux != null) {
		if (curStep.isToward == true)
		    maneuver += " " + RoutingTextMessages.TOWARD[language] + " " + curStep.aux;
		else
		    maneuver = maneuver + " " + "(" + curStep.aux + ")";
	    }
	    
		// Throws RoutingEngineException for unknown units, like the route totals.
		distance = convertDistance(curStep.distance, distUnit);
		time = convertTime(curStep.time, timeUnit);
		
		if (isHierarchical) {
		// set up and collect sub steps
		// compute numSubSteps, go through sub steps
		if ((counter + 1) < mergedManeuverList.size()) 
		    nextStep = (ManeuverStep) mergedManeuverList.get(counter+1);
		else nextStep = null;
		
		// A top-level step owns the sub-steps whose startIndex lies in [its startIndex, next
		// step's startIndex); the last one runs to Integer.MAX_VALUE. With top-level starts 0 and
		// 5 and sub-step starts 0, 2, 5 and 7, the first gets 0 and 2 and the second gets 5 and 7.
		startIndex = curStep.startIndex;
		endIndex = nextStep == null ? Integer.MAX_VALUE : nextStep.startIndex;
		
		numSubSteps = 0;
		
		// The first pass only counts, to size the sub-segment array exactly.
		for (int i=0; i<maneuverList.size(); i++) {
		    j = ((ManeuverStep)maneuverList.get(i)).startIndex;
		    if (startIndex <= j && j < endIndex)
			numSubSteps++;
		}
		
		// add substeps
		subSegList = new RouteSegment[numSubSteps];
		subSegCounter = 0;
		
		for (int i=0; i<maneuverList.size(); i++)
		    {
			ManeuverStep subStep = (ManeuverStep) maneuverList.get(i);
			j = subStep.startIndex;
			if (startIndex <= j && j < endIndex) {
			    // Sub-step text follows the top-level rules. In the assignment below, the index
			    // subSegCounter++ is evaluated before the constructor arguments, so the number
			    // passed is already incremented and sub-steps are numbered from 1.
			    subManeuver = subStep.maneuver;
			    
			    if (subStep.isToward == false)
			    	subManeuver = subManeuver + " " + subStep.name;
			    if (subStep.aux != null) {
				if (subStep.isToward == true)
				    subManeuver = subManeuver + " " + RoutingTextMessages.TOWARD[language] + " "
					+ subStep.aux;
				else
				    subManeuver = subManeuver + " " + "(" + subStep.aux + ")";
			    }
			    // sub segments carry no geometry
			    subSegList[subSegCounter++] = 
				new RouteSegment(subSegCounter, subManeuver, 
					 convertDistance(subStep.distance, distUnit), 
					 convertTime(subStep.time, timeUnit), 
						 null);
			}
		    }
	    }
	    // segSeqNum, maneuver, distance, time, segGeom, edgeIDs, subSegList
	    segList[counter] = new RouteSegment(counter+1, maneuver, 
					distance, time, segmentGeometry, 
						segmentEdgeIDs, subSegList);
	}
	
	return segList;
    }

    /**
     * Walks the edges once and emits a step for each stretch of same-named road, plus an extra
     * step for each linked (ramp) sequence. The list is then merged according to the requested
     * detail level.
     */
    private ArrayList getManeuvers(Connection connection, 
				   ArrayDescriptor edgeListDesc,
				   String instructionDetail) 
    {
		ArrayList maneuverList = new ArrayList(edgeSegments.length);
		EdgeSegment curSegment, prevSegment, rampSegment;
		ManeuverStep curStep, prevStep;
		// attribute data from database
		String[] roadNameList = new String[edgeSegments.length];
		long[] linkIDList = new long[edgeSegments.length];
		String[] rIDList = new String[edgeSegments.length];
		
		String maneuver, prevName = null, linkName;
		String subStr;
		double distance, time;
		double[] coordsList;
		String directionOfSegment;
		
		int startIndex;
		
		// for handling exit/ramp case
		String rampRefExitNum, rampTextInstruction;
		boolean isExit;
		double rampDistance;
		double rampTime;
		
		double[] rampCoordsList;
		StringBuffer rampEdgeIDs;
		
		// for adding edgeID list to each maneuverStep
		StringBuffer edgeIDs;
				
		// Must come first: it fills the per-edge names, link IDs and ramp strings, and the
		// end-point coordinates the turn angles need.
		fillInEdgeSegmentInfoFromDatabase(connection, edgeListDesc,
						  roadNameList, linkIDList, rIDList);
		
		prevName = null;
		prevSegment = null;
		for (int i=0; i<edgeSegments.length; i++) 
		{	
		    curSegment = edgeSegments[i];
		    linkName = roadNameList[i];
		    
		    long linkID = linkIDList[i];
		    // get direction and turn direction and update name/aux
		    if (prevSegment == null) 
		    {
			// The first edge has no previous segment, so it always opens with the start-out
			// message.
			maneuver = RoutingTextMessages.START_OUT[language];
		    }
		    else if (curSegment.getLevel() == LOCAL_LINK_LEVEL) 
		    {
			// On a local road, coming off a ramp or a higher-level road reads as merging, a turn
			// under 15 degrees either way as staying on, and anything else as a turn chosen by
			// angle. prevName is set here because the first edge always creates a step.
			if (prevName.endsWith(RoutingTextMessages.RAMP[language]) == true||
			    prevSegment.getLevel() > LOCAL_LINK_LEVEL)
			    maneuver = RoutingTextMessages.MERGE_ONTO[language];
			else if (Math.abs(getAngleBetweenEdgeSegments(prevSegment, curSegment)) < 15)
			    maneuver = RoutingTextMessages.STAY_ON[language];
			else
			    maneuver = 
				getManeuverFromAngle(getAngleBetweenEdgeSegments(prevSegment, curSegment));
		    }
		    else 
		    {
			// Non-local roads are described purely by turn angle.
			maneuver = 
			    getManeuverFromAngle(getAngleBetweenEdgeSegments(prevSegment, curSegment));
		    }
		    
		    // get compass direction from x1y1 to dest x2y2
		    directionOfSegment = getDirectionOfEdgeSegment(curSegment);	
		
		    curStep = null;
		    distance = curSegment.getDistance();
		    time = curSegment.getTime();
	    
			coordsList = curSegment.getCoordsList();
		
	    // Sweep and combine following edges with the same name, as long as
	    // the current edge is not a linked segment and there is no sharp turn.
	    edgeIDs = new StringBuffer((new Long(curSegment.getEdgeID())).toString());

		// Absorbs the following edges while they share the name, the current edge has no link ID
		// and the turn is at most 135 degrees either way. Because linkID is refreshed from each
		// absorbed edge, the sweep stops right after taking in an edge that has a link ID.
		while (i < edgeSegments.length - 1 && 
		       linkName.equals(roadNameList[i+1]) && linkID == 0 &&
		       Math.abs(getAngleBetweenEdgeSegments(curSegment, edgeSegments[i+1]))<=135
		       ) 
	    {
		curSegment = edgeSegments[++i];
		linkID = linkIDList[i];
		distance += curSegment.getDistance();			    
		time += curSegment.getTime(); 
			// Shared end points are stored once; a null list on any edge makes the step's list
			// null.
			coordsList = mergeCoordLists(coordsList, curSegment.getCoordsList());
		mergeEdgeIDs(edgeIDs, curSegment.getEdgeID());
	    }
		
	    // A stay-on onto the same road as the previous step is folded into that step instead of
	    // producing a new instruction.
	    boolean appendToPrev = false;
	    // to handle the case of combining stay on consecutive segments
	    // if previous segment name equals current maneuver's name then
	    // merge
	    if (maneuver.startsWith(RoutingTextMessages.STAY_ON[language])&& 
		prevName != null &&
		linkName.equals(prevName)) 
	    {
		appendToPrev = true;
	    }
		
	    // to handle the name changes
	    if (maneuver.startsWith(RoutingTextMessages.STAY_ON[language]) && 
		prevName != null &&
		!linkName.equals(prevName)) 
	    {
		// On a name change, a ramp becomes a go-onto instruction; names with equal base names are
		// folded together; otherwise the text says the previous name becomes the new one.
		if (linkName.endsWith(RoutingTextMessages.RAMP[language])) 
		    maneuver = RoutingTextMessages.GO_ONTO[language];
		else {
		    String baseLinkName = getBaseName(linkName);
		    String basePrevName = getBaseName(prevName);
		    // if base name is same, appendToPrev = true
		    appendToPrev = baseLinkName.equals(basePrevName);
		    if (!appendToPrev)
			maneuver =  
			    prevName + " " + RoutingTextMessages.BECOMES[language];
		}
	    }
		
	    // to combine continuous segments if in the list...
	    if (appendToPrev == true && maneuverList.size() > 0) {
		// Folding adds distance, time, coordinates and edge IDs to the last step; prevName keeps
		// the earlier name.
		prevStep = (ManeuverStep) maneuverList.get(maneuverList.size()-1);
		prevStep.distance += distance;
		prevStep.time += time;

			prevStep.coordList = mergeCoordLists(prevStep.coordList, coordsList);

		mergeEdgeIDs(prevStep.edgeIDs, edgeIDs);
	    }
	    else {
		// The aux text "going <direction>" is shown in parentheses after the road name.
		subStr = RoutingTextMessages.GOING[language] + " " + directionOfSegment;
		
		curStep = new ManeuverStep(i, linkName, distance, 
						   time, maneuver, false, subStr, 
				   false, coordsList, edgeIDs);
		maneuverList.add(curStep);
		prevName = linkName;
	    }
	    
	    // in the case of linked segments, also add linked segment and
	    // modify maneuver for following segments
	    if (linkID != 0) 
	    {
		// Edge i carries a link ID; the edges after it up to the linked edge, then any following
		// edges with the same name, form the ramp step. Edge i itself stays in the main step.
		startIndex = i;
		// so we get the linked segment info
		rampSegment = edgeSegments[i];
		linkName = roadNameList[i];
		
		rampRefExitNum = rIDList[i];
		
		rampDistance = 0;
		rampTime = 0;
		// Starting empty lets mergeCoordLists copy the first ramp edge's list whole.
		rampCoordsList = new double[0]; 
		rampEdgeIDs = new StringBuffer("");
		
		// The edge whose ID equals linkID is included, because the check runs before advancing;
		// the walk also stops before an edge that carries its own link ID.
		while (i < edgeSegments.length-1 &&
		       rampSegment.getEdgeID() != linkID && 
		       linkIDList[i+1] == 0) 
		    {
			rampSegment = edgeSegments[++i];
			rampDistance += rampSegment.getDistance();
			rampTime += rampSegment.getTime();			
			rampCoordsList = mergeCoordLists(rampCoordsList, 
							 rampSegment.getCoordsList());
			rampEdgeIDs.append(rampSegment.getEdgeID());
			rampEdgeIDs.append(", ");
		    }
		
		// Name of the edge where the first walk stopped; same-named edges after it are added to
		// the ramp step too.
		String lastName = roadNameList[i];

		while (i < edgeSegments.length-1 && 
		       lastName.equals(roadNameList[i+1]) && 
		       linkIDList[i+1] == 0)
		    {
			rampSegment = edgeSegments[++i];
			rampDistance += rampSegment.getDistance();
			rampTime += rampSegment.getTime();			
			rampCoordsList = mergeCoordLists(rampCoordsList, 
							 rampSegment.getCoordsList());
			rampEdgeIDs.append(rampSegment.getEdgeID());
			rampEdgeIDs.append(", ");
		    }
		
		// deletes last ", " characters
		if (rampEdgeIDs.length() > 2) {
		    rampEdgeIDs.setLength(rampEdgeIDs.length()-2);
		}
		
		// parse out ramp name, exit number and toward name
		StringTokenizer rtStr = 
		    new StringTokenizer(rampRefExitNum, ":", true);
		// The string has the form "ramp:exit:toward", and the tokenizer returns each ":" as a
		// token, so an empty field shows up as a bare ":". "A:12:B" gives ramp A, exit 12 and
		// toward B, while "::B" gives only toward B.
		String rampName = rtStr.nextToken();
		
		if (rampName.equals(":")) rampName = null;
		else rtStr.nextToken();
		
		String exitNum = rtStr.nextToken();
		
		if (exitNum.equals(":")) exitNum = null;
		else rtStr.nextToken();
		
		String towardOf = null;
		if (rtStr.hasMoreTokens())
		    towardOf = rtStr.nextToken();
                
                // With all three fields empty, i is rewound so the walked edges are processed
                // again as ordinary edges from startIndex + 1.
                if (rampName == null && exitNum == null && towardOf == null)
                {
		    // nothing to add for the linked segment
		    i = startIndex;
                }
                else
                {
		    // It is shown as a ramp when it has an exit number and the preceding main step's
		    // accumulated distance is at most 5, or when the linked edge's name differs from where
		    // the ramp walk ended; otherwise it is a continue-on instruction.
		    isExit = exitNum != null;
		    String stepName = linkName;
			    
		    if ((isExit && !(distance > 5)) || !linkName.equals(lastName))
		    {
			//ensure rampname has ramp at end
			if (rampName==null) rampName = RoutingTextMessages.RAMP[language]; 
			else if (rampName.endsWith(RoutingTextMessages.RAMP[language])==false) 
			    rampName+= " " + RoutingTextMessages.RAMP[language];
			
			if (isExit)
			{
			    // An exit number takes precedence over the ramp name in the instruction text.
			    rampTextInstruction = RoutingTextMessages.TAKE[language] + " " + 
				RoutingTextMessages.EXIT[language] + " " +
				exitNum;
			}
		    else 
			{
			    rampTextInstruction = RoutingTextMessages.TAKE[language] + " " + rampName;
			}			
			stepName = rampName;		    
		    }
		    else // i.e. treat as maneuver instruction
		    {                        
			rampTextInstruction = RoutingTextMessages.CONTINUE_ON[language];
		    }

		    // A toward value makes the step a toward step, so its text gets "toward" plus that
		    // value instead of the road name.
		    maneuverList.add(new ManeuverStep(i, stepName, rampDistance, rampTime, 
						   rampTextInstruction, isExit, towardOf,
						   towardOf != null,
							rampCoordsList, rampEdgeIDs));

		    // The next turn angle is then measured from the last ramp edge, and the next name
		    // comparison uses the ramp step's name.
		    curSegment = edgeSegments[i];                                            
		    prevName = stepName;
                }
	    }
	    prevSegment = curSegment;
		}
	
	// Detail "medium" or "low" adds angle-based merging; other values use only the name rules.
	return mergeLowLevelManeuvers(maneuverList, instructionDetail);
    }
	
    /**
     * get_edge_info returns road names (parameter 1), link IDs (3), ramp strings (4), eight
     * end-point coordinates per edge (5) and the edge IDs in returned order (6). Every result is
     * written at the segment position found through the ID map.
     */
    private void fillInEdgeSegmentInfoFromDatabase(Connection connection, 
					   ArrayDescriptor edgeListDesc,
					   String[] roadNameList,
					   long[] linkIDList,
					   String[] rIDList) 
    {
		java.sql.CallableStatement stmt = null;
		Map indexMap = new HashMap();
        long[] tmpLinkIDArray = new long[edgeSegments.length];
        
        try {
            stmt = connection.prepareCall("{ ? = call SDO_ROUTER_PARTITION.get_edge_info(?, ?, ?, ?, ?) } ");
            
            NUMBER[] tmpEdgeList = new NUMBER[edgeSegments.length];
            for (int i=0; i<edgeSegments.length; i++) {
                tmpEdgeList[i] = new NUMBER(edgeSegments[i].getEdgeID());
                indexMap.put(edgeSegments[i].getEdgeID(), i);
            }
            ARRAY tmpEdgeArray = new ARRAY(edgeListDesc, connection, tmpEdgeList);
            
            stmt.registerOutParameter(1, Types.ARRAY, "MDSYS.STRING_ARRAY");
            stmt.registerOutParameter(3, Types.ARRAY, "MDSYS.SDO_LIST_TYPE");
            stmt.registerOutParameter(4, Types.ARRAY, "MDSYS.STRING_ARRAY");
            stmt.registerOutParameter(5, Types.ARRAY, "MDSYS.SDO_LIST_TYPE");
            stmt.registerOutParameter(6, Types.ARRAY, "MDSYS.SDO_LIST_TYPE");
            
            stmt.setObject(2, tmpEdgeArray);
            
            stmt.executeUpdate();
            
            // edge IDs in the order the results are returned
            ARRAY array5 = JDBCUtil.safeCastARRAY(stmt.getArray(6));
            // This order applies to all returned arrays, so it is read first.
            Datum[] tmpLinkIDList = array5.getOracleArray();
            for (int i=0; i<edgeSegments.length; i++) {
                tmpLinkIDArray[i]= ((NUMBER)tmpLinkIDList[i]).longValue();
            }
            
            // segment end coordinates, eight values per edge
            ARRAY array3 = JDBCUtil.safeCastARRAY(stmt.getArray(5));
            
            Datum[] data = array3.getOracleArray();
            
            int index;
            int counter = 0;
    	// counter advances by eight per edge, so array 5 must hold 8 values for each edge in
    	// returned order.
    	for (int i=0; i<edgeSegments.length; i++) {
    	    index = ((Integer)indexMap.get(tmpLinkIDArray[i])).intValue();
    	    edgeSegments[index].setSegmentCoords(
    	    		((NUMBER)data[counter++]).floatValue(), 
    	    		((NUMBER)data[counter++]).floatValue(), 
    	    		((NUMBER)data[counter++]).floatValue(), 
    	    		((NUMBER)data[counter++]).floatValue(),
    	    		((NUMBER)data[counter++]).floatValue(), 
    	    		((NUMBER)data[counter++]).floatValue(), 
    	    		((NUMBER)data[counter++]).floatValue(), 
    	    		((NUMBER)data[counter++]).floatValue());
    	}
            
            ARRAY array1 = JDBCUtil.safeCastARRAY(stmt.getArray(1));
            data = array1.getOracleArray(); 
            // A null database name is replaced by the unknown-road message, so every name is
            // non-null for the equals calls in getManeuvers.
            for (int i=0; i<edgeSegments.length; i++) {
                index = ((Integer)indexMap.get(tmpLinkIDArray[i])).intValue();
                // use CHAR.stringValue() method rather than DATUM method...
                if (data[i] != null) roadNameList[index] = ((CHAR)data[i]).stringValue();
                // added to handle unnamed road
                if (roadNameList[index] == null) roadNameList[index] = RoutingTextMessages.UNKNOWN_ROAD[language];
            }
            
            ARRAY array2 = JDBCUtil.safeCastARRAY(stmt.getArray(3));
        data = array2.getOracleArray();
            for (int i=0; i<edgeSegments.length; i++) {
        	index = ((Integer)indexMap.get(tmpLinkIDArray[i])).intValue();
		linkIDList[index] = ((NUMBER)data[i]).longValue();
    	}
    	
            // A null ramp string leaves the entry null.
            ARRAY array4 = JDBCUtil.safeCastARRAY(stmt.getArray(4));
            data = array4.getOracleArray();
            for (int i=0; i<edgeSegments.length; i++) {
                index = ((Integer)indexMap.get(tmpLinkIDArray[i])).intValue();
                // use CHAR.stringValue() method rather than DATUM method...
                if (data[i] != null) rIDList[index] = ((CHAR)data[i]).stringValue();
            }
            
		} catch (SQLException exc) {
			// Both SQL and other failures are rethrown as REE-0108 with the driver message.
			throw new RoutingEngineException("[REE-0108: " +
				"SQL Exception caught while trying to call " + 
				"SDO_ROUTER_PARTITION.get_edge_info: [" + exc.getMessage() + "]]");
		} catch (Exception e) {
			throw new RoutingEngineException("[REE-0108: " +
				"JDBC Exception caught while trying to call " + 
				"SDO_ROUTER_PARTITION.get_edge_info: [" + e.getMessage() + "]]");
		} finally {
		    // Close errors, and the null stmt left by a failed prepareCall, are ignored.
		    try {
		    	stmt.close();
		    }
		    catch (Exception exc) {
				
		    }
		}
    }
	
    // this procedure runs through the existing manuevers in the list
    // and extracts higher-level maneuvers
    private ArrayList generateHighLevelManeuvers(ArrayList maneuverList) {
	// Each grouped step absorbs the next steps while the next name is not freeway-like or contains
	// RAMP, or is freeway-like with the same base name as the last grouped step. The step that
	// stops the group is absorbed too, and its name labels the group. [Main St, Elm St, I-5, I-5
	// N] gives go-onto I-5 (first three) and go-onto I-5 N.
	ArrayList mergedManeuverList = null;
	ManeuverStep curStepState;
	ManeuverStep nextCurrentStepState;
	double distance, time;
	StringBuffer edgeIDs;
	double[] coordsList;
	
	int maneuverListSize;
	boolean canCombine;
	
	String curStreet;
			
	if (maneuverList == null || maneuverList.size() <= 0) return null;
	maneuverListSize = maneuverList.size();
	mergedManeuverList = new ArrayList((maneuverListSize/2) + 1);
	
	for (int x=0; x < maneuverListSize; x++) {
	    curStepState = (ManeuverStep)maneuverList.get(x);
	    
	    distance = curStepState.distance;
	    time = curStepState.time;
	    curStreet = curStepState.name;
	    coordsList = curStepState.coordList;
	    // This is the first step's own StringBuffer, so appending also changes that step in the
	    // original list.
	    edgeIDs = curStepState.edgeIDs;
	    
	    // sweep and combine maneuvers/streets...
	    while (x < maneuverListSize)
	    {
		// get next curStep state
		if ((x + 1) < maneuverList.size())
		{
		    nextCurrentStepState = (ManeuverStep) maneuverList.get(x+1);
		}
		else { 
		    nextCurrentStepState = null;
		}
		
		if (nextCurrentStepState == null)
		{
		    canCombine = false;
		}
		else if ((nextCurrentStepState.name.indexOf("I-") < 0
		     && nextCurrentStepState.name.indexOf("US-") < 0
		     && nextCurrentStepState.name.indexOf("TPKE") < 0
		     && nextCurrentStepState.name.indexOf("EXPY") < 0
		     && nextCurrentStepState.name.indexOf("THWY") < 0	
		     )
		    || nextCurrentStepState.name.indexOf("RAMP") >= 0) 
		{
		    canCombine = true;
		}
		else if (mergedManeuverList.size() > 0)
		{
		    // a freeway step is combined only when it continues the last combined step
		    ManeuverStep lastCombinedStep = (ManeuverStep) 
			mergedManeuverList.get(mergedManeuverList.size()-1);
		    canCombine = getBaseName(lastCombinedStep.name).equals(
			getBaseName(nextCurrentStepState.name));
		}
		else
		{
		    canCombine = false;
		}
		
		// The next step is added before canCombine is tested, which is how the stopping step ends
		// up inside the group.
		if (nextCurrentStepState != null)
		{
		    time += nextCurrentStepState.time;
		    distance += nextCurrentStepState.distance;
		    curStreet = nextCurrentStepState.name;
		    coordsList = 
			mergeCoordLists(coordsList, nextCurrentStepState.coordList);
		    
		    mergeEdgeIDs(edgeIDs, nextCurrentStepState.edgeIDs);			    
		}
		
		x++;
		
		// update combined step, until we cannot combine any more
		if (!canCombine) {
		    curStepState = new ManeuverStep(curStepState.startIndex, curStreet, distance, time, 
				       RoutingTextMessages.GO_ONTO[language], 
						   false, 
					(nextCurrentStepState == null) 
					? null : nextCurrentStepState.aux,
					(nextCurrentStepState == null) 
					? false : nextCurrentStepState.isToward,
						   coordsList,
						   edgeIDs);
		    break;
		}
	    }
	    
	    mergedManeuverList.add(curStepState);
	}
	return mergedManeuverList;
    }
	
	
    /**
     * Lists of 0 or 1 steps come back as given. Otherwise each step absorbs following steps until
     * an exit or a step no rule allows, and absorbed steps change the step objects of the input
     * list in place.
     */
    private ArrayList mergeLowLevelManeuvers(ArrayList maneuverList, String detail)
    {
	ArrayList mergedManeuverList;
	ManeuverStep curStepState;
	ManeuverStep nextCurrentStepState;
	int maneuverListSize;
	boolean canCombine;
		
		if (maneuverList == null || maneuverList.size() <= 1) 
			return maneuverList;
	
		maneuverListSize = maneuverList.size();
		mergedManeuverList = new ArrayList(maneuverListSize);
		
		for (int x=0; x < maneuverListSize; x++) {
	    curStepState = (ManeuverStep)maneuverList.get(x);
	    
	    // sweep and combine maneuvers/streets...
	    while (x < maneuverListSize) {
		// get next curStep state
		if ((x + 1) < maneuverList.size())
		{
		    nextCurrentStepState = (ManeuverStep) maneuverList.get(x+1);
		}
		else nextCurrentStepState = null;

		canCombine = false;
		// stop at an exit
		if (nextCurrentStepState == null || nextCurrentStepState.isExit) {
		    break;
		}
		
		// Medium detail folds straight-ahead steps whose names match exactly; low detail also
		// folds slight turns, comparing base names.
		if (detail.equals("medium") && 
		    nextCurrentStepState.maneuver.startsWith(
				RoutingTextMessages.STAY_STRAIGHT[language]))
		    canCombine = mergeNames(curStepState, nextCurrentStepState, true);
		else if (detail.equals("low") && 
			 (nextCurrentStepState.maneuver.startsWith(RoutingTextMessages.STAY_STRAIGHT[language]) ||
			  nextCurrentStepState.maneuver.startsWith(RoutingTextMessages.TURN_SLT_LEFT[language]) ||
			  nextCurrentStepState.maneuver.startsWith(RoutingTextMessages.TURN_SLT_RIGHT[language])))
		    canCombine = mergeNames(curStepState, nextCurrentStepState, false);
		
		// A stay-on or continue-on step absorbs a next step of identical name.
		if (!canCombine)
		    canCombine = (curStepState.maneuver.startsWith(RoutingTextMessages.STAY_ON[language]) ||
				  curStepState.maneuver.startsWith(RoutingTextMessages.CONTINUE_ON[language])) &&
				 curStepState.name.equals(nextCurrentStepState.name);
		
		// Equal base names merge unless the next step is a U-turn.
		if (!canCombine)
		    canCombine = getBaseName(curStepState.name).equals(getBaseName(nextCurrentStepState.name)) &&
				 !nextCurrentStepState.maneuver.startsWith(RoutingTextMessages.MAKE_U_TURN[language]);
		
		// For a name change between '/'-separated alias lists, any common alias among the first
		// eight of each is enough to merge.
		if (!canCombine && nextCurrentStepState.maneuver != null &&
		    nextCurrentStepState.maneuver.endsWith(RoutingTextMessages.BECOMES[language]) &&
		    (curStepState.name.indexOf('/') > 0 || nextCurrentStepState.name.indexOf('/') > 0))
		{
			// to handle the scenario of x/y/z BECOMES z/y/x, we need to check aliases against each other
			String[] nameArr1 = new String[8]; // 8 is maximum names
			String[] nameArr2 = new String[8]; // 8 is maximum names
			StringTokenizer st1 = new StringTokenizer(curStepState.name, "/");
			for (int j=0; j<8 && st1.hasMoreTokens(); j++)
			    nameArr1[j] = st1.nextToken();
			StringTokenizer st2 = new StringTokenizer(nextCurrentStepState.name, "/");
			for (int j=0; j<8 && st2.hasMoreTokens(); j++)
			    nameArr2[j] = st2.nextToken();
			for (int first=0; first<8 && canCombine == false; first++)
			    for (int second=0; second<8 && canCombine == false; second++)
				if (nameArr1[first] != null && nameArr2[second] != null && nameArr1[first].equals(nameArr2[second]))
				    canCombine = true;
		}
		
		if (!canCombine) {
		    break;
		}
		
		// update combined step
		if (!curStepState.name.equals(nextCurrentStepState.name)) {
		    // to handle a change in street name
		    curStepState.name = getBaseName(curStepState.name);
		}
		curStepState.time += nextCurrentStepState.time;
		curStepState.distance += nextCurrentStepState.distance;
		curStepState.coordList = mergeCoordLists(curStepState.coordList, nextCurrentStepState.coordList);
		mergeEdgeIDs(curStepState.edgeIDs, nextCurrentStepState.edgeIDs);			    
		x++;
	    }
	    
	    mergedManeuverList.add(curStepState);
	}
	return mergedManeuverList;
    }
    
    /**
     * Walks both '/'-separated lists like a merge of two sorted lists, so shared names are found
     * reliably when both are in ascending order. Names of step1 with no match are dropped, and
     * both steps get the kept names. "A/B/C" with "B/C" gives "B/C"; with no match, both names
     * stay unchanged.
     */
    private boolean mergeNames(ManeuverStep step1, ManeuverStep step2, 
				boolean requireExactMatch)
    {
	boolean canCombine = false;
	String[] tmpArr1 = step1.name.split("/");
	String[] tmpArr2 = step2.name.split("/");
	int i = 0;
	int j = 0;
	int comparisonResult;
	
	while (i < tmpArr1.length) {
	    if (requireExactMatch == true) {
		comparisonResult = tmpArr1[i].compareTo(tmpArr2[j]);
	    }
	    else {
		comparisonResult = getBaseName(tmpArr1[i]).compareTo(
			getBaseName(tmpArr2[j]));
	    }
	    if (comparisonResult == 0) {
		i++;
		j++;
		canCombine = true;
	    }								
	    else if (comparisonResult > 0) { // not found in array2
		j++;
	    }
	    else { // not found in array1
		tmpArr1[i++] = null;
	    }
	    
	    // Once the second list is used up, nothing left in the first list can match.
	    if (j == tmpArr2.length) {
		while (i < tmpArr1.length) 
		    tmpArr1[i++] = null; //clean up remaining elements
	    }
	}
	
	if (canCombine == true) {
	    StringBuffer name = new StringBuffer("");
	    for (i=0; i<tmpArr1.length; i++) {
		if (tmpArr1[i] != null) {
		    if (name.length() > 0) name.append("/");
		    name.append(tmpArr1[i]);
		}
	    }
	    step1.name = name.toString();
	    step2.name = step1.name;
	}
	
	return canCombine;
    }
    
    /**
     * Returns null if either list is null. [0,0,1,1] plus [1,1,2,2] gives [0,0,1,1,2,2], and an
     * empty first list yields a copy of the second.
     */
    private double[] mergeCoordLists(double[] coordList1, double[] coordList2) {
	int coordsLength1;
	int coordsLength2;
	
	if (coordList1 == null || coordList2 == null) 
	    return null;
	
	coordsLength1 = coordList1.length;
	coordsLength2 = coordList2.length;
	
	int startARRindex = 0;
	
	// if the last point of the first list equals the first point of the
	// second list, the shared point is added only once
	if (coordsLength1 > 0 && coordsLength2 > 0) {
	    // Exact equality of the last x,y of the first list with the first x,y of the second
	    // decides whether the shared point is skipped.
	    if (coordList1[coordsLength1-2] == coordList2[0] && coordList1[coordsLength1-1] == coordList2[1]) {
                startARRindex = 2;
	    }
	}
	
	double[] tmpCoordsList = new double[coordsLength1 + 
			     coordsLength2 - startARRindex];
	
	int k=0;
	
	for (int i=0; i<coordsLength1; i++) {
	    tmpCoordsList[k++] = coordList1[i];
	}
	
	for (int i=startARRindex; i<coordsLength2; i++) {
	    tmpCoordsList[k++] = coordList2[i];
	}
	
	return tmpCoordsList;
	
    }
    
    private void mergeEdgeIDs(StringBuffer edgeIDs1, long anID) 
    {
	// "1, 2" plus 3 gives "1, 2, 3"; an empty buffer gets no separator.
	if (edgeIDs1.length() > 0) edgeIDs1.append(", ");
	edgeIDs1.append(anID);
    }
    private void mergeEdgeIDs(StringBuffer edgeIDs1, StringBuffer edgeIDs2) 
    {
	// The separator is added only when both sides are non-empty: "" plus "3" gives "3".
	if (edgeIDs1.length() > 0 && edgeIDs2.length() > 0) 
	    edgeIDs1.append(", ");
	if (edgeIDs2.length() > 0) edgeIDs1.append(edgeIDs2);
    }
    
    //Simplification process: simplifies the highway part and joins it with head and tail
    private JGeometry simplifyRouteGeometry(JGeometry originalGeo, JGeometry head, JGeometry mid, 
    		JGeometry tail, int dimensions, int SRID) throws Exception,RoutingEngineException
    {
		// The threshold scales with the map span of the zoom level chosen from the size of the
		// highway part's bounding box.
		double span;
		double maxspanSq;
		double threshold;
		double MBRlength, MBRwidth, maxMBRSide;
		double tolerance = 0.00001;
		JGeometry simplifiedGeo;
		 
		// Without a highway part, the unsimplified route is returned.
		if (mid == null) {
		    log.debug("Highway geometry is null; route geometry is not simplified");
		    return originalGeo;
		}

			double extent[] = mid.getMBR();
		if (extent != null && extent.length >=4) {
		
			double mbr_x1 = extent[0]; 
		    double mbr_y1 = extent[1]; 
		    double mbr_x2 = extent[2]; 
		    double mbr_y2 = extent[3]; 
			
			// A horizontal and a vertical side of the bounding box become lines so their lengths
			// can be measured; only the longer one is used.
			double[] coordsToGetXLength = {mbr_x1, mbr_y1, mbr_x2, mbr_y1};
			double[] coordsToGetYLength = {mbr_x1, mbr_y1, mbr_x1, mbr_y2};
			
			//to calculate length and width of MBR
			JGeometry objToGetXLength = JGeometry.createLinearLineString(coordsToGetXLength, 2, 8307); 
			MBRlength = JGeometry.createLinearLineString(coordsToGetYLength, 2, 8307).length(tolerance);
            MBRwidth  = objToGetXLength.length(tolerance);
			maxMBRSide = MBRlength > MBRwidth ? MBRlength : MBRwidth;
			
			// pick the deepest zoom level whose map span still covers the MBR
			int zoomLevel = 0;
			// Scans from the deepest zoom level upward and stops at the first whose span times 600
			// covers the longer side. A side of 100000 skips 152 (91200) and picks index 8, span
			// 305. If none covers it, index 0 is used.
			for (int k = mapSpans.length - 1; k >= 0; k--) {
				if (mapSpans[k] * mapSpans[k] * 360000 >= maxMBRSide * maxMBRSide) {
					zoomLevel = k;
					break;
				}
			}
			
			originalGeo.length(tolerance);
			maxspanSq = mapSpans[zoomLevel] * mapSpans[zoomLevel] * 360000;
			span = mapSpans[zoomLevel];
			log.finest("Zoom level index, Span of map at this level, zoom level : " + zoomLevel + ", " + maxspanSq + ", " + span);
			// For span 305 the threshold is 1000 / 78271 * 305, about 3.9.
			threshold = 1000.0 / 78271.0 * span;
			log.debug("Threshold for route geometry simplification = " + threshold);
			simplifiedGeo = mid.simplify(threshold);
										
			// If simplify returns null, the original geometry is kept.
			if (simplifiedGeo == null) {
				log.debug("Highway geometry could not be simplified; route geom is not simplified");
				return originalGeo;
			} 

			//Concatenating the simplified highway geom with the head and tail coordinates
			double[] headCoords = head.getOrdinatesArray();
			double[] midCoords = simplifiedGeo.getOrdinatesArray();
			double[] tailCoords = tail.getOrdinatesArray();
			// Head and tail overlap the unsimplified middle at their boundary points, so the
			// concatenation can repeat those points.
			double[] concatenatedCoords = new double[headCoords.length + midCoords.length + tailCoords.length];
							
			System.arraycopy(headCoords,0,concatenatedCoords,0,headCoords.length);
			System.arraycopy(midCoords,0,concatenatedCoords,headCoords.length,midCoords.length);
			System.arraycopy(tailCoords,0,concatenatedCoords,headCoords.length+midCoords.length,tailCoords.length);
			
			JGeometry concatenatedGeo = JGeometry.createLinearLineString(concatenatedCoords, dimensions, SRID);
					
			log.debug("Simplification : Highway geometry simplified from " + mid.getOrdinatesArray().length
						+ " to " + midCoords.length );
			log.debug("Simplification : Route geometry with "+ originalGeo.getOrdinatesArray().length
						+ " ordnates changed to geometry with " + concatenatedGeo.getOrdinatesArray().length );
			log.debug("Simplification : Length of route has changed from " + originalGeo.length(tolerance)
						+ "m to " + concatenatedGeo.length(tolerance) + "m ");
					
			return concatenatedGeo;
		}
		
		// A missing or short bounding box leaves the route unsimplified.
		log.info("MBR of route geometry MBR could not be computed : Route geometry is not simplified");
		return originalGeo;
    }

}
