/*
 * Decides which link levels a hierarchical route search may expand, using two rectangles built for
 * each query. reset switches the analyst to a shortest-distance cost calculator. It then finds the
 * nearest highway-level nodes reachable from the source points and those that can reach the
 * destination points, retrying with a relaxed constraint if none are found, and wraps each set's
 * path nodes in a zoomed rectangle. If the direct geodetic distance is within a threshold, the
 * destination rectangle is grown to cover the source one. getLinkLevelToExpand reads both
 * rectangles, so reset must run first; until then they are null.
 */
package oracle.spatial.router.ndm;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.ConstraintOperator;
import oracle.spatial.network.lod.HeavyPointOnNet;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODGoalNode;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LinkLevelSelector;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.OrderedLongSet;
import oracle.spatial.router.engine.MBR;
import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.router.server.Request;
import oracle.spatial.router.server.RouteServerImplementation;
import oracle.spatial.util.Logger;

public class MBRLinkLevelSelector implements LinkLevelSelector
{
  static Logger log = Logger.getLogger("oracle.spatial.router.ndm.MBRLinkLevelSelector");

  /**
   * Highway nodes sought per locus point: with 2 source points, reset asks for 2 * 4 = 8 nearest
   * neighbors.
   */
  public static final int NUM_HWY_NODES_TO_CONSIDER  = 4;
  
  private static final int UNKNOWN_LINK_LEVEL = -1;
  private static final int LOCAL_LINK_LEVEL = 1;
  private static final int HIGHWAY_LINK_LEVEL = 2;

  private static final int USER_DATA_CATEGORY_DEFAULT = 0;
  /**
   * Category list passed whenever nodes are fetched, so their default user data carries x at index
   * 0 and y at index 1.
   */
  private static final int[] userDataCategories = { USER_DATA_CATEGORY_DEFAULT };
  
  private static final int USER_DATA_INDEX_X = 0;
  private static final int USER_DATA_INDEX_Y = 1;

  private MBR destinationAreaMBR;
  private MBR sourceAreaMBR;

  private NetworkAnalyst analyst;
  private HeuristicCostFunction distanceFunc;
  private HeavyPointOnNet[] sourceLocus;
  private HeavyPointOnNet[] destinationLocus;
  
  /**
   * Direct distance at or below which the destination rectangle is merged with the source one. Any
   * comparison with NaN is false, so a NaN threshold never merges.
   */
  private float expandMBRThreshold = Float.NaN;
  private Request request;

  /**
   * Used in the first neighbor searches, and reset calls its reset after each search, so it must
   * not be null.
   */
  private LODNetworkConstraint userConstraint = null;
  
  /**
   * @param expandMBRThreshold Distance up to which the destination area MBR is extended to cover the source area MBR.
   * @param analyst NetworkAnalyst instance for the query
   * @param userConstraint User-provide network constraint for filtering nodes
   * @throws LODNetworkException
   */
  public MBRLinkLevelSelector(float expandMBRThreshold, NetworkAnalyst analyst, LODNetworkConstraint userConstraint, HeuristicCostFunction distanceFunc) throws LODNetworkException {
  
    this.distanceFunc = distanceFunc;
    this.analyst = analyst;
    this.expandMBRThreshold = expandMBRThreshold;
    // Dereferences the analyst at construction; the returned explorer is not kept, and reset
    // fetches it again.
    analyst.getNetworkExplorer(); 
    this.userConstraint = userConstraint;
  }
  
  /**
   * Same as the four-argument constructor, and also stores the request.
   */
  public MBRLinkLevelSelector(float expandMBRThreshold, NetworkAnalyst analyst, LODNetworkConstraint userConstraint, HeuristicCostFunction distanceFunc,
      Request request) throws LODNetworkException {

    this.distanceFunc = distanceFunc;
    this.analyst = analyst;
    this.expandMBRThreshold = expandMBRThreshold;
    analyst.getNetworkExplorer();
    this.request = request;
    this.userConstraint = userConstraint;
  }

