/*
 * Declares a constraint over decision variables: full and incremental evaluation returning an
 * RDNumber, the evaluation function behind it, the indices of variables it depends on, settable
 * must-search point indices, and cloning.
 */
package com.oracle.labs.mso.rdsolver.interfaces;

import com.oracle.labs.mso.rdsolver.common.RDNumber;
import com.oracle.labs.mso.rdsolver.kernel.DecisionVector;

public interface IRDConstraintFunct
  {


    public IRDEvaluateFunction getEvaluateFunct();
    
    public RDNumber evalFunctIncremental(IRDDecisionVar[] var, int[] varsIx, int[] origPosition);
    
    public RDNumber evalFunct(IRDDecisionVar[] var);
    
    public int[] getVarsUsedInConstraintIx();
  
    public int[] getMustSearchPtIx(DecisionVector dv, int varIx, int optIx);
    
    public void setMustSearchPtIx(int[] mustSearchPtIx);
    
    public boolean isFunctionOfVar(int varIx);

    public boolean useIncrementalEvalFunct();

    public IRDConstraintFunct clone();
  }
