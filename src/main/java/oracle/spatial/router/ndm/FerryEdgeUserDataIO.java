/*
 * Marks ferry links while a partition's user data is read. The ferry table is looked up once, at
 * construction. Each listed edge id is matched to the partition's links in both directions. Each
 * match gets one-element user data holding Boolean.TRUE in this reader's category. With no table,
 * readUserData returns at once and userDataExists reports false.
 */
package oracle.spatial.router.ndm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.UserDataImpl;
import oracle.spatial.router.util.RouterUtility;

/**
 * Marks the ferry links of a partition: the edges listed in table
 * ROUTER_FERRY_EDGES (column EDGE_ID; both directions of an edge are
 * ferry links) get ferry user data (get(0) = Boolean.TRUE) in the category.
 */
public class FerryEdgeUserDataIO extends LODUserDataIOSDO implements LODUserDataIO {
  private String ferryTableName;
  private int categoryCount;

  public FerryEdgeUserDataIO(DbDataSource dataSource, int categoryId, int categoryCount) {
    super(dataSource, null, categoryId);
    this.categoryCount = categoryCount;
    // This is null when no ferry table is found, and both userDataExists and readUserData test it.
    ferryTableName = CountryBorderUserDataIO.findTable(dataSource, "ROUTER_FERRY_EDGES");
  }

  public boolean userDataExists() {
    return ferryTableName != null;
  }

  protected void readUserData(Connection connection, LogicalPartition part) throws Exception {
    if (ferryTableName == null)
      return;
    int categoryId = getCategoryId();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      // The query is not limited to the partition, so ids outside it are skipped below when
      // part.getLink returns null.
      ps = connection.prepareStatement("SELECT EDGE_ID FROM " + ferryTableName);
      rs = ps.executeQuery();
      while (rs.next())
        for (long id : new long[] {rs.getLong(1), -rs.getLong(1)}) {
          LogicalNetLink link = part.getLink(id);
          if (link == null)
            continue;
          CategorizedUserData cud = link.getCategorizedUserData();
          // A link with no categorized user data yet gets a holder sized for categoryCount
          // categories before the ferry entry is set.
          if (cud == null) {
            cud = new CategorizedUserDataImpl(categoryCount);
            link.setCategorizedUserData(cud);
          }
          cud.setUserData(categoryId, new UserDataImpl(new Object[] {Boolean.TRUE}));
        }
    } finally {
      // These are closed in finally, so they are released even when the query or a link update
      // throws.
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(ps);
    }
  }
}
