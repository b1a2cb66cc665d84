package com.oracle.labs.mso.rdsolver.kernel;

import com.oracle.labs.mso.rdsolver.common.RDMessage;
import com.oracle.labs.mso.rdsolver.common.RDNumber;
import com.oracle.labs.mso.rdsolver.common.Solution;
import com.oracle.labs.mso.rdsolver.common.Utils;
import com.oracle.labs.mso.rdsolver.constraints.RDConstraint;
import com.oracle.labs.mso.rdsolver.interfaces.IRDPrintDebug;
import com.oracle.labs.mso.rdsolver.interfaces.IRDSubProblemGenerator;
import com.oracle.labs.mso.rdsolver.interfaces.IRDSubProblemSearchSpace;

import java.util.ArrayList;
import java.util.Random;

import org.slf4j.Logger;

/**
 * Search for improvements within a group of variables taken from the input
 * decision vector. It is operating within a "local neighbourhood",
 * and is upgrading the input point by a group of variables.
 * Supporting constraints & constraint preprocessing.
 *
 * The group of variable taken from the decision vector
 * is computed by the sub-problem generator.
 *
 */
public class ImproveSolutionAdvanced extends ChangeSolution {

  // per debugging
  private boolean debugL0, debugToScreen;
  // per optimization usage
  private boolean preProcessConstraints;
  private Logger LOGGER;
  private Constraints constraints;
  // dimensionality controls
  private int numAdditionalRndVarsPerConstraint, maxGroupSizeRndVarsExploit, minGroupSizeRndVarsExploit,
      neighDomainRadiiExploit, neighVarsRadiiExploit;
  // improvement "by chance" code
  private int numExploitTrials, numRndVarsFromDV, markOnlyBestN;
  private EvaluateResult evalResult;
  private IRDSubProblemGenerator subGroupGenerator;
  private IRDSubProblemSearchSpace subGroupSearchSpace;
  // time constraints
  private long maxRuntime, startRunTime;
  // variables handling
  private int[] varsToChangeIx, varsToClearIx;
  // decision variable to store / build on
  private DecisionVector decisionVector;
  private boolean repeatSolveDueToSubRadii;
  private IRDPrintDebug pDebugMsg;

  // histSwapTable F
  public int[][] histSwapTable;

  private boolean histON = false;

  /**
   *
   * @param rp
   */
  public ImproveSolutionAdvanced(ChangeSolutionRunParameters rp) {
    super();

    this.debugL0 = rp.debugLocal;
    this.debugToScreen = rp.debugToScreen;
    this.preProcessConstraints = rp.preProcessConstraints;
    this.LOGGER = rp.LOGGER;
    this.pDebugMsg = rp.pDebugMsg;
    this.constraints = rp.constraints;
    this.numAdditionalRndVarsPerConstraint = rp.numAdditionalRndVarsPerConstraint;
    this.maxGroupSizeRndVarsExploit = rp.maxGroupSizeRndVars;
    this.minGroupSizeRndVarsExploit = rp.groupSizeRndVars;
    this.neighDomainRadiiExploit = rp.neighDomainRadii;
    this.neighVarsRadiiExploit = rp.neighVarsRadii;
    this.numExploitTrials = rp.numTrials;
    this.numRndVarsFromDV = rp.numRndVarsFromDV;
    this.evalResult = rp.evalResult;
    this.subGroupGenerator = rp.subGroupGenerator;
    this.subGroupSearchSpace = rp.subGroupSearchSpace;
    this.maxRuntime = rp.maxRuntime;
    this.startRunTime = rp.startRunTime;

    this.varsToChangeIx = rp.varsToChangeIx;
    // The clear list starts as the same array as the change list; only setVarsToClear can make
    // them differ.
    this.varsToClearIx = rp.varsToChangeIx;
    // The generator holds the array reference, so any new change list must be passed to it again,
    // as changeVarsToChange does.
    this.subGroupGenerator.setVarsToChange(this.varsToChangeIx);
    this.markOnlyBestN = rp.markOnlyBestN;
    decisionVector = null;

    this.repeatSolveDueToSubRadii = rp.repeatSolveDueToSubRadii;
  }

