/*
 * Loads one user data category into a logical partition's nodes and links from database columns.
 * readUserData skips a partition already marked for the category, borrows a connection, and reads
 * node columns, then link columns. It marks the category loaded only after both reads finish. For
 * each table it asks the dictionary view which columns belong to the category, selects the id plus
 * those columns, and stores the values on each node or link of the partition whose id matches,
 * creating its categorized holder if absent.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.util.Logger;

/**
 * Reads the user data of one category from the node and link table columns
 * that USER_SDO_NETWORK_USER_DATA lists for it (NETWORK, TABLE_TYPE 'NODE' or
 * 'LINK', DATA_NAME, CATEGORY_ID), in their order there. Subclasses read other stores.
 */
public class LODUserDataIOSDO implements LODUserDataIO {
  private static final Logger logger = Logger.getLogger(LODUserDataIOSDO.class.getName());

  private DbDataSource dataSource;
  private NetworkMetadata metadata;
  /**
   * Slot of this category within each CategorizedUserData holder.
   */
  private int categoryId;

  public LODUserDataIOSDO() {
  }

  public LODUserDataIOSDO(Connection connection, NetworkMetadata metadata, int categoryId) {
    this(new DbDataSource(connection), metadata, categoryId);
  }

  public LODUserDataIOSDO(DbDataSource dataSource, NetworkMetadata metadata, int categoryId) {
    this.dataSource = dataSource;
    this.metadata = metadata;
    this.categoryId = categoryId;
  }

  protected int getCategoryId() { return categoryId; }

  protected DbDataSource getDataSource() { return dataSource; }

  protected void closeConnection(DbConnection connection) {
    try {
      if (connection != null)
        connection.close();
    } catch (Exception e) {
      logger.error(e);
    }
  }

  /**
   * Only checks that metadata was supplied, not that any columns are listed.
   */
  public boolean userDataExists() { return metadata != null; }

  public void readUserData(LogicalPartition partition) {
    // The flag is set only after a completed read, so a failed read is tried again on the next
    // call.
    if (partition.isUserDataCategoryLoaded(categoryId))
      return;
    DbConnection connection = null;
    try {
      connection = dataSource.getConnection();
      readUserData(connection.getUnwrappedConnection(), partition);
      partition.addUserDataCategory(categoryId);
    } catch (Exception e) {
      // Errors are logged, not thrown: the caller gets the partition without this category, still
      // unmarked.
      logger.error(e);
    } finally {
      // A cached connection stays open for reuse; otherwise it is closed here, with close errors
      // only logged.
      if (!dataSource.isConnectionCached())
        closeConnection(connection);
    }
  }

  /** Reads the category's user data of the partition; subclasses reading other stores override this. */
  protected void readUserData(Connection conn, LogicalPartition partition) throws Exception {
    // If the node read throws, link data is not read and the category stays unmarked.
    read(conn, partition, true, metadata.getNodeTableName(false), "NODE_ID");
    read(conn, partition, false, metadata.getLinkTableName(false), "LINK_ID");
  }

  private void read(Connection conn, LogicalPartition partition, boolean nodes, String table,
                    String idColumn) throws Exception {
    List<String> columns = new ArrayList<String>();
    try (PreparedStatement ps = conn.prepareStatement("SELECT DATA_NAME FROM USER_SDO_NETWORK_USER_DATA " +
           "WHERE UPPER(NETWORK) = ? AND TABLE_TYPE = ? AND CATEGORY_ID = ?")) {
      ps.setString(1, partition.getNetworkName().toUpperCase());
      ps.setString(2, nodes ? "NODE" : "LINK");
      ps.setInt(3, categoryId);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        columns.add(rs.getString(1));
    }
    // No columns listed for this table type leaves the partition unchanged.
    if (columns.isEmpty())
      return;
    // Selects every row of the whole table, not just the partition's; rows whose id the partition
    // lacks are skipped below.
    try (PreparedStatement ps = conn.prepareStatement("SELECT " + idColumn + ", " +
           String.join(", ", columns) + " FROM " + table)) {
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        LogicalNetNode node = nodes ? partition.getNode(rs.getLong(1)) : null;
        LogicalNetLink link = nodes ? null : partition.getLink(rs.getLong(1));
        if (node == null && link == null)
          continue;
        Object[] values = new Object[columns.size()];
        for (int i = 0; i < values.length; i++)
          values[i] = rs.getObject(i + 2);
        CategorizedUserData cud = node != null ? node.getCategorizedUserData() : link.getCategorizedUserData();
        if (cud == null) {
          // Sized categoryId + 1 so index categoryId fits, e.g. category 2 gives three slots; an
          // existing holder is reused as it is.
          cud = new CategorizedUserDataImpl(categoryId + 1);
          if (node != null)
            node.setCategorizedUserData(cud);
          else
            link.setCategorizedUserData(cud);
        }
        // Replaces any earlier data of this category on the element.
        cud.setUserData(categoryId, new UserDataImpl(values));
      }
    }
  }

  /** Writing user data back is not supported. */
  public void writeUserData(LogicalPartition partition) {
  }
}
