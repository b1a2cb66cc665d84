package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LogicalLink;

/**
 * Link cost calculator based on the link travel time (link cost divided by
 * the speed limit of user data category 0), with the same optional highway
 * and country border cost modifiers as the shortest link cost calculator.
 */
public class FastestLinkCostCalculator extends ShortestLinkCostCalculator {
  private static final int HIGHWAY_LINK_LEVEL = 2;
  private static final int USER_DATA_CATEGORY_DEFAULT = 0;
  private static final int USER_DATA_INDEX_SPEED_LIMIT = 1;

  public FastestLinkCostCalculator(double borderCostModifier) {
    super(borderCostModifier);
  }

  public FastestLinkCostCalculator(double highwayCostModifier, double borderCostModifier) {
    super(highwayCostModifier, borderCostModifier);
  }

  public double getLinkCost(LODAnalysisInfo analysisInfo) {
    LogicalLink nextLink = analysisInfo.getNextLink();
    // Subtracting distanceCost leaves only what the super cost adds beyond it. For example, cost
    // 1000, speed 20 and border modifier 300 give 1000/20 + 300 = 350.
    double distanceCost = nextLink.getCost();
    // A modifier of 1 or less leaves highway links unchanged.
    if (nextLink.getLevel() == HIGHWAY_LINK_LEVEL && getHighwayCostModifier() > 1)
      distanceCost = distanceCost * getHighwayCostModifier();
    // Every link needs category 0 user data with a Double speed at index 1, or this line throws.
    double speed = (Double) nextLink.getCategorizedUserData().getUserData(USER_DATA_CATEGORY_DEFAULT)
      .get(USER_DATA_INDEX_SPEED_LIMIT);
    // the shortest cost is the distance cost plus the border cost modifier, if crossed
    return distanceCost / speed + (super.getLinkCost(analysisInfo) - distanceCost);
  }
}
