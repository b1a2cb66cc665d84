package oracle.spatial.network.lod;

/**
 * A network constraint consulted by the analyses at every link transition.
 */
public interface LODNetworkConstraint {
  /**
   * Returns whether the search may go from the current node over the next
   * link to the next node.
   */
  public boolean isSatisfied(LODAnalysisInfo info);

  public int getNumberOfUserObjects();

  /**
   * A partially expanded node may be expanded again when reached over
   * another link (e.g. a turn from one of its in-links was not allowed).
   */
  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info);

  /**
   * Same question for the next node, which may then be expanded again when reached over another
   * link.
   */
  public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info);

  public int[] getUserDataCategories();

  public void reset();

  public void setNetworkAnalyst(NetworkAnalyst analyst);
}
