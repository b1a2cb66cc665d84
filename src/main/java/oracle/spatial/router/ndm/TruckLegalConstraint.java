/*
 * Checks whether a truck of a given type and weight may enter the next link, using the weight
 * limits held in that link's trucking user data. For the types delivery, public, resident and
 * trailer, it first tests that type's own limit and returns at once when that limit applies.
 * Otherwise it falls through to the general truck limit, as it also does for a null type or an
 * unrecognised one. A link with no trucking data passes. The other interface methods return fixed
 * answers or do nothing.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

/**
 * Truck Legal Weight Network Constraint Class.
 *
 */
public class TruckLegalConstraint implements LODNetworkConstraint 
{
    //Private variables.
    private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.TruckLegalConstraint");
    private int truckingUserDataCategory = -1;
    private int[] userDataCategories = null;
    private String truckType = null;
    private float truckWeight = 0.0f;
    
    public TruckLegalConstraint(String truckType, float truckWeight, int truckingUserDataCategory) 
    {
        this.truckType = truckType;
        // A weight of Float.MAX_VALUE is not stored, which leaves truckWeight at 0.0, so such a
        // truck passes every positive limit.
        if (truckWeight != Float.MAX_VALUE)
            this.truckWeight = truckWeight;
        this.truckingUserDataCategory = truckingUserDataCategory;
        userDataCategories = new int[] {truckingUserDataCategory};
    }

    @Override
    public boolean isSatisfied(LODAnalysisInfo info) 
    {
        boolean isSatisfied = true;  //Assume it is true.
        
        TruckingUserData truckUserData = null;
        
        /* We only use the next link in the truck legal weight constraint at this time. */
        if (info.getNextLink() != null && info.getNextLink().getCategorizedUserData() != null)
        {
            // Only the first object of the category is read, cast to TruckingUserData.
            UserData uData = info.getNextLink().getCategorizedUserData().getUserData(truckingUserDataCategory);
            if (uData != null)
                truckUserData = (TruckingUserData)uData.get(0);
        }
        
        if (truckUserData != null)
        {
            // A null type skips every type-specific check and is judged by the general truck limit
            // alone.
            if (this.truckType != null)
            {
                if (this.truckType.equalsIgnoreCase("delivery"))
                {
                    float maxWeight = truckUserData.getDelivery();
                    // For delivery, and in the same way for public and resident, a negative limit
                    // means the check does not apply and control falls through to the general
                    // truck limit. A zero limit lets any weight through. With a limit of 10.0, a
                    // weight of 10.0 passes and 10.5 fails.
                    if (maxWeight >= 0.0f) //get Delivery
                    {
                        if (maxWeight == 0.0f)
                            isSatisfied = true;
                        else if (this.truckWeight <= maxWeight)
                            isSatisfied = true;
                        else
                            isSatisfied = false;
                        
                        if (isSatisfied == false)
                            log.debug("Truck Constraint Failed: edge ID "+ info.getNextLink().getId() +" DELIVERY(" + isSatisfied + ")");
                        
                        return isSatisfied;
                    }
                }
                else if (this.truckType.equalsIgnoreCase("public"))
                {
                    float maxWeight = truckUserData.getPublicTruck();
                    if (maxWeight >= 0.0f)  //get Public
                    {
                        if (maxWeight == 0.0f)
                            isSatisfied = true;
                        else if (this.truckWeight <= maxWeight)
                            isSatisfied = true;
                        else
                            isSatisfied = false;
                        
                        if (isSatisfied == false)
                            log.debug("Truck Constraint Failed: edge ID "+ info.getNextLink().getId() +" PUBLIC(" + isSatisfied + ")");
                        
                        return isSatisfied;
                    }
                }
                else if (this.truckType.equalsIgnoreCase("resident"))
                {
                    float maxWeight = truckUserData.getResident(); 
                    if (maxWeight >= 0.0f)  //get resident
                    {
                        if (maxWeight == 0.0f)
                            isSatisfied = true;
                        else if (this.truckWeight <= maxWeight)
                            isSatisfied = true;
                        else
                            isSatisfied = false;
                        
                        if (isSatisfied == false)
                            log.debug("Truck Constraint Failed: edge ID "+ info.getNextLink().getId() +" RESIDENT(" + isSatisfied + ")");
                        
                        return isSatisfied;
                    }
                }
                else if (this.truckType.equalsIgnoreCase("trailer"))
                {
                    float maxWeight = truckUserData.getTrailer();
                    // Trailer limits follow different rules: the check is skipped only when the
                    // limit equals Float.MAX_VALUE, a zero limit rejects every trailer, and a
                    // negative limit rejects any non-negative weight.
                    if (maxWeight < Float.MAX_VALUE)   //get Trailer
                    {
                        if (maxWeight == 0.0f)
                            isSatisfied = false;
                        else if (!(this.truckWeight > maxWeight))
                            isSatisfied = true;
                        else
                            isSatisfied = false;
                        
                        if (isSatisfied == false)
                            log.debug("Truck Constraint Failed: edge ID "+ info.getNextLink().getId() +" TRAILER(" + isSatisfied + ")");
                        
                        return isSatisfied;
                    }
                }
            }
            
            // This point is reached with isSatisfied still true, because every type-specific
            // branch that sets it also returns. A negative general limit leaves the link allowed,
            // zero forbids it, and otherwise a limit of 20.0 accepts 20.0 but rejects 20.5.
            float maxWeight = truckUserData.getTruck();
            if (maxWeight >= 0.0f) //get Truck legal
            {
                if (maxWeight == 0.0f)
                    isSatisfied = false;
                else if (!(this.truckWeight > maxWeight))
                    isSatisfied = true;
                else
                    isSatisfied = false;
            }
            
            log.finest("Max truck weight " + maxWeight);
            
            if (isSatisfied == false)
                log.debug("Truck Constraint Fail: "+ info.getNextLink().getId());
        }     
        else
            log.finest("Truck user data is null.");
        
        return isSatisfied;
    }

    public int getNumberOfUserObjects() 
    {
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
