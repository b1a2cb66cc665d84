/*
 * Turns XML network requests into calls on the LOD network library and answers each with a new DOM
 * response tree. A request takes one of three routes: config loads LODConfigs settings,
 * getInformation reads one link, node or path by ID, and performAnalysis runs the single analysis
 * named by the first matching child element. Each handler reads its parameters with XMLUtility and
 * opens a CachedNetworkIO for the named network and model through LODNetworkManager. It then runs
 * the read or NetworkAnalyst call and builds a fresh Document from the shared docBuilder.
 * Request-parameter elements such as subPathRequestParameter, pathRequestParameter and
 * linkRequestParameter are passed down through the add* builders, and their flags decide which
 * child elements the response gets.
 */
package oracle.spatial.network.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.MBR;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.CachedNetworkIO;
import oracle.spatial.network.lod.DefaultPairwiseCostCalculator;
import oracle.spatial.network.lod.DefaultPairwiseShortestPaths;
import oracle.spatial.network.lod.Dijkstra;
import oracle.spatial.network.lod.DummyLinkLevelSelector;
import oracle.spatial.network.lod.KShortestPaths;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalHeavyPath;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.NodeCostCalculator;
import oracle.spatial.network.lod.OrderedLongSet;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.ShortestPath;
import oracle.spatial.network.lod.SpatialLink;
import oracle.spatial.network.lod.SpatialNode;
import oracle.spatial.network.lod.SpatialPath;
import oracle.spatial.network.lod.SpatialSubPath;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.TspConstraint;
import oracle.spatial.network.lod.TspOp2;
import oracle.spatial.network.lod.TspPath;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.GML2;
import oracle.spatial.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Performs network data analysis using LOD network functionalities. 
 * Reads the parameters of the analysis from an XML request element, executes the 
 * required network analysis and returns an XML element as response.
 */
public class XMLNetworkManager {

  /**
   * Namespace of the xsi:nil attribute. The builders set it to "true" to mark a result element as
   * empty instead of leaving the element out, so a client always finds the element it asked for.
   */
  private static final String XSI_NAMESPACE_URI =
    "http://www.w3.org/2001/XMLSchema-instance";

  /**
   * Namespace of every request child looked up through XMLUtility and of every response element
   * created here. A request element written in another namespace is not found and is treated as
   * absent.
   */
  private static final String NDM_NAMESPACE_URI =
    "http://xmlns.oracle.com/spatial/network";

  /**
   * Namespace of the gml:coordinates element that extractMBR reads. The response roots also
   * declare it under the gml prefix, next to the xsi prefix.
   */
  private static final String GML_NAMESPACE_URI =
    "http://www.opengis.net/gml";

  private static final String TAB_VAL = "  ";
  
  private static final int NUM_SPACE = 2;

  
  /**
   * Link level that most analyses here run at. It is also the default for searchLinkLevel and
   * targetLinkLevel when those elements are missing, and the fixed level of the default TSP
   * Dijkstra search.
   */
  private static final int MIN_LINK_LEVEL = 1;
  
  /**
   * The logger is declared before instance, so it is already set when the static initializer runs
   * the constructor, and the constructor can log a parser failure.
   */
  private static final Logger logger =
    Logger.getLogger(XMLNetworkManager.class.getName());
  
  /**
   * One builder shared by the whole singleton; each response Document is created from it with
   * newDocument. It stays null if the constructor cannot create it.
   */
  private DocumentBuilder docBuilder = null;
  
  private XMLNetworkManager() {
    // Builds the parser configuration once. Namespace awareness is switched on so documents parsed
    // by this builder keep their namespace URIs. A failure is only logged, so the singleton is
    // still created.
    try {
      DocumentBuilderFactory factory =
        DocumentBuilderFactory.newInstance();
      factory.setIgnoringElementContentWhitespace(true);
      factory.setNamespaceAware(true);
      docBuilder = factory.newDocumentBuilder();
    } catch (Exception ex) {
      logger.error(ex);
    }
  }

  /**
   * Eager singleton, created while the class loads. Every caller of getXMLNetworkManager gets this
   * object and its shared docBuilder.
   */
  private static XMLNetworkManager instance = new XMLNetworkManager();
  
  /**
   * Returns a XMLNetworkManager object.
   * 
   * @return the XMLNetworkManager instance
   */
  public static XMLNetworkManager getXMLNetworkManager() {
    return instance;
  }


  /**
   * Opens a database connection from the URL, user and password child values of a dataSource
   * element. The three strings are passed to LODNetworkManager.getConnection exactly as read,
   * without trimming.
   */
  private Connection getConnection(Element dataSource) throws SQLException {
    return LODNetworkManager.getConnection
      (XMLUtility.getFirstChildElementValue(dataSource,
                                            NDM_NAMESPACE_URI, "URL"),
       XMLUtility.getFirstChildElementValue(dataSource,
                                            NDM_NAMESPACE_URI, "user"),
       XMLUtility.getFirstChildElementValue(dataSource,
                                            NDM_NAMESPACE_URI, "password"));
  }

  /**
   * Package-level variant that takes a connection. It forwards to config(root), so the
   * configuration is read from the element alone.
   */
  Element config(Connection conn, Element root) throws Exception {
    return config(root);
  }
  