  /**
   * Compute the bounding rectangle that includes the source/destination highway 
   * node locations.
   * @param netEx
   * @param highwayPathsToEnclosingNodes
   * @return MBR
   */
  private static MBR computeAreaMBR(NetworkExplorer netEx, LogicalSubPath[] highwayPathsToEnclosingNodes)
    throws LODNetworkException
  {
    // Infinite starting bounds let the first node set both the min and the max. If no path has any
    // node, the bounds stay infinite.
    float minX = Float.POSITIVE_INFINITY;
    float maxX = Float.NEGATIVE_INFINITY; 
    float minY = Float.POSITIVE_INFINITY;
    float maxY = Float.NEGATIVE_INFINITY;
    float x,y;
    
    try {
      for (int i = 0; i < highwayPathsToEnclosingNodes.length; i++) {
              
        // Every node id along each subpath's reference path is included, not just the path's end
        // node.
        long[] pathNodes = highwayPathsToEnclosingNodes[i].getReferencePath().getNodeIds();
  
        LogicalNode node;
        
        // get bounding rectangle
        for (int j = 0; j < pathNodes.length; j++) {
          node = netEx.getNode(pathNodes[j], userDataCategories);
          // Coordinates must be Double user data in the default category; a missing value or
          // another type throws, which is wrapped below.
          x = ((Double)node.getCategorizedUserData()
              .getUserData(USER_DATA_CATEGORY_DEFAULT)
              .get(USER_DATA_INDEX_X)).floatValue(); // x,y coordinate user-data
          y = ((Double)node.getCategorizedUserData()
              .getUserData(USER_DATA_CATEGORY_DEFAULT)
              .get(USER_DATA_INDEX_Y)).floatValue();
  
          if (x < minX) minX = x;
          if (x > maxX) maxX = x;
          if (y < minY) minY = y;
          if (y > maxY) maxY = y;
        }
      }
    }
    catch (Exception e) {
      // Any failure, cast errors included, is logged and rethrown as LODNetworkException.
      log.error(e);  
      e.printStackTrace();
      throw new LODNetworkException(e);
    }
    MBR bbox = new MBR(minX, maxX, minY, maxY);
    // The box is scaled with zoom(1.85f) so nodes at its edges keep some margin.
    bbox.zoom(1.85f);
    return bbox;
  }
  
  public void reset(HeavyPointOnNet[][] locusPair) throws LODNetworkException
  {
    // Element 0 holds the source points and element 1 the destination points.
    reset(locusPair[0], locusPair[1]);
  }

