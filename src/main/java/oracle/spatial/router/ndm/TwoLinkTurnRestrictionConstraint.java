package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

/**
 * Rejects a turn when a hard restriction on the entered link has a one-link sub-path naming the
 * link just left and applies to this vehicle type. Restrictions with longer sub-paths never
 * reject.
 */
public class TwoLinkTurnRestrictionConstraint implements LODNetworkConstraint 
{

  /** Logger */
  private static Logger log = Logger.getLogger(
      "oracle.spatial.router.ndm.TwoLinkTurnRestrictionConstraint");

  /**
   * Only "truck" (any case) picks TRUCK. Every other name, DELIVERY included, keeps the automobile
   * bit 0.
   */
  private short vehicleType = AUTOMOBILE;

  private final static short AUTOMOBILE = 0;
  private final static short DELIVERY = 3;
  private final static short TRUCK = 9;
  public static final int HARD_RESTRICTION = 7;
  public static final int SOFT_RESTRICTION = 0;
  private int turnRestrictionUserDataCategory = -1;


  /**
   * User Data Categories this constraint is interested in; 
   * ref: @getUserDataCategories()  
   */
  private int[] userDataCategories = null;

  /**
   * Constructs a TwoLinkTurnRestrictionConstraint can be used to enforce the turn
   * restrictions encoded in the specified turn restriction user data category
   * on the current network.
   */
  public TwoLinkTurnRestrictionConstraint(String vehicle, 
      int turnRestrictionCategory) 
  { 
    super();
    // vehicle must not be null.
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

    if (currentLink == null) {
      return true;   // OK for start of path
    }


    // Target link is determined by the path's direction
    if (!reversePath) {
      otherLink = currentLink;
      currentLink = nextLink;
      nextLink = otherLink;
    }

    // A missing entry link rejects the extension.
    if (nextLink == null) {
      return false;
    }

    // The entry link must carry categorized user data. If it is null, this line throws
    // NullPointerException.
    UserData userData = nextLink.getCategorizedUserData().
    getUserData(turnRestrictionUserDataCategory);

    if (userData != null) {
      restrictions = (TurnRestrictionUserData.TurnRestrictionData[])userData.get(0);
    }

    long curNodeId = currentNode.getId();

    // Check against restricted turns
    // If there is no subpath from the link to be followed //Valid Case
    if (restrictions == null) {
      return true;   
    }
    else {
      int numRestrictions = restrictions.length;
      for (int i=0; i<numRestrictions; i++) {
        long[] restrictedSubPath = restrictions[i].getSubPath();
        // There is a restriction for this turn
        if (restrictedSubPath.length > 1){
          // Valid so far since checking just the turn
          valid = true;
        } else {
          // Restriction path is just the restriction for this turn
          if (restrictedSubPath.length == 1) {
            if (currentLink.getId() == restrictedSubPath[0]) {
              // Soft restrictions (type 0), and restrictions whose appliesTo lacks this vehicle's
              // bit, let the turn pass.
              if (restrictions[i].getType() == HARD_RESTRICTION
                  && restrictions[i].getAppliesTo(vehicleType)) {
                // A hard restriction on this turn forbids it
                return false;
              }           
            }
          }
        }
      }
    }

    return valid;
  }  

  public int[] getUserDataCategories() {
    return userDataCategories;
  }    

  /**
   * Following methods are used by Analyst. For our purposes, just return 
   * with dummy or minimum information that will not other-wise affect the 
   * valid functioning of the object.
   */

  public int getNumberOfUserObjects() {
    return 1;
  }

  public boolean isCurrentNodePartiallyExpanded( LODAnalysisInfo pathSoFar) 
  { 
    return false;
  }

  public boolean isNextNodePartiallyExpanded( LODAnalysisInfo pathSoFar) 
  { 
    return false; 
  }

  public void reset() 
  {
  }

  public void setNetworkAnalyst( NetworkAnalyst analyst) 
  {
  }
  
}
