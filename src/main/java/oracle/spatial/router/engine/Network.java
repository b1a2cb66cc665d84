/*
 * Wraps one routing network stored in the database, along with the readers for its optional user
 * data. The constructor sizes a partition cache from the largest per-partition node count,
 * configures cached network IO, and registers one user data reader per category index. computeLoci
 * turns geocoded addresses into one or two PointOnNet candidates per location. It decides using
 * each edge's divider value, the driving side, or, when the geocoder edge is absent, a
 * nearest-edge spatial query. validateLoci then uses the constructor's NetworkAnalyst to check
 * that each locus reaches, or is reached from, enough highway-level nodes. It moves failing loci
 * to a nearby node and rewrites the matching address entry. The nested goal filters treat highway
 * nodes as goals and skip nodes already reachable from an earlier goal.
 */
package oracle.spatial.router.engine;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.apps.traffic.TemporalUserDataIOVersion3;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CachedNetworkIO;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.LODGoalNode;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLightSubPath;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.OrderedLongSet;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.UserDataImpl;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.network.lod.config.LODConfig;
import oracle.spatial.router.ndm.CountryBorderUserDataIO;
import oracle.spatial.router.ndm.FerryEdgeUserDataIO;
import oracle.spatial.router.ndm.ReachableNodeDepthConstraint;
import oracle.spatial.router.ndm.RouterNodeUserData;
import oracle.spatial.router.ndm.RouterPartitionBlobTranslator;
import oracle.spatial.router.ndm.RouterPartitionBlobTranslator10g;
import oracle.spatial.router.ndm.RouterPartitionBlobTranslator11gR2;
import oracle.spatial.router.ndm.ShortestLinkCostCalculator;
import oracle.spatial.router.ndm.TimezoneUserDataIO;
import oracle.spatial.router.ndm.TruckingUserDataIO;
import oracle.spatial.router.ndm.TurnRestrictionUserDataIO;
import oracle.spatial.router.util.RouterDataSource;
import oracle.spatial.router.util.RouterTimeZone;
import oracle.spatial.router.util.RouterUtility;
import oracle.spatial.router.util.RouterVersion;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

/**
 * Driving-side properties and timezone info are static, so all instances share them, and each
 * constructor call replaces the shared timezone info.
 */
public class Network {

    private static Logger log = Logger.getLogger("oracle.spatial.router.engine.Network");

    /**
     * Link levels used by the analyst calls and by the caching policy XML: 1 is the local level
     * and 2 is the highway level.
     */
    private static final int LOCAL_LINK_LEVEL = 1;
    private static final int HIGHWAY_LINK_LEVEL = 2;

    private NetworkAnalyst networkAnalyst;
    private CachedNetworkIO networkIO;
    private String networkName;
    private RouterVersion routerVersion;
    private RouterDataSource routerDataSource;
    /**
     * Indexed by the USER_DATA_CATEGORY_* constants, with slot 0 holding the base network user
     * data; a slot stays null when its data is not present in the database.
     */
    private LODUserDataIO[] networkUDIOs = new LODUserDataIO[USER_DATA_CATEGORY_COUNT];

    /**
     * The list of properties denoting the driving side for different countries
     */
     private static Properties drivingSideProp = loadDrivingSideProperties();
     
    /** 
     * The RouterTimeZone object to derive timezone related information
     */
     private static RouterTimeZone timeZoneInfo = null;

    /**
     * Index of the X coordinate in the node user data
     */
     private static final int xCoordIndex = 0;
     
    /**
     * Index of the Y coordinate in the node user data
     */
     private static final int yCoordIndex = 1;

    /**
     * Traffic pattern choices; MIN and MAX bound the valid range and the default is the
     * weekday/weekend choice.
     */
    public static final int TRAFFIC_PATTERN_CHOICE_WEEKDAY_WEEKEND = 0;
    public static final int TRAFFIC_PATTERN_CHOICE_WEEK = 1;
    
    public static final int TRAFFIC_PATTERN_MIN = TRAFFIC_PATTERN_CHOICE_WEEKDAY_WEEKEND;
    public static final int TRAFFIC_PATTERN_MAX = TRAFFIC_PATTERN_CHOICE_WEEK;
    public static final int TRAFFIC_PATTERN_DEFAULT = TRAFFIC_PATTERN_CHOICE_WEEKDAY_WEEKEND;

    /**
     * Temporal sampling ids; MIN and MAX bound the valid range and the default is id 2.
     */
    public static final short TRAFFIC_SAMPLING_SAMPLING_ID_96 = 1;
    public static final short TRAFFIC_SAMPLING_SAMPLING_ID_24 = 2;

    public static final short TRAFFIC_SAMPLING_ID_MIN = TRAFFIC_SAMPLING_SAMPLING_ID_96; 
    public static final short TRAFFIC_SAMPLING_ID_MAX = TRAFFIC_SAMPLING_SAMPLING_ID_24; 
    public static final short TRAFFIC_SAMPLING_ID_DEFAULT = TRAFFIC_SAMPLING_SAMPLING_ID_24; 

    public static final int TRAFFIC_SAMPLING_INTERVAL_DEFAULT = 2;

