/*
 * Holds a fixed array of decision variables with an optional objective function and its cached
 * value objV, and keeps objV in step as variables change. Each constructor copies the variable
 * references (or clones each variable), clones the objective and evaluates it once. updateVars
 * either re-evaluates fully or asks the objective for an incremental value. markVars records the
 * current domain indexes of chosen variables plus objV, so resetMarkedVars can restore both;
 * markVars must run first, since markedPt starts null. Without an objective, objV stays null and
 * the objective-related methods return early.
 */
package com.oracle.labs.mso.rdsolver.kernel;

import com.oracle.labs.mso.rdsolver.common.OptimizationGoal;
import com.oracle.labs.mso.rdsolver.common.RDMessage;
import com.oracle.labs.mso.rdsolver.common.RDNumber;
import com.oracle.labs.mso.rdsolver.common.Utils;
import com.oracle.labs.mso.rdsolver.interfaces.IRDDecisionVar;
import com.oracle.labs.mso.rdsolver.interfaces.IRDObjectiveFunct;

/**
 * Solution vector, contains decision variables and objective function.
 *
 */
public class DecisionVector {
  // array of decision variables
  private IRDDecisionVar[] decisionVars;
  private IRDObjectiveFunct objF;
  /**
   * objV is the live current value; origObjVal is the baseline saved by markVars and restored by
   * resetMarkedVars. Both are null when there is no objective.
   */
  private RDNumber objV, origObjVal;
  /**
   * Shared by reference between a vector and its clones, not copied.
   */
  private DecisionVector masterSpaceDV;
  private OptimizationGoal objGoal;
  /**
   * Fixed at init from the objective; it selects the incremental branch in updateVars.
   */
  private boolean useEvalDiff;
  /**
   * markedPt holds variable positions and markedPtVals their domain indexes at mark time, index
   * for index.
   */
  private int[] markedPt, markedPtVals;

  /*
   * Constructor supports cloning of the decision variables
   */
  public DecisionVector(IRDDecisionVar varVector[], IRDObjectiveFunct objF, boolean clone) {
    // With clone true each variable is copied through its clone method; otherwise this vector
    // shares the caller's variable objects, so setDomainIndex here changes them too.
    if (clone) {
      initClone(varVector, objF);
    } else {
      init(varVector, objF);
    }
  }

  public DecisionVector(IRDDecisionVar varVector[]) {
    init(varVector, null);
  }

  public DecisionVector(IRDDecisionVar varVector[], IRDObjectiveFunct objF) {
    if (objF != null) {
      init(varVector, objF);
    } else {
      init(varVector, null);
    }
  }

  public DecisionVector(IRDDecisionVar varVector[], IRDObjectiveFunct objF, DecisionVector masterDV) {
    setMasterProblemDV(masterDV);
    if (objF != null) {
      init(varVector, objF);
    } else {
      init(varVector, null);
    }
  }


  private void init(IRDDecisionVar x[], IRDObjectiveFunct objF) {
    // The array is new but its elements are the caller's objects.
    this.decisionVars = new IRDDecisionVar[x.length];
    markedPt = markedPtVals = null;
    for (int i = 0; i < x.length; i++) {
      this.decisionVars[i] = x[i];
    }

    if (objF != null) {
      // The objective is cloned per vector and evaluated once. origObjVal is a separate RDNumber
      // so that later setValue calls on objV leave the baseline alone.
      this.objF = objF.clone();
      objV = new RDNumber(this.objF.evalFunct(getVariables()));
      origObjVal = new RDNumber(objV);
      useEvalDiff = this.objF.useIncrementalEvalFunct();
    } else {
      this.objF = null;
      objV = origObjVal = null;
    }
  }

