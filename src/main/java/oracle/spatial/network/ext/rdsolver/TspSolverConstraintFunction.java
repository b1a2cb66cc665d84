/*
 * Wraps a TspConstraint as an evaluate function for the external TSP solver. The solver hands it a
 * candidate stop order with 1-based indices. The function shifts the order to 0-based indices,
 * accumulates the pairwise cost vectors along it, and records each stop's running total in a
 * TspAnalysisInfo. It returns 1 if the constraint accepts that info and 0 otherwise. Both
 * optimizers register it with Compare.GREATER_THAN 0.
 */
package oracle.spatial.network.ext.rdsolver;

import com.oracle.labs.mso.tspsolver.solver.ITSPEvaluateFunction;

import oracle.spatial.network.lod.Matrix;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.TspAnalysisInfo;
import oracle.spatial.network.lod.TspConstraint;

class TspSolverConstraintFunction implements ITSPEvaluateFunction {
  private TspConstraint constraint;
  private TSP.TourFlag tourFlag;
  private Matrix<double[]> pwcs;
  /**
   * Length of every cost vector, fixed by the constructor; it stays -1 if no matrix entry holds
   * any costs.
   */
  private int numCosts = -1;

  public TspSolverConstraintFunction(TspConstraint constraint,
                                     TSP.TourFlag tourFlag,
                                     Matrix<double[]> pwcs) {
    super();
    this.constraint = constraint;
    this.tourFlag = tourFlag;
    this.pwcs = pwcs;
    // number of cost values taken from the first non-empty matrix entry
    for (int i = 0; i < pwcs.getRowDimension(); i++) {
      for (int j = 0; j < pwcs.getColumnDimension(); j++) {
        double[] costs = pwcs.get(i, j);
        if (costs != null && costs.length > 0) {
          numCosts = costs.length;
          break;
        }
      }
      if (numCosts > 0)
        break;
    }
  }

  public double evaluateFunction(int[] stops) {
    if (stops == null)
      return 0;

    TspAnalysisInfo info = new TspAnalysisInfo(stops.length);
    
    int[] newStops = null;
    // A CLOSED tour repeats its first stop at the end so the return leg's cost is counted; for
    // example {2,1,3} becomes {2,1,3,2}.
    if (tourFlag == TSP.TourFlag.CLOSED) {
      newStops = new int[stops.length + 1];
      System.arraycopy(stops, 0, newStops, 0, stops.length);
      newStops[newStops.length - 1] = stops[0];
    }// if closed
    else {
      newStops = new int[stops.length];
      System.arraycopy(stops, 0, newStops, 0, stops.length);
    }// if open
    
    // solver stops are 1-based
    newStops[0]-=1;    
    // The first stop gets an all-zero cost vector, and each later stop gets the running total on
    // arrival; e.g. legs costing 4 and 6 give the stops 0, 4 and 10.
    info.setTspCosts(newStops[0], new double[numCosts]);
    double[] costs = new double[numCosts];     
    for (int i = 1; i < newStops.length; i++) {
      newStops[i]-=1;         
      // Both indices are 0-based here: newStops[i] was just decremented and newStops[i-1] was
      // decremented on the previous pass or before the loop.
      double[] linkCosts = pwcs.get(newStops[i-1], newStops[i]);
      for (int j = 0; j < costs.length; j++) {
        costs[j] += linkCosts[j];
      }
      // A fresh copy per stop means whatever setTspCosts keeps is not changed by later additions
      // to costs.
      double[] cumulativeCosts = new double[numCosts];
      System.arraycopy(costs, 0, cumulativeCosts, 0, numCosts);
      info.setTspCosts(newStops[i], cumulativeCosts);
    }
    info.setTspOrder(newStops);
    // The 1/0 result meets the GREATER_THAN 0 registration only when the constraint is satisfied.
    if (constraint.isSatisfied(info))
      return 1;
    
    return 0;
  }

  public boolean isFunctionOfVar(int i) {
    return false;
  }

  /**
   * The copy shares the same constraint, flag and matrix, and recomputes numCosts from that
   * matrix.
   */
  @Override
  public TspSolverConstraintFunction clone() {
    return new TspSolverConstraintFunction(constraint, tourFlag, pwcs);
  }
}
