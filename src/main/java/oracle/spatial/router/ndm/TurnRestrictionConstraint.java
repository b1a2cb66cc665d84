package oracle.spatial.router.ndm;

import java.util.ArrayList;
import java.util.Vector;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LongHashMap;
import oracle.spatial.network.lod.LongHashSet;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.network.lod.VisitedNode;
import oracle.spatial.util.Logger;

/**
 * Enforces hard and soft turn restrictions from one user data category. It tracks, per node, which
 * links the search has followed from it, so that checks can stop at nodes whose links have all
 * been followed.
 */
public class TurnRestrictionConstraint implements LODNetworkConstraint 
{

  /** Logger */
  private static Logger log = Logger.getLogger(
      "oracle.spatial.router.ndm.TurnRestrictionConstraint");

  /**
   * Stays AUTOMOBILE unless the constructor is given "truck"; it selects which restrictions apply
   * through getAppliesTo.
   */
  private short vehicleType = AUTOMOBILE;

  /**
   * A node whose link set has not grown for more than 64 consecutive adds is treated as fully
   * expanded.
   */
  private final static short MAX_UNPRODUCTIVE_EXPANDS = 64;
  private final static short AUTOMOBILE = 0;
  private final static short DELIVERY = 3;
  private final static short TRUCK = 9;
  /**
   * These type codes are compared with TurnRestrictionData.getType().
   */
  public static final int HARD_RESTRICTION = 7;
  public static final int SOFT_RESTRICTION = 0;
  private int turnRestrictionUserDataCategory = -1;


  /**
   * User Data Categories this constraint is interested in; 
   * ref: @getUserDataCategories()  
   */
  private int[] userDataCategories = null;

  private LongHashSet fullyExpandedNodes;

  /*
   * The hardRestrictionSubpaths map is organized by incoming link: the key is a link id
   * and the corresponding value is the set of "hard" maneuver restrictions valid for the
   * turn from this link. Each element of the set is an array of link ids representing
   * the subpath that beginning with the starting link is "hard" restricted to the current
   * node.
   */
  private LongHashMap<long[][]> hardRestrictionSubpaths;

  /*
   * The partiallyExpandedNodes map keys consist of the node IDs of nodes that were not expanded
   * when examining a previous subpath. The map value stores the IDs of the links that were
   * followed from a node.
   */
  private LongHashMap<VisitedLinks> partiallyExpandedNodes;

  /**
   * Constructs a TurnRestrictionConstraint can be used to enforce the turn
   * restrictions encoded in the specified turn restriction user data category
   * on the current network.
   */
  public TurnRestrictionConstraint(String vehicle, 
      int turnRestrictionCategory) 
  { 
    super();
    fullyExpandedNodes = new LongHashSet(1024);
    hardRestrictionSubpaths = new LongHashMap<long[][]>(1024, 1024.0F);
    partiallyExpandedNodes = new LongHashMap<VisitedLinks>(1024); 
    // vehicle must not be null. Any value other than "truck", ignoring case, keeps AUTOMOBILE.
    if (vehicle.equalsIgnoreCase("truck")) {
      vehicleType = TRUCK;
    }
    turnRestrictionUserDataCategory = turnRestrictionCategory;

    userDataCategories = new int[]{turnRestrictionUserDataCategory};
  }

