package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.UserData;

/**
 * Base of the truck constraints that compare one vehicle measure with one
 * physical limit of the next link's trucking user data (as TruckHeightConstraint does).
 */
abstract class TruckLimitConstraint implements LODNetworkConstraint
{
    private int truckingUserDataCategory = -1;
    private int[] userDataCategories = null;
    private float vehicleValue = 0.0f;

    protected TruckLimitConstraint(float vehicleValue, int truckingUserDataCategory)
    {
        this.vehicleValue = vehicleValue;
        this.truckingUserDataCategory = truckingUserDataCategory;
        // Registers the trucking category so the analyst loads it for the next link.
        userDataCategories = new int[] {truckingUserDataCategory};
    }

    /** The limit of the link the vehicle's value must not exceed. */
    protected abstract float getLimit(TruckingUserData truckUserData);

    /**
     * The constraint is satisfied when there is no next link, no categorized user data, or no
     * trucking data on it. Otherwise the vehicle value must be <= the limit: width 2.6 against a
     * limit of 2.5 fails.
     */
    public boolean isSatisfied(LODAnalysisInfo info)
    {
        if (info.getNextLink() == null || info.getNextLink().getCategorizedUserData() == null)
            return true;
        UserData uData = info.getNextLink().getCategorizedUserData().getUserData(truckingUserDataCategory);
        return uData == null || this.vehicleValue <= getLimit((TruckingUserData)uData.get(0));
    }

    public int getNumberOfUserObjects()
    {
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

    public void reset()
    {
    }

    public int[] getUserDataCategories()
    {
        return this.userDataCategories;
    }
}
