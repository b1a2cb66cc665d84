package oracle.spatial.router.util;

import java.io.Serializable;

/**
 * An area a route must avoid: a rectangle (MBR) or a list of edges.
 */
public class AvoidZone implements Serializable
{
  static final long serialVersionUID = 7355021938576023114L;

  private int id;
  private double minX, minY, maxX, maxY;
  private long[] edgeIds = null;

  public AvoidZone(int id, double minX, double minY, double maxX, double maxY)
  {
    this.id = id;
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
  }

  public AvoidZone(int id, long[] edgeIds)
  {
    this.id = id;
    this.edgeIds = edgeIds;
  }

  /** The edge ids of an edge zone, null for a rectangle. */
  public long[] getEdgeIds() { return edgeIds; }

  public boolean contains(double x, double y)
  {
    // An edge zone never contains a point. Rectangle bounds are inclusive, so a point on the
    // border counts as inside.
    return edgeIds == null && x >= minX && x <= maxX && y >= minY && y <= maxY;
  }
}
