/*
 * Multi-vehicle counterpart of TspSolverOptimizer. optimize builds a TSPSolver for the locations
 * and vehicles and feeds it distances from cost component 0 and depot start and end distances. It
 * then sets the effort and any constraint, solves, and converts each vehicle's 1-based tour to
 * 0-based indices. End distances are passed only for CLOSED tours. Constraints are handled as in
 * the single-tour optimizer: an AND combination of time-window and order constraints becomes
 * native rules, and anything else becomes a generic TspSolverConstraintFunction. The tspSolver
 * field is replaced on each optimize call and is used by the add helpers.
 */
package oracle.spatial.network.ext.rdsolver;

import com.oracle.labs.mso.tspsolver.solver.Compare;
import com.oracle.labs.mso.tspsolver.solver.TSPSolver;

import oracle.spatial.network.lod.Matrix;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.TimeWindow;
import oracle.spatial.network.lod.TspConstraint;
import oracle.spatial.network.lod.TspConstraintOperator;
import oracle.spatial.network.lod.TspOrderConstraint;
import oracle.spatial.network.lod.TspTimeWindowConstraint;

public class VrpSolverOptimizer {

  private static final double NULL_DISTANCE = Double.POSITIVE_INFINITY;
  /**
   * Replaced on each optimize call; the add helpers write into the current instance, so they must
   * run between its creation and solve.
   */
  private TSPSolver tspSolver;
  private Effort effort;

  public VrpSolverOptimizer(Effort effort) {
    super();
    this.effort = effort;
  }

