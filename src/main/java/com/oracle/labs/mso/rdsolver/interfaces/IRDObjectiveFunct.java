/*
 * Declares the objective being optimised: full and incremental evaluation of the variables, a goal
 * direction, a target value that targetReached tests an evaluation against, and a switch selecting
 * incremental evaluation.
 */
package com.oracle.labs.mso.rdsolver.interfaces;

import com.oracle.labs.mso.rdsolver.common.OptimizationGoal;
import com.oracle.labs.mso.rdsolver.common.RDMessage;
import com.oracle.labs.mso.rdsolver.common.RDNumber;

public interface IRDObjectiveFunct
{

  public RDNumber evalFunct(IRDDecisionVar[] var);
  
  public RDNumber evalFunctIncremental(IRDDecisionVar[] var, int[] varIx, int[] newDomainIx, RDNumber currentValue, RDMessage message);
  
  public IRDObjectiveFunct clone();
  
  public boolean targetReached(RDNumber eval);

  public void setTargetVal(RDNumber targetVal);
  
  public void setObjectiveGoal(OptimizationGoal optimizationGoal);  
  
  public boolean useIncrementalEvalFunct();

}
