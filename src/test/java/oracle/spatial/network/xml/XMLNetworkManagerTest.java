/*
 * Runs XML analysis and information requests through the XMLNetworkManager singleton against a
 * small network in an in-memory H2 database. The network is built once in network() and shared by
 * every test through the static conn. Each test builds a request fragment and passes it to analyse
 * or info. These wrap it in the request element, parse it, run it and serialize the answer with
 * whitespace collapsed, so the assertions can match substrings. AvoidLink and Order are named by
 * class in the XML and configured through their init(Element). informationAndConfig also changes
 * the LOD configuration held by LODNetworkManager.
 */
package oracle.spatial.network.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Statement;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.TspAnalysisInfo;
import oracle.spatial.network.lod.TspConstraint;
import oracle.spatial.network.lod.TspOrderConstraint;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The NDM XML analyses on a small network (directed links, costs in brackets; '=' both ways):
 * <pre>
 *  4 =[1]= 5 =[2]= 6 -[1]-> 9        7 =[1]= 8
 *  |       |       |
 * [2]     [4]     [1]
 *  |       |       |
 *  1 =[1]= 2 =1.5= 3
 * </pre>
 */
public class XMLNetworkManagerTest {
  static Connection conn;
  static final XMLNetworkManager xnm = XMLNetworkManager.getXMLNetworkManager();
  /**
   * Asks for every result subpath with its geometry and only the IDs of its links and nodes. Each
   * ID in a response IDList is followed by a space, so the expected lists end in "ID ".
   * shortestPath splices a saveSubPath element in front of the one pathRequestParameter.
   */
  static final String SUB = "<subPathRequestParameter><geometry>true</geometry><pathRequestParameter><geometry>true</geometry>"
    + "<linksRequestParameter><onlyLinkID>true</onlyLinkID></linksRequestParameter>"
    + "<nodesRequestParameter><onlyNodeID>true</onlyNodeID></nodesRequestParameter></pathRequestParameter></subPathRequestParameter>";

  @BeforeAll
  static void network() throws Exception {
    OracleDataSource ds = new OracleDataSource();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the whole JVM, so the tables
    // outlive this connection.
    ds.setURL("jdbc:h2:mem:xnet;DB_CLOSE_DELAY=-1");
    conn = ds.getConnection();
    Statement s = conn.createStatement();
    s.execute("CREATE TABLE xnet_node (node_id NUMBER, geometry SDO_GEOMETRY)");
    s.execute("CREATE TABLE xnet_link (link_id NUMBER, start_node_id NUMBER, end_node_id NUMBER, cost NUMBER, bidirected VARCHAR2(1), geometry SDO_GEOMETRY)");
    s.execute("CREATE TABLE xnet_path (path_id NUMBER, path_name VARCHAR2(32), path_type VARCHAR2(32), start_node_id NUMBER,"
              + " end_node_id NUMBER, cost NUMBER, simple VARCHAR2(1), geometry SDO_GEOMETRY)");
    s.execute("CREATE TABLE xnet_plink (path_id NUMBER, link_id NUMBER, seq_no NUMBER)");
    s.execute("CREATE TABLE xnet_subpath (subpath_id NUMBER, subpath_name VARCHAR2(32), subpath_type VARCHAR2(32), reference_path_id NUMBER,"
              + " start_link_index NUMBER, end_link_index NUMBER, start_percentage NUMBER, end_percentage NUMBER, cost NUMBER)");
    // Row 0 is empty so that a node ID indexes its own coordinates. Node 9 lies right of 6, and
    // nodes 7 and 8 lie far off, forming a second component.
    int[][] xy = { {}, { 0, 0 }, { 1, 0 }, { 2, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 5, 5 }, { 6, 5 }, { 3, 1 } };
    for (int i = 1; i <= 9; i++)
      s.execute("INSERT INTO xnet_node VALUES (" + i + ", 'POINT (" + xy[i][0] + " " + xy[i][1] + ")')");
    // Each row is {start, end, cost}. The link ID is start*10+end, so {3, 6, 1} becomes link 36
    // with cost 1.
    double[][] links = { { 1, 2, 1 }, { 2, 3, 1.5 }, { 3, 6, 1 }, { 1, 4, 2 }, { 4, 5, 1 }, { 5, 6, 2 }, { 2, 5, 4 }, { 7, 8, 1 }, { 6, 9, 1 } };
    for (double[] l : links) {
      int a = (int)l[0], b = (int)l[1];
      // Only the link into node 9 (link 69) is stored one-way ('N'). Reachability, the
      // reaching-neighbor tests and isReachable from 9 depend on this.
      s.execute("INSERT INTO xnet_link VALUES (" + (a * 10 + b) + ", " + a + ", " + b + ", " + l[2] + ", '" + (b == 9 ? 'N' : 'Y')
                + "', 'LINESTRING (" + xy[a][0] + " " + xy[a][1] + ", " + xy[b][0] + " " + xy[b][1] + ")')");
    }
    // Path 1 runs from node 1 to node 3 over links 12 and 23, costing 1 + 1.5 = 2.5, which
    // informationAndConfig reads back.
    s.execute("INSERT INTO xnet_path VALUES (1, 'p1', NULL, 1, 3, 2.5, 'Y', NULL)");
    s.execute("INSERT INTO xnet_plink VALUES (1, 12, 1), (1, 23, 2)");
    // Registers the tables as network XNET with a directed link model, so the per-link bidirected
    // column decides which links run both ways.
    s.execute("INSERT INTO USER_SDO_NETWORK_METADATA (NETWORK, NODE_TABLE_NAME, NODE_GEOM_COLUMN, LINK_TABLE_NAME, LINK_GEOM_COLUMN,"
              + " LINK_COST_COLUMN, LINK_DIRECTION, PATH_TABLE_NAME, PATH_GEOM_COLUMN, PATH_LINK_TABLE_NAME, SUBPATH_TABLE_NAME) VALUES"
              + " ('XNET', 'XNET_NODE', 'GEOMETRY', 'XNET_LINK', 'GEOMETRY', 'COST', 'DIRECTED', 'XNET_PATH', 'GEOMETRY', 'XNET_PLINK', 'XNET_SUBPATH')");
  }