  private void reset(HeavyPointOnNet[] sLocus, HeavyPointOnNet[] dLocus) throws LODNetworkException {

    this.sourceLocus = sLocus;
    this.destinationLocus = dLocus;
    
    int numSourceHwyNodesToGet = sLocus.length * NUM_HWY_NODES_TO_CONSIDER;

    // Temporarily use ShortestLinkCostCalculator to get shortest path for the MBR.
    LinkCostCalculator eCostCalc = analyst.getLinkCostCalculator();
    // The neighbor searches below use this shortest-distance calculator; the caller's calculator
    // is put back near the end of reset.
    analyst.setLinkCostCalculator(new ShortestLinkCostCalculator());

    // get source highway nodes 
    LogicalSubPath[] highwayPathsToEnclosingNodes = 
          analyst.nearestNeighbors(sLocus, 
                                   numSourceHwyNodesToGet, 
                                   LOCAL_LINK_LEVEL, 
                                   LOCAL_LINK_LEVEL, // use anything 
                                   userConstraint, 
                                   new reachableNodeFilter(analyst));

    // Built once and shared by both fallback searches.
    LODNetworkConstraint constraint = RouteServerImplementation.buildRelaxedConstraintForMbr();
    // An empty result under the user constraint is retried once with the relaxed constraint. If
    // that is also empty, REE-0124 is thrown.
    if (highwayPathsToEnclosingNodes.length < 1) {
      log.info("Source to highway : no route; recomputing with relaxed consatrins");
      highwayPathsToEnclosingNodes = 
        analyst.nearestNeighbors(sLocus, 
                                 numSourceHwyNodesToGet, 
                                 LOCAL_LINK_LEVEL, 
                                 LOCAL_LINK_LEVEL, // use anything 
                                 constraint, 
                                 new reachableNodeFilter(analyst));
    }
    if (highwayPathsToEnclosingNodes.length < 1)
      throw new RoutingEngineException("[REE-0124: Route not found between source node and highway network]");
    
    // Clears the user constraint's state from the source search before the destination search
    // reuses it.
    userConstraint.reset();

    // get destination highway nodes
    
    int numDestinationHwyNodesToGet = dLocus.length * NUM_HWY_NODES_TO_CONSIDER;

    // Searches the other direction: highway nodes from which the destination points can be
    // reached, filtered by reachingNodeFilter. Two empty results throw REE-0125.
    LogicalSubPath[] highwayPathsToEnclosingNodes2 = 
          analyst.nearestReachingNeighbors(dLocus, 
                                           numDestinationHwyNodesToGet, 
                                           LOCAL_LINK_LEVEL, 
                                           LOCAL_LINK_LEVEL, // use anything
                                           userConstraint,
                                           new reachingNodeFilter(analyst));
    if (highwayPathsToEnclosingNodes2.length < 1) { 
      log.info("No routes from highway to destination : recomputing with relaxed constraints");
      highwayPathsToEnclosingNodes2 = 
        analyst.nearestReachingNeighbors(dLocus, numDestinationHwyNodesToGet, LOCAL_LINK_LEVEL, LOCAL_LINK_LEVEL, // use anything
                                         constraint,
                                         new reachingNodeFilter(analyst));
    }
    if (highwayPathsToEnclosingNodes2.length < 1)
      throw new RoutingEngineException("[REE-0125: Route not found between destination node and highway network]");
    
    // Resets the constraint again, so the main route search starts with no state left over from
    // these searches.
    userConstraint.reset();
    
    NetworkExplorer netEx = analyst.getNetworkExplorer();
    // Each area rectangle covers the nodes of all paths to its chosen highway nodes.
    sourceAreaMBR = computeAreaMBR(netEx, highwayPathsToEnclosingNodes);
    destinationAreaMBR = computeAreaMBR(netEx, highwayPathsToEnclosingNodes2); 

    LogicalNode endNodeTemp;
    LogicalNode startNodeTemp;
    
    // Only the first point of each locus is used for the distance test. A source point on a link
    // uses that link's end node, and a destination point on a link uses its start node.
    if (sLocus[0].isNode())
      endNodeTemp = netEx.getNode(sLocus[0].getNodeId(), userDataCategories);
    else
      endNodeTemp = netEx.getNode(
          netEx.getLink(sLocus[0].getLinkId(), userDataCategories).getEndNodeId(), 
          userDataCategories);
    
    if (dLocus[0].isNode())
      startNodeTemp = netEx.getNode(dLocus[0].getNodeId(), userDataCategories);
    else
      startNodeTemp = netEx.getNode(
          netEx.getLink(dLocus[0].getLinkId(), userDataCategories).getStartNodeId(), 
          userDataCategories);     
    
    // Example: with a threshold of 5000, a direct distance of 3000 merges the two areas, while
    // 6000 keeps them apart.
    HeuristicCostFunction directDistance = new GeodeticCostFunction();
    double distance = directDistance.getHeuristicCost(
        new HeavyPointOnNet(endNodeTemp, (CategorizedUserData)null), 
        new HeavyPointOnNet(startNodeTemp, (CategorizedUserData)null));
    
    if (distance <= expandMBRThreshold) {
      // Extending to two opposite corners makes the destination rectangle enclose the whole source
      // rectangle. The result is then zoomed by 1.85 again.
      destinationAreaMBR.extend(sourceAreaMBR.getMinX(), sourceAreaMBR.getMinY());
      destinationAreaMBR.extend(sourceAreaMBR.getMaxX(), sourceAreaMBR.getMaxY());
      destinationAreaMBR.zoom(1.85f);
    }

    // return original cost calculator
    analyst.setLinkCostCalculator(eCostCalc);

    log.debug("Source MBR: " + sourceAreaMBR.toString());
    log.debug("Destination MBR: " + destinationAreaMBR.toString());
  }