  public boolean isSatisfied( LODAnalysisInfo pathSoFar) 
  {
    boolean valid = true;

    LogicalNetLink currentLink = pathSoFar.getCurrentLink();
    LogicalNetNode currentNode = pathSoFar.getCurrentNode();

    /* boolean to decide if routing in wrong driection by dealing with previous
     * links of current links
     */
    boolean reversePath = pathSoFar.getDirection() == NetworkExplorer.DIRECTION_FORWARD;

    LogicalNetLink nextLink = pathSoFar.getNextLink();
    LogicalNetLink otherLink = null;   
    TurnRestrictionUserData.TurnRestrictionData[] restrictions = null;

    // The start of a path has no incoming link, so no turn can be restricted.
    if (currentLink == null) {
      return true;   // OK for start of path
    }


    // Target link is determined by the path's direction
    if (!reversePath) {
      // When the direction is not forward, current and next are swapped so that nextLink always
      // names the link whose restriction data is read.
      otherLink = currentLink;
      currentLink = nextLink;
      nextLink = otherLink;
    }

    // After the swap, a missing link rejects the step.
    if (nextLink == null) {
      return false;
    }

    // The next link is assumed to carry categorized user data; only the restriction category
    // itself may be absent.
    UserData userData = 
      nextLink.getCategorizedUserData().getUserData(turnRestrictionUserDataCategory);
    if (userData != null)
      restrictions = (TurnRestrictionUserData.TurnRestrictionData[])userData.get(0);  

    long curNodeId = currentNode.getId();

    // Check against restricted turns
    // If current node is not in the sets of completed nodes
    //     Check current subpath as requested
    // If there is no subpath from the link to be followed  
    //     Valid Case -- no additional constraints
    // If the node is found in the completed set 
    //     No further checks
    // If the node has been previously expanded 
    //     Check current path with information from previous expansions 

    if (!fullyExpandedNodes.contains(curNodeId)) {

      // On the first visit a node gets a tracker sized to its out-link count.
      if (partiallyExpandedNodes.get(curNodeId) == null) { // Never seen this node
        VisitedLinks visitedLinks = new VisitedLinks(currentNode.getNumberOfOutLinks()); // Track links to expand from node
        partiallyExpandedNodes.put(curNodeId, visitedLinks);
      } else {                                     // Node previously encountered
        /* This node has been previously expanded. Do the previous expansions already fulfill
         * any restriction? 
         * This is done by iterating through previous links and advancing the
         * current sub-path as each link of the restricted sub-paths is encountered.
         * If all the links of the  turn  are encountered, then the restriction
         * is fulfilled already and there is no need to conduct the current check
         * against this node
         */
        VisitedNode vnode = pathSoFar.getExpandedNode();
        // The walk starts at the node before the expanded one and stops right after the first
        // earlier step that entered through nextLink, because the loop condition tests
        // restrictions.
        vnode = vnode.getPrevNode(); // Skip current
        long linkId = nextLink.getId();
        while (restrictions != null && vnode != null) {
          if (linkId == vnode.getPrevLink()) {    // Check against current turn
            // Found a previous expansion for the link relating to the current turn
            /* This node has been previously expanded. Nullifying the restrictions 
             * because they are already fulfilled previously by an equivalent 
             * a matching expansion.
             */
            restrictions = null;
          }
          vnode = vnode.getPrevNode();           // Slide back to previous
        }
      }

      if (restrictions == null) { // No restrictions apply 
        setVisitedLinks(pathSoFar.getExpandedNode(), nextLink.getId());
      }
      else {
        int numRestrictions = restrictions.length;
        // Hard subpaths are loaded once per start link and only in this direction. A null value is
        // still stored, so containsKey marks the link as loaded. Single-link subpaths are left
        // out.
        if (!reversePath && !hardRestrictionSubpaths.containsKey(nextLink.getId())) {
          /* Hard restricted sub-paths are stored by starting link. Each array of the set is
           * a list of link IDs representing a sub-path that is restricted by a hard 
           * maneuver. If there are no hard restrictions a null
           * set is entered to mark the current (starting) link as loaded. 
           */
          Vector<long[]> startLinkSet = new Vector<long[]>();
          for (int i=0; i<numRestrictions; i++) {
            long[] subPath = restrictions[i].getSubPath();
            if (subPath.length > 1 && restrictions[i].getType() ==
                HARD_RESTRICTION) {
              startLinkSet.add(subPath);
            }
          }
          int numHardRestrictions = startLinkSet.size();
          long[][] hardRestrictedSubPaths = null;
          if (numHardRestrictions > 0) {
            hardRestrictedSubPaths = new long[numHardRestrictions][];
            for (int i=0; i<numHardRestrictions; i++) {
              hardRestrictedSubPaths[i] = startLinkSet.get(i);
            }                
          }
          hardRestrictionSubpaths.put(nextLink.getId(), hardRestrictedSubPaths);
        }

        for (int i=0; i<numRestrictions; i++) {
          // Only restrictions that apply to this vehicle and whose subpath starts at the current
          // link are checked.
          if (restrictions[i].getAppliesTo(vehicleType) 
              && restrictionIsValid( pathSoFar, restrictions[i])) {
            // Compute necessity of updating encountered nodes ....
            if (isTurnValid(pathSoFar, restrictions[i])) {
              setVisitedLinks(pathSoFar.getExpandedNode(), nextLink.getId());
            } 
            else { // Turn not valid -- based on soft/hard checking current subpath 
              // A soft restriction rejects only a single-link subpath when leaving in this
              // direction; otherwise the loop moves on.
              if (restrictions[i].isSoftRestriction()) {                
                if (!reversePath && restrictions[i].getSubPath().length == 1) {
                  return false;      // Invalid if leaving start directly on restricted turn.
                }
              } else {  
                // Found hard restriction
                if (restrictions[i].getSubPath().length == 1) { // Check for leaving start
                  if (!reversePath) { // Leaving start we can incoming details
                    return false;
                  } else { // Make sure we didn't leave the start on a restricted turn
                    return false;
                  }
                } else { // On inner link or dest. only check against incoming
                  // A failed multi-link hard restriction rejects only in the reverse direction.
                  if (reversePath) {
                    return false;
                  }
                }
              }
            }
          }
        }
      }
    }
    // Always true here; every rejection returns early.
    return valid;
  }  

