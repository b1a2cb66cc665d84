package com.oracle.labs.mso.rdsolver.constraints;

import com.oracle.labs.mso.rdsolver.common.CompareOp;
import com.oracle.labs.mso.rdsolver.common.RDNumber;
import com.oracle.labs.mso.rdsolver.interfaces.IRDConstraintFunct;
import com.oracle.labs.mso.rdsolver.kernel.DecisionVector;

/**
 * Constraint funct(x) op rhs on a decision vector.
 */
public class RDConstraint {
  private IRDConstraintFunct funct;
  private CompareOp op;
  private RDNumber rhs;

  public RDConstraint(IRDConstraintFunct funct, CompareOp op, RDNumber rhs) {
    this.funct = funct;
    this.op = op;
    this.rhs = rhs;
  }

  /**
   * Constraints builds its variable-to-constraint lookup from this list. A null result means the
   * constraint is listed under no variable.
   */
  public int[] getVarsUsedInConstraint() {
    return funct.getVarsUsedInConstraintIx();
  }

  public boolean isVectorFeasible(DecisionVector dv) {
    return op.compare(funct.evalFunct(dv.getVariables()), rhs);
  }

  // feasibility of dv with the variables varIx moved to newDomainIx (dv itself is not changed)
  public boolean isUpdatedVectorFeasible(DecisionVector dv, int[] varIx, int[] newDomainIx, int[] origDomainIx) {
    return op.compare(funct.evalFunctIncremental(dv.getVariables(), varIx, newDomainIx), rhs);
  }

  @Override
  public String toString() {
    // Ends with a newline so that Constraints.toString prints one constraint per line.
    return funct + " " + op + " " + rhs.getValue() + "\n";
  }
}