    public static final float TRAFFIC_CONVERSION_FACTOR_DEFAULT = 1.0f;

    /*
     * Start of external user data category IDs
     */
    public static final int USER_DATA_CATEGORY_TRUCKING = 1;
    /**
     * Category ids are also array indexes into networkUDIOs, so each must be at least 1 and below
     * USER_DATA_CATEGORY_COUNT; index 0 is reserved for the base user data.
     */
    public static final int USER_DATA_CATEGORY_TURN_RESTRICTIONS = 2;
    public static final int USER_DATA_CATEGORY_TIMEZONE_DATA = 3;
    public static final int USER_DATA_CATEGORY_TEMPORAL = 4;
    public static final int USER_DATA_CATEGORY_COUNTRY_BORDERS = 5;
    public static final int USER_DATA_CATEGORY_FERRY_EDGES = 6;
    public static final int USER_DATA_CATEGORY_COUNT = 7;
    /*
     * End of external user data category IDs
     */

    public Network(RouterDataSource routerDataSource, String networkName, int partitionCacheSizeLimit, short temporalSamplingId, short timeInterval) throws Exception
    {
        Connection connection = null;
        ResultSet rs = null;
        Statement stmt = null;
        int maxNodes = 0;
        // The nested aggregate counts nodes per partition and then takes the largest count,
        // returning a single row.
        String partitionNodesQuery = "SELECT MAX(COUNT(node_id)) FROM node GROUP BY partition_id";

        try
        {
            this.routerDataSource = routerDataSource;

            connection = routerDataSource.getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery(partitionNodesQuery);
            while (rs.next())
            {
                  // The local-level cache may hold as many nodes as partitionCacheSizeLimit of the
                  // largest partitions; for example, 5000 nodes times a limit of 3 gives 15000.
                  // The product is computed in int.
                  maxNodes = rs.getInt(1)*partitionCacheSizeLimit;
            }
        }
        catch (SQLException e)
        {
            // On success the connection is deliberately kept open, because RouterTimeZone reads
            // through it below before it is closed.
            RouterUtility.closeConnection(connection);
            throw new RoutingEngineException("[REE-0113: SQLException caught while trying to query database for partition node count: [" + e.getMessage() + "]]");
        }
        finally
        {
            RouterUtility.closeResultSet(rs);
            RouterUtility.closeStatement(stmt);
        }

	routerVersion = new RouterVersion(routerDataSource);

	ConfigManager configManager = LODNetworkManager.getConfigManager();

        log.debug("Network Name: "+networkName);
        // The caching policies must be set on this shared config before getCachedNetworkIO creates
        // the network IO below, or the new IO would not pick them up.
        LODConfig config = configManager.getConfig(networkName);

        // Level 1 is bounded by maxNodes with LRU flushing; level 2 has no practical bound
        // (Integer.MAX_VALUE) and keeps partition 0 resident.
        String cachingPolicies = "      <cachingPolicy linkLevel=\"1\">\n"+
        			 "        <maxNodes>"+maxNodes+"</maxNodes>\n"+
        			 "        <residentPartitions></residentPartitions>\n"+
        			 "        <flushRule>\n"+
        			 "          <className>oracle.spatial.network.lod.LRUCachingHandler</className>\n"+
        			 "          <parameters></parameters>\n"+
        			 "        </flushRule>\n"+
        			 "      </cachingPolicy>\n"+
        			 "      <cachingPolicy linkLevel=\"2\">\n"+
        			 "        <maxNodes>"+Integer.MAX_VALUE+"</maxNodes>\n"+
        			 "        <residentPartitions>0</residentPartitions>\n"+
        			 "        <flushRule>\n"+
        			 "          <className>oracle.spatial.network.lod.LRUCachingHandler</className>\n"+
        			 "          <parameters></parameters>\n"+
        			 "        </flushRule>\n"+
        			 "      </cachingPolicy>\n";

        config.getNetworkIOConfig().setCachingPolicies(cachingPolicies);

	RouterPartitionBlobTranslator partitionBlobTranslator = null;
	// The partition blob format depends on the database release, so the translator is chosen from
	// routerVersion.
	if (routerVersion.is10g())
		partitionBlobTranslator = new RouterPartitionBlobTranslator10g();
	else
		partitionBlobTranslator = new RouterPartitionBlobTranslator11gR2();

        try
        {
            DbDataSource dbDataSource = new DbDataSource(routerDataSource.getDataSource());

            TimezoneUserDataIO timezoneUDIO = null;

            TemporalUserDataIOVersion3 temporalUserDataIO = null;

            TruckingUserDataIO truckingUserDataIO = null;

            TurnRestrictionUserDataIO turnRestrictionUserDataIO = null;

            FerryEdgeUserDataIO ferryEdgeUserDataIO = null;

            CountryBorderUserDataIO countryUserDataIO = null;

	    // Enable timezone related information
	    timeZoneInfo = new RouterTimeZone(connection, "ROUTER_TIMEZONES");
	    // The connection opened for the partition query is closed here, after the timezone table
	    // has been read.
	    RouterUtility.closeConnection(connection);

            this.networkName = networkName;
            networkIO = LODNetworkManager.getCachedNetworkIO(dbDataSource,networkName,networkName,null);
            // Partitions are read from blobs, which is why the version-specific translator must be
            // installed before any reads happen.
            networkIO.setReadFromBlob(true);
            networkIO.setPartitionBlobTranslator(partitionBlobTranslator);

	    // Each optional reader follows the same pattern: it is built, then dropped to null when
	    // userDataExists reports no data, which leaves its category slot empty.
	    countryUserDataIO = new CountryBorderUserDataIO(dbDataSource, USER_DATA_CATEGORY_COUNTRY_BORDERS);
            if (!countryUserDataIO.userDataExists())
               countryUserDataIO = null;

	    // The temporal reader is tied to the caller's sampling id and time interval; it can still
	    // be dropped below when timezone support is missing.
	    temporalUserDataIO = new TemporalUserDataIOVersion3(dbDataSource, networkName, USER_DATA_CATEGORY_TEMPORAL, "TP_USER_DATA", temporalSamplingId, timeInterval);
            if (!temporalUserDataIO.userDataExists())
               temporalUserDataIO = null;

            truckingUserDataIO = new TruckingUserDataIO(dbDataSource, USER_DATA_CATEGORY_TRUCKING, USER_DATA_CATEGORY_COUNT);
            if (!truckingUserDataIO.userDataExists())
               truckingUserDataIO = null;

            turnRestrictionUserDataIO = new TurnRestrictionUserDataIO(dbDataSource, USER_DATA_CATEGORY_TURN_RESTRICTIONS, USER_DATA_CATEGORY_COUNT);
            if (!turnRestrictionUserDataIO.userDataExists())
               turnRestrictionUserDataIO = null;

            // Grab the timezone related information only if we have the underlying supporting infrastructure 
            // to support timezone; temporal data is dropped as well without it.
            timezoneUDIO = new TimezoneUserDataIO(dbDataSource, USER_DATA_CATEGORY_TIMEZONE_DATA, USER_DATA_CATEGORY_COUNT);
            // Both conditions are required; either one failing clears both the timezone reader and
            // the temporal reader.
            if ((!timeZoneInfo.isValid()) || (!timezoneUDIO.userDataExists()))
            {
                timezoneUDIO = null;
                temporalUserDataIO = null;
            }

            // Unlike the other readers, the ferry edge reader is registered without an existence
            // check.
            ferryEdgeUserDataIO = new FerryEdgeUserDataIO(dbDataSource, USER_DATA_CATEGORY_FERRY_EDGES, USER_DATA_CATEGORY_COUNT);

            // Slot 0 reads the network's own user data from the network metadata, at category 0.
            networkUDIOs[0] = new LODUserDataIOSDO(dbDataSource, networkIO.getNetworkMetadata(), 0);
            networkUDIOs[USER_DATA_CATEGORY_TRUCKING] = truckingUserDataIO;
            networkUDIOs[USER_DATA_CATEGORY_TURN_RESTRICTIONS] = turnRestrictionUserDataIO;
            networkUDIOs[USER_DATA_CATEGORY_TIMEZONE_DATA] = timezoneUDIO;
            networkUDIOs[USER_DATA_CATEGORY_TEMPORAL] = temporalUserDataIO;
            networkUDIOs[USER_DATA_CATEGORY_COUNTRY_BORDERS] = countryUserDataIO;
            networkUDIOs[USER_DATA_CATEGORY_FERRY_EDGES] = ferryEdgeUserDataIO;
            // All readers are registered with the network IO before the analyst is created from
            // that IO.
            networkIO.setUserDataIOs(networkUDIOs);

            networkAnalyst = LODNetworkManager.getNetworkAnalyst(networkIO);
        }
        catch (Exception e)
        {
            // The failure is printed and logged, then rethrown unchanged to the caller.
            System.err.println("Exception caught in Network constructor");
            log.fatal(e);
            throw e;
        }
	
    }