  /**
   * Returns the level for the transition to the next node. Example: a next node outside both
   * rectangles whose maximum link level is 1 gets -1, while one whose maximum is 2 gets 2.
   */
  public int getLinkLevelToExpand(LODAnalysisInfo networkAnalystInfo)
  {
    LogicalLink lastLink;
    LogicalNode nextNode;
    int allowedLinkLevel = LOCAL_LINK_LEVEL;
    float x,y;

    lastLink = networkAnalystInfo.getCurrentLink();
    nextNode = networkAnalystInfo.getNextNode();
    // There is no current link at the search start, so the local level is returned there.
    if (lastLink == null || nextNode == null)
      return allowedLinkLevel;

    // get x,y coordinate of the next node
    x = ((Double)nextNode.getCategorizedUserData()
        .getUserData(USER_DATA_CATEGORY_DEFAULT)
        .get(USER_DATA_INDEX_X)).floatValue(); // user-data coordinate
    y = ((Double)nextNode.getCategorizedUserData()
        .getUserData(USER_DATA_CATEGORY_DEFAULT)
        .get(USER_DATA_INDEX_Y)).floatValue();

    // The destination area is checked first, so a point in both rectangles (for example after
    // merging) gets the local level.
    if (destinationAreaMBR.containsPoint(x,y))
      allowedLinkLevel = LOCAL_LINK_LEVEL;
    else if (sourceAreaMBR.containsPoint(x,y)) {
      // Inside the source area, the highway level is returned only if none of the two nodes'
      // maximum levels and none of the two links' levels is local. One local element keeps the
      // level local.
      if (nextNode.getMaxLinkLevel() ==  LOCAL_LINK_LEVEL ||
          networkAnalystInfo.getNextLink().getLevel() == LOCAL_LINK_LEVEL ||
          lastLink.getLevel() == LOCAL_LINK_LEVEL ||
          networkAnalystInfo.getCurrentNode().getMaxLinkLevel() == LOCAL_LINK_LEVEL)
        allowedLinkLevel = LOCAL_LINK_LEVEL;
      else
        allowedLinkLevel = HIGHWAY_LINK_LEVEL;
    }
    // outside both areas only highway nodes are expanded
    else if (nextNode.getMaxLinkLevel() != HIGHWAY_LINK_LEVEL) {
        // Outside both areas, a node whose maximum link level is not the highway level is given -1
        // rather than a usable level.
        allowedLinkLevel = UNKNOWN_LINK_LEVEL;
    }
    else
      allowedLinkLevel = HIGHWAY_LINK_LEVEL;
    
    return allowedLinkLevel;
  }
 
  /**
   * Returns true because getLinkLevelToExpand reads the current and next nodes and links from the
   * analysis info.
   */
  public boolean requiresAnalysisInfo()
  {
    return true;
  }
  
  public int[] getUserDataCategories()
  {
    return userDataCategories;
  }
  
  public void setNetworkAnalyst(NetworkAnalyst analyst)
  {
    this.analyst = analyst;
  }
  
  /**
   * Goal test that accepts any node whose maximum link level is the highway level. The two filters
   * below use it for their reachability searches.
   */
  private static class highwayNodeFilter implements LODGoalNode {

    public boolean isGoal(LogicalNetNode node) {
      if (node.getMaxLinkLevel() != HIGHWAY_LINK_LEVEL)
        return false;
      else
        return true;
      }
    
    public int[] getUserDataCategories() {
      return null;
    }
    
    public void setNetworkAnalyst(NetworkAnalyst analyst) {
      // not needed here
    }
  }

  
  /**
   * Goal test for the source-side neighbor search. A highway node counts as a goal only if it is
   * not already in the set. Once it is accepted, the highway nodes reachable from it are added to
   * the set, so later candidates reachable from an accepted goal are rejected.
   */
  private static class reachableNodeFilter implements LODGoalNode {

    NetworkAnalyst analyst;
  
    OrderedLongSet nearestNodes = null;
    highwayNodeFilter highwayNodeFilter = new highwayNodeFilter();

    /**
     * Holds accepted goal ids plus the ids found reachable from them. reset creates a new filter
     * for each search, so this state lasts for one search.
     */
    HashSet reachableNodes = new HashSet(128);

