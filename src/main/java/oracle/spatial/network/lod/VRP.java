/*
 * Declares an operation that plans tours for a given number of vehicles over network locations and
 * a depot.
 */
package oracle.spatial.network.lod;

/**
 * Tours for several vehicles from one depot.
 */
public interface VRP {
  public TspPath[] vrp(PointOnNet[][] locations, TSP.TourFlag tourFlag,
                       int numberOfVehicles, PointOnNet[][] depot,
                       LODNetworkConstraint networkConstraint,
                       TspConstraint tspConstraint)
    throws LODNetworkException;
}
