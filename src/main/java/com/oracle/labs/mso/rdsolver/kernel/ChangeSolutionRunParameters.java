/*
 * Plain holder of the settings and collaborators for one solution-changing run: debug switches,
 * group and neighbourhood sizes, trial count, constraints, the pluggable subgroup generator and
 * search space, a debug printer, start time and a runtime limit. All fields are public and have no
 * defaults set here, so the caller fills in each one it relies on.
 */
package com.oracle.labs.mso.rdsolver.kernel;

import com.oracle.labs.mso.rdsolver.interfaces.IRDPrintDebug;
import com.oracle.labs.mso.rdsolver.interfaces.IRDSubProblemGenerator;
import com.oracle.labs.mso.rdsolver.interfaces.IRDSubProblemSearchSpace;

import org.slf4j.Logger;

public class ChangeSolutionRunParameters
{
    public Logger LOGGER;
    public boolean debugLocal;
    public boolean debugPermute;
	public boolean debugToScreen;
	public boolean preProcessConstraints;
    public boolean allVarsMustChangeValues;
    public int maxGroupSizeRndVars;
    public int groupSizeRndVars;
	public int neighVarsRadii;
    public int numTrials;
    public int neighDomainRadii;
    public EvaluateResult evalResult;
    public int numRndVarsFromDV;
    public int numAdditionalRndVarsPerConstraint;
    public Constraints constraints;
    public IRDSubProblemGenerator subGroupGenerator;
    public IRDSubProblemSearchSpace subGroupSearchSpace;
	public int markOnlyBestN;
	public IRDPrintDebug pDebugMsg;
  public long startRunTime;
  public int[] varsToChangeIx;
  public boolean repeatSolveDueToSubRadii;
  public long maxRuntime; 
	
}