  /**
   * Change the variable to change.
   * NOTE: this Sets both: variables to be cleared and modified
   *
   * @param vChange
   */
  public void changeVarsToChange(int[] vChange) {
    this.varsToChangeIx = vChange;
    this.varsToClearIx = vChange;
    this.subGroupGenerator.setVarsToChange(this.varsToChangeIx);
  }

  public void setVarsToClear(int[] vClear) {
    this.varsToClearIx = vClear;
  }

  /**
   * Runs decompose-and-solve rounds from inputSolutionVector and writes the best point into rVal.
   * It stops after numExploitTrials rounds in a row without improvement, when time runs out, or
   * when the target is reached. Throws if the result breaks a constraint.
   */
  public void getSolution(DecisionVector inputSolutionVector, Random currentRndGen, Solution rVal) {

    int cntTrial, varGroupSize, nExploitReshuffles;
    boolean timeToGetOut = false;

    @SuppressWarnings("unused")
    long startProcessTime = System.currentTimeMillis();

    nExploitReshuffles = 0;

    // various "message" objects
    RDMessage messageForLocalNeigh = new RDMessage();

    // histSwapTable F : to keep track at wich iteration changes happen
    histSwapTable = new int[inputSolutionVector.size()][inputSolutionVector.size()];

    // use to track the best solution - used for temporary calculations
    if (decisionVector == null) {
      // The working vector is cloned once and then reused: later calls copy the input into it.
      decisionVector = inputSolutionVector.clone();
    } else {
      decisionVector.updateVector(inputSolutionVector);
    }

    // debugging - start
    if (debugL0) {
      if (this.debugToScreen) {
        this.println("Starting Local, input f_0 = " + decisionVector.getObjVal().getValue());
      } else {
        LOGGER.debug("Starting Local, input f_0 = {} ", decisionVector.getObjVal().getValue());
      }
    }

    // this vector differs from rVal cause that may have large distance
    // from the point where they started
    // we do not want to mix it up!
    RDNumber bestObjVals = decisionVector.getObjVal().clone();

    // put candidate vector rVal as input vector
    rVal.updateSolutionVector(decisionVector);
    rVal.setObjVal(bestObjVals);
    rVal.setConstraintsMetFlag(constraints.isSolutionFeasible(decisionVector));

    //
    // for vectors -- we start always on the
    // "first" time from the beginning of the vector
    // initially we want to make a shuffle to find what is in local neigh
    // and are there and open neighbours at all?!
    // now we also operate on the temporary variables
    // so we would not affect the runVals
    subGroupGenerator.setConstraints(constraints.getConstraints(), numAdditionalRndVarsPerConstraint);

    cntTrial = 0;

    do {

      // The size is uniform in [min, max], e.g. min 2 and max 4 give 2, 3 or 4. A max below min
      // makes nextInt throw IllegalArgumentException.
      varGroupSize = minGroupSizeRndVarsExploit
          + currentRndGen.nextInt(maxGroupSizeRndVarsExploit - minGroupSizeRndVarsExploit + 1);
      subGroupGenerator.reshuffle(currentRndGen);
      nExploitReshuffles++;

      // passing so we can track whether we are asked to get out!
      timeToGetOut = decomposeAndSolve(decisionVector, varsToChangeIx, varGroupSize, 
          currentRndGen, constraints, messageForLocalNeigh, rVal, nExploitReshuffles);
      rVal.nExploitReshuffles = nExploitReshuffles;

      // clear all member flags before returning back
      clearAllProcessedVarFlags(decisionVector, varsToClearIx);

      if (evalResult.betterPointFoundGt(rVal.getObjVal(), bestObjVals)) {
        bestObjVals.setValue(rVal.getObjVal());

        // debugging
        if (debugL0) {
          pDebugMsg.printDebugLocalImproved(nExploitReshuffles, rVal.getSolutionVector(), inputSolutionVector);
        }

        // Any improvement resets the count, so numExploitTrials is the number of failed rounds in
        // a row allowed; e.g. 3 stops after three. The do-while always runs at least one round,
        // even when the limit is 0.
        cntTrial = 0;
      } else {
        cntTrial++;
      }

    } while ((cntTrial < numExploitTrials) && !timeToGetOut);

    // make sure we allow the input solution to all be considered
    clearAllProcessedVarFlags(rVal.getSolutionVector(), varsToClearIx);

    // debugging
    if (debugL0) {
      pDebugMsg.printDebugLocalFinal(nExploitReshuffles, rVal.getSolutionVector(), inputSolutionVector);
      if (debugToScreen) {
        this.println("End Local. \n");
      } else {
        LOGGER.debug("End Local. \n");
      }
    }

    System.out.flush();

    // The returned point must meet every constraint; otherwise this is treated as an internal
    // error and throws.
    if (!constraints.isSolutionFeasible(rVal.getSolutionVector())) {
      throw new RuntimeException("Should not be here");
    }
  }

