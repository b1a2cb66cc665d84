package oracle.spatial.network.apps.router;

import java.util.ArrayList;
import java.util.List;

/**
 * One leg of a route (the directions of one sub-path): its steps, in order.
 */
public class Leg {

  /** How the leg is travelled; the router's directions are driving directions. */
  public enum Mode { DRIVING }

  private Mode mode;
  /**
   * Steps stay in the order added. getSteps returns this same list, so changes made through it
   * change the leg.
   */
  private List<Step> steps = new ArrayList<Step>();

  public Leg(Mode mode) {
    this.mode = mode;
  }

  public void addStep(Step step) {
    steps.add(step);
  }

  public Mode getMode() {
    return mode;
  }

  public List<Step> getSteps() {
    return steps;
  }
}
