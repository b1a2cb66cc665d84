package oracle.spatial.router.ws;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import oracle.spatial.router.util.RouterUtility;

/**
 * Attributes of the road network at given locations: the nearest edge,
 * its speed limit, its traffic speed at a time and its timezone.
 */
public class LocationAttributes {
    /**
     * SRID 8307 is WGS 84 longitude/latitude, so the first bound value is x (longitude) and the
     * second is y (latitude). At most one edge within 100 meters is returned.
     */
    private static final String NEAREST_EDGE_QUERY =
      "SELECT /*+ INDEX(edge edge_geometry_index) */ edge_id FROM Edge E WHERE sdo_nn" +
      "(E.GEOMETRY, sdo_geometry(2001, 8307, sdo_point_type(?, ?, NULL), NULL,NULL)," +
      " 'sdo_num_res=1 distance=100 unit=meter')='TRUE'";

    /**
     * The id of the edge nearest (within 100 m) to each {longitude, latitude},
     * 0 where there is none.
     */
    public static long[] findEdgeIdsInNetwork(Connection conn, String networkName, double[][] lonLat)
      throws Exception {
        // Entries stay 0 where no edge lies within range, and callers treat 0 as no edge.
        long[] edgeIds = new long[lonLat.length];
        PreparedStatement ps = conn.prepareStatement(NEAREST_EDGE_QUERY);
        try {
            for (int i = 0; i < lonLat.length; i++) {
                ps.setDouble(1, lonLat[i][0]);
                ps.setDouble(2, lonLat[i][1]);
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                    edgeIds[i] = rs.getLong(1);
                rs.close();
            }
        } finally {
            RouterUtility.closeStatement(ps);
        }
        return edgeIds;
    }

    /** The speed limit of the edge in m/s, 0 if unknown. */
    public static double findSpeedLimit(Connection conn, long edgeId) throws Exception {
        String v = queryFirst(conn, "SELECT speed_limit FROM edge WHERE edge_id = ?", edgeId);
        // A null speed_limit gives 0, which callers report as missing data.
        return v == null ? 0 : Double.parseDouble(v);
    }

    /** The Java timezone id of the edge, null if unknown. */
    public static String findTimezoneForEdge(Connection conn, long edgeId) throws Exception {
        // A row stored under the negated edge id also matches. If both rows exist, whichever comes
        // first is returned.
        return queryFirst(conn, "SELECT z.timezone_name FROM partitioned_timezones_edges t, router_timezones z " +
          "WHERE t.edge_id IN (?, ?) AND z.timezone_id = t.timezone_id", edgeId, -edgeId);
    }

    /**
     * The traffic speed of the edge in km/h at the given local time, from the
     * traffic pattern user data (TP_USER_DATA, the rows the engine reads
     * through TemporalUserDataIOVersion3); 0 if there is none.
     */
    public static double findTrafficSpeed(Connection conn, long edgeId, String requestTime, String timeFormat)
      throws Exception {
        // The time is parsed and split in the JVM's default time zone. Text that does not match
        // timeFormat throws ParseException.
        Calendar time = Calendar.getInstance();
        time.setTime(new SimpleDateFormat(timeFormat).parse(requestTime));
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // the finest sampling first
            ps = conn.prepareStatement("SELECT sampling_id, num_time_intervals, traf_attr_unit " +
                                       "FROM ndm_traffic_metadata ORDER BY num_time_intervals DESC");
            rs = ps.executeQuery();
            if (!rs.next())
                return 0;
            int samplingId = rs.getInt(1), intervals = rs.getInt(2);
            String unit = rs.getString(3);
            rs.close();
            ps.close();
            // This is a 1-based interval index, with hours and minutes truncated separately. With
            // 96 intervals, 10:30 gives 10*96/24 = 40, plus 30*96/24/60 = 2, plus 1, so 43.
            int timeIndex = time.get(Calendar.HOUR_OF_DAY) * intervals / 24
              + time.get(Calendar.MINUTE) * intervals / 24 / 60 + 1;
            // Calendar numbers the days from Sunday = 1 to Saturday = 7, and these same numbers
            // are passed as pattern ids.
            int day = time.get(Calendar.DAY_OF_WEEK);
            // a day pattern, or the weekend (1) / weekday (4) pattern; the last time index before the time
            ps = conn.prepareStatement("SELECT max_speed - speed_offset FROM tp_user_data " +
              "WHERE link_id = ? AND sampling_id = ? AND time_index <= ? AND pattern_id IN (?, ?) " +
              "ORDER BY CASE WHEN pattern_id = ? THEN 0 ELSE 1 END, time_index DESC");
            // The ORDER BY ranks the exact day pattern first. The weekend or weekday pattern is
            // used only when the day has no row at or before the index.
            ps.setLong(1, edgeId);
            ps.setInt(2, samplingId);
            ps.setInt(3, timeIndex);
            ps.setInt(4, day);
            ps.setInt(5, day == Calendar.SUNDAY || day == Calendar.SATURDAY ? 1 : 4);
            ps.setInt(6, day);
            rs = ps.executeQuery();
            if (!rs.next())
                return 0;
            double speed = rs.getDouble(1);
            // Speeds are returned in km/h: 50 mph gives 80.47 and 10 m/s gives 36. Any other unit
            // is taken as km/h already.
            if (unit.equalsIgnoreCase("mph") || unit.equalsIgnoreCase("mi/h"))
                return speed * 1.609344;
            if (unit.equalsIgnoreCase("s") || unit.equalsIgnoreCase("mps"))
                return speed * 3.6;
            return speed;
        } finally {
            RouterUtility.closeResultSet(rs);
            RouterUtility.closeStatement(ps);
        }
    }

    /**
     * Binds the values as longs to placeholders 1..n. Returns the first column of the first row as
     * text, or null when there is no row.
     */
    private static String queryFirst(Connection conn, String sql, long... params) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = null;
        try {
            for (int i = 0; i < params.length; i++)
                ps.setLong(i + 1, params[i]);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            RouterUtility.closeResultSet(rs);
            RouterUtility.closeStatement(ps);
        }
    }
}
