package oracle.spatial.network.apps.router;

import java.util.ArrayList;
import java.util.List;

/**
 * Driving directions of a route: one leg per NDM sub-path, in order.
 */
public class Route {

  public enum DetailLevel { HIGH, MEDIUM, LOW }

  public enum DistanceUnit { KM, MILE, METER }

  public enum TimeUnit { MINUTE, HOUR, SECOND }

  /**
   * Legs stay in the order added. getLegs returns this same list, not a copy.
   */
  private List<Leg> legs = new ArrayList<Leg>();

  public void addLeg(Leg leg) {
    legs.add(leg);
  }

  public List<Leg> getLegs() {
    return legs;
  }
}
