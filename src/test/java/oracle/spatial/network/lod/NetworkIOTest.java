/*
 * Tests the cached network reader against H2 tables: node and partition lookups, path and subpath
 * writes under commit and rollback, a node-count caching policy, and partitions decoded from BLOBs
 * by a custom translator with user data attached. The network helper builds a four-node,
 * two-partition network whose metadata row names every table. Each test then reads it through a
 * reader from the network manager. The caching test changes the policy on the shared config both
 * before and while the reader is in use. The BLOB test loads a config naming the translator before
 * it asks for a reader.
 */
package oracle.spatial.network.lod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.lod.config.NetworkIOConfig;
import org.junit.jupiter.api.Test;

public class NetworkIOTest {
  /**
   * The network is registered under db in upper case. The connection is returned so tests can add
   * rows.
   */
  public static Connection network(String db) throws Exception {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
    Connection c = ds.getConnection();
    Statement s = c.createStatement();
    s.execute("CREATE TABLE net_node (node_id NUMBER, partition_id NUMBER, geometry SDO_GEOMETRY)");
    s.execute("CREATE TABLE net_link (link_id NUMBER, start_node_id NUMBER, end_node_id NUMBER, cost NUMBER,"
              + " active VARCHAR2(1), bidirected VARCHAR2(1), geometry SDO_GEOMETRY)");
    s.execute("CREATE TABLE net_path (path_id NUMBER, path_name VARCHAR2(32), path_type VARCHAR2(32), start_node_id NUMBER,"
              + " end_node_id NUMBER, cost NUMBER, simple VARCHAR2(1), geometry SDO_GEOMETRY)");
    s.execute("CREATE TABLE net_plink (path_id NUMBER, link_id NUMBER, seq_no NUMBER)");
    s.execute("CREATE TABLE net_sub (subpath_id NUMBER, subpath_name VARCHAR2(32), subpath_type VARCHAR2(32), reference_path_id NUMBER,"
              + " start_link_index NUMBER, end_link_index NUMBER, start_percentage NUMBER, end_percentage NUMBER, cost NUMBER)");
    s.execute("CREATE TABLE net_blob (partition_id NUMBER, link_level NUMBER, blob BLOB)");
    for (int i = 1; i <= 4; i++)  // nodes 1, 2 in partition 1; 3, 4 in partition 2; along the x axis
      s.execute("INSERT INTO net_node VALUES (" + i + ", " + (i + 1) / 2 + ", 'SRID=8307;POINT (" + (i - 1) + " 0)')");
    // Each link id is its start digit followed by its end digit. Link 23 joins the two partitions.
    s.execute("INSERT INTO net_link VALUES (12, 1, 2, 1, 'Y', 'N', 'SRID=8307;LINESTRING (0 0, 1 0)')");
    s.execute("INSERT INTO net_link VALUES (23, 2, 3, 2, 'Y', 'N', 'SRID=8307;LINESTRING (1 0, 2 0)')");
    s.execute("INSERT INTO net_link VALUES (34, 3, 4, 3, 'Y', 'Y', 'SRID=8307;LINESTRING (2 0, 3 0)')");
    // Link 13 is inactive; otherwise it would give 1->3 at cost 1.
    s.execute("INSERT INTO net_link VALUES (13, 1, 3, 1, 'N', 'N', 'SRID=8307;LINESTRING (0 0, 2 0)')");
    s.execute("INSERT INTO USER_SDO_NETWORK_METADATA (NETWORK, NODE_TABLE_NAME, NODE_GEOM_COLUMN, LINK_TABLE_NAME,"
              + " LINK_GEOM_COLUMN, LINK_COST_COLUMN, LINK_DIRECTION, PATH_TABLE_NAME, PATH_LINK_TABLE_NAME, SUBPATH_TABLE_NAME,"
              + " PARTITION_BLOB_TABLE_NAME) VALUES ('" + db.toUpperCase() + "', 'NET_NODE', 'GEOMETRY', 'NET_LINK', 'GEOMETRY',"
              + " 'COST', 'DIRECTED', 'NET_PATH', 'NET_PLINK', 'NET_SUB', 'NET_BLOB')");
    return c;
  }

