/*
 * Builds a two-cluster network in an in-memory database and runs PartitionKmeans on it. It checks
 * constructor validation, the zero cut before partitioning, the partition ids written to the node
 * table, the partition count in the network metadata, the removal of work tables and the cut
 * figures afterwards. It then checks that asking for more partitions than nodes fails without
 * leaving work tables behind or auto-commit off.
 */
package oracle.spatial.network;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.Test;

class PartitionKmeansTest
{
  @Test
  void partitionsTwoClustersAndReportsTheCut() throws Exception
  {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:h2:mem:kmeans;DB_CLOSE_DELAY=-1");
    Connection c = ds.getConnection();
    Statement st = c.createStatement();
    st.execute("CREATE TABLE GRID_NODE$ (NODE_ID NUMBER PRIMARY KEY, GEOMETRY SDO_GEOMETRY, PARTITION_ID NUMBER)");
    st.execute("CREATE TABLE GRID_LINK$ (LINK_ID NUMBER, START_NODE_ID NUMBER, END_NODE_ID NUMBER, COST NUMBER, GEOMETRY SDO_GEOMETRY)");
    st.execute("INSERT INTO USER_SDO_NETWORK_METADATA (NETWORK, NETWORK_CATEGORY, GEOMETRY_TYPE, NODE_TABLE_NAME, " +
               "NODE_GEOM_COLUMN, LINK_TABLE_NAME, LINK_GEOM_COLUMN, LINK_COST_COLUMN) VALUES " +
               "('GRID', 'SPATIAL', 'SDO_GEOMETRY', 'GRID_NODE$', 'GEOMETRY', 'GRID_LINK$', 'GEOMETRY', 'COST')");
    // PLAIN is a logical network without geometry columns; the first assertThrows expects the
    // constructor to reject it.
    st.execute("INSERT INTO USER_SDO_NETWORK_METADATA (NETWORK, NETWORK_CATEGORY, NODE_TABLE_NAME, LINK_TABLE_NAME) " +
               "VALUES ('PLAIN', 'LOGICAL', 'PLAIN_NODE$', 'PLAIN_LINK$')");
    // nodes 1-4 around (0,0), nodes 5-8 around (100,100)
    PreparedStatement ps = c.prepareStatement("INSERT INTO GRID_NODE$ (NODE_ID, GEOMETRY) VALUES (?, ?)");
    for (int i = 0; i < 8; i++)
    {
      ps.setInt(1, i + 1);
      // i / 4 picks the cluster offset (0 or 100), while i % 2 and i % 4 / 2 place four nodes on a
      // unit square; for i = 6 that gives (100, 101).
      ps.setObject(2, JGeometry.storeJS(JGeometry.createPoint(
        new double[] {100 * (i / 4) + i % 2, 100 * (i / 4) + i % 4 / 2}, 2, 0), c));
      ps.execute();
    }
    // chains inside each cluster (cost 1) and one link across (cost 7)
    st.execute("INSERT INTO GRID_LINK$ (LINK_ID, START_NODE_ID, END_NODE_ID, COST) VALUES " +
               "(1,1,2,1), (2,2,3,1), (3,3,4,1), (4,5,6,1), (5,6,7,1), (6,7,8,1), (7,4,5,7)");

    assertThrows(NetworkDataException.class, () -> new PartitionKmeans(c, "PLAIN", 2, 10));
    assertThrows(NetworkDataException.class, () -> new PartitionKmeans(c, "GRID", 2, 0));
    PartitionKmeans pk = new PartitionKmeans(c, "GRID", 2, 10);
    assertEquals(0, pk.getExternalCost(true)); // not partitioned yet
    pk.partitionNetwork();

    ResultSet rs = st.executeQuery("SELECT PARTITION_ID FROM GRID_NODE$ ORDER BY NODE_ID");
    int[] pid = new int[8];
    for (int i = 0; i < 8; i++)
    {
      assertTrue(rs.next());
      pid[i] = rs.getInt(1);
    }
    // pid[i / 4 * 4] is the first node of i's cluster (index 0 or 4), so all four nodes of a
    // cluster must share one partition.
    for (int i = 0; i < 8; i++)
      assertEquals(pid[i / 4 * 4], pid[i]);
    assertNotEquals(pid[0], pid[4]);
    rs = st.executeQuery("SELECT NO_OF_PARTITIONS FROM USER_SDO_NETWORK_METADATA WHERE NETWORK = 'GRID'");
    assertTrue(rs.next());
    assertEquals(2, rs.getInt(1));
    rs = st.executeQuery("SELECT COUNT(*) FROM TAB WHERE TNAME LIKE 'GRID_NODE$_%'"); // work tables dropped
    assertTrue(rs.next());
    assertEquals(0, rs.getInt(1));
    // Link 7 is the only link between the clusters and costs 7, which gives the 1 and 7 expected
    // from the two modes.
    assertEquals(1, pk.getExternalCost(false));
    assertEquals(7, pk.getExternalCost(true));

    // more partitions than nodes: a cluster stays empty; the work tables go and auto-commit is back
    assertThrows(NetworkDataException.class, () -> new PartitionKmeans(c, "GRID", 9, 10).partitionNetwork());
    // Checks that the failed run left auto-commit on, so later statements on c do not run inside
    // an open transaction.
    assertTrue(c.getAutoCommit());
    rs = st.executeQuery("SELECT COUNT(*) FROM TAB WHERE TNAME LIKE 'GRID_NODE$_%'");
    assertTrue(rs.next());
    assertEquals(0, rs.getInt(1));
    c.close();
  }
}
