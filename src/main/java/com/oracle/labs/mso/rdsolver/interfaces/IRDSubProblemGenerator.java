package com.oracle.labs.mso.rdsolver.interfaces;

import com.oracle.labs.mso.rdsolver.common.RDMessage;
import com.oracle.labs.mso.rdsolver.constraints.RDConstraint;
import com.oracle.labs.mso.rdsolver.kernel.DecisionVector;

import java.util.Random;

/**Interface defining the method for subgroup generation. This interface gives the user the possibility
 * of changing how the groups of variables to be changed are selected.
 *
 */
public interface IRDSubProblemGenerator
{
  public void reshuffle(Random r);
  
  /**
   * Returns the next group of variable indices. Null ends the decomposition pass, and a first
   * element of -1 marks a virtual group that makes the caller reshuffle.
   */
  public int[] getVars(DecisionVector current, int groupSize, Random rnd, int maxNumVars, RDMessage message, int numVarsInNeigh);

  public void setConstraints(RDConstraint[] constraints, int maxGroupSize);

  public void setVarsToChange(int[] varsToChangeIx);
  
}
