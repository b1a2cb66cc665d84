/*
 * Decides, during network analysis, whether a truck of a given height may enter the next link by
 * comparing that height with the limit in the link's trucking user data. The constructor fixes the
 * height and the category, and getUserDataCategories reports that one category so it can be loaded
 * for each link. A missing next link, missing categorized user data or missing trucking data all
 * count as satisfied. The partial-expansion queries always return false, and reset and
 * setNetworkAnalyst do nothing.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

/**
 * Truck Height Network Constraint Class.
 *
 */

public class TruckHeightConstraint implements LODNetworkConstraint 
{
    //Private variables.
    private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.TruckHeightConstraint");
    private int truckingUserDataCategory = -1;
    private int[] userDataCategories = null;
    private float vehicleHeight = 0.0f;
    
    public TruckHeightConstraint(float vehicleHeight, int truckingUserDataCategory) 
    {
        this.vehicleHeight = vehicleHeight;
        this.truckingUserDataCategory = truckingUserDataCategory;
        // Holding only the trucking category means callers asking which user data to load get
        // exactly the data this check reads.
        userDataCategories = new int[] {truckingUserDataCategory};
    }

    @Override
    public boolean isSatisfied(LODAnalysisInfo info) 
    {
        boolean isSatisfied = true;  //Assume it is true.
        TruckingUserData truckUserData = null;
        
        /* We only use the next link in the truck height constraint at this time. */
        if (info.getNextLink() != null && info.getNextLink().getCategorizedUserData() != null)
        {
            // Only the first object of the category is used, and it is cast to TruckingUserData.
            UserData uData = info.getNextLink().getCategorizedUserData().getUserData(truckingUserDataCategory);
            if (uData != null)
                truckUserData = (TruckingUserData)uData.get(0);
        }
        
        if (truckUserData != null)
        {
            // The test is strict, so a truck exactly at the limit passes: a height of 4.0 against
            // a limit of 4.0 is allowed, but 4.1 is rejected.
            if (this.vehicleHeight > truckUserData.getHeight())
                isSatisfied = false;
            log.finest("Truck Constraint: edge ID "+ info.getNextLink().getId() +" HEIGHT(" + isSatisfied + ")");
        }        
        
        return isSatisfied;
    }

    public int getNumberOfUserObjects() {
    // One, matching the single trucking object read from each link.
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