  /**
   * Init that creates a copy of the decision variables
   * (using the IRDDecisionVar clone function)
   * @param x
   * @param objF
   */
  private void initClone(IRDDecisionVar x[], IRDObjectiveFunct objF) {
    this.decisionVars = new IRDDecisionVar[x.length];
    markedPt = markedPtVals = null;
    for (int i = 0; i < x.length; i++) {
      this.decisionVars[i] = x[i].clone();
    }

    if (objF != null) {
      this.objF = objF.clone();
      objV = new RDNumber(this.objF.evalFunct(getVariables()));
      origObjVal = new RDNumber(objV);
      useEvalDiff = this.objF.useIncrementalEvalFunct();
    } else {
      this.objF = null;
      objV = origObjVal = null;
    }
  }

  public DecisionVector clone() {
    // The constructor clones the variables and the objective and re-evaluates it. The master
    // vector is then shared, and re-applying the goal triggers another recalculation.
    DecisionVector rVal = new DecisionVector(this.decisionVars, this.objF, true);
    rVal.masterSpaceDV = masterSpaceDV;
    rVal.setObjectiveGoal(objGoal);
    return rVal;
  }

  public int size() {
    return this.decisionVars.length;
  }

  public boolean targetReached() {
    if (objF == null) {
      return false;
    }
    if (!objF.targetReached(objV)) {
      return false;
    }
    return true;
  }

  public void updateVars(int[] varsIx, int[] newDomainIx) {
    updateVars(varsIx, newDomainIx, null);
  }

  // update multiple variables
  // change the domainIndex of decision variables
  public void updateVars(int[] varsIx, int[] newDomainIx, RDMessage message) {
    // Incremental path: evalFunctIncremental runs before the variables change, getting the old
    // objV and the new indexes; the loop below applies them afterwards. Full path: the variables
    // are set first, then evaluated, and the return skips the second loop. With no objective only
    // that loop runs.
    if (objF != null) {
      if (!useEvalDiff) {
        for (int i = 0; i < varsIx.length; i++) {
          this.decisionVars[varsIx[i]].setDomainIndex(newDomainIx[i]);
        }
        // objV = objF(x)
        objV.setValue(objF.evalFunct(this.getVariables()));
        return;
      } else {
        objV.setValue(objF.evalFunctIncremental(this.getVariables(), varsIx, newDomainIx, objV, message));
      }
    }

    for (int i = 0; i < varsIx.length; i++) {
      this.decisionVars[varsIx[i]].setDomainIndex(newDomainIx[i]);
    }

  }

  public void resetMarkedVars() {
    // The flag tells an incremental evaluator that this update is a reset to the marked point.
    RDMessage message = new RDMessage();
    message.dvResetToMarkedPt = true;
    updateVars(markedPt, markedPtVals, message);

    if (objF != null) {
      // objV is overwritten with the saved baseline whatever the evaluator produced.
      objV.setValue(origObjVal);
    }
  }

  public void markVars(int[] varsIx) {
    // ensure we preserve the arrays
    if (markedPt == null || markedPt.length != varsIx.length) {
      markedPt = varsIx.clone();
      markedPtVals = new int[varsIx.length];
    } else {
      Utils.copyArrayVals(markedPt, varsIx);
    }
    // Example: varsIx {3,7}, with variable 3 at index 2 and variable 7 at index 0, gives
    // markedPtVals {2,0}.
    for (int i = 0; i < markedPt.length; i++) {
      markedPtVals[i] = decisionVars[markedPt[i]].getDomainIndex();
    }
    if (objF != null) {
      origObjVal.setValue(objV);
    }
  }

  /* this function updates all the decision variables */
  public void updateVector(DecisionVector inputVector) {
    // Values are copied position by position, so inputVector must have at least as many variables.
    // The objective is then re-evaluated fully, never incrementally.
    for (int i = 0; i < this.decisionVars.length; i++) {
      this.decisionVars[i].updateVar(inputVector.decisionVars[i]);
    }

    if (objF == null) {
      return;
    }
    
    objV.setValue(objF.evalFunct(this.getVariables()));
  }

  // recalc obj function based on the decisionVars
  public void recalcObjVal() {

    if (objF == null) {
      return;
    }

    objV.setValue(objF.evalFunct(this.getVariables()));
  }

