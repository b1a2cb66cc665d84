// Stand-in for Oracle's oracle.spatial.geometry.JGeometry: a geometry in Oracle's SDO_GEOMETRY
// model (SDO_GTYPE = dims*1000 + type, SRID, SDO_POINT, SDO_ELEM_INFO, SDO_ORDINATES), linear
// elements only. In the database stand-in it is stored as text "SRID=n;" + JTS WKT
// (storeJS, load, loadJS, through OracleFunctions.write/read); hulls, simplification and WKT are handed on to JTS.
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.driver.OracleFunctions;
import oracle.sql.STRUCT;

import org.locationtech.jts.algorithm.hull.ConcaveHull;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.impl.PackedCoordinateSequence;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

public class JGeometry
{
  public static final int GTYPE_POINT = 1;
  public static final int GTYPE_CURVE = 2;
  public static final int GTYPE_POLYGON = 3;
  public static final int GTYPE_COLLECTION = 4;
  public static final int GTYPE_MULTIPOINT = 5;
  public static final int GTYPE_MULTICURVE = 6;
  public static final int GTYPE_MULTIPOLYGON = 7;

  private final int gtype;
  private final int srid;
  private final double[] point;     // SDO_POINT, or null
  private final int[] elemInfo;     // null for a point held in SDO_POINT
  private final double[] ordinates; // null for a point held in SDO_POINT

