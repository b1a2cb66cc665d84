package com.oracle.labs.mso.tspsolver.solver;

/**
 * A function of a tour, used as a constraint: stops are the 1-based locations in visiting order.
 */
public interface ITSPEvaluateFunction {
  /**
   * Called once per route. TSPSolver keeps the least value over all routes.
   */
  public double evaluateFunction(int[] stops);

  public boolean isFunctionOfVar(int varIx);

  public ITSPEvaluateFunction clone();
}
