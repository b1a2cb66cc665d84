// Stand-in for the Oracle functions the project's SQL calls (EMPTY_BLOB, SDO_GEOMETRY, SDO_POINT_TYPE,
// SDO_GEOM.SDO_CONVEXHULL / SDO_CONCAVEHULL / SDO_CONCAVEHULL_BOUNDARY, DBMS_LOB.GETLENGTH) and for the
// helpers of H2Wrapper's rewrites (SDO_POINT_ORD, SDO_NN_DISTANCE); bound as H2 aliases in catalog.sql.
// Geometries are text: "SRID=n;" + JTS WKT (no prefix = SRID 0); hulls are computed with JTS.
package oracle.jdbc.driver;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.jts.algorithm.hull.ConcaveHull;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;
import org.locationtech.jts.operation.distance.DistanceOp;

public final class OracleFunctions {
    private static final GeometryFactory FACTORY = new GeometryFactory();
    private static final Pattern DISTANCE = Pattern.compile("distance\\s*=\\s*([\\d.Ee+-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern UNIT = Pattern.compile("unit\\s*=\\s*(\\w+)", Pattern.CASE_INSENSITIVE);

    private OracleFunctions() {
    }

    public static byte[] emptyBlob() {
        return new byte[0];
    }

    /** DBMS_LOB.GETLENGTH: length of a BLOB in bytes. */
    public static Long getLength(Blob b) throws SQLException {
        return b == null ? null : b.length();
    }

    /** SDO_POINT_TYPE(x, y, z). */
    public static String sdoPointType(Double x, Double y, Double z) {
        if (x == null || y == null) return null;
        return write(FACTORY.createPoint(new Coordinate(x, y)));
    }

    /** SDO_GEOMETRY(gtype, srid, point, NULL, NULL): the point form the project's SQL uses. */
    public static String sdoGeometry(Integer gtype, Integer srid, String point, String elemInfo, String ordinates) {
        return point == null ? null : (srid == null ? "" : "SRID=" + srid + ";") + point;
    }

    public static String convexHull(String geom, Double tol) throws ParseException {
        Geometry g = read(geom);
        return g == null ? null : write(g.convexHull());
    }

    /** SDO_CONCAVEHULL: alpha shape (Delaunay triangles whose circumradius exceeds alpha eroded from the border). */
    public static String concaveHull(String geom, Double tol) throws ParseException {
        Geometry g = read(geom);
        return g == null ? null : write(ConcaveHull.alphaShape(g, ConcaveHull.uniformGridEdgeLength(g), false));
    }

    /** SDO_CONCAVEHULL_BOUNDARY: longest border edges removed while the hull stays one polygon. */
    public static String concaveHullBoundary(String geom, Double tol) throws ParseException {
        Geometry g = read(geom);
        return g == null ? null : write(ConcaveHull.concaveHullByLength(g, 0));
    }

    /** geom.sdo_point.x/y/z: the ordinate of a point geometry (null for other geometries). */
    public static Double sdoPointOrd(String geom, String ord) throws ParseException {
        Geometry g = read(geom);
        if (!(g instanceof Point) || g.isEmpty()) return null;
        Coordinate c = g.getCoordinate();
        double v = ord.equalsIgnoreCase("X") ? c.getX() : ord.equalsIgnoreCase("Y") ? c.getY() : c.getZ();
        return Double.isNaN(v) ? null : v;
    }

    /** Distance from geom to ref in the unit of the sdo_nn parameters ('distance=d unit=u'), or null past d.
     *  Geodetic SRIDs (8307, 4326) use the great-circle distance between the nearest points. */
    public static Double sdoNnDistance(String geom, String ref, String params) throws ParseException {
        Geometry a = read(geom), b = read(ref);
        if (a == null || b == null) return null;
        Coordinate[] c = DistanceOp.nearestPoints(a, b);
        double d = c[0].distance(c[1]);
        if (b.getSRID() == 8307 || b.getSRID() == 4326) {
            double f1 = Math.toRadians(c[0].y), f2 = Math.toRadians(c[1].y);
            double h = Math.pow(Math.sin((f2 - f1) / 2), 2)
                    + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(Math.toRadians(c[1].x - c[0].x) / 2), 2);
            d = 2 * 6371008.8 * Math.asin(Math.sqrt(h));
        }
        Matcher u = UNIT.matcher(params);
        String unit = u.find() ? u.group(1).toUpperCase() : "M";
        d /= unit.startsWith("MILE") ? 1609.344 : unit.equals("KM") ? 1000 : unit.startsWith("FOOT") ? 0.3048 : 1;
        Matcher max = DISTANCE.matcher(params);
        return max.find() && d > Double.parseDouble(max.group(1)) ? null : d;
    }

    static Geometry read(String text) throws ParseException {
        if (text == null) return null;
        int srid = 0, i = text.indexOf(';');
        if (text.regionMatches(true, 0, "SRID=", 0, 5) && i > 0) {
            srid = Integer.parseInt(text.substring(5, i).trim());
            text = text.substring(i + 1);
        }
        return new WKTReader(new GeometryFactory(new PrecisionModel(), srid)).read(text); // results keep the SRID
    }

    static String write(Geometry g) {
        String wkt = new WKTWriter().write(g);
        return g.getSRID() == 0 ? wkt : "SRID=" + g.getSRID() + ";" + wkt;
    }
}
