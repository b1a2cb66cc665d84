/*
 * Loads the traffic speed patterns of a partition's links as the user data of one category.
 * readUserData reads one partition's pattern rows for one sampling id, sorted by link, pattern and
 * time, and collects each link's consecutive rows. It hands each group to setUserData, which packs
 * the rows into the parallel arrays of a TemporalLinkUserDatav3 and stores that on the link.
 * userDataExists is a separate check that the pattern table and the network's traffic metadata row
 * both exist.
 */
package oracle.spatial.network.apps.traffic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.util.Logger;

/**
 * Reads the traffic pattern user data of a partition into
 * TemporalLinkUserDatav3 objects, from the rows of the traffic pattern table
 * (PARTITION_ID, SAMPLING_ID, LINK_ID, PATTERN_ID, MAX_SPEED, TIME_INDEX,
 * SPEED_OFFSET; one row per time entry) of one sampling id. The network
 * must have a row in NDM_TRAFFIC_METADATA. Time interval (pattern choice) 1
 * keeps only the weekend (1) and weekday (4) patterns, 0 all day patterns.
 */
public class TemporalUserDataIOVersion3 extends LODUserDataIOSDO implements LODUserDataIO {
  private static final Logger logger = Logger.getLogger(TemporalUserDataIOVersion3.class.getName());

  private String networkName;
  private String tableName;
  private short samplingId;
  private short timeInterval;

  public TemporalUserDataIOVersion3(DbDataSource dataSource, String networkName, int categoryId,
                                    String tableName, short samplingId, short timeInterval) {
    // The superclass keeps the data source and category id; they are read back through
    // getDataSource and getCategoryId.
    super(dataSource, null, categoryId);
    this.networkName = networkName;
    this.tableName = tableName;
    this.samplingId = samplingId;
    this.timeInterval = timeInterval;
  }

  /** True if the table exists and the traffic metadata has the network. */
  public boolean userDataExists() {
    DbConnection connection = null;
    try {
      connection = getDataSource().getConnection();
      Connection conn = connection.getUnwrappedConnection();
      // TAB lists the current user's tables. Both counts must be positive, and && skips the
      // metadata query when the table is missing.
      return count(conn, "SELECT COUNT(*) FROM TAB WHERE TNAME = ?", tableName.toUpperCase()) > 0
        && count(conn, "SELECT COUNT(*) FROM NDM_TRAFFIC_METADATA WHERE UPPER(NETWORK_NAME) = ?",
                 networkName.toUpperCase()) > 0;
    } catch (Exception e) {
      // Any failure, including a missing NDM_TRAFFIC_METADATA table, is logged at debug level and
      // reported as no user data.
      logger.debug(e);
      return false;
    } finally {
      // A cached connection belongs to the caller of the data source, so it is closed only when
      // the data source hands out a new connection each time.
      if (!getDataSource().isConnectionCached())
        closeConnection(connection);
    }
  }

  private static int count(Connection conn, String sql, String value) throws Exception {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, value);
      ResultSet rs = ps.executeQuery();
      // An empty result counts as 0.
      return rs.next() ? rs.getInt(1) : 0;
    }
  }

  protected void readUserData(Connection conn, LogicalPartition part) throws Exception {
    // The ORDER BY is required, because the grouping below relies on each link's rows being
    // adjacent and sorted by pattern, then time index. A time interval of 1 adds the filter that
    // keeps only pattern ids 1 and 4.
    try (PreparedStatement ps = conn.prepareStatement(
           "SELECT LINK_ID, PATTERN_ID, MAX_SPEED, TIME_INDEX, SPEED_OFFSET FROM " + tableName +
           " WHERE PARTITION_ID = ? AND SAMPLING_ID = ?" + (timeInterval == 1 ? " AND PATTERN_ID IN (1, 4)" : "") +
           " ORDER BY LINK_ID, PATTERN_ID, TIME_INDEX")) {
      ps.setInt(1, part.getPartitionId());
      ps.setInt(2, samplingId);
      ResultSet rs = ps.executeQuery();
      List<long[]> rows = new ArrayList<long[]>();
      while (rs.next()) {
        // A new link id flushes the rows collected so far; rows.get(0) always holds the id of the
        // link being collected.
        if (!rows.isEmpty() && rows.get(0)[0] != rs.getLong(1)) {
          setUserData(part, rows);
          rows.clear();
        }
        // Each row is copied into its own long array, so the list stays valid after the result set
        // moves on.
        rows.add(new long[] {rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getLong(5)});
      }
      // Flushes the last link, which no following row would trigger.
      if (!rows.isEmpty())
        setUserData(part, rows);
    }
  }

  // the rows of one link (link, pattern, max speed, time index, offset), ordered by pattern and time
  private void setUserData(LogicalPartition part, List<long[]> rows) {
    // Rows of a link that is not in the partition are dropped.
    LogicalNetLink link = part.getLink(rows.get(0)[0]);
    if (link == null)
      return;
    // Counts runs of equal pattern ids, starting a new run where the id differs from the previous
    // row's. For example, pattern ids 1,1,1,4,4 give 2.
    int patterns = 0;
    for (int i = 0; i < rows.size(); i++)
      if (i == 0 || rows.get(i)[1] != rows.get(i - 1)[1])
        patterns++;
    // The per-pattern arrays have one slot per run; index and offset have one slot per row.
    byte[] patternIndex = new byte[patterns];
    short[] maxSpeed = new short[patterns], length = new short[patterns], index = new short[rows.size()];
    byte[] offset = new byte[rows.size()];
    // p advances at each run start, so it always indexes the current pattern. With the rows above,
    // p is 0 for pattern 1 and 1 for pattern 4, and length ends as {3, 2}.
    int p = -1;
    for (int i = 0; i < rows.size(); i++) {
      long[] row = rows.get(i);
      if (i == 0 || row[1] != rows.get(i - 1)[1]) {
        p++;
        // The narrowing casts keep only the low-order bits: pattern ids and offsets go into a
        // byte, and maximum speed and time index into a short, so larger values wrap around.
        patternIndex[p] = (byte) row[1];
        maxSpeed[p] = (short) row[2];
      }
      length[p]++;
      index[i] = (short) row[3];
      offset[i] = (byte) row[4];
    }
    // Existing categorized user data is reused, so data the link holds in other categories stays.
    // Otherwise a new one is built from getCategoryId() + 1 and attached to the link before this
    // category is set.
    CategorizedUserData cud = link.getCategorizedUserData();
    if (cud == null) {
      cud = new CategorizedUserDataImpl(getCategoryId() + 1);
      link.setCategorizedUserData(cud);
    }
    cud.setUserData(getCategoryId(), new TemporalLinkUserDatav3(patternIndex, maxSpeed, length, index, offset));
  }
}