  /**
   * decomposeAndSolve() function - decompose a problem into smaller groups
   * and solve the problem by subgroups
   *
   * @param decisionVector
   * @param vToChangeIx
   * @param varGroupSize
   * @param currentRndGen
   * @param constraints
   * @param messageForLocalNeigh
   * @param rVal
   * @param nResh
   * @return true if the run has to stop (time is up or target reached)
   */
  private boolean decomposeAndSolve(DecisionVector decisionVector,
      int[] vToChangeIx,
      int varGroupSize,
      Random currentRndGen,
      Constraints constraints,
      RDMessage messageForLocalNeigh,
      Solution rVal,
      int nResh) {

    int[] groupedVarsIx;
    RDNumber currentBest = rVal.getObjVal().clone();

    messageForLocalNeigh.varToContinueFrom = null;
    // Ends when every variable of vToChangeIx is flagged processed or do-not-change. Groups must
    // get marked for this loop to finish: here, or inside doExhaustiveLocalSearch when
    // markOnlyBestN >= 0 and the group has several variables.
    while (!allVarsProcessed(decisionVector, vToChangeIx)) {
      groupedVarsIx = subGroupGenerator.getVars(decisionVector, varGroupSize, currentRndGen,
          neighVarsRadiiExploit, messageForLocalNeigh, numRndVarsFromDV);
      if (groupedVarsIx == null) {
        break;
      }

      // if this is a virtual group (marked by -1) - we have to continue
      if (groupedVarsIx[0] == -1) {
        subGroupGenerator.reshuffle(currentRndGen);
        continue;
      }

      // set all the variables to be considered
      // for messageForLocalNeigh - if requested we DO allow marking them but NOT 
      // if markOnlyBestN >= 0 - unless the group holds a single variable
      if ((markOnlyBestN < 0) || (groupedVarsIx.length == 1)) {
        markVarsAsProcessed(decisionVector, groupedVarsIx, messageForLocalNeigh);
      }
      solveSubproblem(decisionVector, groupedVarsIx, constraints, rVal,
          messageForLocalNeigh, currentRndGen);

      // if we have improved
      if (evalResult.betterPointFoundGt(rVal.getObjVal(), currentBest)) {

        currentBest.setValue(rVal.getObjVal());
        // b runs through three states. An improvement sets it false, a first miss sets it true,
        // and a second miss in a row sets it false and clears varToContinueFrom.
        messageForLocalNeigh.b = false;
        // F - mark the iteration at wich we 'swapped'
        if (histON) {
          // Reads the first two group entries, so groups must hold at least two variables whenever
          // histON is set.
          histSwapTable[groupedVarsIx[0]][groupedVarsIx[1]] = nResh;
        }

      } // ... or if not - iterate over more local neighb
      else if (!messageForLocalNeigh.b) {
        /*
           * try to look in the local neighbour
           */
        messageForLocalNeigh.b = true;
      } // ... or reset - "false" - and remove processed vars issue
      else {
        messageForLocalNeigh.b = false;
        messageForLocalNeigh.varToContinueFrom = null;
      }

      // NO MORE TIME - resolve! here are my variables!
      if ((this.maxRuntime > 0) && (System.currentTimeMillis() > this.maxRuntime)) {
        return true;
      } // .. if we reached AND we told that we need to stop!
      else if (rVal.getSolutionVector().targetReached()) {
        return true;
      }
    }

    return false;
  }

