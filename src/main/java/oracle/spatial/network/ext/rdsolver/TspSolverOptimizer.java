/*
 * Finds a single tour with the external TSPSolver. optimize takes the first cost of each pairwise
 * entry as the distance matrix and sets open or closed mode and fixed endpoints from the tour
 * flag. It then sets the effort, adds any constraint, solves, and maps the solver's 1-based tour
 * back to 0-based indices, repeating the start for CLOSED tours. An AND combination made only of
 * time-window and order constraints becomes the solver's native rules; any other constraint is
 * added as a generic TspSolverConstraintFunction. The tspSolver field is created anew by each
 * optimize call and is written by the add helpers, so those helpers only act during optimize.
 */
package oracle.spatial.network.ext.rdsolver;

import com.oracle.labs.mso.tspsolver.solver.Compare;
import com.oracle.labs.mso.tspsolver.solver.TSPSolver;

import oracle.spatial.network.lod.Matrix;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.TimeWindow;
import oracle.spatial.network.lod.TspConstraint;
import oracle.spatial.network.lod.TspConstraintOperator;
import oracle.spatial.network.lod.TspOptimizer;
import oracle.spatial.network.lod.TspOrderConstraint;
import oracle.spatial.network.lod.TspTimeWindowConstraint;

public class TspSolverOptimizer implements TspOptimizer {

  /**
   * Replaced on each optimize call; the add helpers write into whichever instance is current, so
   * they must run after it is created and before solve.
   */
  private TSPSolver tspSolver;
  private Effort effort;

  public TspSolverOptimizer(Effort effort) {
    super();
    this.effort = effort;
  }

  /**
   * Pulls one cost component out of every cell; a null or empty cell becomes positive infinity.
   * For example, an entry {5.0, 12.0} read with costIdx 1 gives 12.0.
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

  public int[] optimize(Matrix<double[]> pwcs, 
                        TSP.TourFlag tourFlag, 
                        TspConstraint constraint) {    


    // The row count is taken as the number of locations and as the solver's size.
    int numLocations = pwcs.getRowDimension();

    // Component 0 of each cost vector is the distance the solver minimises.
    double[][] distances = matrixToDoubleArray(pwcs, 0);
    tspSolver = new TSPSolver(numLocations);
    tspSolver.setLocationToLocationDistances(distances);

    switch (tourFlag) {
      case CLOSED:
        tspSolver.setOpenTour(false);
        break;
      case OPEN:
        tspSolver.setOpenTour(true);
        break;
      case OPEN_FIXED_START:
        tspSolver.setOpenTour(true);
        // A fixed start is location 0, which is solver index 1.
        tspSolver.setFirstStop(1);
        break;
      case OPEN_FIXED_END:
        tspSolver.setOpenTour(true);
        // A fixed end is the last location; for example, with 5 locations, location 4 is solver
        // index 5.
        tspSolver.setLastStop(numLocations); //RDSOLVER locations start at index 1
        break;
      case OPEN_FIXED_START_END:
        tspSolver.setOpenTour(true);
        tspSolver.setFirstStop(1);
        tspSolver.setLastStop(numLocations); //RDSOLVER locations start at index 1
        break;
      // Any other flag leaves the solver's default tour settings untouched.
      default:
        break;
    }// switch

    // HIGH and any unlisted value both map to the library's HIGH; a null effort makes this switch
    // throw NullPointerException.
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

    // Native handling is tried first, and the whole constraint is added generically only if that
    // returns false. Inner constraints already added natively before a failure stay in place
    // alongside the generic one.
    if (constraint != null){
        if (!addSpecialTspConstraint(constraint, pwcs)){        
            addGenericTspConstraint(constraint, pwcs, tourFlag);
        }
    }
    
    tspSolver.solve();
    
    int[] tour = tspSolver.getTour();
    // Only the first numLocations entries of the solver tour are read. For example, a closed tour
    // over 4 locations whose solver tour is {2,4,1,3} becomes {1,3,0,2,1}.
    int[] res = new int[tourFlag == TSP.TourFlag.CLOSED ? numLocations + 1 : numLocations];
    for (int i = 0; i < numLocations; i++) {
      res[i] = tour[i]-1;
    }
    if (tourFlag ==  TSP.TourFlag.CLOSED){
        res[numLocations] = res[0];
    }
    return res;
  }

  private void addGenericTspConstraint(TspConstraint constraint, 
                                       Matrix<double[]> pwcs, 
                                       TSP.TourFlag tourFlag) {
    tspSolver.addConstraint(new TspSolverConstraintFunction(constraint, tourFlag, pwcs), 
                            Compare.GREATER_THAN, 0);
  }

  /**
   * Returns true only when the whole constraint was expressed with native solver rules. The method
   * recurses into AND combinations. An AND with a null inner list counts as handled and adds
   * nothing, while other operators and other constraint types return false.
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
        // Stops at the first inner constraint that cannot be handled natively; the ones before it
        // have already been added to the solver.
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
    // Entry i applies to location i; a null array or a null entry adds no rule.
    TimeWindow[] timeWindows = constraint.getTimeWindows();
    if (timeWindows == null)
        return;
    // Travel times come from the constraint's own cost component, which may differ from component
    // 0 used for the distances.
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
