package com.oracle.labs.mso.tspsolver.solver;

/**
 * How a constraint function is compared with its right-hand side
 * (same meaning as the RDSolver CompareOp of the same name).
 */
public enum Compare {
  /**
   * The only constant. TSPSolver maps it to CompareOp by name, so the names must match.
   */
  GREATER_THAN;
}
