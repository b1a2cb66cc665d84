package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * Path with its geometry (and, for a heavy path, spatial links and nodes).
 */
public class SpatialPathImpl extends LogicalPathImpl implements SpatialPath {
  private JGeometry geometry;

  public SpatialPathImpl(LogicalPath path, LogicalLink[] links, LogicalNode[] nodes, JGeometry geometry) {
    // LogicalPathImpl holds the path, links and nodes; only the geometry is added here.
    super(path, links, nodes);
    this.geometry = geometry;
  }

  public JGeometry getGeometry() { return geometry; }
}
