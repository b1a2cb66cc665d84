package oracle.spatial.network.lod;

/**
 * A path: nodes n0..nk joined by links l0..l(k-1), with its costs.
 */
public interface LogicalPath extends LogicalLightPath {
  /** Returns the path id (0 if the path is not stored). */
  long getId();

  long[] getNodeIds();

  long[] getLinkIds();

  /**
   * With nodes n0..nk this is getNumberOfLinks + 1; for example, 3 links join 4 nodes.
   */
  int getNumberOfNodes();

  int getNumberOfLinks();

  /** Returns the costs of the whole path (one per cost calculator). */
  double[] getCosts();

  /** Returns the costs from the start node to the node at the index. */
  double[] getCostsToNode(int nodeIndex);

  /** True if no node appears twice. */
  boolean isSimple();
}
