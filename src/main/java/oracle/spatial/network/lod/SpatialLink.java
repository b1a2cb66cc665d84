package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * A network link with its geometry.
 */
public interface SpatialLink extends LogicalLink {
  /**
   * This is the geometry of the link.
   */
  JGeometry getGeometry();
}
