/*
 * Holds a copy of the problem's constraint array and an index, built once in the constructor, from
 * each variable to the constraints that use it. getConstraintsFunctionOfVars uses that index to
 * select the constraints touching a group of variables. The feasibility methods test a
 * DecisionVector against all constraints or such a subset. With a null constraint array the
 * feasibility checks always succeed.
 */
package com.oracle.labs.mso.rdsolver.kernel;

import com.oracle.labs.mso.rdsolver.common.Utils;
import com.oracle.labs.mso.rdsolver.constraints.RDConstraint;

import java.util.Arrays;

public class Constraints
{
	private RDConstraint[] constraints;	
	/**
	 * For each variable index, the positions in constraints of the constraints that use it, or
	 * null when none does.
	 */
	private int[][] varUsedInConstraint;
	/**
	 * tmpConst and varUsedRval are scratch buffers shared across calls and allocated on first use.
	 */
	private boolean[] tmpConst = null;
	private RDConstraint[] varUsedRval;
		
	public Constraints(int nVars, RDConstraint[] constraints)
	{
		if (constraints == null)
    	{
			this.constraints = null;
		    	return;			
		}
    	else
    	{
    		this.constraints = new RDConstraint[constraints.length];
    		for (int i=0; i<constraints.length; i++)
    			this.constraints[i] = constraints[i];
        	varUsedInConstraint = createVarInConstTable(nVars, constraints);
    	}
    }
    
    public RDConstraint[] getConstraints()
    {
		return constraints;
	}    
    
    public RDConstraint[] getConstraintsFunctionOfVars(int[] varIx)
    {
    	// Example: varUsedInConstraint[3] = {0,2} and varUsedInConstraint[5] = {2}; varIx {3,5}
    	// flags constraints 0 and 2, giving a two-element copy in original order with each
    	// constraint once. When every constraint is selected, the shared buffer itself is
    	// returned, so a later call overwrites it.
    	if (constraints == null) return null;
    	if (tmpConst == null)
    	{
			tmpConst = new boolean[constraints.length];
			varUsedRval = new RDConstraint[constraints.length];
        }
    	else
    		Arrays.fill(tmpConst, false);
			
        for (int i = 0; i < varIx.length; i++)
        {
			int var = varIx[i];
        	if (varUsedInConstraint[var] != null)
            {
        		int len = varUsedInConstraint[var].length;
            	for (int j = 0; j < len; j++) 
                	tmpConst[varUsedInConstraint[var][j]] = true;
            }
        }
        int cnt = 0;
        for (int i = 0; i < tmpConst.length; i++)
        	if (tmpConst[i]) 
            	varUsedRval[cnt++] = constraints[i];
        if (cnt == tmpConst.length)
            return varUsedRval;
        else
            return Utils.ArraysCopyOf(varUsedRval, cnt);
    }

    private int[][] createVarInConstTable(int nVars, RDConstraint[] constraints)
    {
		int[][] rVal = new int[nVars][];
        for (int i = 0; i < nVars; i++)
        	rVal[i] = null;
        for (int i = 0; i < constraints.length; i++)
        {
            // A constraint that returns a null variable list is left out of the index, so
            // getConstraintsFunctionOfVars never selects it.
            int[] varsInC = constraints[i].getVarsUsedInConstraint();
			if (varsInC != null)
				for (int var : varsInC)
                    rVal[var] = Utils.appendToArray(rVal[var], i);
        }
		return rVal;
    }
   
	public boolean[] isConstraintMet(DecisionVector dv)
	{
		if (constraints == null) return null;
		boolean[] rVal = new boolean[constraints.length];
		java.util.Arrays.fill(rVal, true);
		for (int i=0;i<rVal.length;i++)
			rVal[i] = constraints[i].isVectorFeasible(dv);
		return rVal;
	}
	
    public boolean isSolutionFeasible(DecisionVector dv)
    {
    	return isSolutionFeasible(dv, constraints);
    }
    
    public boolean isSolutionFeasibleForConstraints(DecisionVector dv, int[] varsIx)
    {
    	return isSolutionFeasible(dv, getConstraintsFunctionOfVars(varsIx));
    }
    
    public boolean isSolutionFeasible(DecisionVector dv, RDConstraint[] constr)
    {
        // Null or empty arrays count as feasible; testing stops at the first constraint that
        // fails.
        if (constr == null) return true;
		for (int i = 0; i < constr.length; i++)
        	if (!constr[i].isVectorFeasible(dv))
            	return false;        
		return true;
    }

	public String toString()
	{
		String rVal = "";
		for (int i=0; constraints != null && i<constraints.length; i++)
			rVal = rVal + constraints[i].toString();
		return rVal;
	}
}