  public int[] getUserDataCategories() {
    return userDataCategories;
  }    

  /**
   * Following methods are used by Analyst.
   */

  public int getNumberOfUserObjects() {
    return 1;
  }

  /**
   * True while the node is tracked but not yet complete; completed nodes move to
   * fullyExpandedNodes.
   */
  public boolean isCurrentNodePartiallyExpanded( 
      LODAnalysisInfo pathSoFar) 
  {
    return partiallyExpandedNodes.containsKey(pathSoFar.getCurrentNode().getId());
  }

  public boolean isNextNodePartiallyExpanded( 
      LODAnalysisInfo pathSoFar) 
  {
    return partiallyExpandedNodes.containsKey(pathSoFar.getNextNode().getId());
  }

  /**
   * Clears all expansion state between analyses; vehicle type and category are kept.
   */
  public void reset() 
  {
    fullyExpandedNodes.clear();
    hardRestrictionSubpaths.clear();
    partiallyExpandedNodes.clear();
  }

  public void setNetworkAnalyst( NetworkAnalyst analyst) 
  {
  }

  private boolean restrictionIsValid( LODAnalysisInfo pathSoFar,
      TurnRestrictionUserData.TurnRestrictionData restrictionData) 
  {
    long[] restrictionSubPath = restrictionData.getSubPath();
    long currentLinkId;
    // No check for null needed since called only when links exist in path.
    if (pathSoFar.getDirection() == NetworkExplorer.DIRECTION_FORWARD){
      currentLinkId = pathSoFar.getCurrentLink().getId();
    } else {
      currentLinkId = pathSoFar.getNextLink().getId();
    }
    // The subpath must be non-empty; only its first link is compared.
    return restrictionSubPath[0] == currentLinkId;
  }

  private boolean isTurnValid( LODAnalysisInfo pathSoFar,
      TurnRestrictionUserData.TurnRestrictionData restrictionData) 
  {
    // Forward direction compares earlier links; the other direction checks soft restrictions
    // through matchSubPath.
    boolean reversePath = pathSoFar.getDirection() == NetworkExplorer.DIRECTION_FORWARD;
    long[] restricted = restrictionData.getSubPath();
    long nextLink;
    if (reversePath) 
      nextLink = pathSoFar.getCurrentLink().getId();
    else
      nextLink = pathSoFar.getNextLink().getId();

    // A single-link hard restriction is never valid, in either direction.
    if (restricted.length == 1) { // harshly restricted turn validity common to both modes
      if (restrictionData.getType() == HARD_RESTRICTION) 
        return false; 
    }
    VisitedNode vnode = pathSoFar.getExpandedNode();
    if (reversePath) {
      // Verify it is not a hard restriction on an inner link - inner links must be verified
      // against the previous links only.
      for (int i=1; i<restricted.length; i++) {
        // Each step back must match the next subpath link. Any mismatch, or reaching the path
        // start, makes the turn valid. For {A,B,C}, the turn is invalid only when the two links
        // before the expanded node were B and then C, in that order going back.
        vnode = vnode.getPrevNode();
        if (vnode == null || vnode.getPrevLink() != restricted[i]) 
          return true; 
      }
    } else {
      // Checking only for soft restriction
      if (restrictionData.getType() == SOFT_RESTRICTION) {
        // A soft restriction is valid unless the collected links match a stored hard subpath for
        // this link.
        if (!matchSubPath(nextLink, vnode, new ArrayList()))
          return true;
      }
    }
    return false;
  }


