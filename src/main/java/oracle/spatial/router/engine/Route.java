package oracle.spatial.router.engine;

import oracle.spatial.network.lod.CachedNetworkIO;
import oracle.spatial.network.lod.DefaultNodeCostCalculator;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalHeavyPath;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.NodeCostCalculator;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.util.LODTimer;
import oracle.spatial.router.ndm.MBRLinkLevelSelector;
import oracle.spatial.util.Logger;

/**
 * The Route object contains the most relevant route properties, which are computed when the computeRoute method is called.
 * Route properties are available through getter methods.
 *
 */
public class Route {
    static Logger log = Logger.getLogger("oracle.spatial.router.engine.Route");

    /**
     *Start point of the route
     */
    private PointOnNet[] sourceLocus;

    /**
     *End point of the route
     */
    private PointOnNet[] destinationLocus;

    /**
     * The path computed by computeRoute
     */
    private LogicalSubPath subPath;

    /**
     * Full resolution of the path (is created by calling subPath.getReferencePath() and then
     * readLogicalHeavyPath)
     */
    private LogicalHeavyPath heavyPath = null;

    /**
    * It contains the total distance of the computed route
    */
    private float totalDistance = Float.NaN;

    /**
    * It contains the total time of the computed route
    */
    private float totalTime = Float.NaN;

    /**
    * Holds the distance from source to destination locus of the computed route (if the route is
    * fully traversed on one link)
    */
    private float distanceFromSourceLocusToDestinationLocus = Float.NaN;

    /**
    * Holds the time from source to destination locus of the computed route (if the route is fully
    * traversed on one link)
    */
    private float timeFromSourceLocusToDestinationLocus = Float.NaN;

    /**
    * Contains the highway start node coordinates of the computed route
    */
    private float[] highwayStartNodeCoordinates = null;

    /**
    * Contains the highway end node coordinates of the computed route
    */
    private float[] highwayEndNodeCoordinates = null;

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
    /**
     * X and Y are read from node user data, so they may share indices with the link user data
     * entries above.
     */
    private static final int USER_DATA_INDEX_X = 0;
    private static final int USER_DATA_INDEX_Y = 1;
    private static final int USER_DATA_CATEGORY_DEFAULT = 0;

    //Temporal user data parameters
    private static final int TEMPORAL_USER_DATA = 4;
    
    /**
     * Only the default category is requested when heavy paths and nodes are read; all user data
     * lookups here use it.
     */
    private static final int[] userDataCategories = { USER_DATA_CATEGORY_DEFAULT };
    
    /**
     * Constructor for route
     */
    public Route(PointOnNet[] p1, PointOnNet[] p2, float expandMBRThreshold, String costCalculator) {
        this(p1, p2, expandMBRThreshold);
        // Only the word "traffic", case ignored, turns on the temporal time source; a null name
        // throws.
        trafficCostCalculator = costCalculator.equalsIgnoreCase("traffic");
    }
    
    public Route(PointOnNet[] p1, PointOnNet[] p2, float expandMBRThreshold) {
		sourceLocus = p1;
		destinationLocus = p2;
		this.expandMBRThreshold = expandMBRThreshold;
	}

    /**
     * This constructor leaves both loci null and the threshold NaN, so computeRoute and the locus
     * getters need the other constructors.
     */
    public Route(LogicalSubPath path, LogicalHeavyPath heavyPath) {
        this.subPath = path;
        this.heavyPath = heavyPath;
    }

	public LogicalSubPath getSubPath() {
		return subPath;
	}

	/**
	 * Only the first candidate locus is returned; the array must not be empty.
	 */
	public PointOnNet getSourceLocus() {
        return sourceLocus[0];
    }

    public PointOnNet getDestinationLocus() {
        return destinationLocus[0];
    }