    public NetworkAnalyst getAnalyst()
    {
        return networkAnalyst;
    }

    public String getNetworkName()
    {
        return networkName;
    }

    public CachedNetworkIO getIO()
    {
        return networkIO;
    }

    public LODUserDataIO[] getUDIOs()
    {
        // Returns the field array itself, not a copy.
        return networkUDIOs;
    }

    public PointOnNet[][] computeLoci(ArrayList locations, char defaultDrivingSide)
    {
        return computeLoci(locations, defaultDrivingSide, routerDataSource, networkName);
    }

    /**
     * Opens its own connection, delegates to the connection-based overload, and closes the
     * connection in finally. A SQLException results in a null return. If getConnection itself
     * fails, closing the still-null connection throws, and that is reported as REE-0115.
     */
    public static PointOnNet[][] computeLoci(ArrayList addresslist, char defaultDrivingSide, RouterDataSource routerDataSource, String networkName)
    {
        Connection connection = null;
        PointOnNet[][] results = null;
        try
        {
            connection = routerDataSource.getConnection();
            results = computeLoci(addresslist, defaultDrivingSide, connection, networkName);
        }
        catch (SQLException e)
        {
            // the connection is closed below
        }
	finally
	{
	    try{
		connection.close();
	    	}
	    catch (Exception e)
            {
	  	throw new RoutingEngineException("[REE-0115: could not close connection, Network.computeLoci [" + e.getMessage() + "]]");	 
	    }
        }
	return results;
    }

