package com.oracle.labs.mso.rdsolver.common;

import com.oracle.labs.mso.rdsolver.kernel.DecisionVector;

/**
 * A solution point: its decision vector (which holds the objective value)
 * and whether it meets the constraints.
 */
public class Solution {
	public int nExploitReshuffles;
	private DecisionVector solutionVector;
	private boolean constraintsMet;

	// copies dv into this solution
	public void updateSolutionVector(DecisionVector dv) {
		// The first call stores a clone. Later calls update that same object, so a reference from
		// getSolutionVector stays tied to this solution.
		if (solutionVector == null) {
			solutionVector = dv.clone();
		} else {
			solutionVector.updateVector(dv);
		}
	}

	public DecisionVector getSolutionVector() {
		return solutionVector;
	}

	/**
	 * updateVars, setObjVal and getObjVal need updateSolutionVector to have run first, because
	 * solutionVector is null until then.
	 */
	public void updateVars(int[] varIx, int[] newDomainIx) {
		solutionVector.updateVars(varIx, newDomainIx);
	}

	public void setObjVal(RDNumber val) {
		solutionVector.setObjVal(val);
	}

	// live value of the solution vector
	public RDNumber getObjVal() {
		return solutionVector.getObjVal();
	}

	public void setConstraintsMetFlag(boolean met) {
		constraintsMet = met;
	}
}
