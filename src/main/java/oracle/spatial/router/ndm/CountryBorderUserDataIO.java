/*
 * Loads the country border data of each partition from a BLOB and attaches it to that partition's
 * links as user data. The constructor looks up the border table once, and userDataExists reports
 * whether it was found. readUserData parses one partition's BLOB in this order: a version header
 * (partition 0 only), the partition id, then groups. Each group names a link and the links that
 * enter it across a border. checkDataVersion and findTable are static package-level helpers.
 */
package oracle.spatial.router.ndm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.UserDataImpl;
import oracle.spatial.router.server.RouteServerException;
import oracle.spatial.router.util.RouterUtility;
import oracle.spatial.util.Logger;

/**
 * Reads the country border user data (table ROUTER_BORDER_DATA, column
 * BORDER_DATA) of a partition: each link crossed into from another country
 * gets, in its category, user data whose get(0) is the long[] of the ids of
 * the links it is entered from across the border.
 */
public class CountryBorderUserDataIO extends LODUserDataIOSDO implements LODUserDataIO {
  private static Logger logger = Logger.getLogger(CountryBorderUserDataIO.class.getName());

  private String borderDataTableName = null;

  public CountryBorderUserDataIO(DbDataSource dataSource, int categoryId) {
    super(dataSource, null, categoryId);
    // If the table is missing or the lookup fails, the name stays null and userDataExists reports
    // false.
    borderDataTableName = findTable(dataSource, "ROUTER_BORDER_DATA");
  }

  public boolean userDataExists() {
    return borderDataTableName != null;
  }

  protected void readUserData(Connection connection, LogicalPartition part) throws Exception {
    PreparedStatement ps = null;
    ResultSet rs = null;
    Blob blob = null;
    DataInputStream dis = null;
    int partId = part.getPartitionId();
    try {
      // The table name comes from findTable's fixed candidate list, so only the partition id is
      // bound as a parameter.
      ps = connection.prepareStatement("SELECT BORDER_DATA FROM " + borderDataTableName + " WHERE PARTITION_ID = ?");
      ps.setInt(1, partId);
      rs = ps.executeQuery();
      // A partition with no row gets no border data, and the finally block still closes the
      // statement.
      if (!rs.next())
        return;
      blob = rs.getBlob(1);
      dis = new DataInputStream(new BufferedInputStream(blob.getBinaryStream()));
      // Only the partition 0 BLOB starts with a version header, so it is read and checked before
      // the id; other BLOBs begin with the id.
      if (partId == 0)
        checkDataVersion(connection, dis, "country border");
      int dataPartId = dis.readInt();
      if (dataPartId != partId)
        throw new RouteServerException("[RSE-0402: Partition ID mismatch, requested partition ID(" + partId
                                       + ")/country border user data BLOB partition ID(" + dataPartId + ")]");
      // After the id come a group count and then the groups. Each group is an entry count followed
      // by that many entries, and the first entry is the link crossed into.
      int groups = dis.readInt();
      for (int i = 0; i < groups; i++) {
        // the link crossed into, then the links it is entered from
        int entries = dis.readInt();
        long toLinkId = readEntry(dis);
        // entries counts the target link too. For example, entries = 3 gives one target and two
        // source links. An entries value of 0 gives a negative size and throws.
        long[] fromLinkIds = new long[entries - 1];
        for (int j = 0; j < fromLinkIds.length; j++)
          fromLinkIds[j] = readEntry(dis);
        // A group whose target link is not in this partition is skipped. Its entries were already
        // read, so the stream stays aligned.
        LogicalNetLink link = part.getLink(toLinkId);
        if (link != null) {
          CategorizedUserData cud = link.getCategorizedUserData();
          if (cud == null) {
            // A new container gets getCategoryId() + 1 slots so that the category index fits; for
            // example, category 2 needs 3. An existing container is reused as it is.
            cud = new CategorizedUserDataImpl(getCategoryId() + 1);
            link.setCategorizedUserData(cud);
          }
          // This replaces any earlier data in this category for the link.
          cud.setUserData(getCategoryId(), new UserDataImpl(new Object[] {fromLinkIds}));
        }
      }
    } finally {
      // The finally block closes everything in reverse order of opening, and free() releases the
      // BLOB's resources.
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(ps);
      if (dis != null)
        dis.close();
      if (blob != null)
        blob.free();
    }
  }

  // an edge id followed by its two character country code
  private static long readEntry(DataInputStream dis) throws Exception {
    // Each entry is an 8-byte id followed by two 2-byte chars. The chars are read only to skip
    // them, so each entry takes 12 bytes.
    long id = dis.readLong();
    dis.readChar();
    dis.readChar();
    return id;
  }

  /**
   * Reads the data version at the start of a partition 0 user data BLOB and
   * checks it against the router data version (RSE-0401).
   */
  static void checkDataVersion(Connection connection, DataInputStream dis, String dataName) throws Exception {
    // The header is an int char count followed by that many 2-byte chars.
    char[] chars = new char[dis.readInt()];
    for (int k = 0; k < chars.length; k++)
      chars[k] = dis.readChar();
    // With no row in the version table, dbVersion keeps its placeholder text. The comparison is
    // case-insensitive.
    String blobVersion = new String(chars), dbVersion = "Not Found";
    PreparedStatement ps = connection.prepareStatement("SELECT data_version FROM sdo_router_data_version");
    ResultSet rs = ps.executeQuery();
    if (rs.next())
      dbVersion = rs.getString(1);
    RouterUtility.closeResultSet(rs);
    RouterUtility.closeStatement(ps);
    if (!dbVersion.equalsIgnoreCase(blobVersion))
      throw new RouteServerException("[RSE-0401: Data version mismatch, router data version(" + dbVersion
                                     + ")/" + dataName + " user data version(" + blobVersion + ")]");
  }

  /** The first of the tables that exists, or null. */
  static String findTable(DbDataSource dataSource, String... tableNames) {
    DbConnection dbConnection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      dbConnection = dataSource.getConnection();
      // The statement queries the TAB catalog view and is reused for each candidate, in the given
      // order.
      ps = dbConnection.getUnwrappedConnection().prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ?");
      for (String tableName : tableNames) {
        ps.setString(1, tableName);
        rs = ps.executeQuery();
        if (rs.next() && rs.getInt(1) > 0)
          return tableName;
        // The result set of a name that was not found is closed before the next query rebinds the
        // parameter.
        rs.close();
      }
    } catch (Exception e) {
      // Errors are logged, not thrown, so the method then returns null as if no table existed.
      logger.error(e);
    } finally {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(ps);
      // A connection from a caching data source is not closed here.
      if (!dataSource.isConnectionCached())
        RouterUtility.closeConnection(dbConnection);
    }
    return null;
  }
}
