/*
 * Splits the given locations among several vehicles that start from a depot. vrp answers the zero-
 * and one-location cases directly with shortest-path calls. Otherwise it computes pairwise costs
 * among the locations, and costs from the depot to every location in the analysis direction and in
 * the reverse direction. It passes these to VrpSolverOptimizer, then turns each returned tour into
 * subpaths through getPaths. When no TSP constraint is given, a network constraint is wrapped to
 * serve as one.
 */
package oracle.spatial.network.ext.rdsolver;

import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.Matrix;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.PairwiseCostCalculator;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.ShortestPath;
import oracle.spatial.network.lod.SingleSourceShortestPaths;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.TspConstraint;
import oracle.spatial.network.lod.TspImpl;
import oracle.spatial.network.lod.TspPath;
import oracle.spatial.network.lod.VRP;
import oracle.spatial.util.Logger;

/**
 * This class solves the VRP problem.
 */
public class VrpSolverImpl implements VRP {

  private static final Logger logger = Logger.getLogger(VrpSolverImpl.class.getName());
  private static final double NULL_DISTANCE = Double.POSITIVE_INFINITY;
  private NetworkAnalyst analyst;
  private PairwiseCostCalculator pwcc;
  private VrpSolverOptimizer optimizer;
  private ShortestPath spAlgorithm;
  /**
   * Single-source algorithm used for the depot-to-all and all-to-depot searches.
   */
  SingleSourceShortestPaths ssspAlgorithm;
  /**
   * The initial value is always overwritten by the constructor.
   */
  private int direction = NetworkExplorer.DIRECTION_FORWARD;

  public VrpSolverImpl(PairwiseCostCalculator pwcc,
                       ShortestPath spAlgorithm,
                       SingleSourceShortestPaths ssspAlgorithm,
                       int direction, Effort effort) {
    this.pwcc = pwcc;
    optimizer = new VrpSolverOptimizer(effort);
    this.spAlgorithm = spAlgorithm;
    this.ssspAlgorithm = ssspAlgorithm;
    this.direction = direction;
  }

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

  public TspPath[] vrp(PointOnNet[][] locationsToVisit, TSP.TourFlag tourFlag,
                       int numVehicles, PointOnNet[][] depot,
                       LODNetworkConstraint networkConstraint,
                       TspConstraint tspConstraint)
    throws LODNetworkException {
    // Both constraints are reset on every call, before the empty-input check.
    if (networkConstraint != null)
      networkConstraint.reset();
    if (tspConstraint != null)
      tspConstraint.reset();
    // Null or empty input returns null rather than an empty array.
    if (locationsToVisit == null || locationsToVisit.length == 0)
      return null;
    if (locationsToVisit.length == 1) {
      // One location with a depot on a CLOSED tour gives tour {0,1,0} and two subpaths: depot to
      // the location and back.
      if (depot != null && depot.length != 0 && tourFlag == TSP.TourFlag.CLOSED) {
        // depot -> location -> depot
        int[] tour = new int[3];
        tour[0] = 0;
        tour[1] = 1;
        tour[2] = 0;
        LogicalSubPath[] paths = new LogicalSubPath[2];
        paths[0] = spAlgorithm.shortestPath(depot[0], locationsToVisit[0], 
                                            networkConstraint, direction);
        paths[1] = spAlgorithm.shortestPath(locationsToVisit[0], depot[0], 
                                            networkConstraint, direction);
        TspPath[] res = new TspPath[1];
        res[0] = new TspPath(paths, tour);
        return res;
      }

      LogicalSubPath[] paths = null;
      int[] tour = null;

      // With no depot, or with a depot on a non-CLOSED tour, a CLOSED tour is a self-loop {0,0}
      // with one path from the location to itself. An open tour is {0} with null paths.
      if (tourFlag == TSP.TourFlag.CLOSED) {
        tour = new int[2];
        tour[0] = 0;
        tour[1] = 0;
        paths = new LogicalSubPath[1];
        paths[0] = spAlgorithm.shortestPath(locationsToVisit[0], locationsToVisit[0], 
                                            networkConstraint, direction);
      } else {
        tour = new int[1];
        tour[0] = 0;
      }

      TspPath[] res = new TspPath[1];
      res[0] = new TspPath(paths, tour);
      return res;

    }// if locationsToVisit.length == 1
    // Two or more locations need a depot, and only depot[0] is ever used.
    if (depot == null || depot.length == 0)
      throw new LODNetworkException("A depot is required for more than one location.");

    Matrix<double[]> costMatrix = null;
    
    logger.debug("Begin calling pwcc.calculate...");
    long start = System.currentTimeMillis();
    // costMatrix is still null here; the result is read afterwards through getPairwiseCosts rather
    // than through this argument.
    pwcc.calculate(locationsToVisit, locationsToVisit, networkConstraint, costMatrix);
    logger.info( "Time to compute pairwise costs: "
        + ((System.currentTimeMillis() - start) / 1000.0) + "s." );
    logger.debug("End calling pwcc.calculate.");
    costMatrix = pwcc.getPairwiseCosts();

    // The costly pairwise dump is built only when the logger level is 3 or lower.
    if (logger.getLevel() <= 3) {
    	logPairwiseCosts(costMatrix);
    }
    
    // Start legs are the shortest paths from the depot to each location in the analysis direction.
    LogicalSubPath[] depotPaths = ssspAlgorithm.shortestPaths(depot[0], 
                                                              locationsToVisit, 
                                                              networkConstraint, 
                                                              direction);
    double[][] startCosts = getPathCosts(depotPaths);

    // The search from the depot runs in the reverse direction to give each location's return leg
    // to the depot.
    int depotDirection = NetworkExplorer.getReverseDirection(direction);
    LogicalSubPath[] endPaths = ssspAlgorithm.shortestPaths(depot[0], 
                                                            locationsToVisit, 
                                                            networkConstraint, 
                                                            depotDirection);
    double[][] endCosts = getPathCosts(endPaths);

    TspConstraint newConstraint = tspConstraint;
    
    // An explicit tspConstraint takes precedence; the network constraint is wrapped only when none
    // is given.
    if (newConstraint == null && networkConstraint != null)
        newConstraint = new TspImpl.NetworkTspConstraint(networkConstraint);
    logger.debug("Begin calling optimize...");
    long t = System.currentTimeMillis();
    int[][] tours = optimizer.optimize(costMatrix, numVehicles, startCosts, endCosts, newConstraint, tourFlag);
    logger.info( "Time to optimize TSP order: "
        + ((System.currentTimeMillis() - t) / 1000.0) + "s." );
    logger.debug("End calling optimize.");

    TspPath[] res = new TspPath[tours.length];
    for (int i = 0; i < tours.length; i++) {
      // End paths are passed only for CLOSED tours, so open tours get no return leg.
      LogicalSubPath[] paths = getPaths(tours[i], locationsToVisit, 
                                        pwcc.getPairwisePaths(), 
                                        depotPaths, tourFlag == TSP.TourFlag.CLOSED ? endPaths : null, 
                                        networkConstraint, spAlgorithm, direction);
      res[i] = new TspPath(paths, tours[i]);
    }// for i
    return res;
  }// vrp
  
