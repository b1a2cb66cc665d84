package oracle.spatial.router.util;

import java.io.Serializable;

/**
 * A serializable, linear (straight line) geometry of the route server:
 * a line string (type 2) or a polygon (type 3).
 */
public class JSDOGeometry implements Serializable
{
  static final long serialVersionUID = 2208319738461157709L;

  public static final int GTYPE_CURVE = 2;
  public static final int GTYPE_POLYGON = 3;

  // metres per degree of latitude
  private static final double METERS_PER_DEGREE = 111319.49;
  private static final int CIRCLE_POINTS = 32;

  private int type;
  private int dimensions;
  private int srid;
  private double[] ordinates;

  private JSDOGeometry(int type, int dimensions, int srid, double[] ordinates)
  {
    this.type = type;
    this.dimensions = dimensions;
    this.srid = srid;
    this.ordinates = ordinates;
  }

  public static JSDOGeometry createLinearLineString(double[] ordinates, int dimensions, int srid)
  {
    return new JSDOGeometry(GTYPE_CURVE, dimensions, srid, ordinates);
  }

  public static JSDOGeometry createLinearPolygon(double[] ordinates, int dimensions, int srid)
  {
    return new JSDOGeometry(GTYPE_POLYGON, dimensions, srid, ordinates);
  }

  /**
   * A polygon approximating the circle around (x, y). For the geodetic
   * SRIDs 8307 and 4326 the radius is in metres, otherwise in coordinate units.
   */
  public static JSDOGeometry createCircle(double x, double y, double radius, int srid)
  {
    double rx = radius, ry = radius;
    if (srid == 8307 || srid == 4326)
    {
      ry = radius / METERS_PER_DEGREE;
      // Metres become degrees of latitude; a degree of longitude shrinks with cos(y). For example,
      // 1000 m at y = 60 gives ry ≈ 0.00898 and rx ≈ 0.01797. Near y = ±90, rx grows very large.
      rx = ry / Math.cos(Math.toRadians(y));
    }
    double[] ords = new double[2 * (CIRCLE_POINTS + 1)];
    for (int i = 0; i <= CIRCLE_POINTS; i++)
    {
      // i % CIRCLE_POINTS gives the last point (i = 32) angle 0, so the ring ends exactly on its
      // first point. That makes 33 points, 66 ordinates.
      double a = 2 * Math.PI * (i % CIRCLE_POINTS) / CIRCLE_POINTS;
      ords[2 * i] = x + rx * Math.cos(a);
      ords[2 * i + 1] = y + ry * Math.sin(a);
    }
    return createLinearPolygon(ords, 2, srid);
  }

  public int getType() { return type; }
  public int getDimensions() { return dimensions; }
  public int getSRID() { return srid; }

  public double[] getOrdinatesArray()
  {
    return ordinates;
  }

  /** The ordinates of each element (one element), as double[]. */
  public Object[] getOrdinatesOfElements()
  {
    return new Object[] {ordinates};
  }

  public int getNumPoints()
  {
    // Integer division, so dimensions must not be zero.
    return ordinates.length / dimensions;
  }

  /** {minX, minY, maxX, maxY} */
  public double[] getMBR()
  {
    // With no ordinates the sentinels are returned as they are, min greater than max.
    double[] mbr = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    // Only the first two ordinates of each point are read. i + 1 < length skips a trailing
    // incomplete point.
    for (int i = 0; i + 1 < ordinates.length; i += dimensions)
    {
      mbr[0] = Math.min(mbr[0], ordinates[i]);
      mbr[1] = Math.min(mbr[1], ordinates[i + 1]);
      mbr[2] = Math.max(mbr[2], ordinates[i]);
      mbr[3] = Math.max(mbr[3], ordinates[i + 1]);
    }
    return mbr;
  }
}