  /* matchSubPath() checks if one of the hard restricted sub-paths starting
   * at the target link is matched by the links collected while walking back
   * through partially expanded nodes.
   */
  private boolean matchSubPath(long targetLink, VisitedNode vnode, ArrayList path) 
  { 
    boolean match = false;

    VisitedLinks vlinks = null;

    // Look for matching sub-paths from nodes that have been partially expanded
    if (vnode != null)
      vlinks = partiallyExpandedNodes.get(vnode.getId());

    /*  examine current link only if the path was not partially expanded from 
     * the current node
     */ 
    if (vlinks == null || vlinks.visitedLinkSet.contains(targetLink)) {
      // The lookup uses the hard subpaths even when called for a soft restriction.
      long[][] subPaths = hardRestrictionSubpaths.get(targetLink);
      long[] previousLinks = new long[path.size()];
      if (subPaths == null || previousLinks.length == 0)
        return false;  // No restrictions for this turn or start of current expansion

      for (int i=0; i<previousLinks.length; i++) {
        previousLinks[i] = ((Long)path.get(i)).longValue();
      }
      long[] subPath;
      for (int i=0; !match && i < subPaths.length; i++) {
        subPath = subPaths[i];
        // Compares only the common prefix: subPath {5,7,9} with collected {5,7} counts as a match.
        int len = Math.min(previousLinks.length, subPath.length);
        if (len <= 0) {
          log.error("Empty subpath found while matching subpaths.");
        } 
        int j = 0;
        // match stays true only while every compared entry is equal; the loop stops at the first
        // difference.
        while ((match = (subPath[j] == previousLinks[j])) && (++j <len)) {
        }
      }
    } else {
      // Current link has not been followed from this node yet, so add it to the
      // path and try again with the link leading to the previously visited node
      path.add(0, Long.valueOf(targetLink));
      // vnode is non-null here, because vlinks can only be non-null when vnode is. Links are
      // prepended, so path stays in travel order.
      match = matchSubPath(vnode.getPrevLink(), vnode.getPrevNode(), path);
    }
    return match;
  }

  private void setVisitedLinks(VisitedNode vnode, long prevLink)
  {
    // The root node of the expansion is never tracked.
    if (vnode.getPrevNode() != null) {
      long nodeId = vnode.getId(); 

      VisitedLinks visitedLinks = partiallyExpandedNodes.get(nodeId);

      if (visitedLinks != null) {
        boolean newLinkAdded = visitedLinks.add(prevLink);
        // A newly followed link also marks the link into this node as followed at the previous
        // node, all the way back to the root.
        if (newLinkAdded)
          setVisitedLinks(vnode.getPrevNode(), vnode.getPrevLink());          
        if (visitedLinks.completed()) {  // Completed?
          partiallyExpandedNodes.remove(nodeId);                // No longer need to track node
          fullyExpandedNodes.add(nodeId);                       // stash in completed container
          // Logs only when completion came from the unproductive limit rather than from all links
          // being followed.
          if (visitedLinks.unproductiveCount > MAX_UNPRODUCTIVE_EXPANDS) {
            log.debug("ABANDONED node: " + nodeId + " after " + visitedLinks.unproductiveCount + 
                " unproductive expansion attempts");
          }
        }
      }
    }
  }

  /**
   * Helper class to record use of nodes 
   */
  private static class VisitedLinks {
    private int numLinksToVisit = 0;
    private int unproductiveCount = 0;
    private LongHashSet visitedLinkSet = null;

    public VisitedLinks(int numLinks) {
      numLinksToVisit = numLinks;
      // Sized so that all out-links fit under a 0.75 load factor: 3 links give a capacity of 5.
      visitedLinkSet = new LongHashSet((int)(numLinks/0.75F) + 1);
    }

    public boolean add(long link) {
      boolean newLink = visitedLinkSet.add(link);
      if (newLink) {
        unproductiveCount = 0;
      } else {
        unproductiveCount += 1;
      }
      return newLink;
    }

    public boolean completed() {
      // Complete once every out-link has been followed (4 of 4), or after more than 64 repeated
      // adds in a row.
      return numLinksToVisit == visitedLinkSet.size() || 
      unproductiveCount > MAX_UNPRODUCTIVE_EXPANDS;
    }

    public void unproductive() {
      // Counts toward completion just as a repeated add does.
      unproductiveCount += 1;
    }
  }
}
