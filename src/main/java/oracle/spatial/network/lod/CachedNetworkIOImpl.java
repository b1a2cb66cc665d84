/*
 * Serves the nodes, links, partitions and paths of one network, logical and spatial, and writes
 * paths and subpaths back. Data comes from the NDM tables, or from partition BLOBs through a
 * translator. The constructor loads the network's USER_SDO_NETWORK_METADATA row into a map that
 * later queries use for table and column names. Node and link reads find a partition at link level
 * 1 and go through readLogicalPartition, which serves the LRU cache before reading and then loads
 * any requested user data categories. Writes switch off auto-commit on the one lazily opened
 * connection until commit or rollback.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.config.NetworkIOConfig;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.JDBCUtil;

/**
 * Network IO over the NDM tables named by the network's metadata row. It keeps
 * the partitions it reads as the caching policy of their link level allows,
 * letting the least recently used go first; all reads and writes use one
 * connection.
 */
class CachedNetworkIOImpl implements CachedNetworkIO {
  /**
   * Coordinate tolerance passed to the geometry utilities when link geometries are joined into
   * path and subpath geometries.
   */
  private static final double TOLERANCE = 1e-8;

  private DbDataSource dataSource;
  /**
   * Opened on first use by getConnection and then reused for every query and write; this class
   * never closes it.
   */
  private Connection connection;
  private String networkName;
  /**
   * Maps each column label of the metadata row to its value; a column the view does not have gives
   * null from get.
   */
  private Map<String, String> meta = new HashMap<String, String>();
  /**
   * Chooses between reading partitions from the BLOB table through translator and assembling them
   * from the link and node tables. It also decides the fallback partition of nodes above link
   * level 1.
   */
  private boolean readFromBlob;
  private PartitionBlobTranslator translator;
  private LODUserDataIO[] userDataIOs;
  private NetworkIOConfig config;
  /** in the order of their use, the least recently used first */
  private Map<String, LogicalPartition> partitions = new LinkedHashMap<String, LogicalPartition>(16, 0.75f, true);
  /** the nodes of the cached partitions, per link level */
  private Map<Integer, Long> cachedNodes = new HashMap<Integer, Long>();
  /**
   * For each link level, maps node id to partition id. Each map is built once by nodePartitionIds
   * and is never cleared.
   */
  private Map<Integer, Map<Long, Integer>> nodePartitionIds = new HashMap<Integer, Map<Long, Integer>>();

