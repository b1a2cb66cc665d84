// Stand-in for the Oracle functions the project's SQL calls (EMPTY_BLOB, SDO_GEOMETRY, SDO_POINT_TYPE,
// SDO_GEOM.SDO_CONVEXHULL / SDO_CONCAVEHULL / SDO_CONCAVEHULL_BOUNDARY, DBMS_LOB.GETLENGTH) and for the
// helpers of H2Wrapper's rewrites (SDO_POINT_ORD, SDO_NN_DISTANCE); bound as H2 aliases in catalog.sql.
// Geometries are text: "SRID=n;" + JTS WKT (no prefix = SRID 0), read and written by read/write here
// (also for JGeometry.load/storeJS and the geocoder stand-in); hulls are computed with JTS.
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

    public static String convexHull(String geom, Double tol) throws SQLException {
        Geometry g = read(geom);
        return g == null ? null : write(g.convexHull());
    }

    /** SDO_CONCAVEHULL: alpha shape (Delaunay triangles whose circumradius exceeds alpha eroded from the border). */
    public static String concaveHull(String geom, Double tol) throws SQLException {
        Geometry g = read(geom);
        return g == null ? null : write(ConcaveHull.alphaShape(g, ConcaveHull.uniformGridEdgeLength(g), false));
    }

    /** SDO_CONCAVEHULL_BOUNDARY: longest border edges removed while the hull stays one polygon. */
    public static String concaveHullBoundary(String geom, Double tol) throws SQLException {
        Geometry g = read(geom);
        return g == null ? null : write(ConcaveHull.concaveHullByLength(g, 0));
    }

    /** geom.sdo_point.x/y/z: the ordinate of a point geometry (null for other geometries). */
    public static Double sdoPointOrd(String geom, String ord) throws SQLException {
        Geometry g = read(geom);
        if (!(g instanceof Point) || g.isEmpty()) return null;
        Coordinate c = g.getCoordinate();
        double v = ord.equalsIgnoreCase("X") ? c.getX() : ord.equalsIgnoreCase("Y") ? c.getY() : c.getZ();
        return Double.isNaN(v) ? null : v;
    }

    /** Distance from geom to ref in the unit of the sdo_nn parameters ('distance=d unit=u'), or null past d.
     *  Geodetic SRIDs (8307, 4326) use the great-circle distance between the nearest points. */
    public static Double sdoNnDistance(String geom, String ref, String params) throws SQLException {
        Geometry a = read(geom), b = read(ref);
        if (a == null || b == null) return null;
        Coordinate[] c = DistanceOp.nearestPoints(a, b);
        double d = b.getSRID() == 8307 || b.getSRID() == 4326 ? haversine(c[0].x, c[0].y, c[1].x, c[1].y)
                : c[0].distance(c[1]);
        Matcher u = UNIT.matcher(params);
        String unit = u.find() ? u.group(1).toUpperCase() : "M";
        d /= unit.startsWith("MILE") ? 1609.344 : unit.equals("KM") ? 1000 : unit.startsWith("FOOT") ? 0.3048 : 1;
        Matcher max = DISTANCE.matcher(params);
        return max.find() && d > Double.parseDouble(max.group(1)) ? null : d;
    }

    /** Great-circle distance in metres between two longitude/latitude points (mean earth radius). */
    public static double haversine(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    /** The geometry of a SDO_GEOMETRY value ("[SRID=n;]WKT"), with its SRID; null stays null. */
    public static Geometry read(String text) throws SQLException {
        if (text == null) return null;
        String wkt = text;
        int srid = 0, i = text.indexOf(';');
        if (text.regionMatches(true, 0, "SRID=", 0, 5) && i > 0) {
            srid = Integer.parseInt(text.substring(5, i).trim());
            wkt = text.substring(i + 1);
        }
        try {
            return new WKTReader(new GeometryFactory(new PrecisionModel(), srid)).read(wkt); // results keep the SRID
        } catch (ParseException e) {
            throw new SQLException("Invalid geometry text: " + text, e);
        }
    }

    /** The SDO_GEOMETRY value ("[SRID=n;]WKT") of a geometry, in 2 dimensions. */
    public static String write(Geometry g) {
        return write(g, 2);
    }

    /** The SDO_GEOMETRY value ("[SRID=n;]WKT") of a geometry, in the given number of dimensions. */
    public static String write(Geometry g, int dimension) {
        String wkt = new WKTWriter(dimension).write(g);
        return g.getSRID() == 0 ? wkt : "SRID=" + g.getSRID() + ";" + wkt;
    }
}
