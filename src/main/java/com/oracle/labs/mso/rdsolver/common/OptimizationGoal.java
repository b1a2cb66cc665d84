/*
 * Selects whether the objective value is to be minimized or maximized.
 */
package com.oracle.labs.mso.rdsolver.common;

public enum OptimizationGoal {
	MINIMIZE,
	MAXIMIZE;
}