  /**
   * Writes one text row per matrix row: "-" for a null cell, otherwise the cell's costs in
   * brackets separated by spaces.
   */
  private void logPairwiseCosts(Matrix<double[]> costMatrix) {
	  StringBuffer sb = new StringBuffer();
	  sb.append("Pairwise costs: ").append('\n');
	  for (int i = 0; i < costMatrix.getRowDimension(); i++) {
		  for (int j = 0; j < costMatrix.getColumnDimension(); j++) {
			  double[] costs = costMatrix.get(i, j);
			  if (costs == null)
				  sb.append("-     \t");
			  else {
				  sb.append("[");
				  if (costs.length > 0) {
					  sb.append(costs[0]); 
					  for (int k = 1; k < costs.length; k++) {
						  sb.append(" ").append(costs[k]);
					  }//for k
				  }//if 
				  sb.append("] \t");
			  }//else
		  }//for j
		  sb.append('\n');
	  }//for i
	  logger.debug(sb.toString());			
	}
  
  
  /**
   * One cost vector per path, with a null path giving a null entry, which the optimizer turns into
   * infinite distance; null input gives null.
   */
  private double[][] getPathCosts(LogicalSubPath[] depotPaths) {
	  if (depotPaths == null)
		  return null;
	  double[][] costs = new double[depotPaths.length][];
	    for( int i=0; i<depotPaths.length; i++ )
	    {
            if( depotPaths[i] != null )
            {
                costs[i] = depotPaths[i].getCosts();
            }
            else
            {
                costs[i] = null;
            }
	    }// for. Depot to location costs.
	    return costs;
  }


  /**
   * Builds tour.length - 1 subpaths. Slot 0 is the start path of tour[1], and with endPaths the
   * last slot is the end path of tour[tour.length - 2]. The slots between are the pairwise path
   * from tour[i] to tour[i+1]. For example, a tour of length 5 with endPaths fills res[0] with the
   * start path, res[1] and res[2] with pairwise paths, and res[3] with the end path. Without
   * endPaths, res[3] is the pairwise path from tour[3] to tour[4].
   */
  protected static LogicalSubPath[] getPaths(int[] tour, 
                                             PointOnNet[][] locations, 
                                             Matrix<LogicalSubPath> pairwisePaths,
                                             LogicalSubPath[] startPaths,
                                             LogicalSubPath[] endPaths,
                                             LODNetworkConstraint constraint,
                                             ShortestPath spAlgorithm,
                                             int direction)
    throws LODNetworkException {
    LogicalSubPath[] res = new LogicalSubPath[tour.length - 1];
    res[0] = startPaths[tour[1]];
    if (endPaths != null)
      res[tour.length - 2] = endPaths[tour[tour.length - 2]];
    for (int i = 1; i < tour.length - (endPaths != null ? 2 : 1); i++) {
      if (pairwisePaths != null)
        res[i] = pairwisePaths.get(tour[i], tour[i + 1]);
      // A missing pairwise path is computed fresh between the two locations, when a shortest-path
      // algorithm is available.
      if (res[i] == null && spAlgorithm != null)
        res[i] = spAlgorithm.shortestPath( locations[tour[i]], locations[tour[i + 1]], 
                                           constraint, direction );
    }// for i
    return res;
  }// getPaths

}
