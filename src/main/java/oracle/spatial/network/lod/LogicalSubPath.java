package oracle.spatial.network.lod;

/**
 * Part of a reference path: from a percentage along its start link to a
 * percentage along its end link (link indexes into the reference path).
 */
public interface LogicalSubPath extends LogicalLightSubPath {
  /** Returns the sub-path id (0 if the sub-path is not stored). */
  long getId();

  LogicalPath getReferencePath();

  int getStartLinkIndex();

  /**
   * Percentages are fractions from 0 to 1 along the link; isFullPath compares them with exactly 0
   * and 1.
   */
  double getStartPercentage();

  int getEndLinkIndex();

  double getEndPercentage();

  double[] getCosts();

  /** Returns the costs from the start of the sub-path to the node of the reference path at the index. */
  double[] getCostsToNode(int nodeIndex);

  /** True if the sub-path covers its whole reference path. */
  boolean isFullPath();
}