  /**
   * One cost component per cell, with null or empty cells set to positive infinity.
   */
  private static double[][] matrixToDoubleArray(Matrix<double[]> pwcs, int costIdx) {
    int n = pwcs.getRowDimension();
    int m = pwcs.getColumnDimension();
    double[][] c = new double[n][m];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < m; j++) {
        double[] costs = pwcs.get(i, j);
        if (costs != null && costs.length > 0)
          c[i][j] = costs[costIdx];
        else
          c[i][j] = Double.POSITIVE_INFINITY;
      }
    }// i

    return c;
  }

  public int[][] optimize(Matrix<double[]> pwcs, 
                          int numVehicles, 
                          double[][] startCosts, 
                          double[][] endCosts, 
                          TspConstraint constraint) {
    // Without a tour flag, tours are treated as CLOSED.
    return optimize(pwcs, numVehicles, startCosts, endCosts, constraint, TSP.TourFlag.CLOSED);
  }

  // a tour that is not CLOSED has no leg back to the depot
  public int[][] optimize(Matrix<double[]> pwcs, 
                          int numVehicles, 
                          double[][] startCosts, 
                          double[][] endCosts, 
                          TspConstraint constraint,
                          TSP.TourFlag tourFlag) {
                            
    int numLocations = pwcs.getRowDimension();  

    double[][] distances = matrixToDoubleArray(pwcs, 0);
    tspSolver = new TSPSolver(numLocations, numVehicles);
    tspSolver.setLocationToLocationDistances(distances);
    
    double[] startDistances = null;
    double[] endDistances = null;
    // Component 0 of each depot path's costs is used; a location with a null depot path gets
    // infinite start distance. Null or empty startCosts leaves startDistances null.
    if( startCosts != null && startCosts.length > 0 )
    {
        startDistances = new double[ startCosts.length ];
        for( int i=0; i<startCosts.length; i++ )
        {
            if( startCosts[i] != null )
            {
                startDistances[i] = startCosts[i][0];
            }
            else
            {
                startDistances[i] = Double.POSITIVE_INFINITY;
            }
        }
    }
    // Open tours pass null end distances, so the solver is given no return-leg costs.
    if( tourFlag == TSP.TourFlag.CLOSED && endCosts != null && endCosts.length > 0 )
    {
        endDistances = new double[ endCosts.length ];
        for( int i=0; i<endCosts.length; i++ )
        {
            if( endCosts[i] != null )
            {
                endDistances[i] = endCosts[i][0];
            }
            else
            {
                endDistances[i] = Double.POSITIVE_INFINITY;
            }
        }
    }
    
    // Either array may be null here.
    tspSolver.setDepoDistances(startDistances, endDistances);
    
    // HIGH and any unlisted value map to the library's HIGH; a null effort makes the switch throw
    // NullPointerException.
    switch (effort) {
      case LOW:
        tspSolver.setEffort(com.oracle.labs.mso.tspsolver.solver.Effort.LOW);
        break;
      case MEDIUM:
        tspSolver.setEffort(com.oracle.labs.mso.tspsolver.solver.Effort.MEDIUM);
        break;
      case HIGH: 
      default:
        tspSolver.setEffort(com.oracle.labs.mso.tspsolver.solver.Effort.HIGH);
        break;
    }

    // Native rules are tried first, and the whole constraint is added generically only if that
    // fails; native rules added before the failure remain.
    if (constraint != null){
        if (!addSpecialTspConstraint(constraint, pwcs)){        
            addGenericTspConstraint(constraint, pwcs, tourFlag);
        }
    }
    
    tspSolver.solve();
    
    // Indexed by vehicle; the loop below reads one entry for each of the numVehicles vehicles.
    int[][] finalTours = tspSolver.getFinalTours();
    
    int tourSize = tourFlag == TSP.TourFlag.CLOSED ? numLocations + 1 : numLocations;
    // Each row preallocated here is replaced by the converted tour, whose length follows the
    // solver's tour for that vehicle, and may be null.
    int[][] res = new int[numVehicles][tourSize];
    for (int i = 0; i < res.length; i++) {
      res[i] = solverTourToNdmTour(finalTours[i], tourFlag);
    }
    return res;
  }

  /**
   * Shifts every stop down by one and, for CLOSED, repeats the first stop. For example, {3,1,2}
   * becomes {2,0,1,2} when closed and {2,0,1} when open. Null in gives null out.
   */
  private static int[] solverTourToNdmTour(int[] tspSolverTour, TSP.TourFlag tourFlag){
      if (tspSolverTour == null)
          return null;
        
      int[] ndmTour = new int[tourFlag == TSP.TourFlag.CLOSED ? tspSolverTour.length + 1 : tspSolverTour.length];
      for (int i = 0; i < tspSolverTour.length; i++) {
        ndmTour[i] = tspSolverTour[i]-1;
      }
      if (tourFlag ==  TSP.TourFlag.CLOSED){
          ndmTour[tspSolverTour.length] = ndmTour[0];
      }
      return ndmTour;
  }
  private void addGenericTspConstraint(TspConstraint constraint, 
                                       Matrix<double[]> pwcs, 
                                       TSP.TourFlag tourFlag) {
    // Registered with GREATER_THAN 0, which the function's 1/0 result meets only for tours that
    // satisfy the constraint.
    tspSolver.addConstraint(new TspSolverConstraintFunction(constraint, tourFlag, pwcs), 
                            Compare.GREATER_THAN, 0);
  }

  /**
   * Returns true only when the constraint was fully turned into native rules. It recurses into AND
   * combinations and treats a null inner list as handled. Other operators and types return false.
   */
  private boolean addSpecialTspConstraint(TspConstraint constraint, Matrix<double[]> pwcs) {
    if (constraint instanceof TspConstraintOperator.CombinedConstraint) {
      TspConstraintOperator.CombinedConstraint cc = (TspConstraintOperator.CombinedConstraint) constraint;
      // only AND combinations are split into individual solver constraints
      if (cc.getOperator() != TspConstraintOperator.AND)
          return false;
      TspConstraint[] innerConstraints = cc.getConstraints();
      if (innerConstraints == null)
          return true;
      for (int i = 0; i < innerConstraints.length; i++) {
        if (!addSpecialTspConstraint(innerConstraints[i], pwcs))
            return false;
      }// for innerConstraints
      return true;
    }// if CombinedConstraint

        if (constraint instanceof TspTimeWindowConstraint) {
          addTspTimeWindowConstraint((TspTimeWindowConstraint)constraint, pwcs);
          return true;
        }// TspTimeWindowConstraint
        
        if (constraint instanceof TspOrderConstraint) {
          addTspOrderConstraint((TspOrderConstraint)constraint);
          return true;
        }// TspOrderConstraint

    return false;
  }

  private void addTspTimeWindowConstraint(TspTimeWindowConstraint constraint, 
                                          Matrix<double[]> pwcs) {
    // Entry i applies to location i, and null entries are skipped.
    TimeWindow[] timeWindows = constraint.getTimeWindows();
    if (timeWindows == null)
        return;
    // Times come from the constraint's cost component, not necessarily component 0.
    int costIdx = constraint.getTimeCostIndex();
    double[][] distances = matrixToDoubleArray(pwcs, costIdx);
    
    for (int i = 0; i < timeWindows.length; i++) {
      if (timeWindows[i] == null)
          continue;
      tspSolver.arriveToLocationXAfterTime(i+1, //RDSOLVER locations start at index 1
                                           distances, 
                                           timeWindows[i].getStart());
      tspSolver.arriveToLocationXBeforeTime(i+1, //RDSOLVER locations start at index 1
                                            distances, 
                                           timeWindows[i].getEnd());
    }// for i
  }// addTspTimeWindowConstraint

  private void addTspOrderConstraint(TspOrderConstraint constraint) {
    // getBefore and getAfter are 0-based location indices and are shifted to the solver's
    // numbering.
    tspSolver.arriveToLocationXBeforeLocationY( constraint.getBefore() + 1, //RDSOLVER locations start at index 1
                                                constraint.getAfter() + 1); //RDSOLVER locations start at index 1
  }// addTspOrderConstraint
}
