/*
 * Declares a user evaluation function over decision variables, in a full form and an incremental
 * form that also receives changed indices, prior positions and the best value so far.
 */
package com.oracle.labs.mso.rdsolver.interfaces;

import com.oracle.labs.mso.rdsolver.common.RDNumber;

public interface IRDEvaluateFunction
{
  public RDNumber evaluateFunction(IRDDecisionVar[] var);
  
  public RDNumber evalFunctionIncremental(IRDDecisionVar[] var, int[] varsIx, int[] origPosition, RDNumber evalBestSoFar);
  
  public int[] getFunctionVars();
  
  public boolean isFunctionOfVar(int varIx);
  
  public boolean useEvalFunctDiff();
  
  public IRDEvaluateFunction clone();
}
