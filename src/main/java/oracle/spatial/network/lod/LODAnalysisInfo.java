package oracle.spatial.network.lod;

/**
 * What an analysis hands to constraints, cost calculators and link level
 * selectors at a link transition: the search is at the current node (reached
 * over the current link, with the current costs) and looks at the next link
 * and the next node. In a backward search the travel direction is from the
 * next node to the current node.
 */
public class LODAnalysisInfo {
  /**
   * Package-private fields: only code in this package fills them in, and others read them through
   * the getters.
   */
  LogicalNetNode currentNode;
  LogicalNetLink currentLink;
  LogicalNetNode nextNode;
  LogicalNetLink nextLink;
  double[] currentCosts;
  int direction;
  VisitedNode expandedNode;

  public LogicalNetNode getCurrentNode() {
    return currentNode;
  }

  /** Returns the link the current node was reached by, null at a start node. */
  public LogicalNetLink getCurrentLink() {
    return currentLink;
  }

  public LogicalNetNode getNextNode() {
    return nextNode;
  }

  public LogicalNetLink getNextLink() {
    return nextLink;
  }

  /**
   * Returns the held array itself, not a copy, so a caller's writes show to later readers of this
   * info.
   */
  public double[] getCurrentCosts() {
    return currentCosts;
  }

  /** NetworkExplorer.DIRECTION_FORWARD or DIRECTION_BACKWARD. */
  public int getDirection() {
    return direction;
  }

  /** Returns the visited node of the current node, which leads back to the start. */
  public VisitedNode getExpandedNode() {
    return expandedNode;
  }
}
