/*
 * Holds a node's coordinates with their SRID and turns them into a JGeometry point whose dimension
 * is the number of coordinates.
 */
package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/** A multi-dimensional point: a node's coordinates. */
public class MDPoint
{
  private final double[] coords;
  private final int srid;

  public MDPoint(double[] coords, int srid)
  {
    this.coords = coords;
    this.srid = srid;
  }

  public JGeometry toGeometry()
  {
    return JGeometry.createPoint(coords, coords.length, srid);
  }
}
