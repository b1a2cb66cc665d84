package oracle.spatial.router.ndm;

/**
 * Truck width network constraint: the truck's width (metres) must not exceed the link's limit.
 */
public class TruckWidthConstraint extends TruckLimitConstraint
{
    public TruckWidthConstraint(float vehicleWidth, int truckingUserDataCategory)
    {
        super(vehicleWidth, truckingUserDataCategory);
    }

    protected float getLimit(TruckingUserData truckUserData)
    {
        // A link with no width limit holds Float.MAX_VALUE, so any finite width passes.
        return truckUserData.getWidth();
    }
}
