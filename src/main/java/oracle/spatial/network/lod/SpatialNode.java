package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * A network node with its geometry.
 */
public interface SpatialNode extends LogicalNode {
  /**
   * This is the geometry of the node.
   */
  JGeometry getGeometry();
}