  @Test
  void partitionsPathsAndSubPathsFromTables() throws Exception {
    Connection c = network("tabnet");
    // Node 5 gets no partition id.
    c.createStatement().execute("INSERT INTO net_node VALUES (5, NULL, 'SRID=8307;POINT (4 0)')");
    CachedNetworkIO io = LODNetworkManager.getCachedNetworkIO(c, "TABNET", "TABNET", null);
    assertEquals(2, io.readNodePartitionId(3, 1));
    assertEquals(1, io.readNodePartitionId(5, 1));   // no partition id: the default one
    // Node 5 adds no third id.
    assertArrayEquals(new int[] { 1, 2 }, io.readPartitionIds(1));
    LogicalPartition p = io.readLogicalPartition(1, 1, null, null, true);
    assertTrue(p.isInternalNode(2));
    assertEquals(2, p.getNodePartitionId(3));   // external end of boundary link 23
    assertEquals(1, p.getNode(1).getOutLinks(true).length);   // 13 is not active
    // Passing false also counts the inactive link 13.
    assertEquals(2, p.getNode(1).getOutLinks(false).length);
    // Node 2's only out-link is the boundary link to partition 2.
    assertEquals(23, p.getNode(2).getOutLinks(true)[0].getId());
    LogicalNetNode n4 = io.readLogicalPartition(2, 1, null, null, true).getNode(4);
    assertEquals(34, n4.getOutLinks(true)[0].getId());   // bidirected
    assertNull(io.readLogicalNode(99, null));

    // Costs are cumulative per node: 0 at node 1, 1 at node 2 and 1 + 2 = 3 at node 3.
    LogicalPath path = new LogicalPathImpl(new long[] { 1, 2, 3 }, new long[] { 12, 23 },
                                           new double[][] { { 0 }, { 1 }, { 3 } });
    // The subpath runs from 50% along link index 0 to 50% along link index 1.
    LogicalSubPath sub = new LogicalSubPathImpl(path, 0, 0.5, 1, 0.5, null);
    // Half of link 12's cost (0.5) plus half of link 23's cost (1) gives 1.5.
    assertEquals(1.5, sub.getCosts()[0], 1e-9);
    SpatialSubPath ssub = io.readSpatialSubPath(sub);
    // The geometry runs from x = 0.5 through node 2 at x = 1 to x = 1.5.
    assertArrayEquals(new double[] { 0.5, 0, 1, 0, 1.5, 0 }, ssub.getGeometry().getOrdinatesArray(), 1e-9);
    long pathId = io.writePath(path, "p", null);
    io.writeSubPath(sub, pathId, "s", null);
    // Rollback discards both the path and subpath writes, so the path can't be read back.
    io.rollback();
    assertNull(io.readLogicalPath(pathId, null));
    pathId = io.writePath(path, "p", null);
    io.commit();
    // The heavy path holds link objects, and its cost 3 is 1 + 2.
    LogicalHeavyPath heavy = io.readLogicalHeavyPaths(new LogicalPath[] { io.readLogicalPath(pathId, null) }, null)[0];
    assertArrayEquals(new long[] { 1, 2, 3 }, heavy.getNodeIds());
    assertEquals(3, heavy.getCosts()[0], 1e-9);
    assertEquals(23, heavy.getLinks()[1].getId());

    // a spatial network read from the database has the geometry metadata of its path table
    c.createStatement().execute("UPDATE USER_SDO_NETWORK_METADATA SET GEOMETRY_TYPE = 'SDO_GEOMETRY',"
                                + " PATH_GEOM_COLUMN = 'GEOMETRY' WHERE NETWORK = 'TABNET'");
    // The test expects the metadata change, made after the reader was created, to show through
    // getNetworkMetadata.
    assertEquals("NET_PATH", io.getNetworkMetadata().getPathGeomMetadata().getTableName(false));
  }

  /**
   * Builds the caching-policy XML for level 1 with an LRU flush rule, and omits the resident
   * element when residentPartitions is null.
   */
  static String policy(int maxNodes, String residentPartitions) {
    return "<cachingPolicy linkLevel=\"1\"><maxNodes>" + maxNodes + "</maxNodes>"
      + (residentPartitions == null ? "" : "<residentPartitions>" + residentPartitions + "</residentPartitions>")
      + "<flushRule><className>oracle.spatial.network.lod.LRUCachingHandler</className>"
      + "<parameters></parameters></flushRule></cachingPolicy>";
  }

  @Test
  void cachingPolicyHoldsAtMostMaxNodes() throws Exception {
    Connection c = network("cachenet");
    NetworkIOConfig config = LODNetworkManager.getConfigManager().getConfig("CACHENET").getNetworkIOConfig();
    config.setCachingPolicies(policy(2, null));   // room for one partition of two nodes; none resident
    CachedNetworkIO io = LODNetworkManager.getCachedNetworkIO(c, "CACHENET", "CACHENET", null);
    // With 13 inactive, 1->3->4 (cost 4) is closed, so the route is 1 + 2 + 3 = 6. It spans both
    // partitions, though only one fits at a time.
    LogicalSubPath path = LODNetworkManager.getNetworkAnalyst(io).shortestPathDijkstra(
      new PointOnNet[] { new PointOnNet(1) }, new PointOnNet[] { new PointOnNet(4) }, 1, null);
    assertArrayEquals(new long[] { 1, 2, 3, 4 }, path.getReferencePath().getNodeIds());
    assertEquals(6, path.getCosts()[0], 1e-9);
    LogicalPartition p1 = io.readLogicalPartition(1, 1, null, null, true);
    // A second read while cached returns the same instance.
    assertSame(p1, io.readLogicalPartition(1, 1, null, null, true));
    io.readLogicalPartition(2, 1, null, null, true);   // partition 1 is let go, and read again
    // The first argument is evaluated before the assignment. The old p1 is compared with the new
    // read, and p1 then holds the new partition.
    assertNotSame(p1, p1 = io.readLogicalPartition(1, 1, null, null, true));
    // a resident partition stays; the other one no longer fits
    config.setCachingPolicies(policy(2, "1"));
    // Resident partition 1 uses up the two-node limit, so each read of partition 2 yields a new
    // object.
    assertNotSame(io.readLogicalPartition(2, 1, null, null, true), io.readLogicalPartition(2, 1, null, null, true));
    assertSame(p1, io.readLogicalPartition(1, 1, null, null, true));
  }

