package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.VisitedNode;

/**
 * Limits a search (of reachable or reaching nodes) to the nodes at most
 * MAX_DEPTH links away from its start.
 */
public class ReachableNodeDepthConstraint implements LODNetworkConstraint {
  private static final int MAX_DEPTH = 5;

  public ReachableNodeDepthConstraint() {
  }

  /**
   * Counts the links back to the search start and adds one for the next link. An expanded node
   * with two predecessors gives depth 3, and a missing expanded node gives depth 1.
   */
  public boolean isSatisfied(LODAnalysisInfo info) {
    // the next node is one link deeper than the current node
    int depth = 1;
    for (VisitedNode node = info.getExpandedNode(); node != null && node.getPrevNode() != null;
         node = node.getPrevNode())
      depth++;
    return depth <= MAX_DEPTH;
  }

  public int getNumberOfUserObjects() {
    return 0;
  }

  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
    return false;
  }

  public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) {
    return false;
  }

  public int[] getUserDataCategories() {
    return null;
  }

  public void reset() {
  }

  public void setNetworkAnalyst(NetworkAnalyst analyst) {
  }
}
