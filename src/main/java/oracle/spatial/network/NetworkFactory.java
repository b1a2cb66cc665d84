/*
 * Each create method forwards its arguments to a package-private constructor of Network, Node,
 * Link, Path or MBR. The three network methods differ only in the NetworkMetadata they build. A
 * logical network has a null geometry type and no GeometryMetadata. An SDO network gets
 * GeometryMetadata for its node, link and path tables. An LRS network gets GeometryMetadata for
 * its LRS and path tables only. The metadata user is null in every case, so the table-name getters
 * return unqualified names.
 */
package oracle.spatial.network;

/**
 * Makes in-memory networks and their nodes, links, paths and MBRs. A spatial
 * network gets geometry metadata for its geometry tables from the SRID and
 * number of dimensions given.
 */
public class NetworkFactory
{
  /**
   * Private, so the class is used only through its static methods.
   */
  private NetworkFactory()
  {
  }

  public static Network createLogicalNetwork(String name, int noOfHierarchyLevels, boolean isDirected,
                                             String nodeTable, String nodeCostColumn,
                                             String linkTable, String linkCostColumn,
                                             String pathTable, String pathLinkTable)
  {
    // A null geometry type marks the network as logical. Every geometry column and the LRS table
    // are passed as null and no GeometryMetadata is set, so the geometry-metadata getters of the
    // result return null.
    return new Network(name, noOfHierarchyLevels, isDirected,
                       new NetworkMetadata(null, null, nodeTable, null, nodeCostColumn,
                                           linkTable, null, linkCostColumn,
                                           pathTable, null, pathLinkTable, null, null));
  }

  public static Network createSDONetwork(String name, int noOfHierarchyLevels, boolean isDirected,
                                         int srid, int noOfDims,
                                         String nodeTable, String nodeGeomColumn, String nodeCostColumn,
                                         String linkTable, String linkGeomColumn, String linkCostColumn,
                                         String pathTable, String pathGeomColumn, String pathLinkTable)
  {
    NetworkMetadata m = new NetworkMetadata(null, "SDO_GEOMETRY", nodeTable, nodeGeomColumn, nodeCostColumn,
                                            linkTable, linkGeomColumn, linkCostColumn,
                                            pathTable, pathGeomColumn, pathLinkTable, null, null);
    // All three GeometryMetadata share the one srid and noOfDims given, so node, link and path
    // geometries are described alike.
    m.setNodeGeomMetadata(new GeometryMetadata(null, nodeTable, nodeGeomColumn, srid, noOfDims));
    m.setLinkGeomMetadata(new GeometryMetadata(null, linkTable, linkGeomColumn, srid, noOfDims));
    m.setPathGeomMetadata(new GeometryMetadata(null, pathTable, pathGeomColumn, srid, noOfDims));
    return new Network(name, noOfHierarchyLevels, isDirected, m);
  }

  public static Network createLRSNetwork(String name, int noOfHierarchyLevels, boolean isDirected,
                                         int srid, int noOfDims,
                                         String nodeTable, String nodeCostColumn,
                                         String linkTable, String linkCostColumn,
                                         String lrsTable, String lrsGeomColumn,
                                         String pathTable, String pathGeomColumn, String pathLinkTable)
  {
    // Node and link geometry columns are null here. Only the LRS table and the path table get
    // GeometryMetadata below, so getNodeGeomMetadata and getLinkGeomMetadata of the result return
    // null.
    NetworkMetadata m = new NetworkMetadata(null, "LRS_GEOMETRY", nodeTable, null, nodeCostColumn,
                                            linkTable, null, linkCostColumn,
                                            pathTable, pathGeomColumn, pathLinkTable, lrsTable, lrsGeomColumn);
    m.setLRSGeomMetadata(new GeometryMetadata(null, lrsTable, lrsGeomColumn, srid, noOfDims));
    m.setPathGeomMetadata(new GeometryMetadata(null, pathTable, pathGeomColumn, srid, noOfDims));
    return new Network(name, noOfHierarchyLevels, isDirected, m);
  }

  /**
   * The node starts active at hierarchy level 1, with no network set; its other properties are
   * filled in afterwards through its setters.
   */
  public static Node createNode(int id)
  {
    return new Node(id);
  }

  public static Link createLink(int id, Node startNode, Node endNode, double cost)
  {
    // The cost is stored as given; a Path built from this link adds it into getCost.
    return new Link(id, startNode, endNode, cost);
  }

  /** A path that visits no node twice. */
  public static Path createSimplePath(int id, Node startNode, Node endNode, Link[] links)
  {
    // Path stores the simple flag as given without checking the links; isSimple returns it.
    return new Path(id, startNode, endNode, links, true);
  }

  public static Path createPath(int id, Node startNode, Node endNode, Link[] links)
  {
    // Same as createSimplePath, but with the simple flag false.
    return new Path(id, startNode, endNode, links, false);
  }

  public static MBR createMBR(double[] lower, double[] upper)
  {
    return new MBR(lower, upper);
  }
}
