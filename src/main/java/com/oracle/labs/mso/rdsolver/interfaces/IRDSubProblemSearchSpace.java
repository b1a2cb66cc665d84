package com.oracle.labs.mso.rdsolver.interfaces;

import com.oracle.labs.mso.rdsolver.common.RDMessage;
import com.oracle.labs.mso.rdsolver.kernel.Constraints;
import com.oracle.labs.mso.rdsolver.kernel.DecisionVector;

/**Interface defining the method for search space management. This interface gives the user the possibility
 * to change the behavior of DiscreteOpt in case the user have additional information about the problem
 * that could be used to improve performance.
 *
 */
public interface IRDSubProblemSearchSpace
{
  /** Required method defining the random (search) space by returning a list of index points representing the
   * distance from the start point.
   *
   * @param current the start position
   * @param variablesIx list of all variables that will be changed
   * @param maxRadii the maximum "search" area radius
   * @param constraints the problem constraints
   * @param message values passed between solver components
   * @param currentPt current domain indices of the variables
   * @return table of index points, one row per point
   */
  
  public int[][] getPointsInLocalNeigh(DecisionVector current, int[] variablesIx, int maxRadii, Constraints constraints, RDMessage message, int[] currentPt) ;
  
  
/**
 * When true, the returned table may contain the start point. The caller then removes that row, and
 * the matching row of message.searchSpaceIxTable, because the start point is already evaluated.
 */
public boolean currentPtIncluded();
  
}
