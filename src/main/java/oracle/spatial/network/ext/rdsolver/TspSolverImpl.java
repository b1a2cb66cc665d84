/*
 * Plugs a TspSolverOptimizer, built with the given effort, into TspImpl, while passing the cost
 * calculator, shortest-path algorithm and direction through to TspImpl.
 */
package oracle.spatial.network.ext.rdsolver;

import oracle.spatial.network.lod.PairwiseCostCalculator;
import oracle.spatial.network.lod.ShortestPath;
import oracle.spatial.network.lod.TspImpl;

/**
 * TSP implementation that uses the RDSOLVER-based TspSolverOptimizer.
 */
public class TspSolverImpl extends TspImpl {

  public TspSolverImpl(
    PairwiseCostCalculator pwcc,
    ShortestPath spAlgorithm,
    int direction, Effort effort) {
    super(pwcc, new TspSolverOptimizer(effort), spAlgorithm, direction);
  }


}