  /**
   * SolveSubproblem Details
   * repeats the exhaustive local search while it keeps improving,
   * if repeating is enabled and the domain radius is limited.
   *
   * @param decisionVector
   * @param groupedVarsIx
   * @param constraints
   * @param rVal
   * @param messageForLocalNeigh
   * @param currentRndGen
   */
  private void solveSubproblem(DecisionVector decisionVector,
      int[] groupedVarsIx,
      Constraints constraints,
      Solution rVal,
      RDMessage messageForLocalNeigh,
      Random currentRndGen) {

    // Repeats only when repeatSolveDueToSubRadii is set, the domain radius is bounded (not -1) and
    // the objective rose strictly. Going round again also needs a true result from the search.
    RDNumber oldVal = rVal.getObjVal().clone();
    boolean contSub = true;
    while (contSub) {
      // most of times this is a single lopp
      contSub = doExhaustiveLocalSearch(decisionVector, groupedVarsIx, 
          constraints, rVal, currentRndGen, messageForLocalNeigh);

      // if we can and want to repeat & we have improved - do it
      if (repeatSolveDueToSubRadii && (neighDomainRadiiExploit != -1)
          && (rVal.getObjVal().gt(oldVal))) {
        oldVal.setValue(rVal.getObjVal());
      } // .. or simply break in any other case
      else {
        break;
      }
    }
  }

