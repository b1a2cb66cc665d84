/*
 * Decides whether a vehicle of a given length may enter the next link by checking it against the
 * length limit in that link's trucking user data. The length and the category are set once in the
 * constructor, and the category is the only one getUserDataCategories reports for loading. When
 * the next link, its categorized user data or its trucking data is absent, the link is allowed.
 * The partial-expansion queries always answer false, and reset and setNetworkAnalyst do nothing.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

/**
 * Truck Length Network Constraint Class.
 *
 */

public class TruckLengthConstraint implements LODNetworkConstraint 
{
    //Private variables.
    private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.TruckLengthConstraint");
    private int truckingUserDataCategory = -1;
    private int[] userDataCategories = null;
    private float vehicleLength = 0.0f;
    
    public TruckLengthConstraint(float vehicleLength, int truckingUserDataCategory) 
    {
        this.vehicleLength = vehicleLength;
        this.truckingUserDataCategory = truckingUserDataCategory;
        // A single-entry array, so only the trucking category is requested for each link.
        userDataCategories = new int[] {truckingUserDataCategory};
    }

    @Override
    public boolean isSatisfied(LODAnalysisInfo info) 
    {
        boolean isSatisfied = true;  //Assume it is true.
        
        TruckingUserData truckUserData = null;
        
        /* We only use the next link in the truck length constraint at this time. */
        if (info.getNextLink() != null && info.getNextLink().getCategorizedUserData() != null)
        {
            // Only the first object in that category is consulted, cast to TruckingUserData.
            UserData uData = info.getNextLink().getCategorizedUserData().getUserData(truckingUserDataCategory);
            if (uData != null)
                truckUserData = (TruckingUserData)uData.get(0);
        }
        
        if (truckUserData != null)
        {
            // The comparison is strict, so equal lengths pass: a vehicle of 12.0 against a limit
            // of 12.0 is allowed, while 12.5 is not.
            if (this.vehicleLength > truckUserData.getLength())
                isSatisfied = false;
            log.finest("Truck Constraint: edge ID "+ info.getNextLink().getId() +" LENGTH(" + isSatisfied + ")");
        }      
        
        return isSatisfied;
    }

    public int getNumberOfUserObjects() 
    {
        // One, the single trucking object read per link.
        return 1;
    }

  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) 
  {
    return false;
  }

  public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info)
  {
    return false;
  }
  
  public void setNetworkAnalyst(NetworkAnalyst analyst) 
  {
  }

  @Override
  public void reset() 
  {
  }


  public int[] getUserDataCategories() {
    return this.userDataCategories;
  }

}