  private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates)
  {
    this.gtype = gtype;
    this.srid = srid;
    this.point = point;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  public static JGeometry createPoint(double[] coord, int dim, int srid)
  {
    return new JGeometry(dim * 1000 + GTYPE_POINT, srid, Arrays.copyOf(coord, dim), null, null);
  }

  public static JGeometry createLinearLineString(double[] coords, int dim, int srid)
  {
    return new JGeometry(dim * 1000 + GTYPE_CURVE, srid, null, new int[] {1, 2, 1}, coords);
  }

  /** coords: one double[dim] per point. */
  public static JGeometry createMultiPoint(Object[] coords, int dim, int srid)
  {
    double[] ords = new double[coords.length * dim];
    for (int i = 0; i < coords.length; i++)
      System.arraycopy((double[]) coords[i], 0, ords, i * dim, dim);
    return new JGeometry(dim * 1000 + GTYPE_MULTIPOINT, srid, null,
                         new int[] {1, 1, coords.length}, ords);
  }

  public int getType() { return gtype % 100; }
  public int getDimensions() { return gtype / 1000; }
  public int getSRID() { return srid; }
  public double[] getPoint() { return point; }
  public double[] getOrdinatesArray() { return ordinates; }
  public boolean isPoint() { return getType() == GTYPE_POINT; }

  public int getNumPoints()
  {
    return ordinates == null ? 1 : ordinates.length / getDimensions();
  }

  public double[] getFirstPoint()
  {
    return ordinates == null ? point : Arrays.copyOfRange(ordinates, 0, getDimensions());
  }

  public double[] getLastPoint()
  {
    return ordinates == null ? point
      : Arrays.copyOfRange(ordinates, ordinates.length - getDimensions(), ordinates.length);
  }

  /** Arcs are elements of etype 2, 1003 or 2003 with interpretation 2 or 4, or compound elements. */
  public boolean hasCircularArcs()
  {
    for (int i = 0; elemInfo != null && i + 2 < elemInfo.length; i += 3)
    {
      int etype = elemInfo[i + 1] % 1000, interp = elemInfo[i + 2];
      if (etype == 4 || etype == 5 || ((etype == 2 || etype == 3) && (interp == 2 || interp == 4)))
        return true;
    }
    return false;
  }

  /** {min x, min y, .., max x, max y, ..} over all dimensions. */
  public double[] getMBR()
  {
    int dim = getDimensions();
    double[] ords = ordinates == null ? point : ordinates;
    double[] mbr = new double[2 * dim];
    Arrays.fill(mbr, 0, dim, Double.MAX_VALUE);
    Arrays.fill(mbr, dim, 2 * dim, -Double.MAX_VALUE);
    for (int i = 0; i < ords.length; i++)
    {
      mbr[i % dim] = Math.min(mbr[i % dim], ords[i]);
      mbr[dim + i % dim] = Math.max(mbr[dim + i % dim], ords[i]);
    }
    return mbr;
  }

  /** Length in metres for geodetic (longitude/latitude) SRIDs, else in coordinate units. */
  public double length(double tolerance)
  {
    // The tolerance argument is never read in this stub, whereas Oracle's JGeometry takes it into
    // account when measuring length.
    if (srid != 8307 && srid != 4326)
      return toJTS().getLength();
    double len = 0;
    int dim = getDimensions();
    for (int e = 0; elemInfo != null && e < elemInfo.length; e += 3)
    {
      int end = e + 3 < elemInfo.length ? elemInfo[e + 3] - 1 : ordinates.length;
      for (int i = elemInfo[e] - 1 + dim; elemInfo[e + 1] != 1 && i < end; i += dim)
        len += OracleFunctions.haversine(ordinates[i - dim], ordinates[i - dim + 1], ordinates[i], ordinates[i + 1]);
    }
    return len;
  }

  /** Douglas-Peucker simplification with the threshold in coordinate units (JTS). */
  public JGeometry simplify(double threshold)
  {
    Geometry g = DouglasPeuckerSimplifier.simplify(toJTS(), threshold);
    return g.isEmpty() ? null : fromJTS(g, srid);
  }

  /** The hull after n digging passes: 0 gives the convex hull; more passes dig deeper (JTS ConcaveHull). */
  public JGeometry concaveHullDig(int n)
  {
    Geometry g = toJTS();
    return fromJTS(n == 0 ? g.convexHull() : ConcaveHull.concaveHullByLengthRatio(g, 1.0 / (n + 1)), srid);
  }

  public String toStringFull()
  {
    return "JGeometry (gtype=" + gtype + ", srid=" + srid + ", Point=" + Arrays.toString(point) +
      ", ElemInfo=" + Arrays.toString(elemInfo) + ", Ordinates=" + Arrays.toString(ordinates) + ")";
  }

  // ---- storage as text: "SRID=n;" + WKT

  public static JGeometry load(STRUCT st) throws SQLException
  {
    if (st == null || st.getText() == null)
      return null;
    // The STRUCT is parsed as "[SRID=n;]WKT" text in this stub, unlike Oracle's load, which
    // decodes the attributes of an SDO_GEOMETRY object.
    Geometry g = OracleFunctions.read(st.getText().trim());
    return fromJTS(g, g.getSRID());
  }

  public static JGeometry loadJS(STRUCT st) throws SQLException
  {
    return load(st);
  }

  /** The geometry's text, as bound to a SDO_GEOMETRY (VARCHAR) parameter of the database stand-in. */
  public static String storeJS(JGeometry geom, Connection conn)
  {
    // This stub returns text and ignores conn, whereas Oracle's storeJS uses the connection to
    // build a database object for the SDO_GEOMETRY value.
    return OracleFunctions.write(geom.toJTS(), geom.getDimensions());
  }

  // ---- conversion to and from JTS

  public Geometry toJTS()
  {
    GeometryFactory f = new GeometryFactory(new PrecisionModel(), srid);
    int dim = getDimensions();
    if (ordinates == null)
      return f.createPoint(new PackedCoordinateSequence.Double(point, dim, 0));
    List<Geometry> parts = new ArrayList<>();
    List<LinearRing> rings = new ArrayList<>();
    for (int e = 0; e < elemInfo.length; e += 3)
    {
      int end = e + 3 < elemInfo.length ? elemInfo[e + 3] - 1 : ordinates.length;
      double[] ords = Arrays.copyOfRange(ordinates, elemInfo[e] - 1, end);
      int etype = elemInfo[e + 1];
      if (etype == 1)
        for (int i = 0; i < ords.length; i += dim)
          parts.add(f.createPoint(new PackedCoordinateSequence.Double(Arrays.copyOfRange(ords, i, i + dim), dim, 0)));
      else if (etype == 2)
        parts.add(f.createLineString(new PackedCoordinateSequence.Double(ords, dim, 0)));
      else
      {
        if (etype == 1003 && !rings.isEmpty())
          parts.add(polygon(f, rings));
        rings.add(f.createLinearRing(new PackedCoordinateSequence.Double(ords, dim, 0)));
      }
    }
    if (!rings.isEmpty())
      parts.add(polygon(f, rings));
    switch (getType())
    {
      case GTYPE_POINT: case GTYPE_CURVE: case GTYPE_POLYGON:
        return parts.get(0);
      case GTYPE_MULTIPOINT:
        return f.createMultiPoint(parts.toArray(new Point[0]));
      case GTYPE_MULTICURVE:
        return f.createMultiLineString(parts.toArray(new LineString[0]));
      case GTYPE_MULTIPOLYGON:
        return f.createMultiPolygon(parts.toArray(new Polygon[0]));
      default:
        return f.createGeometryCollection(parts.toArray(new Geometry[0]));
    }
  }

  private static Polygon polygon(GeometryFactory f, List<LinearRing> rings)
  {
    Polygon p = f.createPolygon(rings.get(0), rings.subList(1, rings.size()).toArray(new LinearRing[0]));
    rings.clear();
    return p;
  }

  public static JGeometry fromJTS(Geometry g, int srid)
  {
    int dim = g.isEmpty() || Double.isNaN(g.getCoordinate().getZ()) ? 2 : 3;
    if (g instanceof Point)
      return createPoint(ordinates(g.getCoordinates(), dim), dim, srid);
    List<Integer> info = new ArrayList<>();
    List<double[]> ords = new ArrayList<>();
    addElements(g, dim, info, ords);
    int type = g instanceof LineString ? GTYPE_CURVE : g instanceof Polygon ? GTYPE_POLYGON
      : g instanceof MultiPoint ? GTYPE_MULTIPOINT : g instanceof MultiLineString ? GTYPE_MULTICURVE
      : g instanceof MultiPolygon ? GTYPE_MULTIPOLYGON : GTYPE_COLLECTION;
    double[] all = new double[ords.stream().mapToInt(o -> o.length).sum()];
    int pos = 0;
    for (double[] o : ords)
    {
      System.arraycopy(o, 0, all, pos, o.length);
      pos += o.length;
    }
    return new JGeometry(dim * 1000 + type, srid, null,
                         info.stream().mapToInt(Integer::intValue).toArray(), all);
  }

  private static void addElements(Geometry g, int dim, List<Integer> info, List<double[]> ords)
  {
    if (g instanceof GeometryCollection)
      for (int i = 0; i < g.getNumGeometries(); i++)
        addElements(g.getGeometryN(i), dim, info, ords);
    else if (g instanceof Polygon)
    {
      Polygon p = (Polygon) g;
      addElement(p.getExteriorRing().getCoordinates(), 1003, dim, info, ords);
      for (int i = 0; i < p.getNumInteriorRing(); i++)
        addElement(p.getInteriorRingN(i).getCoordinates(), 2003, dim, info, ords);
    }
    else
      addElement(g.getCoordinates(), g instanceof Point ? 1 : 2, dim, info, ords);
  }

  private static void addElement(Coordinate[] cs, int etype, int dim, List<Integer> info, List<double[]> ords)
  {
    info.add(ords.stream().mapToInt(o -> o.length).sum() + 1);
    info.add(etype);
    info.add(1);
    ords.add(ordinates(cs, dim));
  }

  private static double[] ordinates(Coordinate[] cs, int dim)
  {
    double[] o = new double[cs.length * dim];
    for (int i = 0; i < cs.length; i++)
      for (int d = 0; d < dim; d++)
        o[i * dim + d] = cs[i].getOrdinate(d);
    return o;
  }
}
