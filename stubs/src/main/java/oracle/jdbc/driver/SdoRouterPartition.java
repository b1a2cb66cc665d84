// Stand-in for Oracle's SDO_ROUTER_PARTITION package (the routing engine's edge look-ups, registered in
// H2Wrapper.PROCEDURES) and for SDO_NET.GET_PT (an alias in catalog.sql), answered from the router tables:
// EDGE(EDGE_ID, NAME, FUNC_CLASS, GEOMETRY), SIGN_POST(FROM_EDGE_ID, TO_EDGE_ID, RAMP, EXIT, TOWARD) and the
// network's link table named in USER_SDO_NETWORK_METADATA. Edge ids in and out are in the order given.
package oracle.jdbc.driver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.linearref.LengthIndexedLine;

public final class SdoRouterPartition {
    private SdoRouterPartition() {
    }

    /** get_geometry_info(edges IN, coords OUT, order OUT): per edge [n, x1, y1, ..] (n ordinates); returns the count. */
    public static void getGeometryInfo(Connection conn, Object[] p) throws SQLException {
        geometryInfo(conn, p, false);
    }

    /** get_geometry_info_link_lvl(edges IN, coords OUT): per edge [n, link level, x1, y1, ..]; returns the count. */
    public static void getGeometryInfoLinkLvl(Connection conn, Object[] p) throws SQLException {
        geometryInfo(conn, p, true);
    }

    private static void geometryInfo(Connection conn, Object[] p, boolean level) throws SQLException {
        long[] ids = ids(p[2]);
        List<BigDecimal> out = new ArrayList<>();
        try (PreparedStatement s = conn.prepareStatement("SELECT geometry, func_class FROM edge WHERE edge_id = ?")) {
            for (long id : ids) {
                s.setLong(1, id);
                try (ResultSet rs = s.executeQuery()) {
                    rs.next();
                    Coordinate[] c = OracleFunctions.read(rs.getString(1)).getCoordinates();
                    out.add(BigDecimal.valueOf(2 * c.length));
                    if (level) out.add(BigDecimal.valueOf(rs.getInt(2) < 3 ? 2 : 1));
                    for (Coordinate xy : c) {
                        out.add(BigDecimal.valueOf(xy.x));
                        out.add(BigDecimal.valueOf(xy.y));
                    }
                }
            }
        }
        p[1] = out.size();
        p[3] = new ARRAY(null, conn, out.toArray());
        if (!level) p[4] = new ARRAY(null, conn, ids);
    }

    /** get_edge_info(edges IN, linked edge OUT, "ramp:exit:toward" OUT, 8 end-vector ordinates OUT, order OUT):
     *  returns the edge names. The linked edge and sign text come from the sign post on the edge that leads to
     *  another of the given edges (0 and null if none). */
    public static void getEdgeInfo(Connection conn, Object[] p) throws SQLException {
        long[] ids = ids(p[2]), linked = new long[ids.length];
        String[] names = new String[ids.length], signs = new String[ids.length];
        BigDecimal[] vectors = new BigDecimal[8 * ids.length];
        try (PreparedStatement e = conn.prepareStatement("SELECT name, geometry FROM edge WHERE edge_id = ?");
             PreparedStatement sp = conn.prepareStatement(
                     "SELECT to_edge_id, ramp, exit, toward FROM sign_post WHERE from_edge_id = ?")) {
            for (int i = 0; i < ids.length; i++) {
                e.setLong(1, ids[i]);
                try (ResultSet rs = e.executeQuery()) {
                    rs.next();
                    names[i] = rs.getString(1);
                    Coordinate[] c = OracleFunctions.read(rs.getString(2)).getCoordinates();
                    Coordinate[] v = {c[0], c[1], c[c.length - 2], c[c.length - 1]};
                    for (int k = 0; k < 4; k++) {
                        vectors[8 * i + 2 * k] = BigDecimal.valueOf(v[k].x);
                        vectors[8 * i + 2 * k + 1] = BigDecimal.valueOf(v[k].y);
                    }
                }
                sp.setLong(1, ids[i]);
                try (ResultSet rs = sp.executeQuery()) {
                    while (rs.next() && linked[i] == 0)
                        for (long id : ids)
                            if (id == rs.getLong(1)) {
                                linked[i] = id;
                                signs[i] = text(rs.getString(2)) + ":" + text(rs.getString(3)) + ":" + text(rs.getString(4));
                            }
                }
            }
        }
        p[1] = new ARRAY(null, conn, names);
        p[3] = new ARRAY(null, conn, linked);
        p[4] = new ARRAY(null, conn, signs);
        p[5] = new ARRAY(null, conn, vectors);
        p[6] = new ARRAY(null, conn, ids);
    }

    /** SDO_NET.GET_PT(network, link, percentage): the point at that fraction of the link geometry's length. */
    public static String getPt(Connection conn, String network, Long linkId, Double pct) throws SQLException {
        String table, column;
        try (PreparedStatement s = conn.prepareStatement(
                "SELECT link_table_name, link_geom_column FROM user_sdo_network_metadata WHERE network = UPPER(?)")) {
            s.setString(1, network);
            try (ResultSet rs = s.executeQuery()) {
                if (!rs.next()) return null;
                table = rs.getString(1);
                column = rs.getString(2);
            }
        }
        try (PreparedStatement s = conn.prepareStatement("SELECT " + column + " FROM " + table + " WHERE link_id = ?")) {
            s.setLong(1, linkId);
            try (ResultSet rs = s.executeQuery()) {
                if (!rs.next()) return null;
                Geometry g = OracleFunctions.read(rs.getString(1));
                Coordinate c = new LengthIndexedLine(g).extractPoint(pct * g.getLength());
                return OracleFunctions.write(g.getFactory().createPoint(c));
            }
        }
    }

    private static long[] ids(Object array) throws SQLException {
        Object[] a = (Object[]) ((java.sql.Array) array).getArray();
        long[] ids = new long[a.length];
        for (int i = 0; i < a.length; i++) ids[i] = ((Number) a[i]).longValue();
        return ids;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