    ReachableNodeDepthConstraint searchConstraint = new ReachableNodeDepthConstraint();  
    
    public reachableNodeFilter(NetworkAnalyst analyst) {
      this.analyst = analyst;
    }
    
    public boolean isGoal(LogicalNetNode node) {
      
      if (node.getMaxLinkLevel() != HIGHWAY_LINK_LEVEL)
        return false;

      Long nodeId = new Long(node.getId());
      if (!reachableNodes.contains(nodeId)) {
        reachableNodes.add(nodeId);
        try {
          nearestNodes = analyst.findReachableNodes(LOCAL_LINK_LEVEL, nodeId, LOCAL_LINK_LEVEL, 
                                                    searchConstraint, highwayNodeFilter);
        }
        catch (Exception e) {
          log.error(e);
          e.printStackTrace();
          // If the reachability search fails, the node is still accepted, but no further nodes are
          // marked.
          return true;
        }
   
        Iterator it = nearestNodes.iterator();
        while (it.hasNext())
          reachableNodes.add(it.next());
 
        return true;
      }
      else
        return false;
    }

    public int[] getUserDataCategories() {
      return null;
    }

    public void setNetworkAnalyst(NetworkAnalyst analyst) {
      // not needed here
    }
  }
  
  /**
   * Mirror of reachableNodeFilter for the destination side: accepting a goal marks the highway
   * nodes that can reach it, using findReachingNodes.
   */
  private static class reachingNodeFilter implements LODGoalNode {

    NetworkAnalyst analyst;    
    OrderedLongSet nearestNodes = null;

    highwayNodeFilter highwayNodeFilter = new highwayNodeFilter();    
    HashSet reachingNodes = new HashSet(128);
    ReachableNodeDepthConstraint searchConstraint = new ReachableNodeDepthConstraint();
    
    public reachingNodeFilter(NetworkAnalyst analyst) {
      this.analyst = analyst;
    }
    
    public boolean isGoal(LogicalNetNode node) {
      
      if (node.getMaxLinkLevel() != HIGHWAY_LINK_LEVEL)
        return false;
      
      Long nodeId = new Long(node.getId());
      if (!reachingNodes.contains(nodeId)) {
        reachingNodes.add(nodeId);
        try {
          nearestNodes = analyst.findReachingNodes(LOCAL_LINK_LEVEL, nodeId, LOCAL_LINK_LEVEL, 
                                                   searchConstraint, highwayNodeFilter  );
        }
        catch (Exception e) {
          log.error(e);  
          e.printStackTrace();
          return true;
        }
   
        Iterator it = nearestNodes.iterator();
        while (it.hasNext())
          reachingNodes.add(it.next());
 
        return true;
      }
      else
        return false;
    }

    public int[] getUserDataCategories() {
      return null;
    }

    public void setNetworkAnalyst(NetworkAnalyst analyst) {
      // not needed here
    }  
  }

  /**
   * Combines the listed constraints with ConstraintOperator.and. If a constructor throws, only the
   * constraints added before it are combined, and a single one is returned unwrapped.
   */
  private LODNetworkConstraint buildSimpleConstraint()
  {
    LODNetworkConstraint ncst[] = null;
    LODNetworkConstraint ret = null;
    Vector cstv = new Vector();
    Object isOutBound = null;

    try {
      cstv.add(new TwoLinkProhibitedTurnConstraint());
      cstv.add(new TimeoutConstraint((short)120));
      cstv.add(new TwoLinkTurnRestrictionConstraint(null, 2));
      cstv.add(new HighwayUTurnConstraint());
      cstv.add(new TruckLegalConstraint(null, 0.0f, 1));
    } catch (Exception e) {
      log.error(e.getMessage());
    }
    
    if (cstv.size() == 1) {
      ret = (LODNetworkConstraint) cstv.get(0);
    }
    else
    {
      ncst = (LODNetworkConstraint[])(cstv.toArray(new LODNetworkConstraint[0]));
      ret = ConstraintOperator.and(ncst);
    }
    return ret;
  }
}
