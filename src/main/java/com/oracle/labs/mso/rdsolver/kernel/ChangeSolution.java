/*
 * Helper routines for changing a solution held in a DecisionVector over a randomly chosen group of
 * variables. The mark and clear methods manage each variable's considered flag. This lets a caller
 * tell, through allVarsProcessed, when every changeable variable in the group has been visited.
 * removeNotFeasiblePoints filters candidate domain-index rows for the group against the
 * constraints touching it. It then writes the vector's original indices back.
 */
package com.oracle.labs.mso.rdsolver.kernel;

import com.oracle.labs.mso.rdsolver.common.RDMessage;
import com.oracle.labs.mso.rdsolver.constraints.RDConstraint;

public class ChangeSolution
{

  public void markVarsAsProcessed(DecisionVector answer, int[] rndVariablesIx, RDMessage message)
  {
     markVarsAsProcessed(answer, rndVariablesIx, message, 0);
  }
  
  

  /**
   * When the message carries positionOfSubVarsInRndGrpList, only those positions of rndVariablesIx
   * are marked; otherwise the whole group is. cnt starts at 1 and is checked after each mark, so a
   * maxNumProcessed of 2 marks exactly two variables. Zero or a negative value marks all of them.
   */
  public void markVarsAsProcessed(DecisionVector answer, int[] rndVariablesIx, RDMessage message, int maxNumProcessed)
  {
    int cnt = 1;
    if (message.positionOfSubVarsInRndGrpList == null)
    {
      for (int i = 0; i < rndVariablesIx.length; i++)
      {
        answer.setVarConsideredFlagForVar(rndVariablesIx[i]);
        if (maxNumProcessed > 0)
          if (cnt++ >= maxNumProcessed) return;
      }
    }
    else
    {
      for (int i = 0; i < message.positionOfSubVarsInRndGrpList.length; i++)
      {
        answer.setVarConsideredFlagForVar(rndVariablesIx[message.positionOfSubVarsInRndGrpList[i]]);
        if (maxNumProcessed > 0)
          if (cnt++ >= maxNumProcessed) return;
      }
    }
  }
  
    /**
     * Marks only variables whose current domain index differs from the saved one.
     * originalPosOfRndVariablesInRndGrp is indexed by position in the group, not by variable
     * index. Unchanged variables do not count toward maxNumProcessed.
     */
    public void markOnlyChangedAsProcessed(DecisionVector answer, int[] rndVariablesIx, RDMessage message, int[] originalPosOfRndVariablesInRndGrp, int maxNumProcessed)
  {
    int cnt = 1;
    if (message.positionOfSubVarsInRndGrpList == null)
    {
      for (int i = 0; i < rndVariablesIx.length; i++)
      {
        if(answer.getDecisionVar(rndVariablesIx[i]).getDomainIndex() != originalPosOfRndVariablesInRndGrp[i])
        {
          answer.setVarConsideredFlagForVar(rndVariablesIx[i]);
          if (maxNumProcessed > 0)
            if ((cnt++ >= maxNumProcessed)) return;
        }
      }
    }
    else
    {
    for (int i = 0; i < message.positionOfSubVarsInRndGrpList.length; i++)
      {
      if(answer.getDecisionVar(rndVariablesIx[message.positionOfSubVarsInRndGrpList[i]]).getDomainIndex() != originalPosOfRndVariablesInRndGrp[message.positionOfSubVarsInRndGrpList[i]])
      {
        answer.setVarConsideredFlagForVar(rndVariablesIx[message.positionOfSubVarsInRndGrpList[i]]);
        if (maxNumProcessed > 0)
          if (cnt++ >= maxNumProcessed) return;
      }
     }
    }
  }

  

  public void clearAllProcessedVarFlags(DecisionVector answer)
  {
    for (int i = 0; i < answer.size(); i++) 
			answer.clearVarConsideredFlagForVar(i);
  }

  public void clearAllProcessedVarFlags(DecisionVector answer, int[] rndVariablesIx)
  {
    for (int x : rndVariablesIx) answer.clearVarConsideredFlagForVar(x);
  }

  public boolean allVarsProcessed(DecisionVector answer, int[] rndVariablesIx)
  {
    for (int i = 0; i < rndVariablesIx.length; i++)
      {
      int x = rndVariablesIx[i];
      // A variable flagged do-not-change counts as processed, so a group of only fixed variables,
      // or an empty group, returns true.
      if (!answer.getVarConsideredFlagForVar(x) && !answer.getDoNotChangeFlagForVar(x)) return false;
      }
    return true;
	}

  public int[] getCurrentDomainIndexes(DecisionVector answer, int[] rndVariablesIx)
  {
    int[] rVal = new int[rndVariablesIx.length];
    for (int i=0;i<rndVariablesIx.length;i++) rVal[i] = answer.getVarDomainIx(rndVariablesIx[i]);
    return rVal;
  }
  
  
  public void println(String x)
  {
    System.out.println(x);
  }

  public int[][] removeNotFeasiblePoints(int[][] feasiblePointsTable, DecisionVector answer, int[] rndVariablesIx, RDConstraint[] groupConstraints, Constraints constraints)
  {
    if (feasiblePointsTable == null || groupConstraints == null) return feasiblePointsTable;
    
    int[] acceptPt = new int[feasiblePointsTable.length];
    int cnt = 0;
    // The original indices are passed to every feasibility test and written back after the loop,
    // leaving the group as it was on entry.
    int[] origPosition = getCurrentDomainIndexes(answer, rndVariablesIx);
    // need to be evaluated first
    constraints.isSolutionFeasible(answer, groupConstraints);
    for (int row=0;row<feasiblePointsTable.length;row++)
    {
      boolean allFeasible = true;
      for (RDConstraint constraint : groupConstraints) 
      {
       
        if (!constraint.isUpdatedVectorFeasible(answer, rndVariablesIx, feasiblePointsTable[row], origPosition))
        {
          allFeasible = false;
          break;
        }
        
      }
      // Accepted rows are kept in their original order. If no row passes, the method returns null
      // rather than an empty table; null inputs are returned unchanged.
      if (allFeasible) acceptPt[cnt++] = row;
    }
    answer.updateVars(rndVariablesIx, origPosition);
	if (cnt > 0)
	  {
      int[][] tmpTable = new int[cnt][];
	  for (int i=0;i<cnt;i++) tmpTable[i] = feasiblePointsTable[acceptPt[i]]; 
      feasiblePointsTable = tmpTable;
	  } 	
	  else
	  {
      feasiblePointsTable = null;
      }
   
    return feasiblePointsTable;
  }


   
}
