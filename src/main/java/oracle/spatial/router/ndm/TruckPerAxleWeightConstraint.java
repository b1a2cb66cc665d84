package oracle.spatial.router.ndm;

/**
 * Truck per axle weight network constraint: the truck's per axle weight (tons) must not exceed the link's limit.
 */
public class TruckPerAxleWeightConstraint extends TruckLimitConstraint
{
    public TruckPerAxleWeightConstraint(float vehiclePerAxleWeight, int truckingUserDataCategory)
    {
        super(vehiclePerAxleWeight, truckingUserDataCategory);
    }

    protected float getLimit(TruckingUserData truckUserData)
    {
        // A link with no axle limit holds Float.MAX_VALUE, so any finite axle weight passes.
        return truckUserData.getPerAxleWeight();
    }
}