  /**
   * Performs network module configuration.
   * 
   * @param root root element of the query document
   * @return Node with configuration response       
   * @throws Exception
   */
  public Element config(Element root) throws Exception {
    String errorMsg = null;
    // Any failure while finding or loading the LODConfigs element is caught here, and its message
    // becomes the error text of the response. Configuration errors therefore come back inside the
    // returned XML rather than as an exception.
    try {
      Element configElem =
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "LODConfigs");

      LODNetworkManager.getConfigManager().loadConfig(configElem);
    } catch (Exception ex) {
      errorMsg = ex.getMessage();
      logger.error(ex);
    }    
    return createConfigResponse(errorMsg);
  }

  /**
   * Builds networkConfigResponse with one error child. The child is marked xsi:nil="true" when
   * errorMsg is null, meaning the load succeeded; otherwise it holds the message as text. An
   * exception whose getMessage() is null also produces a nil error.
   */
  private Element createConfigResponse(String errorMsg) {
    Document doc = docBuilder.newDocument();
    Element root =
      doc.createElementNS(NDM_NAMESPACE_URI, "networkConfigResponse");
    // The namespace declarations are set as plain attributes, so a serializer writes the xsi and
    // ndm prefixes on the root element.
    root.setAttribute("xmlns:xsi", XSI_NAMESPACE_URI);        
    root.setAttribute("xmlns:ndm", NDM_NAMESPACE_URI);
    doc.appendChild(root);
    
    Element elem = doc.createElementNS(NDM_NAMESPACE_URI, "error");
    root.appendChild(elem);

    if(null == errorMsg) {
      elem.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
    } else {
      Text text = doc.createTextNode(errorMsg);
      elem.appendChild(text);
    }
    return root;
  }
  
  /**
   * Extracts a node with network data query information, performs requested query
   * over the specified network, creates a response structure from query response and 
   * returns it as a parsed XML. 
   * 
   * @param root root element of the query document
   * @return XML parsed Document with response data      
   * @throws Exception
   */
  public Element getInformation(Element root) throws Exception {
    // Takes the dataSource and networkInfoRequest children from the request root and hands them to
    // the dataSource overload, which opens the connection and dispatches the request.
    return getInformation
      (XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                       "dataSource"),
       XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                       "networkInfoRequest"));
  }

  public Element getInformation(Element dataSource, Element root)
    throws Exception {
    return getInformation(getConnection(dataSource), root);
  }

  /**
   * Performs query over network data in the specified model.
   * Query and response are done in LOD structures.
   * <BR>
   * Queries consist of one of the following options:
   * <br>&nbsp;&nbsp; linkRequest
   * <br>&nbsp;&nbsp; nodeRequest
   * <br>&nbsp;&nbsp; pathRequest
   * <br>
   * 
   * @param conn connection object to connect to network
   * @param root root element of the query document
   * @return XML parsed Document with response data      
   * @throws Exception
   */
  public Element getInformation(Connection conn, Element root)
    throws Exception {

    // networkName names the network to read, and globalNetworkName is passed on as the model name.
    // Unlike performAnalysis, a missing model name is not replaced by the network name here; it
    // goes to the readers as null.
    String networkName =
      XMLUtility.getFirstChildElementValue(root,
                                           NDM_NAMESPACE_URI, "networkName");

    String modelName =
      XMLUtility.getFirstChildElementValue(root,
                                           NDM_NAMESPACE_URI,"globalNetworkName");

    Element doc;
    // Only the first matching request kind runs, checked in the order linkRequest, nodeRequest,
    // pathRequest. A request with none of them is logged and answered with null.
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "linkRequest"))) {
      return getLinkInfo(conn, networkName, modelName, doc);
    }

    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "nodeRequest"))) {
      return getNodeInfo(conn, networkName, modelName, doc);
    }

    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "pathRequest"))) {
      return getPathInfo(conn, networkName, modelName, doc);
    }

    logger.error("XMLNetworkManager", "getInformation", "Invalid request");
    return null;
  }

  private Element getLinkInfo(Connection conn, String networkName,
                              String modelName, Element root)
    throws LODNetworkException, SQLException, IOException {

    // Reads one link by ID. linkID must be present and must fit in an int, because it goes through
    // Integer.parseInt. A non-numeric value throws NumberFormatException straight to the caller.
    int linkID=
      Integer.parseInt(XMLUtility.getFirstChildElementValue(root,
                                                            NDM_NAMESPACE_URI,"linkID"));

    // linkRequestParameter carries the flags. geometry and userData are on only when their trimmed
    // text equals "true" in any letter case. So "TRUE " switches a flag on, while "yes" or a
    // missing element leaves it off.
    Element linkReqParms = getLinkParamElement(root);
    String trueVal = "true";
    boolean applyGeometry =
      (null != XMLUtility.getFirstChildElementValue(linkReqParms, NDM_NAMESPACE_URI, "geometry") &&
       0 == trueVal.compareToIgnoreCase
       (XMLUtility.getFirstChildElementValue
        (linkReqParms, NDM_NAMESPACE_URI, "geometry").trim()));
    
    boolean plusUserData =
      (null != XMLUtility.getFirstChildElementValue(linkReqParms, NDM_NAMESPACE_URI, "userData") &&
       0 == trueVal.compareToIgnoreCase
       (XMLUtility.getFirstChildElementValue
        (linkReqParms, NDM_NAMESPACE_URI, "userData").trim()));
    
    // When user data is requested, the read calls get a one-element array holding 0; otherwise
    // they get null.
    int[] usrData=null;
    if(plusUserData) {
      usrData=new int[1];
      usrData[0] = 0;
    }
    
    CachedNetworkIO cachedNetworkIO =
      LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName, null);
    
    Object linkObj = null;
    // The geometry flag chooses the reader: readSpatialLink when it is set, readLogicalLink
    // otherwise. addLinkElement writes geometry only for a SpatialLink, so this choice decides
    // whether any geometry can appear.
    if (applyGeometry) {
      linkObj = cachedNetworkIO.readSpatialLink(linkID, usrData);
    } else {
      linkObj = cachedNetworkIO.readLogicalLink(linkID, usrData);
    }
    
    Document doc = docBuilder.newDocument();

    // Response layout: a networkInfoResponse root, then networkName, then either a nil
    // linkResponse when no link was read or a full linkResponse.
    Element root1 = addInfoResponseDocumentRoot(doc, doc);
    addNetworkNameElement(doc, root1, networkName);
    
    if (linkObj == null) {
      Element linkResp=addResponseElement(doc, root1 ,"linkResponse");
      linkResp.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
    } else {
      addLinkElement(doc, root1, (LogicalLink) linkObj, linkReqParms);
    }
    
    return root1;
  }

  /**
   * Builds networkStatisticsResponse for the metadata of a network. Null metadata gives a nil
   * element; otherwise addStatisticsElement adds the entries that networkMetaRequestParameter asks
   * for.
   */
  private Element getNetworkMetaInfo(Connection conn, String networkName,
                              String modelName, Element root)
    throws LODNetworkException, SQLException, IOException {

    NetworkMetadata netwMetadata =
      LODNetworkManager.getNetworkMetadata(conn, networkName, modelName);

    Element metaParms =
      XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                      "networkMetaRequestParameter");

    Document doc = docBuilder.newDocument();
    Element root1 = addInfoResponseDocumentRoot(doc, doc);
    addNetworkNameElement(doc, root1, networkName);

    Element statElem = addResponseElement(doc, root1, "networkStatisticsResponse");
    if (netwMetadata == null) {
      statElem.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
    } else {
      addStatisticsElement(doc, statElem, netwMetadata, metaParms);
    }
    return root1;
  }

  private Element getNodeInfo(Connection conn, String networkName,
                              String modelName, Element root)
    throws LODNetworkException, SQLException,IOException {

    // nodeID is parsed as a long, while the link and path handlers parse their IDs as int.
    long nodeID=
      Long.parseLong(XMLUtility.getFirstChildElementValue(root,
                                                          NDM_NAMESPACE_URI,"nodeID"));

    // Same flag rules as getLinkInfo. geometry selects readSpatialNode over readLogicalNode, and
    // userData adds the one-element array.
    Element nodeParms =  getNodeParamElement(root);
    String trueVal = "true";

    boolean applyGeometry =
      (null != XMLUtility.getFirstChildElementValue(nodeParms, NDM_NAMESPACE_URI, "geometry") &&
       0 == trueVal.compareToIgnoreCase
       (XMLUtility.getFirstChildElementValue
        (nodeParms, NDM_NAMESPACE_URI, "geometry").trim()));
    
    boolean plusUserData =
      (null != XMLUtility.getFirstChildElementValue(nodeParms, NDM_NAMESPACE_URI, "userData") &&
       0 == trueVal.compareToIgnoreCase
       (XMLUtility.getFirstChildElementValue
        (nodeParms, NDM_NAMESPACE_URI, "userData").trim()));
    
    int[] usrData=null;
    if(plusUserData) {
      usrData=new int[1];
      usrData[0] = 0;
    }

    CachedNetworkIO cachedNetworkIO =
      LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName, null);
    Object nodeObj = null;
    if (applyGeometry) {
      nodeObj = cachedNetworkIO.readSpatialNode(nodeID, usrData);
    } else {
      nodeObj = cachedNetworkIO.readLogicalNode(nodeID, usrData);
    }
    Document doc = docBuilder.newDocument();
    Element root1 = addInfoResponseDocumentRoot(doc, doc);
    addNetworkNameElement(doc, root1, networkName);
    
    // A missing node gives a nil nodeResponse. Otherwise addNodeElement writes the node using the
    // nodeRequestParameter flags.
    if (nodeObj == null) {
      Element responseElem = addResponseElement(doc, root1,"nodeResponse");
      responseElem.setAttributeNS(XSI_NAMESPACE_URI, "nil","true");
    } else {
      addNodeElement(doc, root1, (LogicalNode) nodeObj, nodeParms);
    }
    return root1;
  }

  private Element getPathInfo(Connection conn, String networkName,
                              String modelName, Element root)
    throws LODNetworkException, SQLException, IOException {

    // Reads one stored path by its integer ID and answers with a networkInfoResponse holding a
    // pathResponse. The geometry and userData flags follow the same rules as the link and node
    // readers.
    int pathID =
      Integer.parseInt(XMLUtility.getFirstChildElementValue(root,
                                                            NDM_NAMESPACE_URI, "pathID"));

    Element pathParms = getPathParamElement(root);
    String trueVal = "true";
    boolean applyGeometry =
      (null != XMLUtility.getFirstChildElementValue(pathParms, NDM_NAMESPACE_URI, "geometry") &&
       0 == trueVal.compareToIgnoreCase
       (XMLUtility.getFirstChildElementValue
        (pathParms, NDM_NAMESPACE_URI, "geometry").trim()));
    boolean plusUserData =
      (null != XMLUtility.getFirstChildElementValue(pathParms, NDM_NAMESPACE_URI, "userData") &&
       0 == trueVal.compareToIgnoreCase
       (XMLUtility.getFirstChildElementValue
        (pathParms, NDM_NAMESPACE_URI, "userData").trim()));
    
    int[] usrData = null;
    if (plusUserData) {
      usrData = new int[1];
      usrData[0] = 0;
    }

    CachedNetworkIO cachedNetworkIO = LODNetworkManager.getCachedNetworkIO
      (conn, networkName, modelName, null);
    
    Object pathObj = null;
    if (applyGeometry) {
      pathObj = cachedNetworkIO.readSpatialPath(pathID, usrData);
    } else {
      pathObj = cachedNetworkIO.readLogicalPath(pathID, usrData);
    }
    
    Document doc = docBuilder.newDocument();
    Element root1 = addInfoResponseDocumentRoot(doc, doc);
    addNetworkNameElement(doc, root1, networkName);
    
    if (pathObj == null) {
      Element pathResp = addResponseElement(doc, root1, "pathResponse");
      pathResp.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
    } else {
      // The heavy path carries full link and node objects. getLogicalHeavyPath reads it only when
      // pathRequestParameter asks for link or node details; otherwise it is null, and
      // addPathElement can then write only ID lists.
      addPathElement(doc, root1, (LogicalPath) pathObj,
                     getLogicalHeavyPath(pathParms, cachedNetworkIO,
                                         (LogicalPath) pathObj), pathParms);
    }
    return root1;
  }

  /**
   * Extracts information about the analysis that needs to be executed, and 
   * calls appropriate method that performs network analysis of the specified
   * network, in the specified model. 
   * The results of the performed operation is returned as structured XML 
   * response document.
   * 
   * @param root root element of the query document
   * @return XML parsed Document with response data      
   * @throws Exception
   */
  public Element performAnalysis(Element root) throws Exception {
    // Takes dataSource and networkAnalysisRequest from the request root. The dataSource overload
    // opens the connection and runs the analysis.
    return performAnalysis
      (XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                       "dataSource"),
       XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                       "networkAnalysisRequest"));
  }

  public Element performAnalysis(Element dataSource, Element root)
    throws Exception {
    return performAnalysis(getConnection(dataSource), root);
  }    

  /**
   * Performs network data first order analysis on a given spatial
   * network mounted in the database. The analysis is selected by the first
   * of the following child elements that is present:
   * shortestPath, findConnectedComponents, findMaxNodeDegree,
   * findMinNodeDegree, findMinSpanningTree, findNodesWithinDegreeBounds,
   * findReachableNodes, findReachingNodes, isReachable, nearestNeighbors,
   * nearestReachingNeighbors, withinCost, withinReachingCost,
   * withinCostPolygon, withinReachingCostPolygon, kShortestPaths, tsp.
   *
   * @param conn connection object to connect to network
   * @param root root element of the query document
   * @return XML parsed Document with response data      
   * @throws Exception
   */
  public Element performAnalysis(Connection conn, Element root)
    throws Exception {

    String networkName =
      XMLUtility.getFirstChildElementValue(root, NDM_NAMESPACE_URI,
                                           "networkName");

    String modelName =
      XMLUtility.getFirstChildElementValue(root, NDM_NAMESPACE_URI,
                                           "globalNetworkName");

    // A missing globalNetworkName falls back to networkName, so a request that names only the
    // network reads its model under the same name.
    if (modelName == null) {
      modelName = networkName;
    }

    // The checks run in a fixed order and the first analysis element found wins. A request that
    // carries both shortestPath and tsp runs only shortestPath. A request that matches none is
    // logged and gets null.
    Element doc = null;
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "shortestPath"))) {
      return shortestPath(conn, networkName, modelName, doc);
    }

    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "findConnectedComponents"))) {
      return findConnectedComponents(conn, networkName, modelName, doc);
    }
    
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "findMaxNodeDegree"))) {
      return null;
    }

    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "findMinNodeDegree"))) {
      return null;
    }
    
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "findMinSpanningTree"))) {
      return findMinSpanningTree(conn, networkName, modelName, doc);
    }
                
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "findNodesWithinDegreeBounds"))) {
      return findNodesWithinDegreeBounds(conn, networkName, modelName, doc);
    }
                
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "findReachableNodes"))) {
      return findReachableNodes(conn, networkName, modelName, doc);
    }
                
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "findReachingNodes"))) {
      return findReachingNodes(conn, networkName, modelName, doc);
    }
    
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI, 
                                                      "isReachable"))) {
      return isReachable(conn, networkName, modelName, doc);
    }
              
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "nearestNeighbors"))) {
      return nearestNeighbors(conn, networkName, modelName, doc);
    }
                
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "nearestReachingNeighbors"))) {
      return nearestReachingNeighbors(conn, networkName, modelName, doc);
    }

    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI, 
                                                      "withinCost"))) {
      return withinCost(conn, networkName, modelName, doc);
    }
                
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI, 
                                                      "withinReachingCost"))) {
      return withinReachingCost(conn, networkName, modelName, doc);
    }
                
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "withinCostPolygon"))) {
      return withinCostPolygon(conn, networkName, modelName, doc);
    }
                
    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "withinReachingCostPolygon"))) {
      return withinReachingCostPolygon(conn, networkName, modelName, doc);
    }

    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "kShortestPaths"))) {
      return kShortestPaths(conn, networkName, modelName, doc);
    }

    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "tsp"))) {
      return tsp(conn, networkName, modelName, doc);
    }

    if(null != (doc = XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                                      "kShortestPaths"))) {
      return kShortestPaths(conn, networkName, modelName, doc);
    }

    logger.error("XMLNetworkManager", "performAnalysis","Wrong query");
    return null;
  }

  
  /**
   * Splits a list of integers separated by spaces. Each pass takes the text before the first space
   * and trims the rest, so runs of spaces collapse: "3  7 12" gives {3, 7, 12}. A blank string
   * gives null, not an empty array. A token that is not an int, including one joined by a tab such
   * as "3\t7", throws NumberFormatException.
   */
  protected static int[] extractIDArray(String val) {
    java.util.Vector vect=new Vector();
    int i;
    String valueID=val.trim();
    while(!valueID.equals("")){
      i = valueID.indexOf(" "); 
      int index = Integer.parseInt((i == -1)? valueID:valueID.substring(0, i));
      valueID = (i == -1) ? "" : valueID.substring(i + 1).trim();
      vect.add(new Integer(index));
    }
    int[] retVal=null;
    if(vect.size()>0){
      retVal = new int[vect.size()];
      for(int k=0;k< vect.size();k++)
        retVal[k]= ((Integer) vect.get(k)).intValue();
    }
    return retVal;
  }

  /**
   * Reads the gml:coordinates child of mbrElem and returns null when there is none. The separator
   * inside a point comes from the cs attribute and the separator between points from ts.
   * Separators that cannot be found raise LODNetworkException. Two-value corner arrays are passed
   * to NetworkFactory.createMBR.
   */
  private MBR extractMBR(Element mbrElem) throws LODNetworkException,
    SQLException, IOException {

    //extracting the mbr
    MBR retVal = null;

    String mbrVal = 
      XMLUtility.getFirstChildElementValue
        (mbrElem, GML_NAMESPACE_URI, "coordinates");

    if (null != mbrVal) {
      
      mbrVal=mbrVal.trim();
      
      String cs=mbrElem.getAttribute("cs");
      String ts=mbrElem.getAttribute("ts");
      
      int p1Index1, p1Index2,
        p2Index1, p2Index2;

      p1Index1 = mbrVal.indexOf(cs);
      if (-1 == p1Index1) {
        throw new LODNetworkException("invalid MBR coordinat information:");
      }
      p1Index2 = mbrVal.indexOf(cs, p1Index1);
      p2Index1 = mbrVal.indexOf(ts, p1Index1);

      if (-1 == p2Index1 || -1 == p1Index2) {
        throw new LODNetworkException("invalid MBR coordinat information:" +
                                      "possibly only one point");
      }
      
      //with three dimensions only the first two values are used
      double minX, minY,
        maxX,maxY;

      if (p2Index1 > p1Index2) {
        minX = Double.parseDouble(mbrVal.substring(0, p1Index1 - 1));
        minY = Double.parseDouble(mbrVal.substring(p1Index1 + 1, p1Index2 - 1));

        double min_z =
          Double.parseDouble(mbrVal.substring(p1Index2 + 1, p2Index1 - 1));

        if (p2Index1 > mbrVal.indexOf(cs, p1Index2)) {
          throw new LODNetworkException("invalid MBR coordinat information:" +
                                        "data is more than three dimesnion");
        }

        //taking the next coordinat value
        String nextToken = mbrVal.substring(p2Index1 + 1).trim();
        p2Index1 = nextToken.indexOf(cs, 0);
        p2Index2 = nextToken.indexOf(cs, p2Index1);
        
        if (-1 == p2Index2) {
          throw new LODNetworkException("invalid MBR coordinat information:" +
                                        "end points have different dimensions");
        }
        
        if (-1 != nextToken.indexOf(cs, p2Index2)) {
          throw new LODNetworkException("invalid MBR coordinat information:" +
                                        "end points have different dimensions");
        }

        if (-1 != nextToken.indexOf(ts, p2Index2)) {
          throw new LODNetworkException("invalid MBR coordinat information:"+
                                        "have more information than necessary end points");
        }
        
        maxX=Double.parseDouble(nextToken.substring(0,p2Index1-1));
        maxY=
          Double.parseDouble(nextToken.substring(p2Index1+1,p2Index2-1));

        double max_z=
          Double.parseDouble(nextToken.substring(p2Index2+1));
        
      } else {

        minX=Double.parseDouble(mbrVal.substring(0, p1Index1-1));
        minY=
          Double.parseDouble(mbrVal.substring(p1Index1+1, p2Index1-1));

        //taking the next coordinat value
        String nextToken = mbrVal.substring(p2Index1+1).trim();
        p2Index1 = nextToken.indexOf(cs, 0);

        if (-1 == nextToken.indexOf(cs, p2Index1)) {
          throw new LODNetworkException("invalid MBR coordinat information:"+
                                        "end points have different dimensions");
        }

        if (-1 == nextToken.indexOf(ts, p2Index1)) {
          throw new LODNetworkException("invalid MBR coordinat information:"+
                                        "have more information than necessary end points");
        }
        maxX=Double.parseDouble(nextToken.substring(0,p2Index1-1));
        maxY=Double.parseDouble(nextToken.substring(p2Index1+1));
      }
      double[] mapp1 = {minX,minY};
      double[] mapp2 = {maxX,maxY};
      retVal = NetworkFactory.createMBR(mapp1, mapp2);
    }
    return retVal;
  }
  
  // performing first order analysises
  private Element kShortestPaths(Connection conn, String networkName,
                               String modelName, Element root)
    throws LODNetworkException {
    // Runs analyst.kShortestPaths between the parsed start and end points for the requested k. Any
    // exception, including a bad number or a failing read, is logged and rethrown wrapped in
    // LODNetworkException.
    try {
      Element subPathParamElem ;

      String trueVal = "true";
      String tmpVal = null;
      Element saveSubPathElem = null;
      //extracting subpath parameters
      subPathParamElem = getSubPathParamElement(root);
      // saveSubPath is looked up inside subPathRequestParameter. The nil flag below is true only
      // when that element exists and carries xsi:nil="true". getAttributeNS returns an empty
      // string for a missing attribute, and that never equals "true".
      saveSubPathElem = getSaveSubPathElement(subPathParamElem);
      //Checking whether the result is nil
      boolean subPathParmNull = null != subPathParamElem && null!=(tmpVal = subPathParamElem.
                                       getAttributeNS(XSI_NAMESPACE_URI,
                                                      "nil")) &&
        0==trueVal.compareToIgnoreCase(tmpVal.trim());
      
      //checking for the output geometry
      boolean w_geom = null!=(tmpVal=XMLUtility.getFirstChildElementValue
        (subPathParamElem, NDM_NAMESPACE_URI, "geometry")) &&
        0 == trueVal.compareToIgnoreCase(tmpVal.trim());

      //extracting the start points
      Element[] startPointElems =
        XMLUtility.getChildElements(root, NDM_NAMESPACE_URI,
                                    "startPoint");

      // One PointOnNet is made per startPoint element, in document order. An element that names
      // neither a node nor a complete link position leaves a null entry in the array.
      PointOnNet startPoints[] = new PointOnNet[startPointElems.length];
      for(int i=0;i<startPoints.length;i++){
        startPoints[i]=parsePointOnNetElement(startPointElems[i]);
      }

      Element[] endPointElems =
        XMLUtility.getChildElements(root, NDM_NAMESPACE_URI,"endPoint");

      PointOnNet endPoints[] = new PointOnNet[endPointElems.length];
      for(int i = 0;i < endPoints.length;i++){
        endPoints[i] = parsePointOnNetElement(endPointElems[i]);
      }
      
      // k is required and must parse as an int. Surrounding spaces are trimmed before parsing, so
      // " 3 " gives 3.
      int k =
        Integer.parseInt(XMLUtility.getFirstChildElementValue 
                         (root, NDM_NAMESPACE_URI, "k").trim());

      LODNetworkConstraint constraint = null;

      CachedNetworkIO cachedNetworkIO =
        LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName,
                                             null);
      
      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);
      
      Element constraintElem = 
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "constraint");
     
      // The constraint class is built from the constraint element by XMLUtility.parseJavaObject.
      // The analyst is attached before initializeXMLConfigurable applies the element's settings.
      // Every pluggable object in this class goes through the same three steps in this order.
      if (null != constraintElem) {
        constraint =
          (LODNetworkConstraint) 
          XMLUtility.parseJavaObject(constraintElem);
        constraint.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
      }
    
      KShortestPaths kshp = null;
      Element kshpElem =
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "kShortestPathsAlgorithm");
      // An optional kShortestPathsAlgorithm element supplies the algorithm object, configured like
      // the constraint. Without it, null is passed to analyst.kShortestPaths.
      if(null != kshpElem){
        kshp =
          (KShortestPaths) XMLUtility.parseJavaObject(kshpElem);
        kshp.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(kshp, kshpElem);
      }
  
      LogicalSubPath res[] = analyst.kShortestPaths(startPoints, endPoints,
                                                    k, constraint,kshp);
      
      Document doc = docBuilder.newDocument();
      Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
      addNetworkNameElement(doc, root1, networkName);
      Element shortestPathElem =
        addResponseElement(doc, root1, "kShortestPaths");
      
      // The result element is nil when nothing was found, when subPathRequestParameter is missing,
      // or when it is marked nil. Marking subPathRequestParameter nil therefore suppresses all
      // subpath output while the analysis still runs.
      if(res == null || res.length == 0 || subPathParamElem == null ||
         true == subPathParmNull)
        shortestPathElem.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
      else
        addSubPathElements(subPathParamElem, saveSubPathElem, res,
                           cachedNetworkIO, doc, shortestPathElem);
      
      return root1;

    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
  }

  private Element nearestNeighbors(Connection conn, String networkName,
                                   String modelName, Element root)
    throws LODNetworkException {
    // Finds neighbors of the startPoint positions. noOfNeighbors is required and becomes k; it
    // must parse as an int after trimming.
    try {
      Element subPathParamElem ;

      String trueVal = "true";
      String tmpVal = null;
      Element saveSubPathElem = null;
      //extracting subpath parameters
      subPathParamElem = getSubPathParamElement(root);
      saveSubPathElem = getSaveSubPathElement(subPathParamElem);
      //Checking whether the result is nil
      boolean subPathParmNull = null != subPathParamElem && null!=(tmpVal = subPathParamElem.
                                       getAttributeNS(XSI_NAMESPACE_URI,
                                                      "nil")) &&
        0==trueVal.compareToIgnoreCase(tmpVal.trim());
      
      Element[] startPointElems=
        XMLUtility.getChildElements(root, NDM_NAMESPACE_URI,
                                    "startPoint");

      PointOnNet startPoints[] = new PointOnNet[startPointElems.length];
      for(int i=0;i<startPoints.length;i++){
        startPoints[i]=parsePointOnNetElement(startPointElems[i]);
      }
     
      //extracting the noOfNEighbors
      int k =
        Integer.parseInt(XMLUtility.getFirstChildElementValue 
                         (root, NDM_NAMESPACE_URI,
                          "noOfNeighbors").trim());

      // targetLinkLevel is optional and defaults to MIN_LINK_LEVEL. The call gets MIN_LINK_LEVEL
      // and the target level as its third and fourth arguments, so a request without the element
      // passes 1 for both. The last argument is passed as null.
      int targetLinkLevel = MIN_LINK_LEVEL;
      String targetLinkLevelAttr =
        XMLUtility.getFirstChildElementValue
        (root, NDM_NAMESPACE_URI, "targetLinkLevel");
        
      if (null != targetLinkLevelAttr) {
        targetLinkLevel = Integer.parseInt(targetLinkLevelAttr.trim());
      }
        
      LODNetworkConstraint constraint = null;

      CachedNetworkIO cachedNetworkIO =
        LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName,
                                             null);
      
      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);
     
      Element constraintElem = 
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "constraint");
      
      if (null != constraintElem) {
        constraint = (LODNetworkConstraint) 
          XMLUtility.parseJavaObject(constraintElem);
        constraint.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
      }

      LogicalSubPath res[] =
        analyst.nearestNeighbors(startPoints, k, MIN_LINK_LEVEL,
                                 targetLinkLevel, constraint, null );
      
      Document doc = docBuilder.newDocument();
      Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
      addNetworkNameElement(doc, root1, networkName);

      Element nearestNeighbors =
        addResponseElement(doc, root1, "nearestNeighbors");
      // Uses the same nil rules as kShortestPaths: no result, no subPathRequestParameter, or one
      // marked nil.
      if(res == null || res.length == 0 || subPathParamElem == null ||
         true==subPathParmNull)
        nearestNeighbors.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
      else
        addSubPathElements(subPathParamElem, saveSubPathElem, res,
                           cachedNetworkIO, doc, nearestNeighbors);
      return root1;

    }catch(Exception ex){
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
  }

  private Element nearestReachingNeighbors(Connection conn, String networkName,
                                   String modelName, Element root)
    throws LODNetworkException {
    // Counterpart of nearestNeighbors that reads endPoint elements and calls
    // analyst.nearestReachingNeighbors, with the same k, level and nil handling. Failures are
    // rethrown wrapped without being logged here.
    try{
      Element subPathParamElem;

      String trueVal = "true";
      String tmpVal = null;
      Element saveSubPathElem = null;
      //extracting subpath parameters
      subPathParamElem = getSubPathParamElement(root);
      saveSubPathElem = getSaveSubPathElement(subPathParamElem);
      //Checking whether the result is nil
      boolean subPathParmNull = null != subPathParamElem && null!=(tmpVal = subPathParamElem.
                                       getAttributeNS(XSI_NAMESPACE_URI,
                                                      "nil")) &&
        0 == trueVal.compareToIgnoreCase(tmpVal.trim());
      
      Element[]endPointElems=
        XMLUtility.getChildElements(root, NDM_NAMESPACE_URI,"endPoint");

      PointOnNet endPoints[] = new PointOnNet[endPointElems.length];
      for(int i=0;i<endPoints.length;i++){
        endPoints[i] = parsePointOnNetElement(endPointElems[i]);
      }
     
      //extracting the noOfNEighbors
      int k =
        Integer.parseInt(XMLUtility.getFirstChildElementValue 
                         (root, NDM_NAMESPACE_URI,
                          "noOfNeighbors").trim());

      int targetLinkLevel = MIN_LINK_LEVEL;
      String targetLinkLevelAttr =
        XMLUtility.getFirstChildElementValue
        (root, NDM_NAMESPACE_URI, "targetLinkLevel");
      
      if (null != targetLinkLevelAttr) {
        targetLinkLevel = Integer.parseInt(targetLinkLevelAttr.trim());        
      }

      LODNetworkConstraint constraint = null;

      CachedNetworkIO cachedNetworkIO =
        LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName,
                                             null);
      
      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);
      
      Element constraintElem = 
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "constraint");
      if(null != constraintElem){
        constraint = (LODNetworkConstraint) 
          XMLUtility.parseJavaObject(constraintElem);
        constraint.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
      }

      LogicalSubPath res[] =
        analyst.nearestReachingNeighbors(endPoints, k, MIN_LINK_LEVEL,
                                         targetLinkLevel, constraint, null );
      
      Document doc = docBuilder.newDocument();
      Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
      addNetworkNameElement(doc, root1, networkName);
      
      Element nearestNeighbors =
        addResponseElement(doc, root1, "nearestReachingNeighbors");
      
      if(res == null || res.length == 0 || subPathParamElem == null ||
         true == subPathParmNull)
        nearestNeighbors.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
      else
        addSubPathElements(subPathParamElem, saveSubPathElem, res,
                           cachedNetworkIO,doc,nearestNeighbors);
      return root1;
    }catch(Exception ex){
      throw new LODNetworkException(ex);
    }
  }

  private Element findConnectedComponents(Connection conn, String networkName,
                                          String modelName, Element root)
    throws LODNetworkException, IOException {
    // Reports only how many components exist at MIN_LINK_LEVEL, not which nodes belong to them.
    // The request element's children are not read.
    CachedNetworkIO cachedNetworkIO =
      LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName, null);

    // -1 means the count is not known yet. A stored count is tried first. If reading it throws,
    // the exception is logged as a warning and the value stays -1, which triggers computing the
    // components. If the computation also returns null, -1 itself is written to the response.
    int resultInt = -1;
    // Try reading the number of components directly
    try {
      resultInt = cachedNetworkIO.readNumberOfConnectedComponents(MIN_LINK_LEVEL);
    } catch (Exception ex) {
      logger.warn(ex);
    }

    // Fall back to computing the components
    if (resultInt == -1) {
    
      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);
      
      OrderedLongSet[] resSet =
        analyst.findConnectedComponents(MIN_LINK_LEVEL);
      
      // The count is the number of node sets returned; three OrderedLongSet entries give a
      // numConnectedComponent of 3.
      if (resSet != null) {
        resultInt = resSet.length;
      }
    }

    Document doc = docBuilder.newDocument();
    Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
    addNetworkNameElement(doc, root1, networkName);
    Element arProperty =
      addResponseElement(doc, root1, "findConnectedComponents");
    Element numConnCompoment = doc.createElementNS(NDM_NAMESPACE_URI,
                                                   "numConnectedComponent");
    arProperty.appendChild(numConnCompoment);
    numConnCompoment.appendChild
      (doc.createTextNode(String.valueOf(resultInt)));
    return root1;
  }

  private Element findReachableNodes(Connection conn, String networkName,
                                     String modelName, Element root)
    throws LODNetworkException, SQLException, IOException {

    // sourceNodeID is required and parsed as an int. A parse failure is wrapped in
    // LODNetworkException like any other error in this method.
    try {
      int startNodeID =
        Integer.parseInt
          (XMLUtility.getFirstChildElementValue
             (root, NDM_NAMESPACE_URI, "sourceNodeID"));

      CachedNetworkIO cachedNetworkIO =
        LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName, null); 

      
      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);

      LODNetworkConstraint constraint = null;

      Element constraintElem = 
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "constraint");
      
      if ( null != constraintElem) {
          constraint =
            (LODNetworkConstraint)XMLUtility.parseJavaObject(constraintElem);
          constraint.setNetworkAnalyst(analyst);
          XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
      }

      // The search runs at MIN_LINK_LEVEL with the optional constraint. The first argument is
      // passed as 0 and the last as null.
      OrderedLongSet res =
        analyst.findReachableNodes(0, startNodeID, MIN_LINK_LEVEL,
                                   constraint, null);
      
      Document doc = docBuilder.newDocument();
      Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
      addNetworkNameElement(doc, root1, networkName);
      Element findnodeResponse =
        addResponseElement(doc, root1, "findReachableNodes");

      // A null set gives a nil findReachableNodes element. Otherwise the IDs go out as one IDList
      // of numbers separated by spaces inside nodesResponse.
      if (res == null) {
        findnodeResponse.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
      } else {
        addNodesResponseIdOnly(doc, findnodeResponse, res);
      }
      
      return root1;

    } catch(Exception ex) {
      throw new LODNetworkException(ex);
    }
  }

  private Element findReachingNodes(Connection conn, String networkName,
                                    String modelName, Element root)
    throws LODNetworkException, SQLException, IOException {
    try {
      // Follows the same flow as findReachableNodes, but starts from targetNodeID, calls
      // analyst.findReachingNodes and names the response element findReachingNodes.
      int targetNodeID = 
        Integer.parseInt
           (XMLUtility.getFirstChildElementValue
              (root, NDM_NAMESPACE_URI, "targetNodeID"));

      CachedNetworkIO cachedNetworkIO =
        LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName, null); 

      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);
    
      LODNetworkConstraint constraint = null;

      Element constraintElem = null;

      if(null != (constraintElem =
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "constraint"))  ) {
      constraint = (LODNetworkConstraint)
        XMLUtility.parseJavaObject(constraintElem);
        constraint.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
      }

      OrderedLongSet res =
        analyst.findReachingNodes(0, targetNodeID, MIN_LINK_LEVEL,
                                  constraint, null);
      
      Document doc = docBuilder.newDocument();
      Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
      addNetworkNameElement(doc, root1, networkName);
      Element findNodesResponse =
        addResponseElement(doc, root1, "findReachingNodes");
      
      if(res == null)
        findNodesResponse.setAttributeNS(XSI_NAMESPACE_URI,"nil", "true");
      else
        addNodesResponseIdOnly(doc, findNodesResponse, res);
      
      return root1;
    }catch(Exception ex){
      throw new LODNetworkException(ex);
    }
  }

  /**
   * Writes nodesResponse/IDList with the set's IDs in iteration order, each followed by one space.
   * A set holding 4 and 9 gives "4 9 ", and an empty set gives empty text.
   */
  private static void addNodesResponseIdOnly(Document doc, Element parent,OrderedLongSet nodes){
    Element nodeElem=doc.createElementNS(NDM_NAMESPACE_URI, "nodesResponse");
    parent.appendChild(nodeElem);
    Element idElem=doc.createElementNS(NDM_NAMESPACE_URI, "IDList");
    nodeElem.appendChild(idElem);
    
    StringBuffer idStr=new StringBuffer();
    
    Iterator iter=nodes.iterator();
    while(iter.hasNext()){
      idStr.append(String.valueOf(iter.next())).append(' ');
    }
    Text text=doc.createTextNode(idStr.toString());
    idElem.appendChild(text);
  }
  
  /**
   * Uses the same text format for a long array, but adds only the IDList to parent, so callers
   * create the enclosing linksResponse or nodesResponse first. {12, 15, 20} gives "12 15 20 ".
   */
  private static void addIdOnlyResponse(Document doc, Element parent,long[] ids){
    Element idElem=doc.createElementNS(NDM_NAMESPACE_URI,"IDList");
    parent.appendChild(idElem);

    StringBuffer idStr=new StringBuffer();
    for (int i=0; i < ids.length; i++) {
      idStr.append(String.valueOf(ids[i])).append(' ');
    }
    Text text = doc.createTextNode(idStr.toString());
    idElem.appendChild(text); 
  }
  
  private Element findMinSpanningTree(Connection conn, String networkName,
                                      String modelName, Element root)
    throws LODNetworkException, SQLException, IOException {

    // Runs analyst.mcst at MIN_LINK_LEVEL with the optional constraint. The returned link IDs go
    // out as linksResponse/IDList under findMinSpanningTree, and a null result makes that element
    // nil.
    CachedNetworkIO cachedNetworkIO =
      LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName, null); 
    
    NetworkAnalyst analyst =
      LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);
    
    LODNetworkConstraint constraint = null;

    Element constraintElem = 
      XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                      "constraint");
    
    if( constraintElem != null) {
      constraint = (LODNetworkConstraint)
        XMLUtility.parseJavaObject(constraintElem);
      constraint.setNetworkAnalyst(analyst);
      XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
    }
    
    long[] res = analyst.mcst(MIN_LINK_LEVEL,constraint);
    
    Document doc = docBuilder.newDocument();
    Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
    addNetworkNameElement(doc, root1, networkName);
    Element findMinSpanningTree = addResponseElement(doc, root1, "findMinSpanningTree");
    
    if(res == null)
      findMinSpanningTree.setAttributeNS(XSI_NAMESPACE_URI,"nil","true");
    else {
      Element linkResp = doc.createElementNS(NDM_NAMESPACE_URI,"linksResponse");
      findMinSpanningTree.appendChild(linkResp);
      addIdOnlyResponse(doc,linkResp,res);
    }
    return root1;
  }
  
  private Element findNodesWithinDegreeBounds(Connection conn, String networkName,
                                   String modelName, Element root)
    throws LODNetworkException, SQLException, IOException {
    int degreetype =
      Integer.parseInt(XMLUtility.getFirstChildElementValue(root, 
                                                            NDM_NAMESPACE_URI, "degreeType"));
    int mindegree =
      Integer.parseInt(XMLUtility.getFirstChildElementValue(root, 
                                                            NDM_NAMESPACE_URI, "minDegree"));
    int maxdegree =
      Integer.parseInt(XMLUtility.getFirstChildElementValue(root, 
                                                            NDM_NAMESPACE_URI, "maxDegree"));
    return null;
  }

  private Element isReachable(Connection conn, String networkName,
                              String modelName, Element root)
    throws LODNetworkException, SQLException, IOException {
    
    // Both node IDs are required ints. No constraint element is read here; null is passed, and the
    // answer is written as the text true or false inside reachable.
    int fromnodeid =
      Integer.parseInt
        (XMLUtility.getFirstChildElementValue
           (root, NDM_NAMESPACE_URI, "sourceNodeID"));
    int tonodeid =
      Integer.parseInt
        (XMLUtility.getFirstChildElementValue
           (root, NDM_NAMESPACE_URI, "targetNodeID"));

    CachedNetworkIO cachedNetworkIO =
      LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName, null); 

    NetworkAnalyst analyst =
      LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);

    boolean reachable = analyst.isReachable(fromnodeid, tonodeid,
                                            MIN_LINK_LEVEL, null);
    
    Document doc = docBuilder.newDocument();
    Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
    addNetworkNameElement(doc, root1, networkName);
    Element isReachResponse = addResponseElement(doc, root1, "isReachable");
    Element reachable1 = doc.createElementNS(NDM_NAMESPACE_URI, "reachable");
    isReachResponse.appendChild(reachable1);
    reachable1.appendChild(doc.createTextNode(String.valueOf(reachable)));
    return root1;
  }


  private PointOnNet 
    parsePointOnNetElement(Element pointOnNetElem) {

    // A point is either a node or a position on a link. nodeID wins when it has any text.
    // Otherwise linkID and percentage must both be non-blank, and if either is missing the method
    // returns null instead of throwing.
    PointOnNet current = null;

    String value = XMLUtility.getFirstChildElementValue
                       (pointOnNetElem, NDM_NAMESPACE_URI, "nodeID");

    // nodeID is checked by length without trimming, so a value made only of spaces is not treated
    // as empty and goes to Long.parseLong.
    if (value == null || value.length() <= 0) {

      value = XMLUtility.getFirstChildElementValue
                  (pointOnNetElem, NDM_NAMESPACE_URI,"linkID");
      if (value == null || value.trim().length() == 0) {
        return null;
      }

      // For example, linkID 5001 with percentage 0.25 gives new PointOnNet(5001, 0.25). A
      // non-numeric value throws NumberFormatException, which the analysis handlers wrap in
      // LODNetworkException.
      long linkID = Long.parseLong(value);

      value = XMLUtility.getFirstChildElementValue
                  (pointOnNetElem, NDM_NAMESPACE_URI, "percentage");
      if (value == null || value.trim().length() == 0) {
        return null;
      }
          
      double percentage = Double.parseDouble(value);
      current = new PointOnNet(linkID, percentage);
    } else {
      current = new PointOnNet(Long.parseLong(value));
    }
        
    return current;
  }

  /**
   * Each lookup helper below returns the first child with the given name in NDM_NAMESPACE_URI.
   * These parameter elements nest: saveSubPath and pathRequestParameter sit inside
   * subPathRequestParameter, and the link and node parameters sit inside their plural containers.
   */
  private Element getSaveSubPathElement(Element subPathParamElem) {
    return XMLUtility.getFirstChildElement
      (subPathParamElem, NDM_NAMESPACE_URI, "saveSubPath");
  }

  
  private Element getSubPathParamElement(Element root) {
    return XMLUtility.getFirstChildElement
      (root, NDM_NAMESPACE_URI, "subPathRequestParameter");
  }

  
  /**
   * TSP requests wrap both subPathRequestParameter and the tspOrder flag in
   * tspPathRequestParameter.
   */
  private Element getTspPathParamElement(Element root) {
    return XMLUtility.getFirstChildElement
      (root, NDM_NAMESPACE_URI, "tspPathRequestParameter");
  }

  
  private Element getPathParamElement(Element root) {
    return XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,"pathRequestParameter");
  }

  private Element getLinksParamElement(Element root) {
    return XMLUtility.getFirstChildElement
      (root, NDM_NAMESPACE_URI, "linksRequestParameter");
  }

  private Element getLinkParamElement(Element root) {
    return XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI, "linkRequestParameter");
  }

  private Element getNodesParamElement(Element root) {
    return XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI, "nodesRequestParameter");
  }

  private Element getNodeParamElement(Element root) {
    return XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI, "nodeRequestParameter");
  }

  private Element shortestPath(Connection conn, String networkName,
                               String modelName, Element root)
    throws LODNetworkException{
    // Runs one shortest-path search between the parsed start and end points and writes at most one
    // subPathResponse. Every failure is logged and rethrown as LODNetworkException.
    try {
      Element subPathParamElem ;

      String trueVal = "true";
      String tmpVal = null;
      Element saveSubPathElem = null;
      //extracting subpath parameters
      subPathParamElem = getSubPathParamElement(root);
      saveSubPathElem = getSaveSubPathElement(subPathParamElem);
      //Checking whether the result is nil
      boolean subPathParmNull = null != subPathParamElem && null!=(tmpVal = subPathParamElem.
                                       getAttributeNS(XSI_NAMESPACE_URI,
                                                      "nil")) &&
        0==trueVal.compareToIgnoreCase(tmpVal.trim());
      
      //extracting the start points
      Element[] startPointElems=
        XMLUtility.getChildElements(root, NDM_NAMESPACE_URI,
                                    "startPoint");

      PointOnNet startPoints[] = new PointOnNet[startPointElems.length];
      for(int i=0;i<startPoints.length;i++){
        startPoints[i] = parsePointOnNetElement(startPointElems[i]);
      }

      Element[] endPointElems=
        XMLUtility.getChildElements(root, NDM_NAMESPACE_URI,"endPoint");

      PointOnNet endPoints[] = new PointOnNet[endPointElems.length];
      for(int i=0;i<endPoints.length;i++){
        endPoints[i]=parsePointOnNetElement(endPointElems[i]);
      }

      CachedNetworkIO cachedNetworkIO = 
        LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName, null);
      
      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);

      LODNetworkConstraint constraint = null;

      Element constraintElem = null;

      if(null == (constraintElem = XMLUtility.
                  getFirstChildElement(root,
                                       NDM_NAMESPACE_URI,
                                       "constraint"))) { 
        constraint = null;
      } else {
        constraint = (LODNetworkConstraint)
          XMLUtility.parseJavaObject(constraintElem);
        constraint.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
      }

      LogicalSubPath path = null;
      Element algoElem = null;

      // Without a shortestPathAlgorithm element, the built-in Dijkstra search runs at
      // searchLinkLevel, which defaults to MIN_LINK_LEVEL. With that element, its class is
      // instantiated, bound to the analyst and configured, and searchLinkLevel is not read.
      if(null == (algoElem = XMLUtility.
                  getFirstChildElement(root,
                                       NDM_NAMESPACE_URI,
                                       "shortestPathAlgorithm"))) { 
        int searchLinkLevel = MIN_LINK_LEVEL;
        //searchLinkLevel extraction
        String searchLinkLevelAttr =
          XMLUtility.getFirstChildElementValue
          (root, NDM_NAMESPACE_URI, "searchLinkLevel");
        
        if (null != searchLinkLevelAttr) {
          searchLinkLevel =
            Integer.parseInt(searchLinkLevelAttr.trim());
        }
        path = analyst.shortestPathDijkstra(startPoints, endPoints,
                                            searchLinkLevel, constraint);
      } else {
        ShortestPath algo = (ShortestPath)
          XMLUtility.parseJavaObject(algoElem);
        algo.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(algo, algoElem);
        path = analyst.shortestPath(startPoints, endPoints,
                                    constraint, algo);
      }

      Document doc = docBuilder.newDocument();
      Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
      addNetworkNameElement(doc, root1, networkName);

      Element shortestPathElem =addResponseElement(doc, root1, "shortestPath");
      
      // Nil rules match the other subpath analyses: no path, no subPathRequestParameter, or one
      // marked nil.
      if(path ==null || subPathParamElem == null || true == subPathParmNull)
        shortestPathElem.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
      else{
      
      //test geometry
        boolean w_geom = false;
        if(null != (tmpVal = XMLUtility.getFirstChildElementValue
                      (subPathParamElem, NDM_NAMESPACE_URI, "geometry")) &&
           0 == trueVal.compareToIgnoreCase(tmpVal.trim())) {
        w_geom = true;
      }
        // When geometry is requested, the logical subpath is replaced by a spatial one. If
        // readSpatialSubPath returns null the logical path is kept, and addSubPathElement later
        // writes a nil geometry.
        if (true == w_geom) {//With geometry
          //making path spatial
          SpatialSubPath sSubPath =
            cachedNetworkIO.readSpatialSubPath(path);
          if (sSubPath != null) {
            path = sSubPath;
          }
        }
        
        // The pathRequestParameter nested in subPathRequestParameter drives the heavy-path read.
        // It uses the reference path of the subpath chosen above, so getLogicalHeavyPaths picks
        // the spatial reader when that path is a SpatialPath.
        Element pathParms = getPathParamElement(subPathParamElem);
        LogicalHeavyPath pth = null;
        if(null != pathParms)
          pth = getLogicalHeavyPath(pathParms, cachedNetworkIO,
                                    path.getReferencePath());
        
        // Saving runs before the response is built so that the result can be reported in
        // subPathSaved. A failed save is logged inside saveSubPath and only sets the flag to
        // false.
        boolean saved = false;
        //if saving of the path files is required
        if (null != saveSubPathElem) {
          saved = saveSubPath(saveSubPathElem, cachedNetworkIO,
                              path);
        }
        addSubPathElement(doc, shortestPathElem, path,
                          pth, saved, subPathParamElem, saveSubPathElem);
      }  
      return root1;
    }catch(Exception ex){
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
  
  }
  
  /**
   * Performs tsp analysis on a given network model.
   * 
   * @param conn connection to the database where network is stored
   * @param root root document node that contains the settings
   * @return the response parsed xml document
   */
  private Element tsp(Connection conn, String networkName,
                      String modelName, Element root)
    throws LODNetworkException {
    // subPathRequestParameter is taken from inside tspPathRequestParameter, not from the tsp
    // element itself. Every failure in this method is logged and rethrown wrapped.
    try {
      Element subPathParamElem ;

      String trueVal = "true";
      String tmpVal = null;
      Element saveSubPathElem = null;
      //extracting subpath parameters
      Element tspParamElem=getTspPathParamElement(root);
      subPathParamElem = getSubPathParamElement(tspParamElem);
      saveSubPathElem = getSaveSubPathElement(subPathParamElem);
      //Checking whether the result is nil
      boolean subPathParmNull = null != subPathParamElem && null!=(tmpVal = subPathParamElem.
                                       getAttributeNS(XSI_NAMESPACE_URI,
                                                      "nil")) &&
        0==trueVal.compareToIgnoreCase(tmpVal.trim());
      

      //extracting the points
      Element[] tspPointElems = XMLUtility.
        getChildElements(root, NDM_NAMESPACE_URI,"tspPoint");
      
      // The tspPoint elements are read in document order. Each becomes a row holding one
      // PointOnNet in the two-dimensional array that tsp.tspPath takes.
      PointOnNet[][] tspPoints = new PointOnNet[tspPointElems.length][1];
      for (int i=0; i < tspPoints.length; i++) {
        tspPoints[i][0] = parsePointOnNetElement(tspPointElems[i]);
      }

      CachedNetworkIO cachedNetworkIO = 
        LODNetworkManager.getCachedNetworkIO(conn, networkName, modelName, null);
      
      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);

      // A missing or unrecognized tourFlag gives TSP.TourFlag.CLOSED.
      TSP.TourFlag flag = convertTspTourFlag(XMLUtility.
                                             getFirstChildElementValue(root,
                                                                       NDM_NAMESPACE_URI,
                                                                       "tourFlag"));

      LODNetworkConstraint constraint = null;

      Element constraintElem = 
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "constraint");
      
      if (null != constraintElem) {
        constraint =
          (LODNetworkConstraint)XMLUtility.parseJavaObject(constraintElem);
        constraint.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
      }
    
      // tspConstraint is a second, TSP-specific pluggable object, built and configured the same
      // way as the link constraint.
      TspConstraint tspConstraint = null;
      Element tspConstraintElem = 
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "tspConstraint");
      
      if (null != tspConstraintElem) {
        tspConstraint =
          (TspConstraint)XMLUtility.parseJavaObject(tspConstraintElem);
        tspConstraint.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(tspConstraint, tspConstraintElem);
      }

      TSP tsp = null;
      Element algoElem = null;

      // Without a tspAlgorithm element, the default chain is assembled from the analyst's own cost
      // calculators and network explorer. A Dijkstra limited to MIN_LINK_LEVEL feeds
      // DefaultPairwiseShortestPaths, whose pairwise costs feed TspOp2, which also receives that
      // Dijkstra.
      if (null == (algoElem = XMLUtility.
                   getFirstChildElement(root,
                                        NDM_NAMESPACE_URI,
                                        "tspAlgorithm"))) { 

        //Default algorithm: Dijkstra based pairwise costs with 2-opt operator
        LinkCostCalculator[] lCostCalc = analyst.getLinkCostCalculators();
        NodeCostCalculator[] nCostCalc = analyst.getNodeCostCalculators();
        DummyLinkLevelSelector lLevelSelector = new DummyLinkLevelSelector(MIN_LINK_LEVEL);
        NetworkExplorer explorer =  analyst.getNetworkExplorer();
        Dijkstra sp = 
          new Dijkstra(explorer, lCostCalc, nCostCalc, lLevelSelector);
        DefaultPairwiseCostCalculator pc = 
          new DefaultPairwiseCostCalculator(new DefaultPairwiseShortestPaths(sp));
        tsp = new TspOp2(pc, sp);
      } else {
        tsp = (TSP)XMLUtility.parseJavaObject(algoElem);
        tsp.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(tsp, algoElem);
      }

      TspPath tspPath = tsp.tspPath(tspPoints,
                                    flag,
                                    constraint,
                                    tspConstraint);

      // The legs of the tour come back as subpaths. The visiting order and the costs are read
      // separately from tspPath below.
      LogicalSubPath [] res = tspPath.getPaths();

      Document doc = docBuilder.newDocument();
      Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
      addNetworkNameElement(doc, root1, networkName);

      Element tspElem = addResponseElement(doc, root1, "tsp");
      Element tspPathResponseElem = addResponseElement(doc, tspElem,
                                                       "tspPathResponse");

      // tspOrder is written only when tspPathRequestParameter sets tspOrder to true; the costs are
      // written in every case.
      if (null != (tmpVal =
            XMLUtility.getFirstChildElementValue (tspParamElem,
                                                  NDM_NAMESPACE_URI,
                                                  "tspOrder")) &&
          0 == trueVal.compareToIgnoreCase(tmpVal.trim())) {
        addTspOrder(doc, tspPathResponseElem, tspPath.getTspOrder());
      }
      
      addTspCosts(doc, tspPathResponseElem,
                  tspPath.getCosts());
      
      // Unlike the other subpath analyses, an empty result here leaves tspPathResponse without
      // subpaths instead of marking it nil, so the order and costs above stay in place.
      if(res != null && res.length != 0 && subPathParamElem != null && 
         false == subPathParmNull) {
        addSubPathElements(subPathParamElem, saveSubPathElem, res,
                           cachedNetworkIO, doc, tspPathResponseElem);
      }
      
      return root1;
    }catch(Exception ex){
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
  
  }

  /**
   * Matches the four open variants ignoring case; "open_fixed_start" gives OPEN_FIXED_START.
   * Anything else becomes CLOSED, including null, since equalsIgnoreCase(null) returns false.
   */
  private static TSP.TourFlag convertTspTourFlag(String tourFlag) {
    if ("OPEN".equalsIgnoreCase(tourFlag)) {
      return TSP.TourFlag.OPEN;
    } else if ("OPEN_FIXED_START".equalsIgnoreCase(tourFlag)) {
      return TSP.TourFlag.OPEN_FIXED_START;
    } else if ("OPEN_FIXED_END".equalsIgnoreCase(tourFlag)) {
      return TSP.TourFlag.OPEN_FIXED_END;
    } else if ("OPEN_FIXED_START_END".equalsIgnoreCase(tourFlag)) {
      return TSP.TourFlag.OPEN_FIXED_START_END;
    } else {
      return TSP.TourFlag.CLOSED;
    }
  }

  
  /**
   * Prepares a batch of subpaths for output in three steps: an optional swap to spatial subpaths,
   * the heavy-path read, and saving. It then hands everything to the overload that builds the
   * document.
   */
  private void addSubPathElements(Element subPathParamElem,
                                  Element saveSubPathElem, LogicalSubPath[] res,
                                  NetworkIO net, Document doc,
                                  Element parentElem)
    throws LODNetworkException {

    //getting the required paths
    boolean w_geom = false;
    String trueVal = "true";
    String tmpVal = null;

    //checking for the output geometry
    if(null != (tmpVal = XMLUtility.getFirstChildElementValue
                  (subPathParamElem, NDM_NAMESPACE_URI, "geometry")) &&
       0 == trueVal.compareToIgnoreCase(tmpVal.trim())) {
      w_geom = true;
    }

    if (true == w_geom) {//Geometry required
      // Spatial versions replace entries of res in place, so the caller's array holds the spatial
      // subpaths afterwards. A null spatial entry keeps the logical one at that index.
      SpatialSubPath [] sPath = net.readSpatialSubPaths(res);
      
      for (int i=0; i < res.length; i++) {
        if(sPath[i] != null){
          res[i] = sPath[i];
        }
      }
    }
    
    LogicalHeavyPath[] pth = null;
    // Heavy paths are read for the reference paths only when a pathRequestParameter exists under
    // subPathRequestParameter; otherwise pth stays null.
    Element pathParmsElem = getPathParamElement(subPathParamElem);
    if (null != pathParmsElem) {
      LogicalPath[] paths = new LogicalPath[res.length];
      for (int i=0; i < res.length; i++) {
        paths[i] = res[i].getReferencePath();
      }
      pth = getLogicalHeavyPaths(pathParmsElem, net, paths);
    }
    
    // saved stays all false when there is no saveSubPath element. Otherwise each subpath is saved
    // and committed on its own, so a later failure does not undo earlier saves.
    boolean[] saved = new boolean[res.length];
    if(null != saveSubPathElem){
      for(int i=0;i<res.length;i++){
        saved[i]=saveSubPath(saveSubPathElem,net,res[i]);
      }
    }
    
    addSubPathElements(doc, parentElem, res, pth, saved,
                       subPathParamElem, saveSubPathElem);
    return;
  }

  private boolean saveSubPath(Element saveSubPathParam, NetworkIO net,
                                     LogicalSubPath res) {
    // Writes the subpath's reference path first, because writeSubPath needs the resulting pathID.
    // The subpath is written next, then both are committed together.
    long pathID = 0, subPathID = 0;
    boolean saved = false;
    try {
      Element savePathElem=XMLUtility.
        getFirstChildElement(saveSubPathParam, NDM_NAMESPACE_URI, "savePath");
      
      String nameAttr = null, typeAttr=null, tmpStr=null;
      // savePath supplies the name, type and an optional fixed id for the path. Without an id the
      // store returns a new one. Without a savePath element the path is written with null name and
      // type.
      if(null != savePathElem) {
        nameAttr = XMLUtility.getFirstChildElementValue
          (savePathElem,NDM_NAMESPACE_URI,"name");
        
        typeAttr = XMLUtility.getFirstChildElementValue
          (savePathElem,NDM_NAMESPACE_URI,"type");
        
        if(null != (tmpStr=XMLUtility.getFirstChildElementValue
                      (savePathElem,NDM_NAMESPACE_URI,"id"))) {
          pathID = Long.parseLong(tmpStr);
          net.writePath(res.getReferencePath(), pathID, nameAttr, typeAttr);
        } else {
          pathID = net.writePath(res.getReferencePath(), nameAttr, typeAttr);
        }
      } else {
        pathID = net.writePath(res.getReferencePath(), null, null);
      }

      nameAttr = XMLUtility.getFirstChildElementValue
        (saveSubPathParam,NDM_NAMESPACE_URI,"name");
      typeAttr = XMLUtility.getFirstChildElementValue
        (saveSubPathParam,NDM_NAMESPACE_URI,"type");
      
      // The subpath's own name, type and optional id are read from the saveSubPath element itself,
      // not from savePath.
      if(null != (tmpStr= XMLUtility.getFirstChildElementValue
                    (saveSubPathParam,NDM_NAMESPACE_URI,"id"))) {
        subPathID = Long.parseLong(tmpStr);
        net.writeSubPath(res,subPathID,pathID,nameAttr,typeAttr);
      } else {
        net.writeSubPath(res, pathID, nameAttr, typeAttr);
      }
      net.commit();
      saved = true;
    } catch (Exception e) {
      // On any failure the work is rolled back, errors from the rollback itself are ignored, and
      // false is returned. Nothing is thrown to the caller.
      logger.error(e);      
      try {
        net.rollback();
      } catch (Exception e1) {}
      saved = false;
    }
    return saved;
  }

  private LogicalHeavyPath[]
    getLogicalHeavyPaths(Element pathParamElem, NetworkIO net,
                         LogicalPath[] paths)
    throws LODNetworkException {

    // A null or empty array leaves nothing to read, so the result is null.
    if (paths == null || paths.length == 0) {
      return null;
    }
    
    LogicalHeavyPath[] pth = null;
    // linksRequestParameter takes precedence. When it exists, the method returns after checking
    // it, even with a null result, and nodesRequestParameter is not looked at. A heavy path is
    // read only when the chosen container holds its single link or node request parameter.
    Element linksParmsElem = getLinksParamElement(pathParamElem);
    if (linksParmsElem != null) {
      Element linkParmsElem = getLinkParamElement(linksParmsElem);

      if (linkParmsElem != null) {
        // The spatial or logical reader is chosen from the first path alone and then applied to
        // the whole array.
        if (paths[0] instanceof SpatialPath) {
          pth = net.readSpatialHeavyPaths(paths, null);
        } else {
          pth = net.readLogicalHeavyPaths(paths, null);
        }
      }
      return pth;
    }

    Element nodesParmsElem = getNodesParamElement(pathParamElem);
    if (nodesParmsElem != null) {
      Element nodeParamElem = getNodeParamElement(nodesParmsElem);
      if (nodeParamElem != null) {
        if (paths[0] instanceof SpatialPath) {
          pth = net.readSpatialHeavyPaths(paths, null);
        } else {
          pth = net.readLogicalHeavyPaths(paths, null);
        }
      }
    }
    return pth;
  }
  
  /**
   * Wraps a single path for getLogicalHeavyPaths. It returns the first heavy path, or null when
   * the path is null or no heavy path was read.
   */
  private LogicalHeavyPath getLogicalHeavyPath(Element pathParamElem,
                                        NetworkIO net, LogicalPath path)
    throws LODNetworkException {
    if(path == null)
      return null;
    LogicalHeavyPath[] arr = getLogicalHeavyPaths(pathParamElem,
                                           net, new LogicalPath[]{path});
    return (arr != null)? arr[0] : null;
  }

  /*Analysis Response helpers*/

  private Element addAnalysisResponseDocumentRoot(Document doc, Node parent) {
    // Appends the networkAnalysisResponse root to parent, which callers pass as the document
    // itself. A DOM document holds only one document element, so this must be called once per new
    // document and before any other content is added.
    Element root =
      doc.createElementNS(NDM_NAMESPACE_URI, "networkAnalysisResponse");
    parent.appendChild(root);
    root.setAttribute("xmlns:xsi", XSI_NAMESPACE_URI);

    //Adding the gml namespace attribute
    root.setAttribute("xmlns:gml", GML_NAMESPACE_URI);

    return root;
  }

  private Element addInfoResponseDocumentRoot(Document doc, Node parent) {
    // Same as the analysis root but named networkInfoResponse; the single-item readers use it.
    Element root =
      doc.createElementNS(NDM_NAMESPACE_URI, "networkInfoResponse");
    parent.appendChild(root);
    root.setAttribute("xmlns:xsi", XSI_NAMESPACE_URI);

    //Adding the gml namespace attribute
    root.setAttribute("xmlns:gml", GML_NAMESPACE_URI);

    return root;
  }

  private Element addNetworkNameElement(Document doc, Node parent,
                                        String networkName) {
    Element networkNameElem =
      doc.createElementNS(NDM_NAMESPACE_URI, "networkName");
    Text networkNameText = doc.createTextNode(networkName);

    networkNameElem.appendChild(networkNameText);
    parent.appendChild(networkNameElem);
    return networkNameElem;
  }

  /**
   * Creates an element in the NDM namespace, appends it to parent and returns it, so callers can
   * add children or an xsi:nil attribute to it.
   */
  private Element addResponseElement(Document doc, Node parent, String name) {
    Element elem = doc.createElementNS(NDM_NAMESPACE_URI, name);
    parent.appendChild(elem);
    return elem;
  }

  private void addStatisticsElement(Document doc, Node parent,
                                    Object statobject, Element statElem)
    throws LODNetworkException{
    try {
      boolean w_mx_linkid,
        w_max_nodeid,
        w_max_pathid,
        w_no_nodes,
        w_no_links,
        w_no_paths,
        w_part,
        w_levels;
      
      String trueVal = "true";
      String tmpVal = null;

      // Each statistics flag is on only when its element's trimmed text equals "true" ignoring
      // case.
      w_mx_linkid = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                (statElem, NDM_NAMESPACE_URI, "maxLinkID")) &&
                     0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_max_nodeid = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                 (statElem, NDM_NAMESPACE_URI, "maxNodeID")) &&
                      0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_max_pathid = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                 (statElem, NDM_NAMESPACE_URI, "maxPathID")) &&
                      0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_no_nodes = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                               (statElem, NDM_NAMESPACE_URI, "noOfNodes")) &&
                    0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_no_links = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                               (statElem, NDM_NAMESPACE_URI, "noOfLinks")) &&
                    0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_no_paths = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                               (statElem, NDM_NAMESPACE_URI, "noOfPaths")) &&
                    0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_part = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (statElem, NDM_NAMESPACE_URI, "noOfPartitions")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_levels = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                             (statElem, NDM_NAMESPACE_URI, "noOfLinkLevels")) &&
                  0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      // the requested elements are emitted with empty values
      Element linkResp = doc.createElementNS(NDM_NAMESPACE_URI,"linkResponse");
      // The requested statistics are grouped under one linkResponse child of parent.
      parent.appendChild(linkResp);
      Node linkParent = linkResp;      
      Element temp = null;
      
      if (w_mx_linkid) {
        temp = doc.createElementNS(NDM_NAMESPACE_URI,"maxLinkID");
        temp.appendChild
          (doc.createTextNode
               (""));
        linkParent.appendChild(temp);
      }

      if(w_max_nodeid) {
        temp = doc.createElementNS(NDM_NAMESPACE_URI,"maxNodeID");
        temp.appendChild
          (doc.createTextNode
             (""));
        linkParent.appendChild(temp);
      }

      if (w_max_pathid) {
        temp = doc.createElementNS(NDM_NAMESPACE_URI,"maxPathID");
        temp.appendChild
          (doc.createTextNode
             (""));
        linkParent.appendChild(temp);
      }

      if (w_no_nodes) {
        temp = doc.createElementNS(NDM_NAMESPACE_URI,"noOfNodes");
        temp.appendChild
          (doc.createTextNode
             (""));
        linkParent.appendChild(temp);
      }

      if (w_no_links) {
        temp = doc.createElementNS(NDM_NAMESPACE_URI,"noOfLinks");
        temp.appendChild
          (doc.createTextNode
             (""));
        linkParent.appendChild(temp);
      }

      if (w_no_paths) {
        temp = doc.createElementNS(NDM_NAMESPACE_URI,"noOfPaths");
        temp.appendChild
          (doc.createTextNode
             (""));
        linkParent.appendChild(temp);
      }

      if (w_part) {
        temp = doc.createElementNS(NDM_NAMESPACE_URI,"noOfPartitions");
        temp.appendChild
          (doc.createTextNode
             (""));
        linkParent.appendChild(temp);
      }

      if (w_levels) {
        temp = doc.createElementNS(NDM_NAMESPACE_URI,"noOfLinkLevels");
        temp.appendChild
          (doc.createTextNode
             (""));
        linkParent.appendChild(temp);
      }
    } catch (Exception ex) {
      throw new LODNetworkException(ex);
    }
  }

  private void addNodeElement(Document doc, Node parent, LogicalNode node,
                              Element nodeParm)
    throws LODNetworkException {
    try {
      boolean w_name,
        w_type,
        w_cost,
        w_active,
        w_max_lnklvl,
        w_hier_lvl,
        w_pnode_id,
        w_part_id,
        w_compnt_id,
        w_gem_id,
        w_measure,
        w_geom;

      String trueVal = "true";
      String tmpVal = null;
      
      // The node flags follow the same rule as elsewhere: the element is present and its trimmed
      // text equals "true" ignoring case.
      w_name = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (nodeParm, NDM_NAMESPACE_URI, "name")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_type = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (nodeParm, NDM_NAMESPACE_URI, "type")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_cost = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (nodeParm, NDM_NAMESPACE_URI, "cost")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_active = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                             (nodeParm, NDM_NAMESPACE_URI, "isActive")) &&
                  0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_max_lnklvl = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                 (nodeParm, NDM_NAMESPACE_URI, "maxLinkLevel")) &&
                      0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_hier_lvl = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                               (nodeParm, NDM_NAMESPACE_URI, "hierarchyLevel")) &&
                    0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_pnode_id = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                               (nodeParm, NDM_NAMESPACE_URI, "parentNodeID")) &&
                    0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_part_id = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                              (nodeParm, NDM_NAMESPACE_URI, "partitionID")) &&
                   0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_compnt_id = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                (nodeParm, NDM_NAMESPACE_URI, "componentID")) &&
                     0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_gem_id = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                             (nodeParm, NDM_NAMESPACE_URI, "geomID")) &&
                  0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_measure = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                              (nodeParm, NDM_NAMESPACE_URI, "measure")) &&
                   0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_geom = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (nodeParm, NDM_NAMESPACE_URI, "geometry")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      
      
      //Adding the node response element
      Element nodeResponse = doc.createElementNS(NDM_NAMESPACE_URI, "nodeResponse");
      // The output order is id, which is written in every case, then cost, isActive, maxLinkLevel
      // and geometry, each only when its flag is set.
      parent.appendChild(nodeResponse);
      
      Node resParent = nodeResponse;
      
      /*ID always required*/
      Element current =   doc.createElementNS(NDM_NAMESPACE_URI, "id");
      current.appendChild
        (doc.createTextNode(String.valueOf(node.getId())));
      resParent.appendChild(current);
      
      if (w_cost) {
        current = doc.createElementNS(NDM_NAMESPACE_URI, "cost");
        current.appendChild
          (doc.createTextNode(String.valueOf(node.getCost())));
        resParent.appendChild(current);        
      }
      
      if (w_active) {
        current = doc.createElementNS(NDM_NAMESPACE_URI, "isActive");
        current.appendChild
          (doc.createTextNode(String.valueOf(node.isActive())));
        resParent.appendChild(current);
      }

      if (w_max_lnklvl) {
        current = doc.createElementNS(NDM_NAMESPACE_URI, "maxLinkLevel");
        current.appendChild
          (doc.createTextNode(String.valueOf(node.getMaxLinkLevel())));
        resParent.appendChild(current);
      }
          
      // A requested geometry always produces a geometry element. It holds GML for a SpatialNode
      // that has a geometry and is marked nil otherwise, for example for a node read without
      // geometry.
      if (w_geom) {
        Element geomParent =
          doc.createElementNS(NDM_NAMESPACE_URI,"geometry");
        resParent.appendChild(geomParent);
        //adding geometry
        JGeometry geom;
        
        if (node instanceof SpatialNode && 
            (geom = ((SpatialNode)node).getGeometry()) != null) {
          addGeometry(doc, geomParent, geom);
        } else {
          geomParent.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
        }
      }

    } catch (Exception ex) {
      throw new LODNetworkException(ex);
    }
  }

  private void addLinkElement(Document doc, Node parent, LogicalLink link,
                              Element linkParm)
    throws LODNetworkException {
    try {
      boolean w_name,
        w_type,
        w_cost,
        w_active,
        w_bi_dir,
        w_str_node_id,
        w_end_node_id,
        w_lnk_lvl,
        w_prnt_id,
        w_node_ids,
        w_geom_id,
        w_str_measure,
        w_end_measure,
        w_geom;

      String trueVal = "true";
      String tmpVal = null;

      // The link flags are read from linkRequestParameter with the same trimmed, case-insensitive
      // "true" test.
      w_name = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (linkParm, NDM_NAMESPACE_URI, "name")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_type = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (linkParm, NDM_NAMESPACE_URI, "type")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_cost = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (linkParm, NDM_NAMESPACE_URI, "cost")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_active = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                             (linkParm, NDM_NAMESPACE_URI, "isActive")) &&
                  0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_bi_dir = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                             (linkParm, NDM_NAMESPACE_URI, "isBidirected")) &&
                  0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_str_node_id = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                  (linkParm, NDM_NAMESPACE_URI, "startNodeID")) &&
                       0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_end_node_id = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                  (linkParm, NDM_NAMESPACE_URI, "endNodeID")) &&
                       0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_lnk_lvl = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                              (linkParm, NDM_NAMESPACE_URI, "linkLevel")) &&
                   0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_prnt_id = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                              (linkParm, NDM_NAMESPACE_URI, "parentLinkID")) &&
                   0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_node_ids = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                               (linkParm, NDM_NAMESPACE_URI, "nodeIDs")) &&
                    0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_geom_id = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                              (linkParm, NDM_NAMESPACE_URI, "geomID")) &&
                   0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_str_measure = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                  (linkParm, NDM_NAMESPACE_URI, "startMeasure")) &&
                       0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_end_measure = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                  (linkParm, NDM_NAMESPACE_URI, "endMeasure")) &&
                       0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      w_geom = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (linkParm, NDM_NAMESPACE_URI, "geometry")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      
      //Adding the links response
      Element linkResponse =doc.createElementNS(NDM_NAMESPACE_URI,"linkResponse");
      // The output order is id, the optional cost, isActive and isBidirected, then startNodeID and
      // endNodeID whatever their flags say, then the optional linkLevel and geometry.
      parent.appendChild(linkResponse);
      
      Node lnkParent = linkResponse;
      
      /*ID always required*/
      Element current =   doc.createElementNS(NDM_NAMESPACE_URI, "id");
      current.appendChild(doc.createTextNode(String.valueOf(link.getId())));
      lnkParent.appendChild(current);
      
      if (w_cost) {
        current = doc.createElementNS(NDM_NAMESPACE_URI, "cost");
        current.appendChild
          (doc.createTextNode(String.valueOf(link.getCost())));
        lnkParent.appendChild(current);
      }
      
      if (w_active) {
        current = doc.createElementNS(NDM_NAMESPACE_URI, "isActive");
        current.appendChild
          (doc.createTextNode(String.valueOf(link.isActive())));
        lnkParent.appendChild(current);
      }
      
      if (w_bi_dir) {
        current = doc.createElementNS(NDM_NAMESPACE_URI, "isBidirected");
        current.appendChild
          (doc.createTextNode(String.valueOf(link.isBidirected())));
        lnkParent.appendChild(current);
      }
      
      //start and end node IDs are always written
      current = doc.createElementNS(NDM_NAMESPACE_URI, "startNodeID");
      current.appendChild
        (doc.createTextNode(String.valueOf(link.getStartNodeId())));
      lnkParent.appendChild(current);

      current = doc.createElementNS(NDM_NAMESPACE_URI, "endNodeID");
      current.appendChild
        (doc.createTextNode(String.valueOf(link.getEndNodeId())));
      lnkParent.appendChild(current);

      if (w_lnk_lvl) {
        current = doc.createElementNS(NDM_NAMESPACE_URI, "linkLevel");
        current.appendChild
          (doc.createTextNode(String.valueOf(link.getLevel())));
        lnkParent.appendChild(current);
      }
      
      // Same nil rule as for nodes: the geometry element appears whenever it is requested and is
      // marked nil unless the link is a SpatialLink with a geometry.
      if (w_geom) {
        Element currParent =
          doc.createElementNS(NDM_NAMESPACE_URI,"geometry");
        lnkParent.appendChild(currParent);
        JGeometry geom;
        
        if (link instanceof SpatialLink && 
            (geom = ((SpatialLink)link).getGeometry()) != null) {
          addGeometry(doc, currParent, geom);
        } else {
          currParent.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
        }
      }
    } catch (Exception ex) {
      throw new LODNetworkException(ex);
    }
  }
  
  private void addSubPathElements(Document doc, Element parent,
                                  LogicalSubPath[] respArr,
                                  LogicalHeavyPath[] heavypathArr,
                                  boolean[] savedArr,
                                  Element subPathParams,
                                  Element saveSubPathParam)
    throws LODNetworkException {
    
    // An empty or null batch marks parent nil and writes nothing.
    if(respArr == null || respArr.length == 0){
      parent.setAttributeNS(XSI_NAMESPACE_URI, "nil","true");
      return;
    }
    
    try{
      for(int i = 0;i < respArr.length;i++){
        // savedArr is indexed like respArr, so it must be at least as long. Heavy paths are
        // optional; a null or shorter array gives null for the missing entries.
        if(null != heavypathArr && heavypathArr.length > i)
          addSubPathElement(doc, parent, respArr[i], heavypathArr[i],
                            savedArr[i], subPathParams, saveSubPathParam);
        else
          addSubPathElement(doc, parent, respArr[i], null, savedArr[i],
                            subPathParams, saveSubPathParam);
      }
    }catch(Exception ex){
      throw new LODNetworkException(ex);
    }
  }

  private void addSubPathElement(Document doc, Element parent, LogicalSubPath subpath,
                                 LogicalHeavyPath heavypath, boolean saved,
                                 Element subpathParm, Element saveSubPathParm)
    throws LODNetworkException {
    
    // A null subpath marks the parent element nil, not a child element of its own.
    if (subpath == null) {
      parent.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
      return;
    }
    
    try{
      boolean w_id,
        w_name,
        w_type,
        w_fullPath,
        w_incl_strLinkID,
        w_strPercentage,
        w_endLinkIdx,
        w_endPercentage,
        w_geom,
        w_save;

      String trueVal = "true";
      String tmpVal = null;

      // The subpath flags come from subPathRequestParameter, each on only for a trimmed,
      // case-insensitive "true".
      w_id = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                         (subpathParm, NDM_NAMESPACE_URI, "id")) &&
              0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_name = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (subpathParm, NDM_NAMESPACE_URI, "name")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_type = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (subpathParm, NDM_NAMESPACE_URI, "type")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_fullPath = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                               (subpathParm, NDM_NAMESPACE_URI, "isFullPath")) &&
                    0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_incl_strLinkID = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                     (subpathParm,
                                      NDM_NAMESPACE_URI, 
                                      "startLinkIndex")) &&
                          0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
        
      w_strPercentage = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                    (subpathParm,
                                     NDM_NAMESPACE_URI,
                                     "startPercentage")) &&
                         0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_endLinkIdx = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                 (subpathParm,
                                  NDM_NAMESPACE_URI,
                                  "endLinkIndex")) &&
                      0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_endPercentage = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                    (subpathParm, 
                                     NDM_NAMESPACE_URI, 
                                     "endPercentage")) &&
                         0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_geom = (null != (tmpVal =
                         XMLUtility.getFirstChildElementValue(subpathParm,
                                                              NDM_NAMESPACE_URI,
                                                              "geometry")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      //Adding the first elemnt into the subpath response
      w_save = (saveSubPathParm != null);

      // Only the first value of getCosts() is written as costs.
      Element subpathResponse = doc.createElementNS(NDM_NAMESPACE_URI, "subPathResponse");
      parent.appendChild(subpathResponse);
      
      Element sbPthParent = subpathResponse;
      
      Element current =doc.createElementNS(NDM_NAMESPACE_URI, "costs");
      current.appendChild
        (doc.createTextNode(String.valueOf(subpath.getCosts()[0])));
      sbPthParent.appendChild(current);
      
      if(w_fullPath) {
        current = doc.createElementNS(NDM_NAMESPACE_URI,"isFullPath");
        current.appendChild
          (doc.createTextNode(String.valueOf(subpath.isFullPath())));
        sbPthParent.appendChild(current);
      }
      
      if(w_incl_strLinkID) {
        current = doc.createElementNS(NDM_NAMESPACE_URI,"startLinkIndex");
        current.appendChild(doc.createTextNode
                            (String.valueOf(subpath.getStartLinkIndex())));
        sbPthParent.appendChild(current);
      }
      
      if(w_strPercentage){
        current = doc.createElementNS(NDM_NAMESPACE_URI,"startPercentage");
        current.appendChild
          (doc.createTextNode
           (String.valueOf(subpath.getStartPercentage())));
        sbPthParent.appendChild(current);
      }
      
      if(w_endLinkIdx) {
        current = doc.createElementNS(NDM_NAMESPACE_URI,"endLinkIndex");
        current.appendChild
          (doc.createTextNode(String.valueOf(subpath.getEndLinkIndex())));
        sbPthParent.appendChild(current);
      }
      
      if(w_endPercentage) {
        current = doc.createElementNS(NDM_NAMESPACE_URI,"endPercentage");
        current.appendChild(doc.createTextNode
                            (String.valueOf(subpath.getEndPercentage())));
        sbPthParent.appendChild(current);
      }
      
      if (w_geom) {
        Element currentParent = doc.createElementNS(NDM_NAMESPACE_URI,"geometry");
        sbPthParent.appendChild(currentParent);
        JGeometry geom;
        
        
        if (subpath instanceof SpatialSubPath && 
            (geom = ((SpatialSubPath)subpath).getGeometry()) != null) {
          addGeometry(doc, currentParent, geom);
        } else {
          currentParent.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
        }
      }
      
      // subPathSaved appears whenever a saveSubPath element was sent and holds true or false from
      // the save attempt.
      if(w_save){
        current = doc.createElementNS(NDM_NAMESPACE_URI,"subPathSaved");
        current.appendChild(doc.createTextNode(String.valueOf(saved)));
        sbPthParent.appendChild(current);
      }
      
      /*create the path element for the given path*/
      Element pathParm = getPathParamElement(subpathParm);
      addPathElement(doc, sbPthParent, 
                     subpath.getReferencePath(),
                     heavypath, pathParm);       
    } catch(Exception ex){
      throw new LODNetworkException(ex);
    }
  }
  
  private void addPathElements(Document doc, Element parent,
                              LogicalPath[] respArr,
                              LogicalHeavyPath[] heavypathArr,
                              Element pathParms)
    throws LODNetworkException {
    // Writes one pathResponse per path and pairs heavy paths by index. An empty or null array
    // marks parent nil.
    if(respArr == null || respArr.length == 0){
      parent.setAttributeNS(XSI_NAMESPACE_URI, "nil","true");
      return;
    }
    try {
      for(int i = 0;i < respArr.length;i++){
        if(null != heavypathArr && heavypathArr.length > i)
          addPathElement(doc, parent, respArr[i], heavypathArr[i],pathParms);
        else
          addPathElement(doc, parent, respArr[i], null, pathParms);
      }
    } catch(Exception ex) {
      throw new LODNetworkException(ex);
    }
  }

  private void addPathElement(Document doc, Element parent, LogicalPath path,
                              LogicalHeavyPath heavypath, Element pathParms)
    throws LODNetworkException {

    // pathResponse is appended before the null check, so a null path still leaves a nil
    // pathResponse in the output.
    Element pathResponse = addResponseElement(doc, parent, "pathResponse");
    if(path == null){
      pathResponse.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
      return;
    }
    
    try{
      boolean w_simple,
        w_name,
        w_type,
        w_incl_strNodeID,
        w_incl_endNodeID,
        w_noOfLInks,
        w_geom,
          w_linksResp,
          w_nodesResp,
          w_onlyLinkId,
          w_onlyNodeId;

      String stTmp;
      String trueVal = "true";
      String tmpVal = null;

      w_name = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (pathParms, NDM_NAMESPACE_URI, "name")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_type = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                           (pathParms, NDM_NAMESPACE_URI, "type")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_simple = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                         (pathParms, NDM_NAMESPACE_URI, "isSimple")) &&
              0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_incl_strNodeID = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                     (pathParms,
                                      NDM_NAMESPACE_URI, 
                                      "startNodeID")) &&
                          0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
        
      w_incl_endNodeID = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                     (pathParms,
                                      NDM_NAMESPACE_URI, 
                                      "endNodeID")) &&
                          0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_noOfLInks = (null != (tmpVal = XMLUtility.getFirstChildElementValue
                                (pathParms,
                                 NDM_NAMESPACE_URI,
                                 "noOfLinks")) &&
                     0 == trueVal.compareToIgnoreCase(tmpVal.trim()));

      w_geom = (null != (tmpVal =
                         XMLUtility.getFirstChildElementValue(pathParms,
                                                              NDM_NAMESPACE_URI,
                                                              "geometry")) &&
                0 == trueVal.compareToIgnoreCase(tmpVal.trim()));
      
      // A linksRequestParameter or nodesRequestParameter element switches on the matching list.
      // Its onlyLinkID or onlyNodeID flag turns that list into a plain IDList.
      Element linksParamElem = getLinksParamElement(pathParms);
      w_linksResp = (null != linksParamElem);
      w_onlyLinkId = false;
      if (w_linksResp) {
          stTmp = XMLUtility.getFirstChildElementValue(linksParamElem,
                                                       NDM_NAMESPACE_URI, "onlyLinkID");
          w_onlyLinkId = (null!=stTmp && 0 == trueVal.compareToIgnoreCase(stTmp.trim()));
      }

      Element nodesParamElem = getNodesParamElement(pathParms);
      w_nodesResp = (null != nodesParamElem);
      w_onlyNodeId = false;
      if (w_nodesResp) {
        stTmp = XMLUtility.getFirstChildElementValue(nodesParamElem,
                                                     NDM_NAMESPACE_URI, "onlyNodeID");
        
       w_onlyNodeId = (null!=stTmp && 0 == trueVal.compareToIgnoreCase(stTmp.trim()));
      }

      long[] linkid = path.getLinkIds();
      long[] nodeid = path.getNodeIds();
      
      Element current = null;

      // costs is written for every non-null path, taken from the first value of getCosts().
      current = doc.createElementNS(NDM_NAMESPACE_URI, "costs");
      current.appendChild(doc.createTextNode
                          (String.valueOf(path.getCosts()[0])));
      pathResponse.appendChild(current);

      if(w_simple) {
        current =   doc.createElementNS(NDM_NAMESPACE_URI, "isSimple");
        current.appendChild
          (doc.createTextNode(String.valueOf(path.isSimple())));
        pathResponse.appendChild(current);
      }
      
      if(w_incl_strNodeID) {
        current =   doc.createElementNS(NDM_NAMESPACE_URI, "startNodeID");
        current.appendChild
          (doc.createTextNode(String.valueOf(path.getStartNodeId())));
        pathResponse.appendChild(current);
      }
        
      if(w_incl_endNodeID) {
        current =   doc.createElementNS(NDM_NAMESPACE_URI, "endNodeID");
        current.appendChild
          (doc.createTextNode(String.valueOf(path.getEndNodeId())));
        pathResponse.appendChild(current);
      }
      
      // noOfLinks is the length of the path's link ID array; a path through 5 links gives 5.
      if(w_noOfLInks){
        current = doc.createElementNS(NDM_NAMESPACE_URI, "noOfLinks");
        current.appendChild(doc.createTextNode
                            (String.valueOf(linkid.length)));
        pathResponse.appendChild(current);
      }

      if(w_geom) {
        Element currentParent = doc.createElementNS(NDM_NAMESPACE_URI,"geometry");
        pathResponse.appendChild(currentParent);
        JGeometry geom;
        
        if (path instanceof SpatialPath &&
            (geom = ((SpatialPath)path).getGeometry()) != null) {
          addGeometry(doc, currentParent, geom);
        } else {
          currentParent.setAttributeNS(XSI_NAMESPACE_URI, "nil", "true");
        }
      }
      
      
      if (w_linksResp){
        Element linksResponse =
          doc.createElementNS(NDM_NAMESPACE_URI, "linksResponse");
        pathResponse.appendChild(linksResponse);
        
        // Full link entries need a heavy path. Without one, and without onlyLinkID, the
        // linksResponse element stays empty.
        if (w_onlyLinkId) {
          //Creating only the links id
          addIdOnlyResponse(doc, linksResponse, linkid);
        } else if (heavypath != null) {
          Element linkParamElem =
            getLinkParamElement(linksParamElem);
          
          LogicalLink[] linkResArr = heavypath.getLinks();
          for (int i=0; i < linkResArr.length; i++) {
            addLinkElement(doc, linksResponse, linkResArr[i], linkParamElem);
          }
        }
      }
      
      if(w_nodesResp){
        Element nodesResp =
          doc.createElementNS(NDM_NAMESPACE_URI,"nodesResponse");
        pathResponse.appendChild(nodesResp);
        // The node list follows the same rule, using the nodeRequestParameter nested in
        // nodesRequestParameter.
        if (w_onlyNodeId) {
          //Creating only node id
          addIdOnlyResponse(doc, nodesResp, nodeid);
        } else if (heavypath != null) {
          Element nodeParamElem =
            getNodeParamElement(nodesParamElem);
          
          LogicalNode[] nodeResArr = heavypath.getNodes();
          for (int i=0; i < nodeResArr.length; i++) {
            addNodeElement(doc, nodesResp, nodeResArr[i], nodeParamElem);
          }
        }
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new LODNetworkException(ex);
    }
  }

  /*Common for all of them*/
  private void addGeometry(Document doc, Node parent, JGeometry geom)
    throws LODNetworkException {
    
    // Converts the geometry to a GML string with GML2, parses it and appends the result. A null
    // string leaves parent with no children and no nil mark.
    String result = null;
    try {
      result = GML2.to_GMLGeometry(geom);
    } catch (Exception ex){
      throw new LODNetworkException(ex);
    }
    if (result == null) {
      return;
    }
    
    parent.appendChild(xmlStringToNode(doc, result));
  }
  
  private Node xmlStringToNode(Document doc, String str)
    throws LODNetworkException {
    logger.debug(str, "XMLNetworkManager", "xmlStringToNode");
    Node ret = null;
    try {
      // The string is parsed into a separate document and deep-copied with importNode, because DOM
      // lets a node join only the document that created it. This parser is created per call with
      // default settings, not taken from docBuilder.
      Element elem =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().
          parse(new InputSource(new StringReader(str))).getDocumentElement();
      ret = doc.importNode(elem, true);
    }
    catch (Exception ex) {
      throw new LODNetworkException(ex);
    }
    return ret;
  }

  private void
  addGeometryOld(Document doc, Node parent, JGeometry geom)
    throws LODNetworkException {
        
        
    final String PTYPE = "gml:Point",
      LINE_TYPE = "gml:LineString",
      POLY_TYPE = "gml:Polygon",
      COORDINATES = "gml:coordinates";

    String type = null;
    
    if (geom.getType() == JGeometry.GTYPE_POINT) { //point
      type = PTYPE;
    } else if (geom.getType() == JGeometry.GTYPE_CURVE) { //line
      type = LINE_TYPE;
    } else if (geom.getType() == JGeometry.GTYPE_CURVE) { //polygon
      type = POLY_TYPE;
    } else {
      throw new LODNetworkException
        ("Attempt to serialize a geometry type that is not supported!!");
    }
    
    StringBuffer coordinateStr = new StringBuffer();
    double[] coordinateVals = geom.getOrdinatesArray();
    int nCount = geom.getDimensions();
    
    // A point stored without an ordinate array takes its coordinates from getPoint().
    if (coordinateVals == null && geom.getType() == JGeometry.GTYPE_POINT) {
      coordinateVals = geom.getPoint();
    }
    
    // Ordinates are grouped by the dimension count. With 2 dimensions, {1, 2, 3, 4} becomes
    // "1.0,2.0 3.0,4.0" once the trailing comma of each tuple and the final space are removed.
    int nLimit = coordinateVals.length/nCount;
    for (int i = 0; i < nLimit; i++) {
      
      final int val = i * nCount;
      for (int j = 0; j < nCount; j++) {
        coordinateStr
          .append(String.valueOf(coordinateVals[val + j]))
          .append(',');
      }
      
      coordinateStr.deleteCharAt(coordinateStr.length() - 1); //removing the last added ','
      coordinateStr.append(' ');
    }
    
    coordinateStr.deleteCharAt(coordinateStr.length() - 1); //removing the ending space from the coordinate

    Element posElem = null;
    Element posElemChild = null;
    Text coordinatesTxt = null;

    /*creating the heirarchy for the geometry */

    //adding the geometry type element
    posElem = doc.createElement(type);
    parent.appendChild(posElem);

    //adding the coordinates element
    posElemChild = doc.createElement(COORDINATES);
    coordinatesTxt = doc.createTextNode((coordinateStr.toString()));
    posElem.appendChild(posElemChild);
    posElemChild.appendChild(coordinatesTxt);
  }
  
  private void addTspOrder
      (Document doc, Element tspPathResponse, int[] tspOrder) throws LODNetworkException {
    // The tspOrder text lists the visiting order with a space after each entry, so {0, 2, 1} gives
    // "0 2 1 ".
    Element tspOrderResponse = doc.createElementNS(
               NDM_NAMESPACE_URI, "tspOrder");
 
    StringBuffer buff = new StringBuffer();
    for (int i=0; i < tspOrder.length; i++) {
      buff.append(tspOrder[i]).append(" ");
    }

    tspOrderResponse.appendChild(doc.createTextNode(buff.toString()));
    tspPathResponse.appendChild(tspOrderResponse); 
  }

  private void addTspCosts
      (Document doc, Element tspPathResponse, double[] costs) throws LODNetworkException {

    // The costs text lists every tour cost in the same format, so {12.5, 3.0} gives "12.5 3.0 ".
    Element costResponse = doc.createElementNS(
               NDM_NAMESPACE_URI, "costs");

    StringBuffer buff = new StringBuffer();
    for (int i=0; i < costs.length; i++) {
      buff.append(costs[i]).append(" ");
    }

    costResponse.appendChild(doc.createTextNode(buff.toString()));
    tspPathResponse.appendChild(costResponse);     
  }

  private void validateOutputXML(Writer xmlWriter, String xsdFile)
      throws IOException, SAXException {
    logger.debug("Schema file: " + xsdFile);
    // The text comes from the writer's toString, which gives the written content for writers such
    // as StringWriter.
    String stResult = xmlWriter.toString();
    logger.debug("Validate: \n" + stResult);

    // Builds a W3C XML Schema from the file at xsdFile and validates the text against it. An
    // invalid document surfaces as a SAXException.
    SchemaFactory xsdFactory =
      SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
    javax.xml.validation.Schema schema =
      xsdFactory.newSchema(new StreamSource(new FileInputStream(xsdFile)));
    Validator validator = schema.newValidator();
    StringReader sr = new StringReader(stResult);
    validator.validate(new StreamSource(sr));
  }
  
  private Element withinCost(Connection con, String networkName,
                             String modelName, Element root)
    throws LODNetworkException {

    // Calls analyst.withinCost with the start points, the cost, MIN_LINK_LEVEL for both level
    // arguments, the optional constraint, null and false. It uses the nil rules of the other
    // subpath analyses.
    try {
      Element subPathParam;

      String trueVal = "true";
      String tmpVal = null;
      Element saveSubPathParam = null;
        
      //extracting subpath parameters
      subPathParam = getSubPathParamElement(root);
      saveSubPathParam = getSaveSubPathElement(subPathParam);
      //Checking whether the result is nil
      boolean subPathParmNull = null != subPathParam && null!=(tmpVal = subPathParam.
                                       getAttributeNS(XSI_NAMESPACE_URI,
                                                      "nil")) &&
        0==trueVal.compareToIgnoreCase(tmpVal.trim());
      
      Element[] startPointElems=
        XMLUtility.getChildElements(root, NDM_NAMESPACE_URI, "startPoint");

      PointOnNet startPoints[] = new PointOnNet[startPointElems.length];
      for(int i=0; i < startPoints.length; i++) {
        startPoints[i]=parsePointOnNetElement(startPointElems[i]);
      }
     
      // cost is required. It is trimmed before Double.parseDouble, so "10.5 " parses as 10.5.
      double cost = 
        Double.parseDouble
          (XMLUtility.getFirstChildElementValue
            (root, NDM_NAMESPACE_URI, "cost").trim());

      String constraintName = 
        XMLUtility.getFirstChildElementValue
          (root, NDM_NAMESPACE_URI, "constraintName");

      CachedNetworkIO cachedNetworkIO =
        LODNetworkManager.getCachedNetworkIO(con, networkName, modelName, null);
      
      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);

      LODNetworkConstraint constraint = null;

      Element constraintElem = 
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "constraint");
    
      if ( null != constraintElem) {
        constraint = (LODNetworkConstraint) 
          XMLUtility.parseJavaObject(constraintElem);
        constraint.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
      }

      
      LogicalSubPath[] res = analyst.withinCost(startPoints, cost, MIN_LINK_LEVEL,MIN_LINK_LEVEL, constraint, null, false);

      Document doc = docBuilder.newDocument();
      Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
      addNetworkNameElement(doc, root1, networkName);
      Element withinCostResponse =
        addResponseElement(doc, root1, "withinCost");

      if (res == null || res.length == 0 || subPathParam == null ||
          true == subPathParmNull)
        withinCostResponse.setAttributeNS(XSI_NAMESPACE_URI,
                                          "nil",
                                          "true");
      else
        addSubPathElements(subPathParam,saveSubPathParam,res,
                           cachedNetworkIO, doc, withinCostResponse);
      return root1;

    } catch(Exception ex) {
      throw new LODNetworkException(ex);
    }
  }
  
  private Element withinReachingCost(Connection con, String networkName,
                                     String modelName, Element root)
    throws LODNetworkException {
    // Counterpart of withinCost that reads endPoint elements and calls analyst.withinReachingCost
    // with the same argument pattern and nil rules. Its response element is withinReachingCost.
    try{
      Element subPathParam;

      String trueVal = "true";
      String tmpVal = null;
      Element saveSubPathParam = null;
        
      //extracting subpath parameters
      subPathParam = getSubPathParamElement(root);
      saveSubPathParam = getSaveSubPathElement(subPathParam);
      //Checking whether the result is nil
      boolean subPathParmNull = null != subPathParam && null!=(tmpVal = subPathParam.
                                       getAttributeNS(XSI_NAMESPACE_URI,
                                                      "nil")) &&
        0==trueVal.compareToIgnoreCase(tmpVal.trim());
      
      Element[] endPointElems=
        XMLUtility.getChildElements(root, NDM_NAMESPACE_URI,
                                    "endPoint");

      PointOnNet endPoints[] = new PointOnNet[endPointElems.length];
      for(int i=0; i < endPoints.length; i++) {
        endPoints[i] = parsePointOnNetElement(endPointElems[i]);
      }
     
      double cost = 
        Double.parseDouble
          (XMLUtility.getFirstChildElementValue
            (root, NDM_NAMESPACE_URI, "cost").trim());

      String constraintName = 
        XMLUtility.getFirstChildElementValue
          (root, NDM_NAMESPACE_URI, "constraintName");

      CachedNetworkIO cachedNetworkIO =  LODNetworkManager.
        getCachedNetworkIO(con, networkName, modelName, null);

      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);

      LODNetworkConstraint constraint = null;

      Element constraintElem = 
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "constraint");
    
      if( constraintElem != null) {
        constraint =
          (LODNetworkConstraint)XMLUtility.parseJavaObject(constraintElem);
        constraint.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
      }

      LogicalSubPath[] res =
        analyst.withinReachingCost(endPoints, cost, MIN_LINK_LEVEL, MIN_LINK_LEVEL, constraint, null, false);
      
      Document doc = docBuilder.newDocument();
      Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
      addNetworkNameElement(doc, root1, networkName);
      Element withinCostResponse =
        addResponseElement(doc, root1, "withinReachingCost");

      if (res == null || res.length == 0 || subPathParam == null ||
          true == subPathParmNull)
        withinCostResponse.setAttributeNS(XSI_NAMESPACE_URI,
                                          "nil",
                                          "true");
      else
        addSubPathElements(subPathParam,saveSubPathParam,res,cachedNetworkIO,
                           doc, withinCostResponse);
      return root1;
        
    } catch(Exception ex) {
      throw new LODNetworkException(ex);
    }
  }
  
  private Element withinCostPolygon(Connection con, String networkName,
                                    String modelName, Element root)
    throws LODNetworkException {
    // Calls analyst.withinCostPolygon with the start points, the required cost and the optional
    // constraint. The JGeometry result is written as GML inside a geometry element, and a null
    // result marks withinCostPolygon nil.
    try {
      //extracting the node
      Element[] startPointElems=
        XMLUtility.getChildElements(root, NDM_NAMESPACE_URI,
                                    "startPoint");

      PointOnNet startPoints[] = new PointOnNet[startPointElems.length];
      for(int i=0; i < startPoints.length; i++) {
        startPoints[i] = parsePointOnNetElement(startPointElems[i]);
      }
      
      //extracting the cost
      double cost =
        Double.parseDouble(XMLUtility.getFirstChildElementValue
                           (root, NDM_NAMESPACE_URI, "cost").trim());

      //extracting the constraint name
      String constraintName =
        XMLUtility.getFirstChildElementValue
          (root, NDM_NAMESPACE_URI, "constraintName");

      //getting the data model
      CachedNetworkIO cachedNetworkIO =
        LODNetworkManager.getCachedNetworkIO(con, networkName, modelName, null);

      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);
      
      LODNetworkConstraint constraint = null;

      Element constraintElem = 
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "constraint");

      if(null != constraintElem) {
        constraint =
          (LODNetworkConstraint)XMLUtility.parseJavaObject(constraintElem);
        constraint.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
      }

        
      JGeometry resGeom = analyst.withinCostPolygon(startPoints, cost, constraint, null);

      Document doc = docBuilder.newDocument();
      Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
      addNetworkNameElement(doc, root1, networkName);
      Element currentParent =
        addResponseElement(doc, root1, "withinCostPolygon");
      
      if (resGeom == null) {
        currentParent.setAttributeNS(XSI_NAMESPACE_URI,"nil","true");
      } else {
        //Adding the geometry element
        Element elem =
          doc.createElementNS(NDM_NAMESPACE_URI, "geometry");
        currentParent.appendChild(elem);
        
        //creating the node for the geometry
        addGeometry(doc, elem, resGeom);
      }
      return root1;
    } catch(Exception ex) {
      throw new LODNetworkException(ex);
    }
  }
  
  private Element withinReachingCostPolygon(Connection con,
                                            String networkName, 
                                            String modelName,
                                            Element root)
    throws LODNetworkException{
    // Same output shape as withinCostPolygon, built from endPoint elements. The cost is not
    // trimmed here, but Double.parseDouble ignores leading and trailing whitespace, so " 4 " still
    // parses.
    try {
      //extracting the endpoint
     Element[] endPointElems =
        XMLUtility.getChildElements(root, NDM_NAMESPACE_URI, "endPoint");
      
      PointOnNet endPoints[] = new PointOnNet[endPointElems.length];
      for(int i=0; i < endPoints.length; i++) {
        endPoints[i]=parsePointOnNetElement(endPointElems[i]);
      }
      
      //extracting the cost
      double cost =
        Double.parseDouble(XMLUtility.getFirstChildElementValue
                           (root, NDM_NAMESPACE_URI,"cost"));

      
      //extracting the constraint name
      String constraintName =
        XMLUtility.getFirstChildElementValue
          (root, NDM_NAMESPACE_URI, "constraintName");

      //getting the data model
      CachedNetworkIO cachedNetworkIO =
        LODNetworkManager.getCachedNetworkIO(con, networkName, modelName, null);

      NetworkAnalyst analyst =
        LODNetworkManager.getNetworkAnalyst(cachedNetworkIO);
      
      LODNetworkConstraint constraint = null;

      Element constraintElem = 
        XMLUtility.getFirstChildElement(root, NDM_NAMESPACE_URI,
                                        "constraint");
    
      if(null != constraintElem) {
        constraint = (LODNetworkConstraint)
          XMLUtility.parseJavaObject(constraintElem);
        constraint.setNetworkAnalyst(analyst);
        XMLUtility.initializeXMLConfigurable(constraint, constraintElem);
      }

        
      JGeometry resGeom =
        analyst.withinReachingCostPolygon(endPoints, cost, constraint, null);

      
      Document doc = docBuilder.newDocument();
      Element root1 = addAnalysisResponseDocumentRoot(doc, doc);
      addNetworkNameElement(doc, root1, networkName);
      Element currentParent =
        addResponseElement(doc, root1, "withinReachingCostPolygon");
      
      if (resGeom == null) {
        currentParent.setAttributeNS(XSI_NAMESPACE_URI,"nil","true");
      } else {
        //Adding the geometry element
        Element elem =
          doc.createElementNS(NDM_NAMESPACE_URI, "geometry");
        currentParent.appendChild(elem);
        
        //creating the node for the geometry
        addGeometry(doc, elem, resGeom);
      }
      return root1;
    } catch(Exception ex){
      throw new LODNetworkException(ex);
    }
  }

  /**
   * Returns length spaces by repeated concatenation. 3 gives three spaces, and 0 or a negative
   * length gives an empty string.
   */
  private static String getSpaceString(int length) {
    String retVal = "";
    for(int i = 0;i < length;i++){
      retVal = retVal + " ";
    }
    return retVal;
  }

  private static Network readNetworkFromXML(Reader xmlIn)
      throws IOException, LODNetworkException {
    // An IOException passes through unchanged; any other exception from XMLAdapter is wrapped in
    // LODNetworkException.
    try {
      return XMLAdapter.readNetworkFromXML(xmlIn);
    } catch(IOException ex) {
      throw ex;
    } catch(Exception ex) {
      throw new LODNetworkException(ex);
    }
  }
  
  static void writeNetworkToXML(Network network, Writer xmlOut)
      throws IOException, LODNetworkException {
    try {
      // Only NetworkDataException is wrapped. Other exceptions the method declares, such as
      // IOException, are not caught here.
      XMLAdapter.writeNetworkToXML(network, xmlOut);
    } catch(NetworkDataException ex) {
      throw new LODNetworkException(ex);
    }
  }
  
  static String xml2String(Node doc) {
    // Serializes a DOM node with a default Transformer, which copies the tree unchanged into a
    // byte stream. ByteArrayOutputStream.toString then decodes the bytes with the platform's
    // default charset. Any failure is logged, and null is returned.
    TransformerFactory transFactory = TransformerFactory.newInstance();
    String retVal = null; 
    try{
      Transformer transformer = transFactory.newTransformer();
      
      // stream where the doc is taken from
      DOMSource source = new DOMSource(doc);
      
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      
      // stream where the result is externalised
      StreamResult result = new StreamResult(baos);
      transformer.transform(source, result);

      retVal = baos.toString();

    }catch(Exception ex){
      logger.error(ex);
    }
    return retVal;
  }

}
