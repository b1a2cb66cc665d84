/*
 * Holds the table and column names of one network and the GeometryMetadata of its node, link, path
 * and LRS geometries. The constructor takes only names. The four geometry metadata start null and
 * are filled through the setters after construction, as NetworkFactory and NetworkManager do. The
 * table-name getters can prefix the user through qualify; the column getters return names as
 * stored.
 */
package oracle.spatial.network;

/**
 * Metadata of an NDM network: its tables and columns (the
 * USER_SDO_NETWORK_METADATA row) and the geometry metadata of its elements.
 */
public class NetworkMetadata
{
  /**
   * Schema prefix for table names. A null user leaves names unqualified, as in the instances
   * NetworkFactory and NetworkManager build.
   */
  private String user;
  /**
   * Tested only by isSDOGeometry; the constructor stores it without checking it against the
   * documented values.
   */
  private String geometryType;
  private String nodeTableName, nodeGeomColumn, nodeCostColumn;
  private String linkTableName, linkGeomColumn, linkCostColumn;
  private String pathTableName, pathGeomColumn, pathLinkTableName;
  private String lrsTableName, lrsGeomColumn;
  private GeometryMetadata nodeGeomMetadata, linkGeomMetadata,
                           pathGeomMetadata, lrsGeomMetadata;

  /** geometryType is SDO_GEOMETRY, LRS_GEOMETRY, TOPO_GEOMETRY or null (logical network). */
  public NetworkMetadata(String user, String geometryType,
                         String nodeTableName, String nodeGeomColumn, String nodeCostColumn,
                         String linkTableName, String linkGeomColumn, String linkCostColumn,
                         String pathTableName, String pathGeomColumn, String pathLinkTableName,
                         String lrsTableName, String lrsGeomColumn)
  {
    this.user = user;
    this.geometryType = geometryType;
    this.nodeTableName = nodeTableName;
    this.nodeGeomColumn = nodeGeomColumn;
    this.nodeCostColumn = nodeCostColumn;
    this.linkTableName = linkTableName;
    this.linkGeomColumn = linkGeomColumn;
    this.linkCostColumn = linkCostColumn;
    this.pathTableName = pathTableName;
    this.pathGeomColumn = pathGeomColumn;
    this.pathLinkTableName = pathLinkTableName;
    this.lrsTableName = lrsTableName;
    this.lrsGeomColumn = lrsGeomColumn;
  }

  /**
   * Returns the table unchanged when the user or the table is null, and user.table otherwise. For
   * example, qualify("NET", "ROADS_NODE") gives "NET.ROADS_NODE" and qualify(null, "ROADS_NODE")
   * gives "ROADS_NODE". A null table stays null rather than becoming "NET.null".
   */
  static String qualify(String user, String table)
  {
    return (user == null || table == null) ? table : user + "." + table;
  }

  /**
   * This is an exact, case-sensitive match. LRS, TOPO and null types all give false, which is why
   * NetworkManager tests LRS_GEOMETRY separately.
   */
  public boolean isSDOGeometry()
  {
    return "SDO_GEOMETRY".equals(geometryType);
  }

  public String getUser() { return user; }

  public String getGeometryType() { return geometryType; }

  /**
   * With withUser false, a null user is passed to qualify, so the bare name comes back even when a
   * user is set.
   */
  public String getNodeTableName(boolean withUser) { return qualify(withUser ? user : null, nodeTableName); }
  public String getLinkTableName(boolean withUser) { return qualify(withUser ? user : null, linkTableName); }
  public String getPathTableName(boolean withUser) { return qualify(withUser ? user : null, pathTableName); }
  public String getPathLinkTableName(boolean withUser) { return qualify(withUser ? user : null, pathLinkTableName); }
  public String getLRSTableName(boolean withUser) { return qualify(withUser ? user : null, lrsTableName); }

  public String getNodeCostColumn() { return nodeCostColumn; }
  public String getLinkCostColumn() { return linkCostColumn; }
  public String getNodeGeomColumn() { return nodeGeomColumn; }
  public String getLinkGeomColumn() { return linkGeomColumn; }
  public String getPathGeomColumn() { return pathGeomColumn; }
  public String getLRSGeomColumn() { return lrsGeomColumn; }

  /**
   * Each is null until its setter is called; for a logical network, or an element without a
   * geometry table, it stays null.
   */
  public GeometryMetadata getNodeGeomMetadata() { return nodeGeomMetadata; }
  public GeometryMetadata getLinkGeomMetadata() { return linkGeomMetadata; }
  public GeometryMetadata getPathGeomMetadata() { return pathGeomMetadata; }
  public GeometryMetadata getLRSGeomMetadata() { return lrsGeomMetadata; }

  /**
   * The setters overwrite without checking that the metadata's table and column match this
   * object's names.
   */
  public void setNodeGeomMetadata(GeometryMetadata m) { nodeGeomMetadata = m; }
  public void setLinkGeomMetadata(GeometryMetadata m) { linkGeomMetadata = m; }
  public void setPathGeomMetadata(GeometryMetadata m) { pathGeomMetadata = m; }
  public void setLRSGeomMetadata(GeometryMetadata m) { lrsGeomMetadata = m; }
}