    /**
     * Computes the route from the source to the destination locus with an A* search,
     * then reads its full resolution heavy path.
     */
    @SuppressWarnings("deprecation")
    public void computeRoute(Network targetNetwork,LODNetworkConstraint cnstr, LinkCostCalculator linkCostCalculator, HeuristicCostFunction hCostFunction){
        NetworkAnalyst netAnalyst = targetNetwork.getAnalyst();

        LinkCostCalculator[] linkCostCalculators = new LinkCostCalculator[1];
        CachedNetworkIO ntwkIo = targetNetwork.getIO();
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

	// The timer is reset before each step so each log line covers one step only.
	routeComputationTimer.reset();
	routeComputationTimer.startTotalTimer();

    subPath = netAnalyst.shortestPathAStar(sourceLocus,destinationLocus, cnstr, hCostFunction, llSelector);

	routeComputationTimer.stopTotalTimer();
	log.debug("Computing A* path took " + routeComputationTimer.getTotalTime() + " seconds");

	// The heavy path is read only when A* returned a path.
	if (subPath != null) {
	    routeComputationTimer.reset();
	    routeComputationTimer.startTotalTimer();

	    // The heavy path comes from the reference path of the sub path, with only the default user
	    // data category.
	    heavyPath = ntwkIo.readLogicalHeavyPath(subPath.getReferencePath(), userDataCategories);

	    routeComputationTimer.stopTotalTimer();
	    log.debug("Computing Heavy Path took " + routeComputationTimer.getTotalTime() + " seconds");
	}
    }
        catch (LODNetworkException nex1){
	   // On failure both paths are cleared, so later calls that read heavyPath will fail until a
	   // new route is computed.
	   log.error(nex1);
	   clearRoute();
	}
    }

    /**
     * Totals are not reset here; only paths, highway coordinates and single link values are.
     */
    public void clearRoute() {
        heavyPath = null;
        subPath = null;

        highwayStartNodeCoordinates = null;
        highwayEndNodeCoordinates = null;

        distanceFromSourceLocusToDestinationLocus = Float.NaN;
        timeFromSourceLocusToDestinationLocus = Float.NaN;
    }

    /**
     * Start coordinates come from the first highway level link and end coordinates from the last
     * one, scanning from each end of the route.
     */
    private void dumpHighwayCoordinates(NetworkIO io) {
	LogicalLink[] links = heavyPath.getLinks();

	try {
	    //Get the first node coordinates for the route
	    for (int i = 0; i < links.length; i++) {
		if (links[i].getLevel() == HIGHWAY_LINK_LEVEL) {
		    LogicalNode logNode = io.readLogicalNode(links[i].getStartNodeId(), userDataCategories);

		    highwayStartNodeCoordinates = new float[2];
		    highwayStartNodeCoordinates[0] = ((Float) logNode.getCategorizedUserData()
										 .getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue();
		    highwayStartNodeCoordinates[1] = ((Float) logNode.getCategorizedUserData()
										 .getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue();
		    break;
		}
	    }

	    //Get the last end node coordinates for the route
	    if (highwayStartNodeCoordinates != null) {
		for (int i = links.length - 1; i >= 0; i--) {
		    if (links[i].getLevel() == HIGHWAY_LINK_LEVEL) {
			LogicalNode logNode = io.readLogicalNode(links[i].getEndNodeId(), userDataCategories);

			highwayEndNodeCoordinates = new float[2];
			highwayEndNodeCoordinates[0] = ((Float) logNode.getCategorizedUserData()
									  .getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue();
			highwayEndNodeCoordinates[1] = ((Float) logNode.getCategorizedUserData()
									  .getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue();
			break;
		    }
		}
	    }
	}
	catch (Exception ex) {
	    log.error(ex);
	    ex.printStackTrace();
	}

	//Log coordinates
	if (highwayStartNodeCoordinates != null) {
	    log.debug("Highway Start Node Coordinates (" + highwayStartNodeCoordinates[0] + ", " + highwayStartNodeCoordinates[1] + ")");
	    log.debug("Highway End Node Coordinates (" + highwayEndNodeCoordinates[0] + ", " + highwayEndNodeCoordinates[1] + ")");
	}
	else {
	    log.debug("No highway nodes found in the route.");
	}
    }

    /**
     * It computes the total route distance and time, as well as the distance and time from
     * source to destination in case the path traverses one link.
     * The time of a link is its distance divided by the speed limit stored in its user data.
     */
    public void computeTimeDistance() {
	// heavyPath must be set by a successful computeRoute before this is called.
	LogicalLink[] links = heavyPath.getLinks();
	int linknum = links.length;
	float distance;
	float time;

	//Initialize total distance and total time
	totalDistance = 0.0f;
	totalTime = 0.0f;

	// One link holds both loci, so it takes the start and end percentage together; the general
	// loop would apply only one of them to a link that is both first and last.
	if (links.length == 1) {
	    try {
		// The travelled part of the link is its cost times the gap between the two percentages,
		// e.g. 500 * |0.8 - 0.2| = 300.
		distanceFromSourceLocusToDestinationLocus = (float) (links[0].getCost() *
                                                	    Math.abs(subPath.getEndPercentage() - subPath.getStartPercentage()));
		// Time is distance over the speed limit from the link's default user data; a zero limit
		// gives Infinity or NaN under float division, not an exception.
		timeFromSourceLocusToDestinationLocus = distanceFromSourceLocusToDestinationLocus /
                                                ((Double) links[0].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_SPEED_LIMIT)).floatValue();

		totalDistance = distanceFromSourceLocusToDestinationLocus;
		totalTime = timeFromSourceLocusToDestinationLocus;
	    }
	    catch (Exception ex) {
		log.error(ex);
		ex.printStackTrace();
		// The error is logged and rethrown, so the caller still sees it and the totals may be left
		// half set.
		throw ex;
	    }
	}
	else {
	    // With no links this loop does not run and both totals stay 0.
	    for (int i = 0; i < linknum; i++) {
		if (i == 0) {
		    // The first link counts only the part after the source locus, e.g. cost 200 with start
		    // 0.3 gives 140.
		    distance = (float) (links[i].getCost() * (1.0 - getSubPath().getStartPercentage()));
		}
		else
		if (i == linknum - 1) {
		    // The last link counts only the part up to the destination locus, e.g. cost 200 with
		    // end 0.25 gives 50.
		    distance = (float) (links[i].getCost() * getSubPath().getEndPercentage());
		}
		else {
		    distance = ((Double) links[i].getCost()).floatValue();
		}
		// Middle links use the full cost, and every link's time uses its own speed limit.
		time = distance / (((Double) links[i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_SPEED_LIMIT)).floatValue());

		totalDistance += distance;
		totalTime += time;
	    }
	}
    }

    /**
     * It returns an array with the edge segments in the route
     */
    public EdgeSegment[] getEdgeSegments() {
	// Totals are reset here and rebuilt, replacing any values left by computeTimeDistance.
	EdgeSegment[] segments;
	LogicalLink[] links = heavyPath.getLinks();
	// Segment i uses nodes i and i + 1, so there must be one more node than links.
	LogicalNode[] nodes = heavyPath.getNodes();
	int linknum = links.length;
	float linkDistance;
	float linkTime;

	//Create and initialize edge segments array
	segments = new EdgeSegment[links.length];

	//Initialize total distance and total time
	totalDistance = 0.0f;
	totalTime = 0.0f;

	if (links.length == 1) {
	    try {
		linkDistance = ((Double) links[0].getCost()).floatValue();

		distanceFromSourceLocusToDestinationLocus = (float) (links[0].getCost() *
                                                	    Math.abs(subPath.getEndPercentage() - subPath.getStartPercentage()));
		//Use temporal user data in case a traffic calculator has been selected
		if (trafficCostCalculator && links[0].getCategorizedUserData().getUserData(TEMPORAL_USER_DATA) != null) {
		    // With traffic data the A* cost of the path is used as the time instead of distance
		    // over speed limit.
		    timeFromSourceLocusToDestinationLocus = (float) subPath.getCosts()[0];
		}
		else {
		    timeFromSourceLocusToDestinationLocus = distanceFromSourceLocusToDestinationLocus /
                                                ((Double) links[0].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_SPEED_LIMIT)).floatValue();
		}

		totalDistance = distanceFromSourceLocusToDestinationLocus;
		totalTime = timeFromSourceLocusToDestinationLocus;

		segments[0] = new EdgeSegment(links[0].getId(), distanceFromSourceLocusToDestinationLocus,
                                          timeFromSourceLocusToDestinationLocus,
                                          ((Double) nodes[0].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue(),
                                          ((Double) nodes[0].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue(),
                                          ((Double) nodes[1].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue(),
                                          ((Double) nodes[1].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue(),
                                          ((Double) links[0].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_FUNC_CLASS)).intValue());
	    }
	    catch (Exception ex) {
		log.error(ex);
		ex.printStackTrace();
		throw ex;
	    }
	}
	else {
	    for (int i = 0; i < linknum; i++) {
		linkDistance = ((Double) links[i].getCost()).floatValue();
		if (i == 0) {//Adjust distance
		    linkDistance = (float) (linkDistance * (1f - getSubPath().getStartPercentage()));
		}
		else
		if (i == linknum - 1) {//Adjust distance
		    linkDistance = (float) (linkDistance * getSubPath().getEndPercentage());
		}
		//Use temporal user data in case a traffic calculator has been selected
		if (trafficCostCalculator && links[i].getCategorizedUserData().getUserData(TEMPORAL_USER_DATA) != null) {
		    // The cumulative cost to node i + 1 minus the running total gives this link's share,
		    // e.g. 75 - 30 = 45; totalTime must be updated only after this line.
		    linkTime = (float) subPath.getCostsToNode(i + 1)[0] - totalTime;
		    if (i == linknum - 1) {//Adjust link time using the end percentage of the last link
			// Only the time of the last link is scaled, e.g. 40 * 0.25 = 10.
			linkTime = (float) (linkTime * getSubPath().getEndPercentage());
		    }
		}
		else {
		    linkTime = linkDistance / ((Double) links[i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_SPEED_LIMIT)).floatValue();
		}

		totalDistance += linkDistance;
		totalTime += linkTime;

		segments[i] = new EdgeSegment(links[i].getId(), linkDistance, linkTime,
                                              ((Double) nodes[i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue(),
                                              ((Double) nodes[i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue(),
                                              ((Double) nodes[i + 1].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue(),
                                              ((Double) nodes[i + 1].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue(),
                                              ((Double) links[i].getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_FUNC_CLASS)).intValue());
	    }
	}
	return segments;
    }

    /**
     * @return the totalDistance
     */
    public float getTotalDistance() {
	return totalDistance;
    }

    /**
     * @return the totalTime
     */
    public float getTotalTime() {
	return totalTime;
    }

    /**
     * @return the highwayEndNodeCoordinates
     */
    public float[] getHighwayEndNodeCoordinates() {
	return highwayEndNodeCoordinates;
    }

    /**
     * @return the highwayStartNodeCoordinates
     */
    public float[] getHighwayStartNodeCoordinates() {
	return highwayStartNodeCoordinates;
    }
}
