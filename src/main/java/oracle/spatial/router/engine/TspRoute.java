/*
 * Computes a tour through several network locations and keeps the path of each leg.
 * computeTspRoute sets the given link cost calculator on the network analyst. It then builds an A*
 * path finder, limited by an MBR-based link level selector, and wraps it in pairwise shortest
 * paths and a pairwise cost calculator that feed a TspOp2 operation. It asks the analyst for the
 * tour and reads a full-resolution heavy path for each sub path. The getters read the stored
 * tspPath and heavyPaths, so they depend on computeTspRoute having run and routeFound returning
 * true.
 */
package oracle.spatial.router.engine;

import oracle.spatial.network.lod.AStar;
import oracle.spatial.network.lod.CachedNetworkIO;
import oracle.spatial.network.lod.DefaultNodeCostCalculator;
import oracle.spatial.network.lod.DefaultPairwiseCostCalculator;
import oracle.spatial.network.lod.DefaultPairwiseShortestPaths;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalHeavyPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.NodeCostCalculator;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.TspOp2;
import oracle.spatial.network.lod.TspPath;
import oracle.spatial.router.ndm.MBRLinkLevelSelector;
import oracle.spatial.util.Logger;

/**
 * The TspRoute object contains the TspPath, which is computed when the computeTspRoute
 * method is called. TspPath properties are available through getter methods.
 *
 */
public class TspRoute {
    static Logger log = Logger.getLogger("oracle.spatial.router.engine.Route");
   
    //The locations of the multiple stops
    private PointOnNet[][] locations;
    
    /**
     * Starts as OPEN, but the constructor always overwrites it with the caller's flag.
     */
    private TSP.TourFlag tourFlag = TSP.TourFlag.OPEN;
    
    private float expandMBRThreshold = Float.NaN;

    /**
     * The TspPath computed by computeTspRoute
     */
    private TspPath tspPath = null;
    
    /**
     * Full resolution of the paths (created by calling getReferencePath() on each sub path and then
     * readLogicalHeavyPath)
    */
    private LogicalHeavyPath[] heavyPaths = null;
    
    /**
     * Category 0 is the only user data category requested when each heavy path is read.
     */
    private static final int USER_DATA_CATEGORY_DEFAULT = 0;
    
    private static final int[] userDataCategories = { USER_DATA_CATEGORY_DEFAULT };
    
    /**
     * Constructor for TSP route
     */
    public TspRoute(PointOnNet[][] locations, TSP.TourFlag tourFlag, float expandMBRThreshold) {
        this.locations = locations;
        this.tourFlag = tourFlag;
        this.expandMBRThreshold = expandMBRThreshold;
    }
        
    /**
     * Reads the order straight from tspPath, so it needs a computed route.
     */
    public int[] getOrder() {
        return tspPath.getTspOrder();
    }
        
    public int getOrder(int index) {
        return tspPath.getTspOrder()[index];
    }

    public LogicalSubPath[] getSubPaths() {
        return tspPath.getPaths();
    }

    public LogicalSubPath getSubPath(int iElem) {
        return tspPath.getPaths()[iElem];
    }

    public LogicalHeavyPath[] getHeavyPaths() {
        return heavyPaths;
    }
    
    /**
     * Index i matches sub path i, because computeTspRoute fills heavyPaths in sub path order.
     */
    public LogicalHeavyPath getHeavyPath(int iElem) {
        return heavyPaths[iElem];
    }

    public boolean routeFound() {
        return tspPath != null;
    }

    /**
     * Computes the TSP route through the locations, then reads the heavy path of each sub path.
     */
    @SuppressWarnings("deprecation")
    public void computeTspRoute(Network targetNetwork,LODNetworkConstraint cnstr, LinkCostCalculator linkCostCalculator, HeuristicCostFunction hCostFunction){
        NetworkExplorer netExplorer = targetNetwork.getAnalyst().getNetworkExplorer();
        NetworkAnalyst netAnalyst = targetNetwork.getAnalyst();

        LinkCostCalculator[] linkCostCalculators = new LinkCostCalculator[1];
        CachedNetworkIO ntwkIo = targetNetwork.getIO();
        NodeCostCalculator[] nodeCostCalculators = new NodeCostCalculator[1];

        //Create default calculator
        NodeCostCalculator nodeCostCalculator = DefaultNodeCostCalculator.getNodeCostCalculator();

        // The analyst only receives the link cost calculators; the node calculator array reaches
        // the search only through the AStar constructor below.
        nodeCostCalculators[0] = nodeCostCalculator;
        linkCostCalculators[0] = linkCostCalculator;

        //Set the cost calculators that will be used
        netAnalyst.setLinkCostCalculators(linkCostCalculators);
        
        MBRLinkLevelSelector llSelector;
        try {
		
            //Computing HIGHEST/HIGH possible levels for selected MBR
            llSelector = new MBRLinkLevelSelector(this.expandMBRThreshold, netAnalyst, cnstr,hCostFunction);

            // The path finder shares the same link and node calculators, heuristic and level
            // selector, so the pairwise costs and the final legs come from one cost model.
            AStar pathFinder = new AStar(netExplorer, linkCostCalculators, nodeCostCalculators, hCostFunction, llSelector);
            DefaultPairwiseShortestPaths pairwiseShortestPaths = new DefaultPairwiseShortestPaths(pathFinder);

            DefaultPairwiseCostCalculator pairwiseCostCalculator = new DefaultPairwiseCostCalculator(pairwiseShortestPaths);

            TspOp2 tspOperation = new TspOp2(pairwiseCostCalculator, pathFinder);

            // The analyst may return null, which routeFound then reports as false.
            tspPath = netAnalyst.tsp(locations, tourFlag, cnstr, tspOperation);

            // When there is no tour or no sub paths, heavyPaths is not assigned and keeps its
            // previous value, which is null on a fresh object.
            if (tspPath != null && tspPath.getPaths() != null) {
                //Create the heavy paths
                int subPathsNum = tspPath.getPaths().length;
                
                heavyPaths = new LogicalHeavyPath[subPathsNum];
                
                for (int i=0; i < subPathsNum; i++) {
                    // getReferencePath gives the full path behind each sub path, and its links and
                    // nodes are read with category 0 user data.
                    heavyPaths[i] = ntwkIo.readLogicalHeavyPath(getSubPath(i).getReferencePath(), userDataCategories);
                }

            }
        }
        catch (LODNetworkException ex){
	        // The message goes to the error log and the full exception only to the debug log.
	        log.error(ex.getMessage());
            log.debug(ex);
            // Clearing tspPath makes routeFound return false after a failed computation.
            tspPath = null;
        }
   }
}