  /**
   * The connection is opened here to read the metadata row. A missing network, or any
   * SQLException, throws LODNetworkException.
   */
  CachedNetworkIOImpl(DbDataSource dataSource, String networkName, NetworkIOConfig config) throws LODNetworkException {
    this.dataSource = dataSource;
    this.networkName = networkName;
    this.config = config;
    try (PreparedStatement ps = getConnection().prepareStatement(
           "SELECT * FROM USER_SDO_NETWORK_METADATA WHERE UPPER(NETWORK) = ?")) {
      // Both sides are upper-cased, so the network name matches in any case.
      ps.setString(1, networkName.toUpperCase());
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw new LODNetworkException("Network " + networkName + " not found");
      ResultSetMetaData md = rs.getMetaData();
      // Keys are upper-cased labels, so lookups such as meta.get("LINK_TABLE_NAME") match however
      // the driver cases its labels.
      for (int i = 1; i <= md.getColumnCount(); i++)
        meta.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
  }

  public String getNetworkName() { return networkName; }

  /**
   * Built again by LODNetworkManager on each call, not from the meta map.
   */
  public NetworkMetadata getNetworkMetadata() throws LODNetworkException {
    return LODNetworkManager.getNetworkMetadata(getConnection(), networkName, null);
  }

  public Object getDataSource() { return dataSource; }

  /**
   * Any failure of the data source is wrapped in LODNetworkException. The connection field stays
   * null then, so the next call tries again.
   */
  private Connection getConnection() throws LODNetworkException {
    try {
      if (connection == null)
        connection = dataSource.getConnection().getUnwrappedConnection();
      return connection;
    } catch (Exception e) {
      throw new LODNetworkException(e);
    }
  }

  public void setReadFromBlob(boolean readFromBlob) { this.readFromBlob = readFromBlob; }

  public void setPartitionBlobTranslator(PartitionBlobTranslator translator) { this.translator = translator; }

  public void setUserDataIOs(LODUserDataIO[] userDataIOs) { this.userDataIOs = userDataIOs; }

  // ---- partitions

  public int readNodePartitionId(long nodeId, int linkLevel) throws LODNetworkException {
    // partitionOf signals an unknown node with a negative value; this public method throws
    // instead.
    int pid = partitionOf(nodeId, linkLevel);
    if (pid < 0)
      throw new LODNetworkException("Node " + nodeId + " not found at link level " + linkLevel);
    return pid;
  }

  /**
   * Cached partitions of the same level are checked first, matching only internal nodes; otherwise
   * the node-to-partition map decides. Iterating values() does not change the access order of the
   * map, so this lookup does not count as a use.
   */
  private synchronized int partitionOf(long nodeId, int linkLevel) throws LODNetworkException {
    for (LogicalPartition p : partitions.values())
      if (p.getLinkLevel() == linkLevel && p.isInternalNode(nodeId))
        return p.getPartitionId();
    Integer pid = nodePartitionIds(linkLevel).get(nodeId);
    return pid == null ? -1 : pid;
  }

  /** Node id to partition id at the link level, from the partition table or the node table. */
  private Map<Long, Integer> nodePartitionIds(int linkLevel) throws LODNetworkException {
    // Built once per level and then reused.
    Map<Long, Integer> m = nodePartitionIds.get(linkLevel);
    if (m != null)
      return m;
    m = new HashMap<Long, Integer>();
    String pt = meta.get("PARTITION_TABLE_NAME");
    try {
      // The partition table is used only when it has a NODE_ID column. Without a LINK_LEVEL
      // column, its rows apply to every level.
      boolean fromPartitionTable = false;
      if (pt != null) {
        ResultSet rs = query("SELECT * FROM " + pt);
        Set<String> cols = columns(rs);
        fromPartitionTable = cols.contains("NODE_ID");
        while (fromPartitionTable && rs.next())
          if (!cols.contains("LINK_LEVEL") || rs.getInt("LINK_LEVEL") == linkLevel)
            m.put(rs.getLong("NODE_ID"), rs.getInt("PARTITION_ID"));
        // Closing the statement also closes its result set.
        rs.getStatement().close();
      }
      // Falls back to the node table, which puts every node in the map. The PARTITION_ID column is
      // used only at level 1 and only when it is not NULL. Other nodes get 0 when reading from
      // BLOBs above level 1, and 1 otherwise. For example, at level 2 with readFromBlob set, every
      // node maps to 0; at level 1 with a NULL PARTITION_ID, a node maps to 1.
      if (!fromPartitionTable) {
        ResultSet rs = query("SELECT * FROM " + meta.get("NODE_TABLE_NAME"));
        boolean hasPid = linkLevel == 1 && columns(rs).contains("PARTITION_ID");
        while (rs.next()) {
          long id = rs.getLong("NODE_ID");
          int pid = hasPid ? rs.getInt("PARTITION_ID") : 0;
          m.put(id, hasPid && !rs.wasNull() ? pid : readFromBlob && linkLevel > 1 ? 0 : 1);
        }
        rs.getStatement().close();
      }
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
    nodePartitionIds.put(linkLevel, m);
    return m;
  }

  /**
   * The TreeSet makes the returned ids distinct and sorted in ascending order.
   */
  public int[] readPartitionIds(int linkLevel) throws LODNetworkException {
    Set<Integer> ids = new TreeSet<Integer>();
    // In table mode the ids are the partitions that nodes map to. In BLOB mode they are the
    // PARTITION_ID values of the BLOB table, filtered by level when it has a LINK_LEVEL column.
    if (!readFromBlob)
      ids.addAll(nodePartitionIds(linkLevel).values());
    else
      try {
        ResultSet rs = query("SELECT * FROM " + meta.get("PARTITION_BLOB_TABLE_NAME"));
        boolean hasLevel = columns(rs).contains("LINK_LEVEL");
        while (rs.next())
          if (!hasLevel || rs.getInt("LINK_LEVEL") == linkLevel)
            ids.add(rs.getInt("PARTITION_ID"));
        rs.getStatement().close();
      } catch (SQLException e) {
        throw new LODNetworkException(e);
      }
    return ids.stream().mapToInt(Integer::intValue).toArray();
  }

  /**
   * The cache key is "level:partition", for example "1:17". A hit also makes the partition the
   * most recently used, because the map is access-ordered. With cache false, the partition read is
   * returned without being kept.
   */
  public synchronized LogicalPartition readLogicalPartition(int partitionId, int linkLevel, int[] userDataCategories,
                                               String partitionTableName, boolean cache) throws LODNetworkException {
    String key = linkLevel + ":" + partitionId;
    LogicalPartition p = partitions.get(key);
    if (p == null) {
      p = readFromBlob ? readPartitionFromBlob(partitionId, linkLevel, partitionTableName)
                       : readPartitionFromTables(partitionId, linkLevel);
      if (cache)
        cache(key, p);
    }
    // User data is loaded for cached partitions too, but only for categories that have an IO in
    // userDataIOs and are not loaded yet. Negative or out-of-range categories are skipped.
    for (int i = 0; userDataCategories != null && i < userDataCategories.length; i++) {
      int c = userDataCategories[i];
      if (userDataIOs != null && c >= 0 && c < userDataIOs.length && userDataIOs[c] != null
          && !p.isUserDataCategoryLoaded(c))
        userDataIOs[c].readUserData(p);
    }
    return p;
  }

  /**
   * Caches the partition, letting go of the least recently used partitions of
   * its link level that are not resident while the nodes would pass maxNodes;
   * a partition that still does not fit is not cached.
   */
  private void cache(String key, LogicalPartition p) {
    // Example: max 100, cached 90, new partition with 20 internal nodes gives 110. Evicting an
    // older non-resident partition of 30 leaves 80, so the new one is kept and 80 is stored. If
    // nothing could be evicted, the new partition is kept only when resident; otherwise its 20 are
    // taken back off.
    int level = p.getLinkLevel();
    long max = config.getMaxNodes(level), size = internalNodes(p), nodes = cachedNodes.getOrDefault(level, 0L) + size;
    // Runs from the least to the most recently used and stops as soon as the count fits.
    // Partitions of other levels and resident ones are never evicted. Evictions made here stand
    // even when the new partition is then not cached.
    for (Iterator<LogicalPartition> it = partitions.values().iterator(); nodes > max && it.hasNext(); ) {
      LogicalPartition q = it.next();
      if (q.getLinkLevel() == level && !config.isResidentPartition(level, q.getPartitionId())) {
        nodes -= internalNodes(q);
        it.remove();
      }
    }
    if (nodes <= max || config.isResidentPartition(level, p.getPartitionId()))
      partitions.put(key, p);
    else
      nodes -= size;
    cachedNodes.put(level, nodes);
  }

  /**
   * Only internal nodes count toward maxNodes; the external end nodes a partition holds do not.
   */
  private static long internalNodes(LogicalPartition p) {
    long n = 0;
    for (LogicalNetNode node : p.getNodes())
      if (p.isInternalNode(node.getId()))
        n++;
    return n;
  }

  private LogicalPartition readPartitionFromBlob(int partitionId, int linkLevel, String table)
    throws LODNetworkException {
    // BLOB mode needs setPartitionBlobTranslator to have been called.
    if (translator == null)
      throw new LODNetworkException("No partition BLOB translator set");
    // A table name given as an argument overrides PARTITION_BLOB_TABLE_NAME from the metadata.
    table = table != null ? table : meta.get("PARTITION_BLOB_TABLE_NAME");
    try (PreparedStatement ps = getConnection().prepareStatement("SELECT * FROM " + table + " WHERE PARTITION_ID = ?")) {
      ps.setInt(1, partitionId);
      ResultSet rs = ps.executeQuery();
      Set<String> cols = columns(rs);
      ResultSetMetaData md = rs.getMetaData();
      // The loop counts down from the last column, so blobColumn ends as the first BLOB or
      // LONGVARBINARY column, or 0 if there is none.
      int blobColumn = 0;
      for (int i = md.getColumnCount(); i > 0; i--)
        if (md.getColumnType(i) == Types.BLOB || md.getColumnType(i) == Types.LONGVARBINARY)
          blobColumn = i;
      // The first row at the level, or any row when the table has no LINK_LEVEL column, is handed
      // to the translator.
      while (rs.next())
        if (!cols.contains("LINK_LEVEL") || rs.getInt("LINK_LEVEL") == linkLevel)
          return translator.blobToPartition(networkName, partitionId, linkLevel, rs.getBinaryStream(blobColumn), true);
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
    // Reached when no row matches the level.
    throw new LODNetworkException("Partition " + partitionId + " at link level " + linkLevel + " not found");
  }

  /** Internal nodes of the partition, links of the level touching them and their external ends. */
  private LogicalPartition readPartitionFromTables(int partitionId, int linkLevel) throws LODNetworkException {
    // Reads the whole link table and node table and filters the rows in Java.
    Map<Long, Integer> pids = nodePartitionIds(linkLevel);
    LogicalPartitionImpl part = new LogicalPartitionImpl(networkName, partitionId, linkLevel);
    // In an UNDIRECTED network, every link is bidirected whatever its BIDIRECTED column says.
    boolean undirected = "UNDIRECTED".equalsIgnoreCase(meta.get("LINK_DIRECTION"));
    List<Object[]> linkRows = new ArrayList<Object[]>();
    Set<Long> nodeIds = new HashSet<Long>();
    try {
      ResultSet rs = query("SELECT * FROM " + meta.get("LINK_TABLE_NAME"));
      Set<String> cols = columns(rs);
      while (rs.next()) {
        long s = rs.getLong("START_NODE_ID"), e = rs.getLong("END_NODE_ID");
        // A missing or NULL LINK_LEVEL counts as level 1.
        int level = intValue(rs, cols, "LINK_LEVEL", 1);
        // A link is kept when its level is at least linkLevel and at least one end node maps to
        // this partition. Both end ids are recorded so that their nodes are added too.
        if (level < linkLevel || (!isIn(pids, s, partitionId) && !isIn(pids, e, partitionId)))
          continue;
        // Row layout: id, start, end, level, cost, bidirected, active. The cost defaults to 1 when
        // the cost column is missing or NULL, and active defaults to true.
        linkRows.add(new Object[] { rs.getLong("LINK_ID"), s, e, level,
                                    doubleValue(rs, cols, meta.get("LINK_COST_COLUMN"), 1),
                                    undirected || flag(rs, cols, "BIDIRECTED", false), flag(rs, cols, "ACTIVE", true) });
        nodeIds.add(s);
        nodeIds.add(e);
      }
      rs.getStatement().close();
      rs = query("SELECT * FROM " + meta.get("NODE_TABLE_NAME"));
      cols = columns(rs);
      while (rs.next()) {
        long id = rs.getLong("NODE_ID");
        Integer pid = pids.get(id);
        // Adds the internal nodes of this partition and the external ends of kept links, each with
        // its own partition id. A node missing from the map is skipped, and node cost defaults to
        // 0.
        if (pid != null && (pid == partitionId || nodeIds.contains(id)))
          part.addNode(new LogicalNetNodeImpl(id, pid, linkLevel, doubleValue(rs, cols, meta.get("NODE_COST_COLUMN"), 0),
                                              flag(rs, cols, "ACTIVE", true), -1, 0, 0, null), pid);
      }
      rs.getStatement().close();
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
    // Links are built only after all nodes are in, since each link needs its two end node objects.
    for (Object[] r : linkRows) {
      LogicalNetNodeImpl s = (LogicalNetNodeImpl)part.getNode((Long)r[1]), e = (LogicalNetNodeImpl)part.getNode((Long)r[2]);
      int level = (Integer)r[3];
      part.addLink(new LogicalNetLinkImpl((Long)r[0], level, s, e, (Double)r[4],
                                          (Boolean)r[5], (Boolean)r[6], null));
      // Each end node's maximum link level is raised to the highest level among its links.
      s.setMaxLinkLevel(Math.max(s.getMaxLinkLevel(), level));
      e.setMaxLinkLevel(Math.max(e.getMaxLinkLevel(), level));
    }
    return part;
  }

  /**
   * True only when the node maps to exactly this partition.
   */
  private static boolean isIn(Map<Long, Integer> pids, long nodeId, int partitionId) {
    Integer pid = pids.get(nodeId);
    return pid != null && pid == partitionId;
  }

  // ---- nodes and links

  public LogicalNode readLogicalNode(long nodeId, int[] userDataCategories) throws LODNetworkException {
    // A node is resolved at link level 1 and its partition is read and cached; the result is null
    // when the node has no partition.
    int pid = partitionOf(nodeId, 1);
    return pid < 0 ? null : readLogicalPartition(pid, 1, userDataCategories, null, true).getNode(nodeId);
  }

  /**
   * First looks among cached level-1 partitions for one in which the link's start node is
   * internal, so the link always comes from its start node's partition. Otherwise the start node
   * id is read from the link table and that partition is loaded. An unknown link gives null.
   */
  public synchronized LogicalLink readLogicalLink(long linkId, int[] userDataCategories) throws LODNetworkException {
    for (LogicalPartition p : partitions.values()) {   // the link as stored with its start node
      LogicalNetLink l = p.getLinkLevel() == 1 ? p.getLink(linkId) : null;
      if (l != null && p.isInternalNode(l.getStartNodeId()))
        return readLogicalPartition(p.getPartitionId(), 1, userDataCategories, null, true).getLink(linkId);
    }
    // Stays null when no link row matches.
    Long start = null;
    try (PreparedStatement ps = getConnection().prepareStatement(
           "SELECT START_NODE_ID FROM " + meta.get("LINK_TABLE_NAME") + " WHERE LINK_ID = ?")) {
      ps.setLong(1, linkId);
      ResultSet rs = ps.executeQuery();
      if (rs.next())
        start = rs.getLong(1);
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
    int pid = start == null ? -1 : partitionOf(start, 1);
    return pid < 0 ? null : readLogicalPartition(pid, 1, userDataCategories, null, true).getLink(linkId);
  }

  public SpatialNode readSpatialNode(long nodeId, int[] userDataCategories) throws LODNetworkException {
    LogicalNetNodeImpl n = (LogicalNetNodeImpl)readLogicalNode(nodeId, userDataCategories);
    // The geometry is set on the node object itself, so later reads from the same cached partition
    // skip this query.
    if (n != null && n.getGeometry() == null)
      n.setGeometry(readGeometry(meta.get("NODE_TABLE_NAME"), "NODE_ID", meta.get("NODE_GEOM_COLUMN"), nodeId));
    return n;
  }

  public SpatialLink readSpatialLink(long linkId, int[] userDataCategories) throws LODNetworkException {
    LogicalNetLinkImpl l = (LogicalNetLinkImpl)readLogicalLink(linkId, userDataCategories);
    if (l != null && l.getGeometry() == null)
      l.setGeometry(readGeometry(meta.get("LINK_TABLE_NAME"), "LINK_ID", meta.get("LINK_GEOM_COLUMN"), linkId));
    return l;
  }

  private JGeometry readGeometry(String table, String idColumn, String geomColumn, long id) throws LODNetworkException {
    // Without a geometry column in the metadata, as in a logical network, the result is null and
    // no query runs.
    if (table == null || geomColumn == null)
      return null;
    try (PreparedStatement ps = getConnection().prepareStatement(
           "SELECT " + geomColumn + " FROM " + table + " WHERE " + idColumn + " = ?")) {
      ps.setLong(1, id);
      ResultSet rs = ps.executeQuery();
      // No row, or a NULL geometry, gives null.
      return rs.next() && rs.getObject(1) != null ? JGeometry.load(JDBCUtil.getOracleSTRUCT(rs, 1)) : null;
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
  }

  // ---- paths

  public LogicalPath readLogicalPath(long pathId, int[] userDataCategories) throws LODNetworkException {
    // The path's cost is derived from its links, not read from the path table.
    long node;
    List<Long> linkIds = new ArrayList<Long>();
    try (PreparedStatement ps = getConnection().prepareStatement(
           "SELECT START_NODE_ID FROM " + meta.get("PATH_TABLE_NAME") + " WHERE PATH_ID = ?");
         PreparedStatement ps2 = getConnection().prepareStatement(
           "SELECT LINK_ID FROM " + meta.get("PATH_LINK_TABLE_NAME") + " WHERE PATH_ID = ? ORDER BY SEQ_NO")) {
      ps.setLong(1, pathId);
      ResultSet rs = ps.executeQuery();
      // An unknown path id gives null; link rows are read in SEQ_NO order.
      if (!rs.next())
        return null;
      node = rs.getLong(1);
      ps2.setLong(1, pathId);
      rs = ps2.executeQuery();
      while (rs.next())
        linkIds.add(rs.getLong(1));
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
    // nodes has one entry more than links. costs[i] is a one-element array holding the cumulative
    // cost at node i.
    long[] links = new long[linkIds.size()], nodes = new long[links.length + 1];
    double[][] costs = new double[nodes.length][];
    nodes[0] = node;
    costs[0] = new double[] { 0 };
    for (int i = 0; i < links.length; i++) {
      LogicalLink l = readLogicalLink(links[i] = linkIds.get(i), userDataCategories);
      // The next node is whichever end of the link is not the current node, so links stored in
      // either direction chain. For example, from node 5 over a link stored from 7 to 5, the next
      // node is 7.
      nodes[i + 1] = l.getStartNodeId() == nodes[i] ? l.getEndNodeId() : l.getStartNodeId();
      // For example, link costs 2 and 3 give cumulative costs 0, 2 and 5.
      costs[i + 1] = new double[] { costs[i][0] + l.getCost() };
    }
    LogicalPathImpl path = new LogicalPathImpl(nodes, links, costs);
    path.setId(pathId);
    return path;
  }

  public SpatialPath readSpatialPath(long pathId, int[] userDataCategories) throws LODNetworkException {
    LogicalPath path = readLogicalPath(pathId, userDataCategories);
    if (path == null)
      return null;
    // A geometry stored in the path table is preferred; otherwise one is built from the link
    // geometries.
    JGeometry geom = readGeometry(meta.get("PATH_TABLE_NAME"), "PATH_ID", meta.get("PATH_GEOM_COLUMN"), pathId);
    return new SpatialPathImpl(path, null, null, geom != null ? geom : pathGeometry(path, new HashMap<Long, JGeometry>()));
  }

  /** Path geometry from its links' geometries; linkGeoms receives them, oriented along the path. */
  private JGeometry pathGeometry(LogicalPath path, Map<Long, JGeometry> linkGeoms) throws LODNetworkException {
    // Link geometries are read through readSpatialLink with no user data categories.
    for (long id : path.getLinkIds())
      linkGeoms.put(id, readSpatialLink(id, null).getGeometry());
    JGeometry start = readSpatialNode(path.getStartNodeId(), null).getGeometry();
    // Without a start node geometry, there is no path geometry.
    return start == null ? null : JGeometryUtility.computePathGeometryFromLinks(path.getLinkIds(), linkGeoms, start, TOLERANCE);
  }

  public LogicalHeavyPath readLogicalHeavyPath(LogicalPath path, int[] userDataCategories) throws LODNetworkException {
    return heavyPath(path, userDataCategories, false);
  }

  public LogicalHeavyPath[] readLogicalHeavyPaths(LogicalPath[] paths, int[] userDataCategories) throws LODNetworkException {
    LogicalHeavyPath[] res = new LogicalHeavyPath[paths.length];
    for (int i = 0; i < paths.length; i++)
      res[i] = heavyPath(paths[i], userDataCategories, false);
    return res;
  }

  public LogicalHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths, int[] userDataCategories) throws LODNetworkException {
    LogicalHeavyPath[] res = new LogicalHeavyPath[paths.length];
    for (int i = 0; i < paths.length; i++)
      res[i] = heavyPath(paths[i], userDataCategories, true);
    return res;
  }

  /**
   * Each link and node is read on its own through the partition cache; in spatial mode their
   * geometries are loaded as well.
   */
  private LogicalHeavyPath heavyPath(LogicalPath path, int[] cats, boolean spatial) throws LODNetworkException {
    if (path == null)
      return null;
    long[] linkIds = path.getLinkIds(), nodeIds = path.getNodeIds();
    LogicalLink[] links = new LogicalLink[linkIds.length];
    LogicalNode[] nodes = new LogicalNode[nodeIds.length];
    for (int i = 0; i < links.length; i++)
      links[i] = spatial ? readSpatialLink(linkIds[i], cats) : readLogicalLink(linkIds[i], cats);
    for (int i = 0; i < nodes.length; i++)
      nodes[i] = spatial ? readSpatialNode(nodeIds[i], cats) : readLogicalNode(nodeIds[i], cats);
    // A SpatialPath keeps its geometry; any other path becomes a LogicalPathImpl.
    if (path instanceof SpatialPath)
      return new SpatialPathImpl(path, links, nodes, ((SpatialPath)path).getGeometry());
    return new LogicalPathImpl(path, links, nodes);
  }

  public SpatialSubPath readSpatialSubPath(LogicalSubPath subPath) throws LODNetworkException {
    LogicalPath ref = subPath.getReferencePath();
    Map<Long, JGeometry> linkGeoms = new HashMap<Long, JGeometry>();
    // linkGeoms is filled by pathGeometry and reused below, so no link geometry is read twice.
    JGeometry pathGeom = pathGeometry(ref, linkGeoms), geom = null;
    long[] ids = ref.getLinkIds();
    int s = subPath.getStartLinkIndex(), e = subPath.getEndLinkIndex();
    // Walks the link indexes from start to end, capped at the reference path's link count. The
    // start link is clipped from the start percentage to 1 and the end link from 0 to the end
    // percentage; a link that is both gets both bounds.
    for (int i = s; i <= e && i < ids.length; i++) {
      JGeometry g = linkGeoms.get(ids[i]);
      if (i == s || i == e)
        g = JGeometryUtility.clipGeometry(g, i == s ? subPath.getStartPercentage() : 0,
                                          i == e ? subPath.getEndPercentage() : 1);
      geom = JGeometryUtility.concatenateGeometry(geom, g, TOLERANCE);
    }
    // For a reference path without links, the whole path geometry is used.
    return new SpatialSubPathImpl(subPath, new SpatialPathImpl(ref, null, null, pathGeom),
                                  ids.length == 0 ? pathGeom : geom);
  }

  public SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] subPaths) throws LODNetworkException {
    SpatialSubPath[] res = new SpatialSubPath[subPaths.length];
    for (int i = 0; i < subPaths.length; i++)
      res[i] = subPaths[i] == null ? null : readSpatialSubPath(subPaths[i]);
    return res;
  }

  // ---- writes: auto-commit is off from the first write until commit() or rollback()

  public long writePath(LogicalPath path, String name, String type) throws LODNetworkException {
    // The next id is MAX(PATH_ID) + 1, for example 41 after 40. An empty table gives 1, because
    // MAX returns NULL, which is read as 0.
    long id = nextId(meta.get("PATH_TABLE_NAME"), "PATH_ID");
    writePath(path, id, name, type);
    return id;
  }

  public void writePath(LogicalPath path, long pathId, String name, String type) throws LODNetworkException {
    String geomColumn = meta.get("PATH_GEOM_COLUMN");
    // Geometry is written only when the metadata names a geometry column and the path is spatial;
    // the column list and placeholders then grow by one.
    JGeometry geom = geomColumn != null && path instanceof SpatialPath ? ((SpatialPath)path).getGeometry() : null;
    try (PreparedStatement ps = writeStatement("INSERT INTO " + meta.get("PATH_TABLE_NAME") +
           " (PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID, END_NODE_ID, COST, SIMPLE" +
           (geom != null ? ", " + geomColumn + ") VALUES (?,?,?,?,?,?,?,?)" : ") VALUES (?,?,?,?,?,?,?)"));
         PreparedStatement ps2 = writeStatement("INSERT INTO " + meta.get("PATH_LINK_TABLE_NAME") +
           " (PATH_ID, LINK_ID, SEQ_NO) VALUES (?,?,?)")) {
      ps.setLong(1, pathId);
      ps.setString(2, name);
      ps.setString(3, type);
      ps.setLong(4, path.getStartNodeId());
      ps.setLong(5, path.getEndNodeId());
      // The first entry of getCosts() is written as COST.
      ps.setDouble(6, path.getCosts()[0]);
      // SIMPLE is stored as Y or N.
      ps.setString(7, path.isSimple() ? "Y" : "N");
      if (geom != null)
        ps.setObject(8, JGeometry.storeJS(geom, getConnection()));
      // This runs inside the open transaction; nothing is committed here.
      ps.executeUpdate();
      long[] links = path.getLinkIds();
      // SEQ_NO starts at 1 and follows the link order, which readLogicalPath reads back through
      // ORDER BY SEQ_NO.
      for (int i = 0; i < links.length; i++) {
        ps2.setLong(1, pathId);
        ps2.setLong(2, links[i]);
        ps2.setInt(3, i + 1);
        ps2.executeUpdate();
      }
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
  }

  public long writeSubPath(LogicalSubPath subPath, long pathId, String name, String type) throws LODNetworkException {
    // Numbered like paths, as MAX + 1 over the subpath table.
    long id = nextId(meta.get("SUBPATH_TABLE_NAME"), "SUBPATH_ID");
    writeSubPath(subPath, id, pathId, name, type);
    return id;
  }

  public void writeSubPath(LogicalSubPath subPath, long subPathId, long pathId, String name, String type)
    throws LODNetworkException {
    String geomColumn = meta.get("SUBPATH_GEOM_COLUMN");
    // As for paths, geometry is written only with a geometry column and a spatial subpath.
    JGeometry geom = geomColumn != null && subPath instanceof SpatialSubPath ? ((SpatialSubPath)subPath).getGeometry() : null;
    try (PreparedStatement ps = writeStatement("INSERT INTO " + meta.get("SUBPATH_TABLE_NAME") +
           " (SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, START_LINK_INDEX, END_LINK_INDEX," +
           " START_PERCENTAGE, END_PERCENTAGE, COST" +
           (geom != null ? ", " + geomColumn + ") VALUES (?,?,?,?,?,?,?,?,?,?)" : ") VALUES (?,?,?,?,?,?,?,?,?)"))) {
      ps.setLong(1, subPathId);
      ps.setString(2, name);
      ps.setString(3, type);
      ps.setLong(4, pathId);
      ps.setInt(5, subPath.getStartLinkIndex());
      ps.setInt(6, subPath.getEndLinkIndex());
      ps.setDouble(7, subPath.getStartPercentage());
      ps.setDouble(8, subPath.getEndPercentage());
      ps.setDouble(9, subPath.getCosts()[0]);
      if (geom != null)
        ps.setObject(10, JGeometry.storeJS(geom, getConnection()));
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
  }

  /**
   * Every write turns auto-commit off first, so its changes wait for commit or rollback.
   */
  private PreparedStatement writeStatement(String sql) throws SQLException, LODNetworkException {
    getConnection().setAutoCommit(false);
    return getConnection().prepareStatement(sql);
  }

  private long nextId(String table, String idColumn) throws LODNetworkException {
    try {
      ResultSet rs = query("SELECT MAX(" + idColumn + ") FROM " + table);
      long id = rs.next() ? rs.getLong(1) + 1 : 1;
      rs.getStatement().close();
      return id;
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
  }

  public void commit() throws LODNetworkException {
    try {
      getConnection().commit();
      // Auto-commit is switched back on once the transaction is committed.
      getConnection().setAutoCommit(true);
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
  }

  public void rollback() throws LODNetworkException {
    try {
      getConnection().rollback();
      // Auto-commit is switched back on once the transaction is rolled back.
      getConnection().setAutoCommit(true);
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
  }

  public int readNumberOfConnectedComponents(int linkLevel) throws LODNetworkException {
    String table = meta.get("COMPONENT_TABLE_NAME");
    // -1 means the network has no component table.
    if (table == null)
      return -1;
    try {
      ResultSet rs = query("SELECT * FROM " + table);
      // Counts the distinct COMPONENT_ID values at the level; without a LINK_LEVEL column, all
      // rows count.
      boolean hasLevel = columns(rs).contains("LINK_LEVEL");
      Set<Long> ids = new HashSet<Long>();
      while (rs.next())
        if (!hasLevel || rs.getInt("LINK_LEVEL") == linkLevel)
          ids.add(rs.getLong("COMPONENT_ID"));
      rs.getStatement().close();
      return ids.size();
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
  }

  // ---- row helpers

  private ResultSet query(String sql) throws SQLException, LODNetworkException {
    // Callers close the result through rs.getStatement().close().
    return getConnection().createStatement().executeQuery(sql);
  }

  /**
   * Labels are upper-cased, so the contains tests in the helpers use upper-case names.
   */
  private static Set<String> columns(ResultSet rs) throws SQLException {
    Set<String> cols = new HashSet<String>();
    ResultSetMetaData md = rs.getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++)
      cols.add(md.getColumnLabel(i).toUpperCase());
    return cols;
  }

  private static int intValue(ResultSet rs, Set<String> cols, String col, int dflt) throws SQLException {
    // A missing column or a NULL value gives the default.
    if (col == null || !cols.contains(col.toUpperCase()))
      return dflt;
    int v = rs.getInt(col);
    return rs.wasNull() ? dflt : v;
  }

  private static double doubleValue(ResultSet rs, Set<String> cols, String col, double dflt) throws SQLException {
    if (col == null || !cols.contains(col.toUpperCase()))
      return dflt;
    double v = rs.getDouble(col);
    return rs.wasNull() ? dflt : v;
  }

  /**
   * col must already be upper case, as every caller passes it. Text starting with Y, or TRUE in
   * any case, is true after trimming, and any other non-null text is false. For example, "yes" is
   * true, "N" is false and NULL gives the default.
   */
  private static boolean flag(ResultSet rs, Set<String> cols, String col, boolean dflt) throws SQLException {
    String v = cols.contains(col) ? rs.getString(col) : null;
    return v == null ? dflt : v.trim().toUpperCase().startsWith("Y") || v.trim().equalsIgnoreCase("TRUE");
  }
}