  /**
   * ExhaustiveLocalSearch Details
   * scans the whole local neighbourhood of the group of variables
   * for the best feasible point.
   *
   * @param decisionVector
   * @param groupedVarsIx
   * @param constraints
   * @param rVal
   * @param currentRndGen
   * @param messageForLocalNeigh
   *
   * @return true if a point was accepted
   */
  private boolean doExhaustiveLocalSearch(DecisionVector decisionVector,
      int[] groupedVarsIx,
      Constraints constraints,
      Solution rVal,
      Random currentRndGen,
      RDMessage messageForLocalNeigh) {

    int bestPtTblIndex, cntPt, pointIndexT[];
    int origPointGrpVars[], origPtRow[];
    int searchSpaceIx[][];
    boolean feasible;
    RDNumber objVal;
    ArrayList<Integer> eqPt;

    eqPt = new ArrayList<Integer>();
    bestPtTblIndex = -1;

    // get the current point
    origPointGrpVars = getCurrentDomainIndexes(decisionVector, groupedVarsIx);
    // mark the changed vars since we are going to change them soon...
    decisionVector.markVars(groupedVarsIx);

    // get search space vector Ix
    searchSpaceIx = subGroupSearchSpace.getPointsInLocalNeigh(decisionVector,
        groupedVarsIx, neighDomainRadiiExploit,
        constraints, messageForLocalNeigh, origPointGrpVars);

    // if imposed the original point - remove it since it is already checked
    if (subGroupSearchSpace.currentPtIncluded()) {
      origPtRow = Utils.findRow(searchSpaceIx, origPointGrpVars);
      searchSpaceIx = Utils.removeRows(searchSpaceIx, origPtRow);
      if (messageForLocalNeigh.searchSpaceIxTable != null) {
        // Kept in step with searchSpaceIx, row for row.
        messageForLocalNeigh.searchSpaceIxTable
        = Utils.removeRows(messageForLocalNeigh.searchSpaceIxTable, origPtRow);
      }
    }

    // all constraints
    if (preProcessConstraints) {
      // get only the active constraints for our problem
      RDConstraint[] subProblemConst = this.constraints.getConstraintsFunctionOfVars(groupedVarsIx);
      // Returns null when no row passes, which the check below treats as no feasible move.
      searchSpaceIx = removeNotFeasiblePoints(searchSpaceIx, decisionVector,
          groupedVarsIx, subProblemConst, constraints);
    }

    // if no more points are avail - there are only infeasibilities
    if (searchSpaceIx == null) {
      return false;
    }

    // search for best point - iterating over the entire feasible space
    for (cntPt = 0, feasible = true; cntPt < searchSpaceIx.length; cntPt++) {

      // get the point current point
      pointIndexT = searchSpaceIx[cntPt];
      messageForLocalNeigh.processingSearchSpaceRow = cntPt;
      // update the point
      decisionVector.updateVars(groupedVarsIx, pointIndexT,
          messageForLocalNeigh);
      // and get the objective function
      objVal = decisionVector.getObjVal();

      // feasible? - continue, no - don't do anything
      if (evalResult.betterPointFoundGte(objVal, rVal.getObjVal())
          || decisionVector.targetReached()) {

        // if we preProcessed the constraints - it is already done
        // the points list contains ONLY feasible points!
        // no need to check them again!
        if (this.preProcessConstraints == true) {
          feasible = true;
        } else {
          // Only constraints that use the group's variables are rechecked, since no other variable
          // moved.
          feasible = this.constraints.isSolutionFeasibleForConstraints(decisionVector, groupedVarsIx);
        }

        if (feasible) {
          rVal.setConstraintsMetFlag(feasible);

          // best found solution point update
          // we keep the LAST accepted point
          rVal.updateVars(groupedVarsIx, pointIndexT);
          bestPtTblIndex = cntPt;

          // if we reached target - get out...
          // since we have used update rVal with the new values - which did update the rVal.decisionVector
          // we simply assume that it is the best, and update the values just to have it in runVals
          // that we can track later on in logs
          if (rVal.getSolutionVector().targetReached()) {
            clearAllProcessedVarFlags(rVal.getSolutionVector(), varsToClearIx);
            clearAllProcessedVarFlags(decisionVector, varsToClearIx);
            rVal.setObjVal(rVal.getSolutionVector().getObjVal());
            // debugging
            if (debugL0) {
              if (this.debugToScreen) {
                this.println("End Local - target reached." + rVal.getSolutionVector().getObjVal().getValue());
                // Printed before and after recalcObjVal so the stored and recomputed values can be
                // compared.
                rVal.getSolutionVector().recalcObjVal();
                this.println("End Local - target reached." + rVal.getSolutionVector().getObjVal().getValue());

              } else {
                LOGGER.debug("End Local - target reached.");
              }
            }
            if (!this.constraints.isSolutionFeasible(rVal.getSolutionVector())) {
              throw new RuntimeException("something is very wrong: not feasible solution!");
            }
            // Returns false even though rVal changed; decomposeAndSolve then stops through its own
            // targetReached check.
            return false;
          }

          // A strictly better point empties eqPt, and each point equal to the current best is
          // appended to it.
          if (!evalResult.equalPointFound(objVal, rVal.getObjVal())) {
            eqPt.clear();
          } else {
            eqPt.add(bestPtTblIndex);
          }
        }
      }
    }

    // no feasible point was accepted
    if (bestPtTblIndex < 0) {
      // keep in mind we may have marked things that were tempered
      // clear them...
      decisionVector.resetMarkedVars();

      // we have to mark the "crap" case - otherwise we will
      // iterate into it again and again...
      if (markOnlyBestN >= 0) {
        // A cap of 1 marks a single variable, so each failed group still moves the outer loop
        // towards its end.
        markVarsAsProcessed(decisionVector, groupedVarsIx, messageForLocalNeigh, 1);
      }

      return false;
    }

    // get me the best solution point (random from eq solutions included)
    if (eqPt.size() == 0) {
      // No ties: move the working vector to the last accepted point, which rVal already holds.
      decisionVector.updateVars(groupedVarsIx, searchSpaceIx[bestPtTblIndex], null);
    } else {
      handleEqPoints(decisionVector, eqPt, groupedVarsIx, searchSpaceIx, currentRndGen, rVal, origPointGrpVars);
    }

    // Marks at most markOnlyBestN changed variables, e.g. 2 marks at most two; 0 means no cap.
    if (markOnlyBestN >= 0) {
      markOnlyChangedAsProcessed(decisionVector, groupedVarsIx, messageForLocalNeigh,
          origPointGrpVars, markOnlyBestN);
    }

    return true;
  }

  /**
   * Picks a random point among the equally good ones.
   *
   * @param decisionVector
   * @param eqPt
   * @param groupedVarsIx
   * @param searchSpaceIx
   * @param currentRndGen
   * @param rVal
   * @param origPts
   */
  private void handleEqPoints(DecisionVector decisionVector,
      ArrayList<Integer> eqPt,
      int[] groupedVarsIx,
      int[][] searchSpaceIx,
      Random currentRndGen,
      Solution rVal,
      int[] origPts) {

    int chosenR;

    // Uniform choice among tied rows. rVal and the working vector get the same row so they stay in
    // step.
    chosenR = currentRndGen.nextInt(eqPt.size());
    rVal.updateVars(groupedVarsIx, searchSpaceIx[eqPt.get(chosenR)]);
    decisionVector.updateVars(groupedVarsIx, searchSpaceIx[eqPt.get(chosenR)], null);
  }
}