  /** BLOB: int partition id, int node count, node ids; links from each node to the next. */
  public static class Translator implements PartitionBlobTranslator {
    /**
     * The partition id comes from the blob, but nodes are filed under pid. A link id is the
     * previous node id times 10 plus the current one, so nodes 1, 2, 3 yield links 12 and 23. Any
     * read failure is wrapped in LODNetworkException.
     */
    public LogicalPartition blobToPartition(String net, int pid, int level, InputStream in, boolean ud) throws LODNetworkException {
      try {
        DataInputStream d = new DataInputStream(in);
        LogicalPartitionImpl p = new LogicalPartitionImpl(net, d.readInt(), level);
        LogicalNetNode prev = null;
        for (int i = d.readInt(); i > 0; i--) {
          LogicalNetNode n = new LogicalNetNodeImpl(d.readLong(), pid, level, 0, true, level, 1, 1, null);
          p.addNode(n, pid);
          if (prev != null)
            p.addLink(new LogicalNetLinkImpl(prev.getId() * 10 + n.getId(), level, prev, n, 1, false, true, null));
          prev = n;
        }
        return p;
      } catch (Exception e) {
        throw new LODNetworkException(e);
      }
    }

    public boolean partitionToBlob(LogicalPartition p, OutputStream out, boolean ud) { return false; }
  }

  @Test
  void partitionFromBlobWithUserData() throws Exception {
    Connection c = network("blobnet");
    // Both rows belong to partition 0 and differ only in link level.
    PreparedStatement ps = c.prepareStatement("INSERT INTO net_blob VALUES (0, ?, ?)");
    for (int level = 1; level <= 2; level++) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      d.writeInt(0);
      // The level 1 blob lists three nodes and the level 2 blob two, so the node count shows which
      // level was read.
      d.writeInt(level == 2 ? 2 : 3);
      for (long id = 1; id <= (level == 2 ? 2 : 3); id++)
        d.writeLong(id);
      ps.setInt(1, level);
      ps.setBinaryStream(2, new ByteArrayInputStream(b.toByteArray()));
      ps.executeUpdate();
    }
    // The config names the network in lower case, while the reader is asked for BLOBNET.
    LODNetworkManager.getConfigManager().loadConfig(new ByteArrayInputStream((
      "<LODConfigs><networkLODConfig><networkName>blobnet</networkName><LODConfig><networkIO>"
      + "<readPartitionFromBlob>true</readPartitionFromBlob><partitionBlobTranslator>" + Translator.class.getName()
      + "</partitionBlobTranslator></networkIO></LODConfig></networkLODConfig></LODConfigs>").getBytes()));
    CachedNetworkIO io = LODNetworkManager.getCachedNetworkIO(c, "BLOBNET", "BLOBNET", null);
    // A one-element array, so the anonymous class can update the count.
    int[] reads = new int[1];
    // Slot 1 matches user data category 1, which the reads below request; slot 0 stays null.
    io.setUserDataIOs(new LODUserDataIO[] { null, new LODUserDataIO() {
      public void readUserData(LogicalPartition p) {
        reads[0]++;
        for (LogicalNetNode n : p.getNodes()) {
          // Room for two categories; only category 1 is filled, with the node id times 2.
          n.setCategorizedUserData(new CategorizedUserDataImpl(2));
          n.getCategorizedUserData().setUserData(1, new UserDataImpl(new Object[] { n.getId() * 2 }));
        }
        p.addUserDataCategory(1);
      }
      public void writeUserData(LogicalPartition p) {}
    } });
    LogicalPartition p = io.readLogicalPartition(0, 2, new int[] { 1 }, null, true);
    assertEquals(2, p.getNodes().length);
    assertEquals(12, p.getNode(1).getOutLinks(true)[0].getId());
    // Node 2 gives 2 x 2 = 4.
    assertEquals(4L, p.getNode(2).getCategorizedUserData().getUserData(1).get(0));
    // The repeat read comes from the cache, so user data is read only once.
    assertSame(p, io.readLogicalPartition(0, 2, new int[] { 1 }, null, true));
    assertEquals(1, reads[0]);
    // The level 1 row yields its three nodes.
    assertEquals(3, io.readLogicalPartition(0, 1, null, null, true).getNodes().length);
  }
}
