package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.util.Logger;

/**
 * Rejects a reversal onto the same edge at a node with exactly two traversable outlinks, where the
 * road just continues. At nodes with more traversable outlinks the u-turn is allowed.
 */
public class HighwayUTurnConstraint implements LODNetworkConstraint {

  private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.HighwayUTurnConstraint");

  private static final int HIGHWAY_LINK_LEVEL = 2;
  private static final short MAX_UNPRODUCTIVE_EXPANDS = 64;
  private static final int UTURN_OUTLINK_COUNT = 2;

  public void reset() {

  }

  public void setNetworkAnalyst(NetworkAnalyst networkAnalyst) {
    
  }

  public boolean isSatisfied(LODAnalysisInfo info) {
    boolean nonuturn;
    LogicalNetLink lastLink, nextLink;
    LogicalNetNode curNode;

    nonuturn = true;
    lastLink = info.getCurrentLink();
    curNode = info.getCurrentNode();
    nextLink = info.getNextLink();
    // With no current link the search is at its start node, so there is no turn to judge.
    if (lastLink == null) {
      return true;
    }
    // backward search: swap the links
    if (info.getDirection() == NetworkExplorer.DIRECTION_BACKWARD) {
      // Swapping puts the links in travel order, so lastLink is the one arriving at curNode.
      LogicalNetLink temp = lastLink;
      lastLink = nextLink;
      nextLink = temp;
    }

    // A link whose id is the negation of another is treated as its reverse direction, so this test
    // means turning back along the edge just used.
    if (lastLink.getId() == -nextLink.getId() && getOutLinkCount(curNode) == UTURN_OUTLINK_COUNT) {
      nonuturn = false;
      log.finest("Disallowed a u-turn on edge: " + lastLink.getId());
    }
    return nonuturn;
  }

  public int getNumberOfUserObjects() {
     return 0;
  }

  public int[] getUserDataCategories() {
    return null;
  }

  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo networkAnalystInfo){
    return false;
  }

  public boolean isNextNodePartiallyExpanded(LODAnalysisInfo networkAnalystInfo){
    return false;
  }
 
  /*
   * Checks how many outlinks of a node are actually traversable (can be traversed in inbound 
   * direction at least, forward traversal gets checked by the network analyst).
   * Stops counting once the count exceeds the u-turn outlink count.
   * @return Number of outlinks
   */
  private int getOutLinkCount(LogicalNetNode curNode)
  {
    // Counts only outlinks that have an inlink with the negated id. It returns as soon as the
    // count passes UTURN_OUTLINK_COUNT: with four two-way roads it stops at 3, never reaching 4.
    LogicalNetLink[] inLinks, outLinks;
    int outLinkCount = 0;
    
    inLinks = curNode.getInLinks(false);
    outLinks = curNode.getOutLinks(false);
        
    //if there is no inLink that matches an outLink the outLink is not traversable
    for (int j = 0; j < outLinks.length; j++)
    {
      for (int i = 0; i < inLinks.length; i++)
      {
        if (outLinks[j].getId() == -inLinks[i].getId())
        {
          outLinkCount++;
          break;
        }
      }
      if (outLinkCount > UTURN_OUTLINK_COUNT)
      {        
        log.finest("Allowed a u-turn at an intersection, node id: " + curNode.getId());
        return outLinkCount;
      }
    }
    
    return outLinkCount;
  }

}
