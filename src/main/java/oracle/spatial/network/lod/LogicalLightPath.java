package oracle.spatial.network.lod;

/**
 * The ends of a path.
 */
public interface LogicalLightPath {
  /**
   * Link id 0 stands for no link, so no real link may have id 0.
   */
  long getStartNodeId();

  long getEndNodeId();

  /** Returns the first link id (0 for a path without links). */
  long getFirstLinkId();

  /** Returns the last link id (0 for a path without links). */
  long getLastLinkId();
}
