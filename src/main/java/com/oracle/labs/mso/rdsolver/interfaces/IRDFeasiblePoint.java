package com.oracle.labs.mso.rdsolver.interfaces;

import com.oracle.labs.mso.rdsolver.common.Solution;
import com.oracle.labs.mso.rdsolver.kernel.DecisionVector;

/**This interface defines a method which allows DiscreteOpt to add a feasible
 * point to the initial "prime" population of solutions.
 *
 */
public interface IRDFeasiblePoint
{
  /** This is the method required by the interface.
   *
   * @param dv the decision variable vector on which the feasible point will be based.
   * @return a feasible point
   */
  public Solution getFeasiblePoint(DecisionVector dv);

}
