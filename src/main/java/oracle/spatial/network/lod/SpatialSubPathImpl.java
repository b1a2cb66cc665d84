/*
 * Rebuilds a logical sub-path over a spatial reference path, keeping its id, link bounds and
 * costs, and adds a geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * Sub-path with its geometry; its reference path is a SpatialPath.
 */
public class SpatialSubPathImpl extends LogicalSubPathImpl implements SpatialSubPath {
  private JGeometry geometry;

  public SpatialSubPathImpl(LogicalSubPath subPath, SpatialPath referencePath, JGeometry geometry) {
    // Indices and percentages are copied unchanged, so they only mark the same stretch if
    // referencePath has the original reference path's link sequence.
    super(referencePath, subPath.getStartLinkIndex(), subPath.getStartPercentage(),
          subPath.getEndLinkIndex(), subPath.getEndPercentage(), subPath.getCosts());
    setId(subPath.getId());
    this.geometry = geometry;
  }

  public JGeometry getGeometry() { return geometry; }
}