  static Element parse(String xml) throws Exception {
    return XMLUtility.streamToDocument(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
  }

  static String analyse(String analysis) throws Exception {
    String req = "<networkAnalysisRequest xmlns=\"http://xmlns.oracle.com/spatial/network\"><networkName>XNET</networkName>"
      + analysis + "</networkAnalysisRequest>";
    // Collapsing whitespace puts each answer on one line, which the substring checks and the
    // regexes in ids and withoutSubPathParameterAnswersNil rely on.
    return NetworkServlet.xmlToString(xnm.performAnalysis(conn, parse(req))).replaceAll("\\s+", " ");
  }

  static String info(String request) throws Exception {
    String req = "<networkInfoRequest xmlns=\"http://xmlns.oracle.com/spatial/network\"><networkName>XNET</networkName>"
      + request + "</networkInfoRequest>";
    return NetworkServlet.xmlToString(xnm.getInformation(conn, parse(req))).replaceAll("\\s+", " ");
  }

  static String node(long id) { return "<nodeID>" + id + "</nodeID>"; }

  /**
   * The linkID child of the constraint element is what AvoidLink.init reads.
   */
  static String avoid(long link) {
    return "<constraint><className>" + AvoidLink.class.getName() + "</className><linkID>" + link + "</linkID></constraint>";
  }

  /** Forbids one link (parameter linkID). */
  public static class AvoidLink implements LODNetworkConstraint, XMLConfigurable {
    long linkId;
    /**
     * The linkID child must hold a parsable long; a missing or non-numeric value makes parseLong
     * throw.
     */
    public void init(Element e) { linkId = Long.parseLong(XMLUtility.getFirstChildElementValue(e, null, "linkID")); }
    public String getXMLSchema() { return null; }
    /**
     * Rejects only a step onto the configured link, so every other link stays usable.
     */
    public boolean isSatisfied(LODAnalysisInfo info) { return info.getNextLink().getId() != linkId; }
    public int getNumberOfUserObjects() { return 0; }
    public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) { return false; }
    public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) { return false; }
    public int[] getUserDataCategories() { return null; }
    public void reset() {}
    public void setNetworkAnalyst(NetworkAnalyst analyst) {}
  }

  /** Stop "before" is visited before stop "after". */
  public static class Order implements TspConstraint, XMLConfigurable {
    TspOrderConstraint order;
    public void init(Element e) {
      // before and after are zero-based positions in the order of the tspPoint elements, not node
      // IDs.
      order = new TspOrderConstraint(Integer.parseInt(XMLUtility.getFirstChildElementValue(e, null, "before")),
                                     Integer.parseInt(XMLUtility.getFirstChildElementValue(e, null, "after")));
    }
    public String getXMLSchema() { return null; }
    public boolean isSatisfied(TspAnalysisInfo info) { return order.isSatisfied(info); }
    public void reset() {}
    public void setNetworkAnalyst(NetworkAnalyst analyst) {}
  }

  @Test
  void shortestPath() throws Exception {
    // The cheapest route 1-2-3-6 costs 1 + 1.5 + 1 = 3.5. This beats 1-4-5-6 at 2 + 1 + 2 = 5 and
    // 1-2-5-6 at 1 + 4 + 2 = 7.
    String r = analyse("<shortestPath><startPoint>" + node(1) + "</startPoint><endPoint>" + node(6) + "</endPoint>"
                       + SUB.replace("<pathRequestParameter>", "<saveSubPath><name>s</name></saveSubPath><pathRequestParameter>")
                       + "</shortestPath>");
    assertTrue(r.contains("<costs>3.5</costs>"), r);
    assertTrue(r.contains("<subPathSaved>true</subPathSaved>"), r);
    assertTrue(r.contains("<linksResponse><IDList>12 23 36 </IDList></linksResponse><nodesResponse><IDList>1 2 3 6 </IDList>"), r);
    assertTrue(r.contains("0.0,0.0 1.0,0.0 2.0,0.0 2.0,1.0 </gml:coordinates>"), r);
    // With link 23 forbidden, the next best route 1-4-5-6 costs 5.0.
    r = analyse("<shortestPath><startPoint>" + node(1) + "</startPoint><endPoint>" + node(6) + "</endPoint>" + avoid(23) + SUB
                + "</shortestPath>");
    assertTrue(r.contains("<costs>5.0</costs>") && r.contains("<IDList>14 45 56 </IDList>"), r);
    // to the middle of link 36
    r = analyse("<shortestPath><startPoint>" + node(1) + "</startPoint><endPoint><linkID>36</linkID><percentage>0.5</percentage>"
                + "</endPoint>" + SUB + "</shortestPath>");
    // Half of link 36 adds 0.5, giving 1 + 1.5 + 0.5 = 3.0, and the geometry stops halfway up at
    // 2.0,0.5.
    assertTrue(r.contains("<costs>3.0</costs>") && r.contains("0.0,0.0 1.0,0.0 2.0,0.0 2.0,0.5 </gml:coordinates>"), r);
  }

  @Test
  void kShortestPaths() throws Exception {
    String r = analyse("<kShortestPaths><startPoint>" + node(1) + "</startPoint><endPoint>" + node(6) + "</endPoint><k>2</k>"
                       + SUB + "</kShortestPaths>");
    // The cheaper path (3.5) must appear before the 5.0 path in the response.
    assertTrue(r.indexOf("<IDList>12 23 36 </IDList>") < r.indexOf("<IDList>14 45 56 </IDList>"), r);
    assertTrue(r.contains("<costs>3.5</costs>") && r.contains("<costs>5.0</costs>"), r);
  }

  @Test
  void tsp() throws Exception {
    // %s is the slot for constraint elements, filled through String.format. OPEN_FIXED_START keeps
    // node 1 as the first stop.
    String tsp = "<tsp><tspPoint>" + node(1) + "</tspPoint><tspPoint>" + node(5) + "</tspPoint><tspPoint>" + node(3) + "</tspPoint>"
      + "<tourFlag>OPEN_FIXED_START</tourFlag>%s<tspPathRequestParameter><tspOrder>true</tspOrder>" + SUB + "</tspPathRequestParameter></tsp>";
    String r = analyse(String.format(tsp, ""));
    // Order 0 2 1 visits nodes 1, 3, 5. That is 1-2-3 (2.5) and then 3-6-5 (1 + 2 = 3), totalling
    // 5.5. The route 1-4-5 then 5-6-3 totals 6.
    assertTrue(r.contains("<tspOrder>0 2 1 </tspOrder>") && r.contains("<IDList>12 23 </IDList>") && r.contains("<IDList>36 56 </IDList>"), r);
    // stop 1 (node 5) before stop 2 (node 3), link 14 forbidden
    r = analyse(String.format(tsp, avoid(14) + "<tspConstraint><className>" + Order.class.getName()
                                   + "</className><before>1</before><after>2</after></tspConstraint>"));
    // With the order forced and link 14 banned, node 5 is reached over 12 and 25 (cost 5), then
    // node 3 over 56 and 36.
    assertTrue(r.contains("<tspOrder>0 1 2 </tspOrder>") && r.contains("<IDList>12 25 </IDList>") && r.contains("<IDList>56 36 </IDList>"), r);
  }

  @Test
  void nearestNeighbors() throws Exception {
    // The two nearest nodes from 1 are node 2 (cost 1) and node 4 (cost 2). Node 3 at 2.5 must not
    // appear.
    String r = analyse("<nearestNeighbors><startPoint>" + node(1) + "</startPoint><noOfNeighbors>2</noOfNeighbors>" + SUB
                       + "</nearestNeighbors>");
    assertTrue(r.contains("<nodesResponse><IDList>1 2 </IDList>") && r.contains("<nodesResponse><IDList>1 4 </IDList>"), r);
    assertFalse(r.contains("<IDList>1 2 3 </IDList>"), r);
    // Node 9 can only be entered over 69. The nearest reaching nodes are 6 (cost 1) and 3 (cost 1
    // + 1 = 2), ahead of 5 (cost 2 + 1 = 3).
    r = analyse("<nearestReachingNeighbors><endPoint>" + node(9) + "</endPoint><noOfNeighbors>2</noOfNeighbors>" + SUB
                + "</nearestReachingNeighbors>");
    assertTrue(r.contains("<IDList>6 9 </IDList>") && r.contains("<IDList>3 6 9 </IDList>"), r);
  }

  @Test
  void withinCostAndPolygon() throws Exception {
    // A budget of 2.2 reaches node 2 (1) and node 4 (2), but not node 3 (2.5).
    String r = analyse("<withinCost><startPoint>" + node(1) + "</startPoint><cost>2.2</cost>" + SUB + "</withinCost>");
    assertTrue(r.contains("<nodesResponse><IDList>1 2 </IDList>") && r.contains("<nodesResponse><IDList>1 4 </IDList>"), r);
    assertFalse(r.contains("<IDList>1 2 3 </IDList>"), r);
    // Within 2.5 of reaching node 9, node 3 qualifies (cost 2) but node 5 does not (cost 3).
    r = analyse("<withinReachingCost><endPoint>" + node(9) + "</endPoint><cost>2.5</cost>" + SUB + "</withinReachingCost>");
    assertTrue(r.contains("<IDList>3 6 9 </IDList>") && !r.contains("<IDList>5 6 9 </IDList>"), r);
    r = analyse("<withinCostPolygon><startPoint>" + node(1) + "</startPoint><cost>2.2</cost></withinCostPolygon>");
    assertTrue(r.contains("<gml:Polygon"), r);
    r = analyse("<withinReachingCostPolygon><endPoint>" + node(9) + "</endPoint><cost>2.5</cost></withinReachingCostPolygon>");
    assertTrue(r.contains("<gml:Polygon"), r);
  }

  @Test
  void withoutSubPathParameterAnswersNil() throws Exception {
    String from1 = "<startPoint>" + node(1) + "</startPoint>";
    for (String a : new String[] { "<shortestPath>" + from1 + "<endPoint>" + node(6) + "</endPoint></shortestPath>",
                                   "<kShortestPaths>" + from1 + "<endPoint>" + node(6) + "</endPoint><k>2</k></kShortestPaths>",
                                   "<withinCost>" + from1 + "<cost>2.2</cost></withinCost>" }) {
      String r = analyse(a);
      // The substring from index 1 up to the first '>' is the analysis element name, such as
      // shortestPath. Without a subPathRequestParameter, the response must hold that element empty
      // with nil="true".
      assertTrue(r.matches(".*<" + a.substring(1, a.indexOf('>')) + " [^>]*nil=\"true\"/>.*"), r);
    }
  }

  @Test
  void reachability() throws Exception {
    // Nodes 7 and 8 are unconnected. Node 9 is reachable from 6 only over the one-way link 69.
    assertEquals("1 2 3 4 5 9", ids(analyse("<findReachableNodes><sourceNodeID>6</sourceNodeID></findReachableNodes>")));
    assertEquals("1 2 3 4 5 6", ids(analyse("<findReachingNodes><targetNodeID>9</targetNodeID></findReachingNodes>")));
    // Node 9 has no outgoing link, so no ID may follow an IDList tag.
    assertFalse(analyse("<findReachableNodes><sourceNodeID>9</sourceNodeID></findReachableNodes>").matches(".*<IDList>\\s*\\d.*"));
    assertTrue(analyse("<isReachable><sourceNodeID>1</sourceNodeID><targetNodeID>9</targetNodeID></isReachable>")
               .contains("<reachable>true</reachable>"));
    // The way back from 9 would need link 69 in reverse, which is one-way.
    assertTrue(analyse("<isReachable><sourceNodeID>9</sourceNodeID><targetNodeID>1</targetNodeID></isReachable>")
               .contains("<reachable>false</reachable>"));
  }

  @Test
  void componentsAndSpanningTree() throws Exception {
    // {1-6, 9} and {7, 8} are the two components.
    assertTrue(analyse("<findConnectedComponents/>").contains("<numConnectedComponent>2</numConnectedComponent>"));
    String r = analyse("<findMinSpanningTree/>");
    // 8 nodes in 2 components need 8 - 2 = 6 links. The cheapest that leave no cycle are 12, 36,
    // 45, 69, 78 (cost 1 each), 23 (1.5) and 14 (2).
    assertEquals("12 14 23 36 45 69 78", ids(r), r);
    r = analyse("<findMinSpanningTree>" + avoid(23) + "</findMinSpanningTree>");
    // Without 23, the groups {1, 2, 4, 5} and {3, 6, 9} are joined through 56 instead.
    assertEquals("12 14 36 45 56 69 78", ids(r), r);
  }

  /**
   * The greedy regex keeps the text between the last IDList opening tag and the last closing tag.
   * The IDs are then sorted as strings in a TreeSet, which drops duplicates, so response order
   * does not matter.
   */
  static String ids(String r) {
    return String.join(" ", new java.util.TreeSet<>(java.util.Arrays.asList(
      r.replaceAll(".*<IDList>(.*)</IDList>.*", "$1").trim().split(" "))));
  }

  @Test
  void informationAndConfig() throws Exception {
    String r = info("<linkRequest><linkID>36</linkID><linkRequestParameter><cost>true</cost><geometry>true</geometry></linkRequestParameter></linkRequest>");
    // Link 36 is stored with cost 1 from node 3 to node 6.
    assertTrue(r.contains("<id>36</id><cost>1.0</cost><startNodeID>3</startNodeID><endNodeID>6</endNodeID>"), r);
    assertTrue(r.contains("2.0,0.0 2.0,1.0 </gml:coordinates>"), r);
    r = info("<nodeRequest><nodeID>5</nodeID><nodeRequestParameter><geometry>true</geometry></nodeRequestParameter></nodeRequest>");
    assertTrue(r.contains("<id>5</id>") && r.contains("1.0,1.0 </gml:coordinates>"), r);
    r = info("<pathRequest><pathID>1</pathID><pathRequestParameter><noOfLinks>true</noOfLinks><linksRequestParameter>"
             + "<linkRequestParameter><cost>true</cost></linkRequestParameter></linksRequestParameter></pathRequestParameter></pathRequest>");
    // Path 1's cost 2.5 is the sum of links 12 (1) and 23 (1.5).
    assertTrue(r.contains("<costs>2.5</costs><noOfLinks>2</noOfLinks>") && r.contains("<id>23</id><cost>1.5</cost>"), r);
    // An unknown node ID answers with a nil element rather than an error.
    assertTrue(info("<nodeRequest><nodeID>99</nodeID></nodeRequest>").contains("nil=\"true\""));

    // Configures readPartitionFromBlob for a network that does not exist, through the global
    // LODNetworkManager configuration.
    r = NetworkServlet.xmlToString(xnm.config(parse("<networkConfig xmlns=\"http://xmlns.oracle.com/spatial/network\"><LODConfigs>"
      + "<networkLODConfig><networkName>other</networkName><LODConfig><networkIO><readPartitionFromBlob>true</readPartitionFromBlob>"
      + "</networkIO></LODConfig></networkLODConfig></LODConfigs></networkConfig>")));
    assertTrue(r.matches(".*<error [^>]*nil=\"true\"/>.*"), r);
    // The setting is found under OTHER, and XNET keeps its own configuration.
    assertTrue(LODNetworkManager.getConfigManager().getConfig("OTHER").getNetworkIOConfig().isReadFromBlob());
    assertFalse(LODNetworkManager.getConfigManager().getConfig("XNET").getNetworkIOConfig().isReadFromBlob());
  }
}
