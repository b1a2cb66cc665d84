/*
 * Wraps several TSP constraints behind one TspConstraint, joined by AND or OR, and passes reset
 * and analyst calls on to each of them.
 */
package oracle.spatial.network.lod;

/**
 * Combines TSP constraints.
 */
public class TspConstraintOperator {
  public static final int AND = 1;
  public static final int OR = 2;

  /**
   * All (AND) or any (OR) of the constraints must be satisfied.
   */
  public static class CombinedConstraint implements TspConstraint {
    private int operator;
    private TspConstraint[] constraints;

    public CombinedConstraint(int operator, TspConstraint[] constraints) {
      this.operator = operator;
      this.constraints = constraints;
    }

    public int getOperator() {
      return operator;
    }

    public TspConstraint[] getConstraints() {
      return constraints;
    }

    public boolean isSatisfied(TspAnalysisInfo info) {
      for (TspConstraint c : constraints) {
        // Returns at the first decisive result: a true under OR, or a false under AND.
        if (c.isSatisfied(info) == (operator == OR))
          return operator == OR;
      }
      // With no decisive result, or an empty array, AND gives true and OR gives false; any
      // operator value other than OR acts as AND.
      return operator != OR;
    }

    public void reset() {
      for (TspConstraint c : constraints)
        c.reset();
    }

    public void setNetworkAnalyst(NetworkAnalyst analyst) {
      for (TspConstraint c : constraints)
        c.setNetworkAnalyst(analyst);
    }
  }
}
