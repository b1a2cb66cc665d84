/*
 * Enforces a wall-clock limit on a network analysis. isSatisfied fails once more time has passed
 * than allowed since construction or the last resetStartTime. It also sets a static flag that all
 * instances share and that this class never clears. The other constraint hooks are no-ops or
 * return empty values.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.util.Logger;

/**
 * Constraint that is no longer satisfied once the maximum computation time has elapsed.
 * @see oracle.spatial.network.lod.NetworkAnalyst
 */
public class TimeoutConstraint 
  implements LODNetworkConstraint 
{
  private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.TimeoutConstraint");
  private int[] userDataCategories = null;
  private long maximumTimeInMillis;
  private long startTimeInMillis;
  /**
   * Read through computationTimedOut(); once any instance times out, it reports true from then on.
   */
  public static boolean computationTimedOut = false;

  public TimeoutConstraint(short maxTimeInSeconds)
  {
	  // Multiplying by a long avoids int overflow; 30 seconds gives 30000 ms.
	  maximumTimeInMillis = maxTimeInSeconds * 1000L;
	  startTimeInMillis = System.currentTimeMillis();
  }

  public void resetStartTime() {
	  startTimeInMillis = System.currentTimeMillis();
  }

  public boolean  isSatisfied(LODAnalysisInfo analysisInfo) 
  {

	 // Strictly greater, so exactly the limit still counts as satisfied.
	 if (  (System.currentTimeMillis() - startTimeInMillis) > maximumTimeInMillis) {
		 computationTimedOut = true;
		 return false;
	 }
	 else
		 return true;

  }   
  

  public int 
  getNumberOfUserObjects()
  {
    return 0;
  }
  
  public boolean
  isCurrentNodePartiallyExpanded(LODAnalysisInfo analysisInfo)
  {  	
    return false;
  }

  public boolean
  isNextNodePartiallyExpanded(LODAnalysisInfo analysisInfo)
  {    
    return false;
  }

  public int[] 
  getUserDataCategories()
  {
    return userDataCategories;
  }  

  public void
  reset()
  {}

  public void
  setNetworkAnalyst(NetworkAnalyst networkAnalyst)
  {}
  
  public static boolean computationTimedOut()
  {
	  return computationTimedOut;
  }
}