    /**
     * Resolves every address in two passes. The first pass runs one batch query that finds which
     * of each address's positive and negative edge ids exist, and reads their divider values. The
     * second pass picks candidate points per address from those results, falls back to a
     * nearest-edge search when neither edge exists, and fills in missing coordinates. The result
     * has one row per address, each holding one or two points.
     */
    public static PointOnNet[][] computeLoci(ArrayList addresslist, char defaultDrivingSide, Connection connection, String networkName)
    {
        int i, n = addresslist.size(), sz = 2*n, szE=2*n;
        PointOnNet[][] results = new PointOnNet[n][];
  	ResultSet rs = null;
	Statement stmt = null;
	PreparedStatement pstmt = null;
	// Capacity is ceil(2n / 0.5) = 4n with a load factor of 0.5, so the map holds all 2n possible
	// keys without rehashing; for example, n = 3 gives 12 buckets for up to 6 keys.
	Map divideridMap = new HashMap((int)Math.ceil(sz/.5), (float)0.5);
        StringBuffer edgeidQuery = new StringBuffer("SELECT edge_id, divider FROM Edge WHERE edge_id IN (");
       	String edgeidQuery_varray = "SELECT edge_id, divider FROM Edge WHERE edge_id IN  (SELECT column_value FROM table(:varray)) ";
	// Layout is [2i] = edge id and [2i+1] = its negation; for example, geocoder edge 42 at i = 1
	// fills slots 2 and 3 with 42 and -42.
	long [] ledgeid = new long[szE];
        // accumulate the positive and negative edge ids of all locations in one collection
		    
		    for (i = 0; i < n; i++){
                        GeocoderAddress place = (GeocoderAddress) addresslist.get(i);
                        edgeidQuery.append(place.getEdgeId()+","+(-1*place.getEdgeId()) + ",");
                        ledgeid[2*i] = place.getEdgeId();
		    	ledgeid[2*i+1] =(-1*place.getEdgeId());
                        
                    }
        // Replaces the trailing comma with the closing parenthesis.
        edgeidQuery.setCharAt((edgeidQuery.length() - 1), ')');

	try
	{
 	   stmt = connection.createStatement();
	   pstmt = connection.prepareStatement(edgeidQuery_varray);
	   // The ids are bound as one SDO_NUMBER_ARRAY collection, which table(:varray) unnests, so a
	   // single round trip covers every address.
	   ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", connection);
	   pstmt.setArray(1, new ARRAY(descriptor, connection, ledgeid));
	   rs  = pstmt.executeQuery();

           while (rs.next())
           {
                 // A key being present means that directed edge exists in the router schema; the
                 // value is its divider string.
                 divideridMap.put(new Long(rs.getLong(1)), rs.getString(2));
           }
        }
        catch (SQLException e)
        {
            throw new RoutingEngineException("[REE-0111: SQLException caught while trying to query database for router edges corresponding to geocoder edges: [" + e.getMessage() + "]]");
        }
        finally
        {
            RouterUtility.closeResultSet(rs);
            RouterUtility.closeStatement(stmt);
            RouterUtility.closeStatement(pstmt);
        }
        
        for (i = 0; i < n; i++)
        {
            double[] coords = null;
            long edgeid;
            float percent=0;
            char drivingSide;
	    boolean isPositiveUnique = false;
	    boolean isNegativeUnique = false;
            
            StringBuffer query = null;
            GeocoderAddress place = (GeocoderAddress) addresslist.get(i);

            coords = place.getCoordinates();
            edgeid = place.getEdgeId();
            percent = (float)place.getPercent();
            drivingSide = place.getSide();
            isPositiveUnique = false;
            isNegativeUnique = false;
            
	    isPositiveUnique = divideridMap.containsKey(new Long(edgeid));
	    isNegativeUnique = divideridMap.containsKey(new Long(-edgeid));
	    // Only the positive edge exists: the point lies at the geocoder percentage along it.
	    if (isPositiveUnique && !isNegativeUnique)
	    {
	    	results[i] = new PointOnNet[1];
            	results[i][0] = new PointOnNet(edgeid, percent);
	    }
	    else if (!isPositiveUnique && isNegativeUnique)
	    {    
		results[i] = new PointOnNet[1];
                // Only the reversed edge exists, so the position is measured from the other end;
                // for example, 0.3 along edge 42 becomes 0.7 along -42.
                results[i][0] = new PointOnNet((-1 * edgeid), 1 - percent);
	    }
	    else if (isPositiveUnique && isNegativeUnique)
	    {
	    	// Both directions exist. A divider starting with 'N' keeps both as alternative
	    	// candidates; any other divider picks one direction.
	    	if (divideridMap.get(new Long(edgeid)).toString().charAt(0) == 'N')
                {
		    results[i] = new PointOnNet[2];
                    results[i][0] = new PointOnNet(edgeid, percent);
                    results[i][1] = new PointOnNet((-1 * edgeid), 1 - percent);
		}
		else if (drivingSide == getDrivingSide(place, defaultDrivingSide))
                {   
		    results[i] = new PointOnNet[1];
                    results[i][0] = new PointOnNet(edgeid, percent);
                }
                else
                {
		    results[i] = new PointOnNet[1];
                    results[i][0] = new PointOnNet((-1 * edgeid), 1 - percent);
                }
	    }
	    else
	    {
		// Neither direction exists. Without coordinates there is nothing left to search with; with
		// coordinates, the nearest edge to the point is looked up.
		if (coords == null) {
		    throw new RoutingEngineException("[REE-0112: For location "+place.getId()+",neither positive nor negative edge exists in router schema for geocoder edge_id "+edgeid+"]");
		}
		else
		{	
		    // Asks for a single nearest edge within 10 miles of the point; coords[0] and coords[1]
		    // are bound as the point's first and second ordinates.
		    String edgeidNNQuery = "SELECT /*+ INDEX(edge edge_geometry_index) */ edge_id FROM Edge E WHERE sdo_nn"+
		    		       "(E.GEOMETRY, sdo_geometry(2001, 8307, sdo_point_type(?, ?, NULL), NULL,NULL)," +
		    		       " 'sdo_num_res=1 distance=10 unit=mile')='TRUE'";

		    try
		    {
			pstmt = connection.prepareStatement(edgeidNNQuery);
			pstmt.setDouble(1, coords[0]);
			pstmt.setDouble(2, coords[1]);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
			    long nn_edgeid = rs.getLong(1);

			    // The nearest edge is not used as a link position. Instead, the start nodes of
			    // both of its directions become node loci.
			    String nodeidQuery = "SELECT start_node_id FROM Edge WHERE edge_id in ("+nn_edgeid+","+(-1*nn_edgeid)+")";
			    stmt = connection.createStatement();
        		    rs = stmt.executeQuery(nodeidQuery);

			     if (rs.next())
        		     {
            			long startNode = rs.getLong(1);
				// Cannot have two start_nodes in case of one way link in any one direction only
	        		if (rs.next())
				{
				    results[i] = new PointOnNet[2];
                                    results[i][0] = new PointOnNet(startNode);
                                    long startNode2 = rs.getLong(1);
                                    results[i][1] = new PointOnNet(startNode2);
				}
				else
				{
			    	    results[i] = new PointOnNet[1];
                                    results[i][0] = new PointOnNet(startNode);
				}
			     }
			}
			else
			{
			    // Finding no edge within the search distance is reported with the same message as
			    // a missing edge with no coordinates.
			    throw new RoutingEngineException("[REE-0112: For location "+place.getId()+",neither positive nor negative edge exists in router schema for geocoder edge_id "+edgeid+"]");
			}
		    }
		    catch (SQLException e)
		    {
                    e.printStackTrace();
			throw new RoutingEngineException("[REE-0114: SQLException caught while trying to query database for router edges nearest neighbor: [" + e.getMessage() + "]]");
		    }
		    finally
		    {
			RouterUtility.closeResultSet(rs);
			RouterUtility.closeStatement(stmt);
			RouterUtility.closeStatement(pstmt);
		    }
		}
	    }

	    // Coordinates are derived only when the address had none. SDO_NET.get_pt computes the
	    // point at the first candidate's link and percentage; the network name is bound as a
	    // parameter, while the link id and percentage are concatenated into the query.
	    if (coords == null)
		{
            long linkId = edgeid;
            try
            {
			    linkId = results[i][0].getLinkId();

                 query = new StringBuffer("select SDO_NET.get_pt(?, "+linkId+", "+results[i][0].getPercentage()+")"+" from dual");
		    	PreparedStatement ptStmt = connection.prepareStatement(query.toString());
		    	// Assigning to stmt ensures the finally block closes this prepared statement.
		    	stmt = ptStmt;
		    	ptStmt.setString(1, networkName);
		    	rs = ptStmt.executeQuery();
             	if (rs.next())
            	{
                    STRUCT st = JDBCUtil.getOracleSTRUCT(rs, 1);
                    JGeometry geom = JGeometry.load(st);
                    if (geom != null)
                    	coords = geom.getPoint();
		    	}
		  		 
	   	 	if (coords == null) {
			     throw new RoutingEngineException("[REE-0110: For location "+place.getId()+", could not find locus coordinates]");
	    }
	    }
	    	catch (Exception e)
		{
	 		// Any failure, including a query error or a missing geometry, is reported uniformly as
	 		// REE-0110.
	 		throw new RoutingEngineException("[REE-0110: For location "+place.getId()+", could not find locus coordinates]");
	    	}

        finally
        {
            RouterUtility.closeResultSet(rs);
            RouterUtility.closeStatement(stmt);
        }

		     }
            // Every on-link candidate gets the same x/y pair as user data; node loci from the
            // nearest-edge branch are skipped.
            for (int k = 0; k < results[i].length; k++)
            {
                 if (results[i][k].isPointOnLink())
                 {
                     Object[] objs = {new Double(coords[0]), new Double(coords[1])};
                     UserDataImpl userData = new UserDataImpl(objs);
                     results[i][k].setUserData(userData);
                 }
            }
        }

