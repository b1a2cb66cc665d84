package oracle.spatial.network.lod;

/**
 * A sub-path known by the ends of its reference path.
 */
public interface LogicalLightSubPath {
  /**
   * Gives only the reference path's ends; its inner nodes and links are not available here.
   */
  LogicalLightPath getReferenceLightPath();
}
