package oracle.spatial.router.engine;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.DefaultNodeCostCalculator;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NodeCostCalculator;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.util.LODTimer;
import oracle.spatial.router.ndm.MBRLinkLevelSelector;
import oracle.spatial.router.util.JSDOGeometry;
import oracle.spatial.util.Logger;

/**
 * The DriveTimePolygon object contains the drive time polygon geometry, which is computed when the
 * computeDriveTimePolygon method is called. The cost and unit attributes are also available to determine the
 * reachability cost and unit.
 */
public class DriveTimePolygon {
    static Logger log = Logger.getLogger("oracle.spatial.router.engine.DriveTimePolygon");

    /**
     * The source point around which the Drive Time Polygon is constructed.
     */
    private PointOnNet[] sourceLocus;
	
    /**
     * The cost bound of the drive time polygon. If route preference is shortest, radius is in meters.
     * If route preference is default shortest time, radius is in seconds.
     */
    private double radius;
	
    /**
     * Route preference; "shortest" makes the cost a distance, anything else a time.
     */
    private String routePreference;
	
    /**
     * The computed drive time polygon geometry.
     */
    private JSDOGeometry driveTimePolygon;

    /**
     * The Drive Time Polygon geometry is computed between 0 and radius.
     * If route preference is shortest, cost is a distance in meters.
     * If route preference is default shortest time, cost is a time in seconds.
     * It is initialized with NaN.
     */
    private double cost = Double.NaN;

    /**
     * Unit is either "meter" or "second".
     */
    private String unit = "second";

    private float expandMBRThreshold = Float.NaN;
    
    /**
     * It indicates a flag whether a traffic cost calculator is used or not.
     */
    private boolean trafficCostCalculator = false;
    
    //Link level parameters
    private static final int HIGHWAY_LINK_LEVEL = 2;
    private static final int LOCAL_LINK_LEVEL = 1;
    
    //User data parameters
    private static final int USER_DATA_INDEX_FUNC_CLASS = 0;
    private static final int USER_DATA_INDEX_SPEED_LIMIT = 1;
    private static final int USER_DATA_INDEX_X = 0;
    private static final int USER_DATA_INDEX_Y = 1;
    private static final int USER_DATA_CATEGORY_DEFAULT = 0;
    //Temporal user data parameters
    private static final int TEMPORAL_USER_DATA = 4;

    private static final int[] userDataCategories = { USER_DATA_CATEGORY_DEFAULT };

    //Multireso accuracy parameters
    private static final int ACCURACY_LEVEL_MEDIUM = 3;
    private static final int ACCURACY_LEVEL_HIGH = 4;
    private static final int ACCURACY_LEVEL_HIGHEST = 5;
    
    /**
     * Constructor for drive time polygon
     */
    public DriveTimePolygon(PointOnNet[] sourceLocus, double radius, float expandMBRThreshold, String routePreference, String costCalculator) {
	this.sourceLocus = sourceLocus;
	this.radius = radius;
	this.expandMBRThreshold = expandMBRThreshold;
	this.routePreference = routePreference;
	// A null costCalculator throws here. Only "traffic", in any letter case, sets the flag.
	trafficCostCalculator = costCalculator.equalsIgnoreCase("traffic");
    }

    /**
     * Wraps an already computed polygon. Cost stays NaN and unit "second", and there is no source
     * or route preference, so computeDriveTimePolygon must not be called on such an object.
     */
    public DriveTimePolygon(JSDOGeometry driveTimePolygon) {
	this.driveTimePolygon = driveTimePolygon;
    }

    /**
     * @return the driveTimePolygon
     */
    public JSDOGeometry getPolygon() {
	return driveTimePolygon;
    }

    /**
     * Computes the driveTimePolygon according to the parameters, at HIGH accuracy.
     */
    public void computeDriveTimePolygon(Network network, LODNetworkConstraint cnstr, LinkCostCalculator linkCostCalculator, HeuristicCostFunction hCostFunction){
	NetworkAnalyst netAnalyst = network.getAnalyst();

	LinkCostCalculator[] linkCostCalculators = new LinkCostCalculator[1];
	network.getIO();
	NodeCostCalculator[] nodeCostCalculators = new NodeCostCalculator[1];
	LODTimer routeComputationTimer = new LODTimer();

	//Create default calculator
	NodeCostCalculator nodeCostCalculator = DefaultNodeCostCalculator.getNodeCostCalculator();

	nodeCostCalculators[0] = nodeCostCalculator;
	linkCostCalculators[0] = linkCostCalculator;

	//Set the cost calculators that will be used
	netAnalyst.setLinkCostCalculators(linkCostCalculators);

	MBRLinkLevelSelector llSelector;
	try {
	    //Computing HIGHEST/HIGH possible levels for selected MBR
	    llSelector = new MBRLinkLevelSelector(this.expandMBRThreshold, netAnalyst, cnstr,hCostFunction);

	    // Reset before start so the logged time covers only the withinCostPolygon call.
	    routeComputationTimer.reset();
	    routeComputationTimer.startTotalTimer();

	    // Uses HIGH accuracy, one level below HIGHEST.
	    JGeometry geomFullRes = netAnalyst.withinCostPolygon(sourceLocus,radius, cnstr, null, ACCURACY_LEVEL_HIGH);

	    routeComputationTimer.stopTotalTimer();
	    log.debug("Computing drive time polygon took " + routeComputationTimer.getTotalTime() + " seconds");

	    // A null result leaves the polygon, cost and unit as they were; on a new object the
	    // polygon stays null and the cost NaN.
	    if (geomFullRes != null){		
		log.debug("Number of ordinates in polygon = " + geomFullRes.getOrdinatesArray().length);
		this.driveTimePolygon = JSDOGeometry.createLinearPolygon(geomFullRes.getOrdinatesArray(), 2, 0);
		// The cost is the requested bound, not a measured one. A radius of 600 reads as 600
		// seconds, or 600 meters when the preference is shortest.
		this.cost = radius;
		// A null routePreference throws here, but only once a polygon was returned.
		if (routePreference.equalsIgnoreCase("shortest")) {
		    this.unit = "meter";
		} else {
		    this.unit = "second";
		}
	    }
	    else {
		log.info("Drive time polygon is null !!");
	    }
	}
	catch (LODNetworkException nex1){
	    // The exception is logged and not rethrown, so callers see failure only as an unchanged
	    // polygon and cost.
	    log.error(nex1);
	}
    }

    /**
    * @return the cost
    */
    public double getCost() {
	// NaN until a computation returns a polygon.
	return cost;
    }

    /**
    * @return the unit
    */
    public String getUnit() {
	return unit;
    }
}