        // Only the first entry is checked here.
        if (results[0] == null)
        {
            throw new RoutingEngineException("[RSE-0109: loci could not be calculated]");
        }

        return results;
    }

	
    /**
     * Checks each locus against highway connectivity and replaces loci that fail. Each non-last
     * location must reach enough highway nodes forwards; intermediate locations must also be
     * reached backwards, and the last location is checked only backwards. When too few goals are
     * found, the search area is widened and nearby nodes are tried as replacements. A replacement
     * is accepted only when it yields the full count of four goals. Accepted replacements update
     * both loc[i] and the matching addresslist entry. The analyst's link cost calculator is left
     * set to shortest-path costs.
     */
    public void validateLoci(PointOnNet[][] loc, LODNetworkConstraint constraint, LinkCostCalculator lcc, ArrayList addresslist)
    {
        int i, j;
        // n is the index of the last location, the only one checked in the reaching direction.
        int n = loc.length - 1;
        HashSet newcomputeloc = new HashSet();
        try
        {
	    networkAnalyst.setLinkCostCalculator(new ShortestLinkCostCalculator());
	    for (i = 0; i < loc.length; i++)
	    {
            // the last location is searched backwards, all others forwards
            boolean target = (i == n);
            int maxNeighbors = 4;
    	    // Four goals are required per candidate point; for example, a location with two
    	    // candidates needs 8.
    	    int expMaxNeighbors = loc[i].length * maxNeighbors;
            LogicalLightSubPath[] neighbors = null;
            
            if (!target)
            {
            neighbors  = networkAnalyst.nearestNeighborsLight(loc[i], expMaxNeighbors, LOCAL_LINK_LEVEL, LOCAL_LINK_LEVEL, constraint, new reachableNodeFilter(networkAnalyst));
            // An intermediate location that passes the forward check is re-checked backwards, and
            // the backward result decides whether it still passes.
            if(i > 0 && neighbors.length == expMaxNeighbors ){
                neighbors = networkAnalyst.nearestReachingNeighborsLight(loc[i], expMaxNeighbors, LOCAL_LINK_LEVEL, LOCAL_LINK_LEVEL, constraint, new reachingNodeFilter(networkAnalyst));	
		}
	    }
            else
            neighbors = networkAnalyst.nearestReachingNeighborsLight(loc[i], expMaxNeighbors, LOCAL_LINK_LEVEL, LOCAL_LINK_LEVEL, constraint, new reachingNodeFilter(networkAnalyst));
            if (neighbors.length < expMaxNeighbors)
            {
                // The cost doubles before each search, so the searches use 125, 250, 500, and so
                // on. The loop stops at 100 candidates, or once float doubling overflows to
                // infinity, which ends it even when fewer candidates exist.
                float cost = 62.5f;
                long distance = -1 ;
                LogicalSubPath[] candidates;
                PointOnNet[] s = new PointOnNet[1];
		networkAnalyst.setLinkCostCalculator(new ShortestLinkCostCalculator());
		// widen the search until enough candidate edges are found, or until the cost, grown
		// to infinity, has reached all there are
		do 
		{
		    if (!target)
            candidates = networkAnalyst.withinCost(loc[i], cost=cost * 2, LOCAL_LINK_LEVEL, LOCAL_LINK_LEVEL, null, null, false);
            else
            candidates = networkAnalyst.withinReachingCost(loc[i], cost=cost * 2, LOCAL_LINK_LEVEL, LOCAL_LINK_LEVEL, null, null , false); 
        }
        while (candidates.length < 100 && !Float.isInfinite(cost));		

                log.debug("Found " + candidates.length + " candidate edges within " + cost + " meters of loci " + i);
                networkAnalyst.setLinkCostCalculator(new ShortestLinkCostCalculator());
                maxNeighbors = 4;
		
	        // Starts at index 1, so the first candidate path is never tried as a replacement.
	        for ( j = 1; j < candidates.length; j++)
              {

                    long lastNodePt = candidates[j].getReferencePath().getNodeIds()[candidates[j].getReferencePath().getNumberOfNodes() - 1];
                    // Uses the node before the path's end as the trial locus. A path with fewer
                    // than two nodes throws here, and the outer catch then ends validation for all
                    // remaining locations.
                    long secondlastNodePt = candidates[j].getReferencePath().getNodeIds()[candidates[j].getReferencePath().getNumberOfNodes() - 2];
		            // Keeps each node from being tried twice for the same location; the set is
		            // cleared after each location.
		            if(!newcomputeloc.contains(secondlastNodePt)){
                    newcomputeloc.add(secondlastNodePt);
		    s[0] = new PointOnNet(secondlastNodePt);
                     if (!target)
                     {
                        neighbors = networkAnalyst.nearestNeighborsLight(s, maxNeighbors, LOCAL_LINK_LEVEL, LOCAL_LINK_LEVEL, constraint, new reachableNodeFilter(networkAnalyst));
            		if(i > 0 && neighbors.length == maxNeighbors ){
               			 LogicalLightSubPath[] approxNeighbors = networkAnalyst.nearestReachingNeighborsLight(s, maxNeighbors, LOCAL_LINK_LEVEL, LOCAL_LINK_LEVEL, constraint, new reachingNodeFilter(networkAnalyst));
                    		// The backward result replaces the forward one only when it falls
                    		// short, so a node is accepted only when both directions reach four
                    		// goals.
                    		if(approxNeighbors.length < maxNeighbors)
                        		neighbors = approxNeighbors;
                    	}
                    }
                    else
		    {
		        neighbors = networkAnalyst.nearestReachingNeighborsLight(s, maxNeighbors, LOCAL_LINK_LEVEL, LOCAL_LINK_LEVEL, constraint, new reachingNodeFilter(networkAnalyst));
		    }
                    if (neighbors.length == maxNeighbors)
                    {
				
                    	GeocoderAddress addr = new GeocoderAddress();
			long nodeid = 0;
			long edgeid = 0;
			float percent = 0.0f;
		    	// Forward loci take the first path's start node and first link at percentage 0;
		    	// the last location takes the end node and last link at percentage 1.0.
		    	if (!target)
            		{
		    		nodeid = neighbors[0].getReferenceLightPath().getStartNodeId();
               		    	edgeid = neighbors[0].getReferenceLightPath().getFirstLinkId();
		    	}
		    	else
            		{
		    		nodeid = neighbors[0].getReferenceLightPath().getEndNodeId();
               	    		edgeid = neighbors[0].getReferenceLightPath().getLastLinkId();
		    	        percent = 1.0f;
		    	}    
                    	// Node user data supplies the new address coordinates at indexes 0 and 1.
                    	// If no data is found, the cast below fails and the outer catch ends
                    	// validation.
                    	RouterNodeUserData node_user_data = getNodeUserData(nodeid);
                    	addr.setId(((GeocoderAddress) addresslist.get(i)).getId());
                    	addr.setCoordinates(((Double) node_user_data.get(xCoordIndex)).doubleValue(), ((Double) node_user_data.get(yCoordIndex)).doubleValue());
                    	addr.setEdgeId(edgeid);
                    	addr.setPercent(percent);
			// Replaces both the address and the locus, then break stops trying further candidates
			// for this location.
			addresslist.set(i, addr);
		    	loc[i] = s;
                    	break;
                    } 
                 }
              }
		newcomputeloc.clear();
	     }
	    }
         }
        catch (Exception e)
        {
            // validation is best effort, errors are ignored
        }
     }
    


    /**
     * An edge counts as valid when either direction exists; any SQLException yields false.
     */
    public boolean isValidEdgeId(long edgeId)
    {
	Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;

        boolean valid = false;

        String edgeidQuery = "SELECT COUNT(*) FROM edge where edge_id in ("+edgeId+", "+(-1*edgeId)+")";

        try
        {
	    connection = routerDataSource.getConnection();
	    stmt = connection.createStatement();
            rs = stmt.executeQuery(edgeidQuery);
            if (rs.next())
                valid = rs.getInt(1) > 0;
        }
        catch (SQLException e)
        {
            // the edge is reported as invalid
        }
        finally
        {
            RouterUtility.closeResultSet(rs);
            RouterUtility.closeStatement(stmt);
	    RouterUtility.closeConnection(connection);
        }
        return valid;
    }

    /**
     * Use the RouteCountryDrivingSide.properties file to determine what the driving side is in different countries around the
     * world.  The properties file is formatted as follows: <COUNTRY>=R | L where "R" indicates driving on the right side of the
     * road and "L" indicates driving on the left side of the road.
     */
    public static char getDrivingSide(GeocoderAddress place, char defaultSide)
    {
        String country = place.getCountry();
        char drivingSide = defaultSide;
        if (country != null)
           drivingSide = drivingSideProp.getProperty(country, "R").charAt(0);

        return drivingSide;
    }

    /**
     * Reads the node's category-0 user data. If the single-node read has none, the node's whole
     * local-level partition is loaded with category 0 and the node is taken from it. Any exception
     * is logged and null is returned.
     */
    private RouterNodeUserData getNodeUserData(long nodeId)
    {
        RouterNodeUserData nodeUserData = null;
        CategorizedUserData cud = null;
        try 
        {
            cud = networkIO.readLogicalNode(nodeId, null).getCategorizedUserData();

            if (cud != null)
            	nodeUserData = (RouterNodeUserData) cud.getUserData(0);

            if ((cud == null) || (nodeUserData == null))
            {
                // The partition id is needed because the fallback read loads a whole partition
                // rather than one node.
                int partitionId = networkIO.readNodePartitionId(nodeId, LOCAL_LINK_LEVEL);
                LogicalNode ln = networkIO.readLogicalPartition(partitionId, LOCAL_LINK_LEVEL, new int[] {0}, null, true).getNode(nodeId);
                cud = ln.getCategorizedUserData();
         	nodeUserData =  (RouterNodeUserData) cud.getUserData(0);
            }
	}
	catch (Exception e)
        {
             log.debug("no node user data found for node id ["+nodeId+"]");
        }

        return nodeUserData;
    }

    private static Properties loadDrivingSideProperties()
    {
        // Loaded once from the classpath during class initialization. On an IOException the error
        // is logged and the empty properties are returned, so every country with a non-null name
        // resolves to 'R'.
        Properties p = new Properties();
        try
        {
            p.load(Network.class.getClassLoader().getResourceAsStream("RouteCountryDrivingSide.properties"));
        }
        catch (IOException e)
        {
            System.err.println("Exception caught while loadeing driving side properties");
            log.error(e);
        }
        return p;
    }

	
    /**
     * Goal test for the reachability searches: a node counts as a goal only when its maximum link
     * level is the highway level.
     */
    private static class highwayNodeFilter implements LODGoalNode
    {

	    public boolean isGoal(LogicalNetNode node)
	    {
		if (node.getMaxLinkLevel() == HIGHWAY_LINK_LEVEL)
		    return true;
		else
		    return false;
	    }

	    public int[] getUserDataCategories()
	    {
		return null;
	    }

	    public void setNetworkAnalyst(NetworkAnalyst networkAnalyst)
	    {
	    }
    }

    /**
     * Forward goal filter. A highway node is a goal only the first time it is seen. On that first
     * visit, the highway nodes reachable from it are added to the set, so nodes reachable from an
     * earlier goal are never reported again. A new instance is created for each search, so the set
     * starts empty every time.
     */
    private static class reachableNodeFilter implements LODGoalNode
    {
	    NetworkAnalyst networkAnalyst;
            OrderedLongSet onn = null;
	    highwayNodeFilter nodeFilter = new highwayNodeFilter();
	    HashSet reachable_nodes = new HashSet(128); 
	    ReachableNodeDepthConstraint reachableNodeDepthConstraint = new ReachableNodeDepthConstraint();

	    public reachableNodeFilter(NetworkAnalyst na)
	    {
		    networkAnalyst = na;
	    }

	    public boolean isGoal(LogicalNetNode node)
	    {
		if (node.getMaxLinkLevel() != HIGHWAY_LINK_LEVEL)
	            return false;
		else
		{
		    Long nodeLong = new Long(node.getId());
		    if (!reachable_nodes.contains(nodeLong))
		    {
			reachable_nodes.add(nodeLong);
               	 	try
			{ 
                    	    // Searches from this node at the local level under the depth
                    	    // constraint, using the highway filter as the goal test. An exception
                    	    // is logged, and iteration then proceeds with whatever onn holds.
                    	    onn = networkAnalyst.findReachableNodes(1, nodeLong, LOCAL_LINK_LEVEL, reachableNodeDepthConstraint, nodeFilter);
		    	}
		    	catch (Exception e)
		    	{
			    log.error(e);
		            e.printStackTrace();
	            	}
		    	Iterator itr = onn.iterator();
                    	while (itr.hasNext())
		    	{
		    	    reachable_nodes.add(itr.next());
		    	}
		    	return true;
		    }
		    else
		    {
		    	    return false;
		    }
		}
	    }

	    public int[] getUserDataCategories()
	    {
		return null;
	    }

	    public void setNetworkAnalyst(NetworkAnalyst networkAnalyst)
	    {
	    }

     }
   
   /**
    * Backward counterpart of reachableNodeFilter: it collects the nodes that reach a new highway
    * goal, rather than those reachable from it, and applies the same first-visit rule.
    */
   private static class reachingNodeFilter implements LODGoalNode
   {

            NetworkAnalyst networkAnalyst;
            OrderedLongSet onn = null;
            highwayNodeFilter nodeFilter = new highwayNodeFilter();
	    HashSet reaching_nodes = new HashSet(128); 
	    ReachableNodeDepthConstraint reachableNodeDepthConstraint = new ReachableNodeDepthConstraint();

	    public reachingNodeFilter(NetworkAnalyst na)
	    {
                  networkAnalyst = na;
            }

            public boolean isGoal(LogicalNetNode node)
            {
		    if (node.getMaxLinkLevel() != HIGHWAY_LINK_LEVEL)
	            return false;
		    else
		    {
		    	    Long nodeLong = new Long(node.getId());
		    	    if (!reaching_nodes.contains(nodeLong))
		    	    {
				reaching_nodes.add(nodeLong);
               	 	try
				{
                    	    // Same search as the forward filter but in the reaching direction,
                    	    // with the same depth constraint and highway goal test.
                    	    onn = networkAnalyst.findReachingNodes(1, nodeLong, LOCAL_LINK_LEVEL, reachableNodeDepthConstraint, nodeFilter);
		    		}
		    		catch (Exception e)
		    		{
				    log.error(e);
		   	            e.printStackTrace();
	            		}
		    		Iterator itr = onn.iterator();
                    		while (itr.hasNext())
		    		{
		    	    	    reaching_nodes.add(itr.next());
		    		}
		    		return true;
		    	    }
		    else
		    {
		    	    return false;
		    	}
	            }
            }

	    public int[] getUserDataCategories()
            {
                return null;
            }

            public void setNetworkAnalyst(NetworkAnalyst networkAnalyst)
            {
            }

    }

}
