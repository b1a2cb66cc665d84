package oracle.spatial.router.ndm;

/**
 * Truck weight network constraint: the truck's weight (tons) must not exceed the link's limit.
 */
public class TruckWeightConstraint extends TruckLimitConstraint
{
    public TruckWeightConstraint(float vehicleWeight, int truckingUserDataCategory)
    {
        super(vehicleWeight, truckingUserDataCategory);
    }

    protected float getLimit(TruckingUserData truckUserData)
    {
        // A link with no weight limit holds Float.MAX_VALUE, so any finite weight passes.
        return truckUserData.getWeight();
    }
}