  public void setObjectiveGoal(OptimizationGoal goal) {
    // The goal is kept even without an objective, so clone can pass it on.
    this.objGoal = goal;
    if (objF == null) {
      return;
    }

    this.objF.setObjectiveGoal(goal);
    // The objective's value may depend on the goal, so objV is recomputed.
    recalcObjVal();
  }

  public void setObjTarget(RDNumber val) {
    this.objF.setTargetVal(val);
  }

  public DecisionVector master() {
    return masterSpaceDV;
  }

  public void setMasterProblemDV(DecisionVector dv) {
    this.masterSpaceDV = dv;
  }

  public void updateMasterProblemDV(DecisionVector dv) {
    this.masterSpaceDV.updateVector(dv);
  }

  public void setObjVal(RDNumber x) {
    if (x == null) {
      return;
    }

    if (objV == null) {
      // The first value is cloned so objV never aliases the caller's number. Later values are
      // copied into the same object, so references from getObjVal see them.
      objV = x.clone();
    } else {
      objV.setValue(x);
    }
  }

  /**
   * Returns the live object, which later updates mutate; clone it for a snapshot.
   */
  public RDNumber getObjVal() {
    return objV;
  }

  public OptimizationGoal getObjGoal() {
    return objGoal;
  }


  public String getVarName(int varIx) {
    return this.decisionVars[varIx].getVarFeatures().getVarName();
  }

  public int getVarDomainIx(int varIx) {
    return this.decisionVars[varIx].getDomainIndex();
  }

  public RDNumber getVarDomainValue(int varIx) {
    return this.decisionVars[varIx].getDomainValue();
  }

  public RDNumber getVarDomainValueAtIx(int varIx, int index) {
    return this.decisionVars[varIx].getDomainValueAtIndex(index);
  }

  public RDNumber getVarImageValue(int varIx, int nImage) {
    return this.decisionVars[varIx].getImageValue(nImage);
  }

  public RDNumber getVarImageValueAtIx(int varIx, int nImage, int index) {
    return this.decisionVars[varIx].getImageValueAtDomainIndex(nImage, index);
  }

  public IRDDecisionVar getDecisionVar(int n) {
    return this.decisionVars[n];
  }

  public RDNumber getVarImageValue(int varIx) {
    return this.decisionVars[varIx].getImageValue();
  }

  public int getVarDomainLength(int varIx) {
    return this.decisionVars[varIx].getDomainLength();
  }

  public RDNumber getVarDomainInitValues(int varIx) {
    return this.decisionVars[varIx].getInitValue();
  }

  public int getVarDomainInitIx(int varIx) {
    return this.decisionVars[varIx].getInitIx();
  }

  public int[] getAllowedDomainIx(int varIx, int[] varsGroupIx, int radii) {
    // This vector is passed in so the variable can consult the other variables' current state.
    return decisionVars[varIx].getAllowedDomainIx(this, varIx, varsGroupIx, radii);
  }

  public int[] getVarsInLocalNeigh(int varIx) {
    return decisionVars[varIx].getVarsInLocalNeigh();
  }

  public IRDDecisionVar[] getVariables() {
    // Returns the internal array itself, not a copy.
    return decisionVars;
  }

  public void setDoNotChangeFlagForVar(int varIx) {
    this.decisionVars[varIx].setDoNotChangeFlag(true);
  }

  public void clearDoNotChangeFlagForVar(int varIx) {
    this.decisionVars[varIx].clearDoNotChangeFlag();
  }

  public boolean getDoNotChangeFlagForVar(int varIx) {
    return this.decisionVars[varIx].getDoNotChangeFlag();
  }

  public void setVarConsideredFlagForVar(int varIx) {
    this.decisionVars[varIx].setVarConsideredFlag();
  }

  public void clearVarConsideredFlagForVar(int varIx) {
    this.decisionVars[varIx].clearVarConsideredFlag();
  }

  public boolean getVarConsideredFlagForVar(int varIx) {
    return this.decisionVars[varIx].getVarConsideredFlag();
  }

}
