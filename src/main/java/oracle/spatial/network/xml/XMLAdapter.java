/*
 * Reads and writes a network in a namespaced XML form. readNetworkFromXML validates the input
 * against a schema resource, finds the root Network element and hands it to
 * convertNetworkElementToNetworkObject. That method reads counts and database metadata, builds a
 * logical, SDO or LRS network through NetworkFactory, then fills it with nodes, links and paths in
 * that order, because each later kind looks up the earlier ones by ID in HashMaps.
 * writeNetworkToXML goes the other way, emitting attributes, database metadata, counts, nodes,
 * links and paths as indented text under the ndm and gml prefixes. Every element lookup on the
 * reading side matches local name plus namespace URI through XPath, so reading does not depend on
 * which prefixes a document uses.
 */
package oracle.spatial.network.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.Link;
import oracle.spatial.network.MDPoint;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;
import oracle.spatial.util.GML;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.util.XMLException;

import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XMLAdapter is an adapter to be used to read in a network from its XML
 * representation.
 */
class XMLAdapter
{
  // Constants
  private static final String NDM_NAMESPACE_URI = 
    "http://xmlns.oracle.com/spatial/network";
  /**
   * Namespace of the Point and LineString elements inside each geometry element; the writer binds
   * it to the gml prefix, while the reader matches it by URI only.
   */
  private static final String GML_NAMESPACE_URI =
    "http://www.opengis.net/gml";

  // = PRIVATE METHODS ==================================================

  private XMLAdapter()
  {
  }

  // = PUBLIC METHODS ===================================================

  /**
   * This method reads in an XML document, validates it against the 
   * Network Data Model schema, and then reconstructs the network.
   */
  public static Network readNetworkFromXML(Reader reader)
    throws IOException, XMLException, XMLParseException, XSDException,
           NetworkDataException
  {
    // The try block only converts SAX failures; IOException, XSDException and NetworkDataException
    // raised by the steps below pass straight through to the caller unchanged.
    try
    {
      // get schema document
      URL url = ClassLoader.getSystemResource("network.xsd");
      // getSystemResource searches the system class loader, so network.xsd has to be on the
      // application class path; a null URL means it was not found there and nothing is parsed.
      if (url == null)
        throw new IOException("Could not find XML Schema file within " +
                              "ClassLoader!");
      // The schema is built again from the resource on every call and attached to the parser
      // before parsing, so the document is checked against it while it is being read.
      XMLSchema schema = new XSDBuilder().build(url);

      // construct DOMParser and parse XML document
      DOMParser parser = new DOMParser();
      parser.setXMLSchema(schema);
      parser.setValidationMode(3);
      // Whitespace is kept as parsed; values are later read through getTextFromSimpleChildElement,
      // which trims them, so the indentation written by writeNetworkToXML does not end up in IDs,
      // names or numbers.
      parser.setPreserveWhitespace(true);
      // Every external entity or DTD the document refers to is answered with an empty input, so
      // parsing never fetches outside content and such references expand to nothing.
      parser.setEntityResolver(new EntityResolver()
      {
        public InputSource resolveEntity(String publicId, String systemId)
        {
          // external entities are not loaded
          return new InputSource(new StringReader(""));
        }
      });
      // Parsing and schema checking both happen in this call; a failure surfaces as a
      // SAXException, or a subtype of it, and is handled by the catch below.
      parser.parse(reader);
      XMLDocument document = parser.getDocument();

      // convert document to a network object and return
      NSResolver resolver =
        (NSResolver) document.getDocumentElement();
      // The document element serves as the namespace resolver for every XPath query from here on.
      // The root is selected by local name and namespace URI together, so a root named Network in
      // some other namespace does not match.
      XMLElement element =
        (XMLElement) document.selectSingleNode(
                       "/*[local-name(.)='Network' and " +
                       "namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                       resolver);
      // The resolver travels with the element into every helper, so all nested XPath lookups share
      // the root's namespace bindings.
      return convertNetworkElementToNetworkObject(element,resolver);
    }
    catch(SAXException se) 
    {
      // XMLParseException is itself a SAXException, so it is rethrown with its own declared type;
      // any other SAX error is wrapped in an XMLException that keeps the original as its cause.
      if (se instanceof XMLParseException)
        throw (XMLParseException) se;
      throw new XMLException(se.getMessage(), se);
    }
  }

  /**
   * This method writes the network to the provided Writer object.
   */
  public static void writeNetworkToXML(Network network, Writer writer)
    throws IOException, NetworkDataException
  {
    // write XML prolog
    writer.write("<?xml version=\"1.0\"?>\n");

    // write root element <ndm:Network>
    writer.write("<ndm:Network xmlns:ndm=\"" + NDM_NAMESPACE_URI + "\"\n");
    // The gml prefix is declared once on the root, so geometry elements written deep inside nodes,
    // links and paths can use it without redeclaring it.
    writer.write("             xmlns:gml=\"" + GML_NAMESPACE_URI + "\">\n");

    // write network attributes
    writeNetworkAttributesToXML(network,writer,1);
    // The blank lines between sections are cosmetic; the reader selects element children by name
    // and trims text values, so it never sees them.
    writer.write("\n");

    // write database metadata
    writeDatabaseMetadataToXML(network,writer,1);
    writer.write("\n");

    // write network statistics
    writeNetworkStatisticsToXML(network,writer,1);
    writer.write("\n");

    // write nodes
    Iterator nodes = network.getNodes();
    // Nodes are written before links, and links before paths, which matches the order in which
    // convertNetworkElementToNetworkObject builds them. The reader selects each kind by element
    // name, so it would also accept them interleaved.
    while(nodes.hasNext())
      writeNodeToXML((Node) nodes.next(),writer,1);
    writer.write("\n");

    // write links
    Iterator links = network.getLinks();
    while(links.hasNext())
      writeLinkToXML((Link) links.next(),writer,1);
    writer.write("\n");

    // write paths
    Iterator paths = network.getPaths();
    while(paths.hasNext())
      writePathToXML((Path) paths.next(),writer,1);

    // end root element </ndm:Network>
    writer.write("</ndm:Network>\n");
    // Each section writer flushes as well, so output reaches the underlying stream progressively;
    // this final flush covers the closing root tag.
    writer.flush();
  }

  // = MEMBER METHODS ===================================================

  /**
   * This method takes a network XMLElement and produces a Network 
   * object.
   */
  static Network convertNetworkElementToNetworkObject(XMLElement element,
                                                      NSResolver resolver)
    throws NetworkDataException, XMLException
  {
    // read basic network attributes (i.e. metadata in DB)
    String name =
      getTextFromSimpleChildElement(element,"name",NDM_NAMESPACE_URI,
        resolver).toUpperCase();
    // name is upper-cased before use, so the default table names derived from it below are upper
    // case too. category, linkType and the count strings are kept exactly as written.
    String category =
      getTextFromSimpleChildElement(element,"category",NDM_NAMESPACE_URI,
        resolver);
    String linkType =
      getTextFromSimpleChildElement(element,"linkType",NDM_NAMESPACE_URI,
        resolver);
    String noOfNodes =
      getTextFromSimpleChildElement(element,"noOfNodes",NDM_NAMESPACE_URI,
        resolver);
    String noOfLinks =
      getTextFromSimpleChildElement(element,"noOfLinks",NDM_NAMESPACE_URI,
        resolver);
    String noOfPaths =
      getTextFromSimpleChildElement(element,"noOfPaths",NDM_NAMESPACE_URI,
        resolver);
    String noOfPartitions =
      getTextFromSimpleChildElement(element,"noOfPartitions",
        NDM_NAMESPACE_URI,resolver);
    String noOfHierarchyLevels =
      getTextFromSimpleChildElement(element,"noOfHierarchyLevels",
        NDM_NAMESPACE_URI,resolver);
    // noOfNodes, noOfLinks and noOfPaths are required: when a child is missing its text is null
    // and Integer.parseInt throws NumberFormatException.
    int noOfNodesInt = Integer.parseInt(noOfNodes);
    int noOfLinksInt = Integer.parseInt(noOfLinks);
    int noOfPathsInt = Integer.parseInt(noOfPaths);
    // The partition and hierarchy-level counts are optional and default to 1 when their elements
    // are absent. writeNetworkStatisticsToXML writes noOfHierarchyLevels but no noOfPartitions, so
    // a file written by this class reads back with 1 partition.
    int noOfPartitionsInt = (noOfPartitions != null) ?
                          Integer.parseInt(noOfPartitions) : 1;
    int noOfHierarchyLevelsInt = (noOfHierarchyLevels != null) ?
                          Integer.parseInt(noOfHierarchyLevels) : 1;

    // read database metadata
    XMLElement dbElement =
      (XMLElement) element.selectSingleNode(
                      "*[local-name(.)='databaseMetadata' and " +
                      "namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                      resolver);
    // Every field of the returned DatabaseMetadata is null when its element is missing, and each
    // factory argument below falls back to a default in that case.
    DatabaseMetadata metadata =
      convertDatabaseMetadataElementToDatabaseMetadataObject(dbElement,
                                                             resolver);

    // construct Network object
    Network network = null;
    // Any category other than SPATIAL_NETWORK builds a logical network. The directed flag is true
    // only for the exact text DIRECTED. Table names given in metadata are upper-cased; otherwise
    // they derive from the upper-cased name, e.g. a name roads gives ROADS_NODE$, ROADS_LINK$,
    // ROADS_PATH$ and ROADS_PLINK$. The link cost column defaults to COST while the node cost
    // column stays null.
    if (!category.equals("SPATIAL_NETWORK"))
    {
      // create logical network with full table name
      network = NetworkFactory.createLogicalNetwork(name,
                                                    noOfHierarchyLevelsInt,
                                                    linkType.equals("DIRECTED"),
                                                    (metadata.nodeTableName != null) ?
                                                       metadata.nodeTableName.toUpperCase() :
                                                       name + "_NODE$",
                                                    (metadata.nodeCostColumnName != null) ?
                                                       metadata.nodeCostColumnName :
                                                       null,
                                                    (metadata.linkTableName != null) ?
                                                      metadata.linkTableName.toUpperCase() :
                                                      name + "_LINK$",
                                                    (metadata.linkCostColumnName != null) ?
                                                      metadata.linkCostColumnName :
                                                      "COST",
                                                    (metadata.pathTableName != null) ?
                                                       metadata.pathTableName.toUpperCase() :
                                                       name + "_PATH$",
                                                    (metadata.pathLinkTableName != null) ?
                                                       metadata.pathLinkTableName.toUpperCase() :
                                                       name + "_PLINK$");
    }
    else
    {
      // retrieve geometryType
      String geometryType =
        getTextFromSimpleChildElement(element,"geometryType",
          NDM_NAMESPACE_URI,resolver);
      // geometryType is read only for spatial networks and is required there. SDO_GEOMETRY_TYPE
      // and LRS_GEOMETRY_TYPE are handled below; any other value ends in the unsupported-type
      // exception.
      if (geometryType == null)
        throw new NetworkDataException("geometryType must be provided when " +
                                       "specifying a Spatial Network");

      // construct spatial network
      if (geometryType.equals("SDO_GEOMETRY_TYPE"))
      {
        // create SDO spatial network with full table names
        network = NetworkFactory.createSDONetwork(name,
                                                  noOfHierarchyLevelsInt,
                                                  linkType.equals("DIRECTED"),
                                                  (metadata.nodeGeometryMetadata != null) ?
                                                     metadata.nodeGeometryMetadata.getSrid() :
                                                     (metadata.linkGeometryMetadata != null) ?
                                                     metadata.linkGeometryMetadata.getSrid() :
                                                     (metadata.pathGeometryMetadata != null) ?
                                                     metadata.pathGeometryMetadata.getSrid() :
                                                     0,
                                                  (metadata.nodeGeometryMetadata != null) ?
                                                     metadata.nodeGeometryMetadata.getNoOfDims() :
                                                     (metadata.linkGeometryMetadata != null) ?
                                                     metadata.linkGeometryMetadata.getNoOfDims() :
                                                     (metadata.pathGeometryMetadata != null) ?
                                                     metadata.pathGeometryMetadata.getNoOfDims() :
                                                     2,
                                                  (metadata.nodeTableName != null) ?
                                                     metadata.nodeTableName.toUpperCase() :
                                                     (metadata.nodeGeometryMetadata != null) ?
                                                     metadata.nodeGeometryMetadata.getTableName(false).toUpperCase() :
                                                     name + "_NODE$",
                                                  (metadata.nodeGeometryColumnName != null) ?
                                                     metadata.nodeGeometryColumnName :
                                                     (metadata.nodeGeometryMetadata != null) ?
                                                     metadata.nodeGeometryMetadata.getColumnName() :
                                                     "GEOMETRY",
                                                  (metadata.nodeCostColumnName != null) ?
                                                     metadata.nodeCostColumnName :
                                                     null,
                                                  (metadata.linkTableName != null) ?
                                                      metadata.linkTableName.toUpperCase() :
                                                      (metadata.linkGeometryMetadata != null) ?
                                                      metadata.linkGeometryMetadata.getTableName(false).toUpperCase() :
                                                      name + "_LINK$",
                                                  (metadata.linkGeometryColumnName != null) ?
                                                     metadata.linkGeometryColumnName :
                                                     (metadata.linkGeometryMetadata != null) ?
                                                     metadata.linkGeometryMetadata.getColumnName() :
                                                     "GEOMETRY",
                                                  (metadata.linkCostColumnName != null) ?
                                                     metadata.linkCostColumnName :
                                                     "COST",
                                                  (metadata.pathTableName != null) ?
                                                     metadata.pathTableName.toUpperCase() :
                                                     (metadata.pathGeometryMetadata != null) ?
                                                     metadata.pathGeometryMetadata.getTableName(false).toUpperCase() :
                                                     name + "_PATH$",
                                                  (metadata.pathGeometryColumnName != null) ?
                                                     metadata.pathGeometryColumnName :
                                                     (metadata.pathGeometryMetadata != null) ?
                                                     metadata.pathGeometryMetadata.getColumnName() :
                                                     "GEOMETRY",
                                                  (metadata.pathLinkTableName != null) ?
                                                     metadata.pathLinkTableName.toUpperCase() :
                                                     name + "_PLINK$");
        // For SDO networks the srid and dimension count come from the first geometry metadata
        // present, checked in node, link, path order, and fall back to 0 and 2. Each table name is
        // the explicit name, else the geometry metadata's table name, else the default; geometry
        // columns fall back to the metadata's column and then GEOMETRY. The parsed metadata
        // objects are then attached to the new network so the writer can emit them again.
        if (metadata.nodeGeometryMetadata != null)
          network.getMetadata().setNodeGeomMetadata(metadata.nodeGeometryMetadata);
        if (metadata.linkGeometryMetadata != null)
          network.getMetadata().setLinkGeomMetadata(metadata.linkGeometryMetadata);
        if (metadata.pathGeometryMetadata != null)
          network.getMetadata().setPathGeomMetadata(metadata.pathGeometryMetadata);
       }
      else if (geometryType.equals("LRS_GEOMETRY_TYPE"))
      {
        // confirm that an LRS table name was given
        if (metadata.lrsGeometryMetadata == null &&
            metadata.lrsTableName == null)
          throw new NetworkDataException("LRS_GEOMETRY_TYPE specified, " +
                                         "but no LRS table name given!!!");

        // create LRS spatial network with full table names
        network = NetworkFactory.createLRSNetwork(name,
                                                  noOfHierarchyLevelsInt,
                                                  linkType.equals("DIRECTED"),
                                                  (metadata.lrsGeometryMetadata != null) ?
                                                     metadata.lrsGeometryMetadata.getSrid() :
                                                     0,
                                                  (metadata.lrsGeometryMetadata != null) ?
                                                     metadata.lrsGeometryMetadata.getNoOfDims() :
                                                     2,
                                                  (metadata.nodeTableName != null) ?
                                                     metadata.nodeTableName.toUpperCase() :
                                                     name + "_NODE$",
                                                  (metadata.nodeCostColumnName != null) ?
                                                     metadata.nodeCostColumnName :
                                                     null,
                                                  (metadata.linkTableName != null) ?
                                                      metadata.linkTableName.toUpperCase() :
                                                      name + "_LINK$",
                                                  (metadata.linkCostColumnName != null) ?
                                                      metadata.linkCostColumnName :
                                                      "COST",
                                                  (metadata.lrsTableName != null) ?
                                                     metadata.lrsTableName.toUpperCase() :
                                                     metadata.lrsGeometryMetadata.getTableName(false).toUpperCase(),
                                                  (metadata.lrsGeometryColumnName != null) ? 
                                                     metadata.lrsGeometryColumnName :
                                                     (metadata.lrsGeometryMetadata != null) ?
                                                     metadata.lrsGeometryMetadata.getColumnName() :
                                                     "GEOMETRY",
                                                  (metadata.pathTableName != null) ?
                                                     metadata.pathTableName.toUpperCase() :
                                                     (metadata.pathGeometryMetadata != null) ?
                                                     metadata.pathGeometryMetadata.getTableName(false).toUpperCase() :
                                                     name + "_PATH$",
                                                  (metadata.pathGeometryColumnName != null) ?
                                                     metadata.pathGeometryColumnName :
                                                     (metadata.pathGeometryMetadata != null) ?
                                                     metadata.pathGeometryMetadata.getColumnName() :
                                                     "GEOMETRY",
                                                  (metadata.pathLinkTableName != null) ?
                                                     metadata.pathLinkTableName.toUpperCase() :
                                                     name + "_PLINK$");
        // The LRS network takes srid and dimensions only from LRS geometry metadata, defaulting to
        // 0 and 2. The check above ensures lrsTableName or lrsGeometryMetadata is set, so the LRS
        // table name fallback always has a source. Node and link tables get no geometry columns
        // here, but the path table can still take names from path geometry metadata. The LRS and
        // path metadata objects are attached afterwards.
        if (metadata.lrsGeometryMetadata != null)
          network.getMetadata().setLRSGeomMetadata(metadata.lrsGeometryMetadata);
        if (metadata.pathGeometryMetadata != null)
          network.getMetadata().setPathGeomMetadata(metadata.pathGeometryMetadata);
      }
      else // TOPO geometry
        throw new NetworkDataException("Network Data Model Java API does " +
                                       "not support networks with " +
                                       "geometryType " +
                                       "TOPO_GEOMETRY_TYPE in this " +
                                       "current release!!!");
    }

    // create node objects
    Map nodesMap = null;
    {
      // iterate through <Node> elements
      NodeList nodeList =
         element.selectNodes("*[local-name(.)='Node' and "+
                             "namespace-uri(.)='" + NDM_NAMESPACE_URI +"']",
                             resolver);
      
      // check to make sure an equal number of nodes exist
      if (nodeList.getLength() != noOfNodesInt)
        throw new NetworkDataException("# of node elements in XML " +
                                       "document does not match value " +
                                       "contained in <noOfNodes> element!");

      // store nodes in a Map data object; Map is keyed on node ID
      nodesMap = new HashMap((int) Math.ceil((double) noOfNodesInt / 0.75),0.75f);
      // The count check above runs before any node is built. The map capacity ceil(n/0.75) with
      // load factor 0.75 lets n entries fit without a rehash, e.g. 10 nodes give ceil(13.33) = 14.
      // Each element is merged rather than simply put, because a node may already sit in the map
      // as a placeholder created when an earlier node named it as its parent.
      for(int i=0, numNodes=nodeList.getLength(); i<numNodes; i++)
        convertNodeElementToNodeObjectAndMergeIntoNodeMap(
          (XMLElement) nodeList.item(i),resolver,nodesMap);
    }

    // create link objects 
    Map linksMap = null;
    {
      // iterate through <Link> elements; don't set parent link ID just yet
      Map parentIDsMap = new HashMap();
      // parentIDsMap collects link-to-parent-ID pairs during the loop, because a parent link may
      // appear later in the document than its child; parents are resolved only after every link
      // exists.
      NodeList linkList =
        element.selectNodes("*[local-name(.)='Link' and "+
                            "namespace-uri(.)='" + NDM_NAMESPACE_URI +"']",
                            resolver);
      
      // check to make sure an equal number of links exist
      if (linkList.getLength() != noOfLinksInt)
        throw new NetworkDataException("# of link elements in XML " +
                                       "document does not match value " +
                                       "contained in <noOfLinks> element!");
      
      // store links in a Map data object; Map is keyed on link ID
      linksMap = new HashMap((int) Math.ceil((double) noOfLinksInt / 0.75),0.75f);
      // Same sizing rule as the node map. Each link needs both of its endpoint nodes already in
      // nodesMap, which is why this block runs after the node block.
      for(int i=0, numLinks=linkList.getLength(); i<numLinks; i++)
        convertLinkElementToLinkObjectAndMergeIntoLinkMap(
          (XMLElement) linkList.item(i),resolver,nodesMap,linksMap,parentIDsMap);

      // set parentLink in the new Link objects
      setParentLinksInLinkObjects(parentIDsMap,linksMap);

      // populate network with nodes and links
      network.addNodes((Node[]) nodesMap.values().toArray(new Node[]{}));
      // Nodes are added before links, and both before paths. The arrays come from map values, so
      // insertion order follows HashMap iteration rather than document order. A placeholder parent
      // node that never got its own element is added too, with only its ID set.
      network.addLinks((Link[]) linksMap.values().toArray(new Link[]{}));
    }

    // create path objects
    {
      // iterate through <Path> elements
      Map pathsMap = null;
      NodeList pathList =
         element.selectNodes("*[local-name(.)='Path' and "+
                             "namespace-uri(.)='" + NDM_NAMESPACE_URI +"']",
                             resolver);

      // check to make sure an equal number of paths exist
      if (pathList.getLength() != noOfPathsInt)
        throw new NetworkDataException("# of path elements in XML " +
                                       "document does not match value " +
                                       "contained in <noOfPaths> element!");
      
      // store paths in a Map data object; Map is keyed on path ID
      pathsMap = new HashMap((int) Math.ceil((double) noOfPathsInt / 0.75),0.75f);
      // Each path resolves its start node, end node and every listed link from the maps filled
      // above. A duplicate path ID replaces the earlier path in pathsMap, so fewer paths than
      // elements can reach the network.
      for(int i=0, numPaths=pathList.getLength(); i<numPaths; i++)
        convertPathElementToPathObjectAndMergeIntoPathMap(
          (XMLElement) pathList.item(i),resolver,nodesMap,linksMap,pathsMap);

      // populate network with paths
      network.addPaths((Path[]) pathsMap.values().toArray(new Path[]{}));
    }

    // done 
    return network;
  }

  /**
   * This method takes an XMLElement representing a node and will
   * add its corresponding node object into the provided Map object.
   * The NodeMap object may already contain the same node object but
   * that node object has not been fully instantiated yet.
   */
  private static void convertNodeElementToNodeObjectAndMergeIntoNodeMap(XMLElement element,
                                                                   NSResolver resolver,
                                                                   Map nodesMap)
   throws NetworkDataException, XMLException
  {
    // read node attributes (relative to XML element)
    int id = Integer.parseInt(getTextFromSimpleChildElement(element,"id",
                                NDM_NAMESPACE_URI,resolver));
    // Looking the ID up first lets a node created earlier as a parent placeholder receive the
    // attributes read here instead of being replaced. A second element with the same ID merges
    // into the same object, overwriting what the first one set.
    Node node = (Node) nodesMap.get(new Integer(id));
    if (node == null)
    {
      node = NetworkFactory.createNode(id);
      nodesMap.put(new Integer(id),node);
    }
    // name and type are set even when their elements are absent, passing null. The optional fields
    // below are set only when present and otherwise keep the values the factory gave.
    node.setName(
      getTextFromSimpleChildElement(element,"name",NDM_NAMESPACE_URI,
        resolver));
    node.setType(
      getTextFromSimpleChildElement(element,"type",NDM_NAMESPACE_URI,
        resolver));
    String cost =
      getTextFromSimpleChildElement(element,"cost",NDM_NAMESPACE_URI,
        resolver);
    if (cost != null)
      node.setCost(Double.parseDouble(cost));
    String isActive = 
      getTextFromSimpleChildElement(element,"isActive",NDM_NAMESPACE_URI,
        resolver);
    // isActive counts as true for true in any letter case or for 1, and as false for any other
    // text such as 0; without the element the state is left as it is.
    if (isActive != null)
      node.setState(
        isActive.equalsIgnoreCase("true") ||
        isActive.equals("1"));
    String hierarchyLevel =
      getTextFromSimpleChildElement(element,"hierarchyLevel",
        NDM_NAMESPACE_URI,resolver);
    if (hierarchyLevel != null)
      node.setHierarchyLevel(Integer.parseInt(hierarchyLevel));
    String parentNodeID =
      getTextFromSimpleChildElement(element,"parentNodeID",NDM_NAMESPACE_URI,
                                    resolver);
    // A parent not yet in the map is created with only its ID and stored, so the reference works
    // whether the parent's element comes before or after this one; the placeholder gets its
    // attributes when its own element is merged.
    if (parentNodeID != null)
    {
      int parentID = Integer.parseInt(parentNodeID); 
      Node parentNode = (Node) nodesMap.get(new Integer(parentID));
      if (parentNode == null)
      {
        parentNode = NetworkFactory.createNode(parentID);
        nodesMap.put(new Integer(parentID),parentNode);
      }
      node.setParentNode(parentNode);
    }
    String componentNumber =
      getTextFromSimpleChildElement(element,"componentNumber",NDM_NAMESPACE_URI,
                                    resolver);
    if (componentNumber != null)
      node.setComponentNo(Integer.parseInt(componentNumber));
    String partitionID =
      getTextFromSimpleChildElement(element,"partitionID",NDM_NAMESPACE_URI,
                                    resolver);
    if (partitionID != null)
      node.setPartitionID(Integer.parseInt(partitionID));

    // read LRS information
    String geomID = 
      getTextFromSimpleChildElement(element,"geomID",NDM_NAMESPACE_URI,
                                    resolver); 
    // geomID and measure are the LRS fields; writeNodeToXML emits them only for LRS networks, but
    // they are accepted here for any network.
    if (geomID != null)
      node.setGeomID(Integer.parseInt(geomID));
    String measure =
      getTextFromSimpleChildElement(element,"measure",NDM_NAMESPACE_URI,
                                    resolver);
    if (measure != null)
      node.setMeasure(Double.parseDouble(measure));

    // set geometry
    XMLElement geometryElement =
      (XMLElement) element.selectSingleNode("*[local-name(.)='geometry' and " +
                                            "namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                            resolver);
      // geometryElement is null when the node has no geometry child; the converter then returns
      // null and no geometry is set.
      JGeometry geometry = null;
      try
      {
        geometry =
          convertGeometryElementToJGeometryObject(geometryElement,resolver);
      }
      catch(DataException de)
      {
        // The DataException is rethrown as a NetworkDataException whose message is the original
        // exception's toString text.
        throw new NetworkDataException(de.toString());
      }
    if (geometry != null)
    {
      // Only point geometries are accepted for nodes; a line geometry here aborts the whole read.
      if (geometry.getType() != JGeometry.GTYPE_POINT)
        throw new NetworkDataException("Geometry provided to node must be " +
                                       "JGeometry.GTYPE_POINT!");
      node.setGeometry(geometry);
    }
  }

  /**
   * This method takes an XMLElement representing a Link and will
   * create its corresponding Link object but *does not* set the
   * parent link.
   */
  private static void 
    convertLinkElementToLinkObjectAndMergeIntoLinkMap(XMLElement element,
                                                      NSResolver resolver,
                                                      Map nodesMap,
                                                      Map linksMap,
                                                      Map parentIDsMap)
      throws NetworkDataException, XMLException
  {
    // read link attributes (relative to XML element)
    int id = Integer.parseInt(getTextFromSimpleChildElement(element,"id",
                                NDM_NAMESPACE_URI,resolver));
    // The link ID and both endpoint IDs are required. Both endpoints must already be in nodesMap,
    // so a link cannot refer to a node that has no Node element.
    int startNodeID =
      Integer.parseInt(getTextFromSimpleChildElement(element,"startNodeID",
                         NDM_NAMESPACE_URI,resolver));
    Node startNode = (Node) nodesMap.get(new Integer(startNodeID));
    if (startNode == null)
      throw new NetworkDataException("startNode for link "+id+
                                     " does not exist!");
    int endNodeID =
      Integer.parseInt(getTextFromSimpleChildElement(element,"endNodeID",NDM_NAMESPACE_URI,
        resolver));
    Node endNode = (Node) nodesMap.get(new Integer(endNodeID));
    if (endNode == null)
      throw new NetworkDataException("endNode for link "+id+
                                     " does not exist!");

    // initialize link
    Link link = null;
    // The link is created with cost 1.0, which is replaced below only when a cost element is
    // present. Putting it into linksMap replaces any earlier link with the same ID.
    link = NetworkFactory.createLink(id,startNode,endNode,1.0);
    linksMap.put(new Integer(id),link);

    // set current link attributes
    link.setName(
      getTextFromSimpleChildElement(element,"name",NDM_NAMESPACE_URI,
        resolver));

    link.setType(
      getTextFromSimpleChildElement(element,"type",NDM_NAMESPACE_URI,
        resolver));

    String cost = getTextFromSimpleChildElement(element,"cost",
                                                NDM_NAMESPACE_URI,
                                                resolver);
    if (cost != null)
      link.setCost(Double.parseDouble(cost));

    String isActive = getTextFromSimpleChildElement(element,"isActive",
                                                    NDM_NAMESPACE_URI,
                                                    resolver);
    // Same isActive rule as for nodes: true in any case or 1 gives active, any other text
    // inactive, and a missing element leaves the state unchanged.
    if (isActive != null)
      link.setState(isActive.equalsIgnoreCase("true") ||
                    isActive.equals("1"));

    String linkLevel =
      getTextFromSimpleChildElement(element,"linkLevel",NDM_NAMESPACE_URI,
                                    resolver);
    if (linkLevel != null)
      link.setLinkLevel(Integer.parseInt(linkLevel));

    String parentLinkID =
      getTextFromSimpleChildElement(element,"parentLinkID",
                                    NDM_NAMESPACE_URI,resolver);
    // The parent ID is only recorded here, keyed by the Link object; setParentLinksInLinkObjects
    // resolves it once every link exists, so forward references work.
    if (parentLinkID != null)
    {
      int parentLinkIDInt = Integer.parseInt(parentLinkID);
      parentIDsMap.put(link,new Integer(parentLinkIDInt));
    }

    String geomID =
      getTextFromSimpleChildElement(element,"geomID",NDM_NAMESPACE_URI,
                                    resolver);
    if (geomID != null)
      link.setGeomID(Integer.parseInt(geomID));

    String startMeasure =
      getTextFromSimpleChildElement(element,"startMeasure",NDM_NAMESPACE_URI,
                                    resolver);
    String endMeasure =
      getTextFromSimpleChildElement(element,"endMeasure",NDM_NAMESPACE_URI,
                                    resolver);
    // Measures are applied only as a pair; a link that has just one of startMeasure and endMeasure
    // keeps the measures the factory gave it.
    if (startMeasure != null && endMeasure != null)
      link.setMeasure(Double.parseDouble(startMeasure),
                      Double.parseDouble(endMeasure));

    XMLElement geometryElement =
      (XMLElement) element.selectSingleNode("*[local-name(.)='geometry' and " +
                                            "namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                            resolver);
    JGeometry geometry = null;
    try
    {
      geometry =
        convertGeometryElementToJGeometryObject(geometryElement,resolver);
    }
    catch(DataException de)
    {
      throw new NetworkDataException(de.toString());
    }
    if (geometry != null)
    {
      // Links accept only curve geometries, which the writer emits as gml:LineString; a point
      // geometry here aborts the read.
      if (geometry.getType() != JGeometry.GTYPE_CURVE)
        throw new NetworkDataException("Geometry provided to link must be " +
                                       "JGeometry.GTYPE_CURVE!");
      link.setGeometry(geometry);
    }
  }

  /**
   * This method takes a map of parent link IDs and set them in the
   * corresponding Link objects
   */
  private static void setParentLinksInLinkObjects(Map parentIDsMap,
                                                  Map linksMap)
    throws NetworkDataException
  {
    // Runs once, after all link elements have been converted. Each entry maps a child Link object
    // to the Integer ID of its parent; the ID is looked up in linksMap, and an ID with no matching
    // link aborts the whole read.
    Iterator iter = parentIDsMap.entrySet().iterator();
    while(iter.hasNext())
    {
      Map.Entry entry = (Map.Entry) iter.next();
      Link link = (Link) entry.getKey();
      Integer parentIDInteger = (Integer) entry.getValue();
      Link parentLink = (Link) linksMap.get(parentIDInteger);
      if (parentLink == null)
        throw new NetworkDataException("Link (id="+link.getID()+") "+
                "references parent link (id="+
                    parentIDInteger.intValue()+") "+
                "but parent link with that id does not exist!!!");
      link.setParentLink(parentLink);
    }
  }

  /**
   * This method takes an XMLElement representing a path and will
   * add its corresponding path object into the provided Map object.
   */
  private static void 
    convertPathElementToPathObjectAndMergeIntoPathMap(XMLElement element,
                                                      NSResolver resolver,
                                                      Map nodesMap,
                                                      Map linksMap,
                                                      Map pathsMap)
      throws NetworkDataException, XMLException
  {
    // read path attributes (relative to XML element)
    int id = Integer.parseInt(
               getTextFromSimpleChildElement(element,"id",NDM_NAMESPACE_URI,
                 resolver));
    String name = getTextFromSimpleChildElement(element,"name",NDM_NAMESPACE_URI,
                                                resolver);
    String type = getTextFromSimpleChildElement(element,"type",NDM_NAMESPACE_URI,
                                                resolver);
    String isSimpleString = getTextFromSimpleChildElement(element,"isSimple",
                                                          NDM_NAMESPACE_URI,
                                                          resolver);
    // isSimple defaults to true when the element is absent; when present, true in any case or 1
    // means simple and any other text means not simple.
    boolean isSimple = true;
    if (isSimpleString != null)
      isSimple = isSimpleString.equalsIgnoreCase("true") || 
                 isSimpleString.equals("1");
    int startNodeID =
      Integer.parseInt(
        getTextFromSimpleChildElement(element,"startNodeID",NDM_NAMESPACE_URI,
          resolver));
    // The start and end nodes must already exist in nodesMap, which holds every node read from the
    // document.
    Node startNode = (Node) nodesMap.get(new Integer(startNodeID));
    if (startNode == null)
      throw new NetworkDataException("startNode for path (id="+id+") does not exist!");
    int endNodeID =
      Integer.parseInt(
        getTextFromSimpleChildElement(element,"endNodeID",NDM_NAMESPACE_URI,
          resolver));
    Node endNode = (Node) nodesMap.get(new Integer(endNodeID));
    if (endNode == null)
      throw new NetworkDataException("endNode for path (id="+id+") does not exist!");

    // get links
    int noOfLinks = Integer.parseInt(
                      getTextFromSimpleChildElement(element,"noOfLinks",NDM_NAMESPACE_URI,
                        resolver));
    // noOfLinks is required. The array is sized from it and the element count is checked against
    // it before filling, so every slot is set once the loop finishes.
    Link[] links = new Link[noOfLinks];
    {
      // pull LinkIDs from path
      NodeList linkIDList =
         element.selectNodes("*[local-name(.)='linkID' and "+
                             "namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                             resolver);
      if (linkIDList.getLength() != noOfLinks)
        throw new NetworkDataException("# of linkID elements in path "+
                                       "(id="+id+") element does not match "+
                                       "value contained in <noOfLinks> "+
                                       "element!");
      
      // iterate over linkids and pull respective link objects
      for(int i=0, numLinks=linkIDList.getLength(); i<numLinks; i++)
      {
        XMLElement elem = (XMLElement) linkIDList.item(i);
        // The linkID text is trimmed before parsing because whitespace preservation keeps any
        // spaces or newlines around the number.
        int linkID = Integer.parseInt(elem.getText().trim());
        Link link = (Link) linksMap.get(new Integer(linkID));
        if (link == null)
          throw new NetworkDataException("Path (id="+id+") XML element "+
                                         "references a link (id="+
                                         linkID+") which does not exist!!!");
        // links keeps document order, which is the order the path follows; e.g. linkID elements 7,
        // 3, 9 give links[0], links[1], links[2] as links 7, 3 and 9.
        links[i] = link;
      }
    }

    // construct path
    Path path = null;
    // isSimple chooses the factory method, createSimplePath or createPath; both receive the same
    // ID, end nodes and link array.
    if (isSimple)
      path = NetworkFactory.createSimplePath(id,startNode,endNode,links);
    else
      path = NetworkFactory.createPath(id,startNode,endNode,links);
    // Name and type may be null when their elements are absent. The path cost written by the
    // writer is not read back here.
    path.setName(name);
    path.setType(type);

    // set path geometry
    {
      XMLElement geometryElement =
        (XMLElement) element.selectSingleNode("*[local-name(.)='geometry' and "+
                                              "namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                              resolver);
      JGeometry geometry = null;
      try
      {
        geometry =
          convertGeometryElementToJGeometryObject(geometryElement,resolver);
      }
      catch(DataException de)
      {
        throw new NetworkDataException(de.toString());
      }
      if (geometry != null)
      {
        // Paths accept only curve geometries, matching the gml:LineString the writer emits for
        // them.
        if (geometry.getType() != JGeometry.GTYPE_CURVE)
          throw new NetworkDataException("Geometry provided to path must be JGeometry.GTYPE_CURVE!");
        path.setGeometry(geometry);
      }
    }

    // put path into paths map (keyed on id)
    pathsMap.put(new Integer(id),path);
  }

  /**
   * This method takes in an XMLElement for a geometry and returns
   * its corresponding JGeometry representation.
   */
  private static JGeometry convertGeometryElementToJGeometryObject(XMLElement geometryElement,
                                                                   NSResolver resolver)
    throws XMLException, DataException
  {
    // A missing geometry child means no geometry: null is returned rather than an error.
    if (geometryElement == null)
      return null;
    // Only a gml LineString or Point child is looked at, matched by the GML namespace URI; if
    // several match, the first in document order is used.
    XMLElement gmlGeometryElement = 
      (XMLElement) geometryElement.selectSingleNode("*[(local-name(.)='LineString' or " +
                                                    "local-name(.)='Point') and "+
                                                    "namespace-uri(.)='" + GML_NAMESPACE_URI + "']",
                                                    resolver);
    try
    {
      // GML.fromNodeToGeometry does the coordinate parsing. Any exception it throws becomes a
      // DataException carrying its toString text, which the callers then turn into a
      // NetworkDataException.
      return GML.fromNodeToGeometry(gmlGeometryElement);
    }
    catch(Exception e)
    {
      throw new DataException(e.toString());
    }
  }

  /**
   * This method takes in an XMLElement for database metadata and
   * returns a DatabaseMetadata object containing that metadata.
   */
  private static DatabaseMetadata convertDatabaseMetadataElementToDatabaseMetadataObject(XMLElement dbElement,
                                                                                         NSResolver resolver)
    throws NetworkDataException, XMLException
  {
    // A missing databaseMetadata element yields null instead of an empty object.
    if (dbElement == null) return null;
    DatabaseMetadata metadata = new DatabaseMetadata();
    
    // get simple types
    metadata.user =
      getTextFromSimpleChildElement(dbElement,"user",NDM_NAMESPACE_URI,resolver);
    // Each simple field is the trimmed text of its child element, or null when that child is
    // absent.
    metadata.nodeTableName =
      getTextFromSimpleChildElement(dbElement,"nodeTableName",NDM_NAMESPACE_URI,resolver);
    metadata.linkTableName =
      getTextFromSimpleChildElement(dbElement,"linkTableName",NDM_NAMESPACE_URI,resolver);
    metadata.pathTableName =
      getTextFromSimpleChildElement(dbElement,"pathTableName",NDM_NAMESPACE_URI,resolver);
    metadata.pathLinkTableName =
      getTextFromSimpleChildElement(dbElement,"pathLinkTableName",NDM_NAMESPACE_URI,resolver);
    metadata.partitionTableName =
      getTextFromSimpleChildElement(dbElement,"partitionTableName",NDM_NAMESPACE_URI,resolver);
    metadata.lrsTableName =
      getTextFromSimpleChildElement(dbElement,"lrsTableName",NDM_NAMESPACE_URI,resolver);
    metadata.nodeCostColumnName =
      getTextFromSimpleChildElement(dbElement,"nodeCostColumnName",NDM_NAMESPACE_URI,resolver);
    metadata.linkCostColumnName =
      getTextFromSimpleChildElement(dbElement,"linkCostColumnName",NDM_NAMESPACE_URI,resolver);
    metadata.pathCostColumnName =
      getTextFromSimpleChildElement(dbElement,"pathCostColumnName",NDM_NAMESPACE_URI,resolver);
    metadata.nodeGeometryColumnName =
      getTextFromSimpleChildElement(dbElement,"nodeGeometryColumnName",NDM_NAMESPACE_URI,resolver);
    metadata.linkGeometryColumnName =
      getTextFromSimpleChildElement(dbElement,"linkGeometryColumnName",NDM_NAMESPACE_URI,resolver);
    metadata.pathGeometryColumnName =
      getTextFromSimpleChildElement(dbElement,"pathGeometryColumnName",NDM_NAMESPACE_URI,resolver);
    metadata.lrsGeometryColumnName =
      getTextFromSimpleChildElement(dbElement,"lrsGeometryColumnName",NDM_NAMESPACE_URI,resolver);
    
    // get complex types
    XMLElement nodeMetadataElement =
      (XMLElement) dbElement.selectSingleNode(
                     "*[local-name(.)='nodeGeometryMetadata' and " +
                     "namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                     resolver);
    // The four geometry-metadata children are optional, and each one becomes a GeometryMetadata or
    // null.
    metadata.nodeGeometryMetadata = 
      convertGeometryMetadataElementToGeometryMetadataObject(nodeMetadataElement,
                                                             resolver);
    XMLElement linkMetadataElement =
      (XMLElement) dbElement.selectSingleNode(
                     "*[local-name(.)='linkGeometryMetadata' and " +
                     "namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                     resolver);
    metadata.linkGeometryMetadata = 
      convertGeometryMetadataElementToGeometryMetadataObject(linkMetadataElement,
                                                             resolver);
    XMLElement pathMetadataElement = 
      (XMLElement) dbElement.selectSingleNode(
                     "*[local-name(.)='pathGeometryMetadata' and " +
                     "namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                     resolver);
    metadata.pathGeometryMetadata =
      convertGeometryMetadataElementToGeometryMetadataObject(pathMetadataElement,
                                                             resolver);
    XMLElement lrsMetadataElement = 
      (XMLElement) dbElement.selectSingleNode(
                     "*[local-name(.)='lrsGeometryMetadata' and " +
                     "namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                     resolver);
    metadata.lrsGeometryMetadata =
      convertGeometryMetadataElementToGeometryMetadataObject(lrsMetadataElement,
                                                             resolver);

    // return metadata object
    return metadata;
  }

  /**
   * This method takes an XML element and converts it to a 
   * GeometryMetadata Java object.
   */
  private static GeometryMetadata convertGeometryMetadataElementToGeometryMetadataObject(XMLElement element,
                                                                                         NSResolver resolver)
    throws NetworkDataException, XMLException
  {
    // Returns null for a missing element, so callers can pass the result of selectSingleNode
    // straight in.
    if (element != null)
    {
      // get metadata children
      String user =
        getTextFromSimpleChildElement(element,"user",NDM_NAMESPACE_URI,resolver);
      String tableName =
        getTextFromSimpleChildElement(element,"tableName",NDM_NAMESPACE_URI,resolver);
      String columnName =
        getTextFromSimpleChildElement(element,"columnName",NDM_NAMESPACE_URI,resolver);
      // srid and noOfDims are required inside a geometry-metadata element and must parse as
      // integers; user, tableName and columnName may be absent and then stay null.
      int srid =
        Integer.parseInt(
          getTextFromSimpleChildElement(element,"srid",NDM_NAMESPACE_URI,resolver));
      int noOfDims =
        Integer.parseInt(
          getTextFromSimpleChildElement(element,"noOfDims",NDM_NAMESPACE_URI,resolver));
      return new GeometryMetadata(user,tableName,columnName,srid,noOfDims);
    }
    else
      return null;
  }

  /**
   * This static method returns the containing text of a simple child 
   * element.
   */
  protected static String getTextFromSimpleChildElement(XMLElement element,
                                                        String elementName,
                                                        String namespaceURI,
                                                        NSResolver resolver)
    throws XMLException
  {
    // The XPath matches direct children only, by local name and namespace URI, so the prefix used
    // in the document does not matter. elementName and namespaceURI are placed into the expression
    // as given. With several matching children, the first in document order wins.
    XMLElement elem =
      (XMLElement) element.selectSingleNode(
                     "*[local-name(.)='" + elementName + "' " +
                     "and namespace-uri(.)='" + namespaceURI + "']",
                     resolver);
    if (elem == null)
      return null;
    // Trimming removes the indentation and newlines around a value, e.g. a value written on its
    // own indented line reads back as just the number.
    String text = elem.getText(); 
    if (text == null)
      return null;
    return text.trim();
  }

  /**
   * This static method returns the list (NodeList) of children that 
   * match with the specified element name and namespace URI.
   */
  protected static NodeList getChildren(XMLElement element,
                                        String elementName,
                                        String namespaceURI,
                                        NSResolver resolver)
    throws XMLException
  {
    // Uses the same child selection as getTextFromSimpleChildElement but returns every match, in
    // document order; the list is empty when nothing matches.
    return element.selectNodes("*[local-name(.)='" + elementName + "' " +
                   "and namespace-uri(.)='" + namespaceURI + "']", resolver);
  }

  /**
   * This static method returns the first child corresponding to the 
   * provided local name and namespace URI
   */
  protected static XMLElement getFirstChildElement(XMLElement element,
                                                   String elementName,
                                                   String namespaceURI,
                                                   NSResolver resolver)
    throws XMLException
  {
    NodeList list =
      element.selectNodes("*[local-name(.)='" + elementName + "' " +
                          "and namespace-uri(.)='" + namespaceURI + "']",
                          resolver);
    // Returns the first match in document order, or null when the list is null or empty.
    if (list != null && list.getLength() > 0)
    {
      return (XMLElement) list.item(0);
    }
    return null;
  }

  /**
   * This method returns an indentation string for nesting level i
   */
  private static String indentString(int level)
  {
    // Recurses once per level, prepending four spaces each time, and level 0 ends the recursion;
    // e.g. level 2 gives eight spaces.
    if (level == 0)
      return "";
    else
      return "    "+indentString(level-1);
  }

  /**
   * This method escapes XML markup characters in element text
   */
  private static String escapeText(String text)
  {
    // The buffer starts at the input's length and grows as entities are added. Only &, < and > are
    // replaced, e.g. a<b&c becomes a&lt;b&amp;c, which is enough inside element content, where
    // quotes need no escaping. Callers check for null first, since text.length() would fail on
    // null.
    StringBuffer buffer = new StringBuffer(text.length());
    for(int i=0; i<text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '&')
        buffer.append("&amp;");
      else if (c == '<')
        buffer.append("&lt;");
      else if (c == '>')
        buffer.append("&gt;");
      else
        buffer.append(c);
    }
    return buffer.toString();
  }

  /**
   * This method writes network attributes to XML
   */
  private static void writeNetworkAttributesToXML(Network network,
                                                  Writer writer,
                                                  int nestingLevel)
    throws IOException
  {
    // Initialization
    String indentString = indentString(nestingLevel);
    String category = null, linkType = null, geometryType = null;

    // print attributes
    writer.write(indentString + "<ndm:id>" +
                                network.getNetworkID() + "</ndm:id>\n");
    writer.write(indentString + "<ndm:name>" +
                                network.getName() + "</ndm:name>\n");
    // category and linkType use the same tokens that convertNetworkElementToNetworkObject tests
    // for, so a written file reads back as the same kind of network.
    category = (network.isSpatial()) ?
                  "SPATIAL_NETWORK" : "LOGICAL_NETWORK";
    writer.write(indentString + "<ndm:category>" + category +
                                "</ndm:category>\n");
    linkType = (network.isDirected()) ? "DIRECTED" : "UNDIRECTED";
    writer.write(indentString + "<ndm:linkType>" + linkType + "</ndm:linkType>\n");
    // geometryType is written only for spatial networks. A spatial network that is neither SDO nor
    // LRS is labelled TOPO_GEOMETRY_TYPE, which the reader turns down with a NetworkDataException.
    if (network.isSpatial())
    {
      geometryType =
        (network.isSDOGeometry()) ? 
          "SDO_GEOMETRY_TYPE" :
          (network.isLRSGeometry()) ? 
            "LRS_GEOMETRY_TYPE" :
            "TOPO_GEOMETRY_TYPE";
      writer.write(indentString + "<ndm:geometryType>" + geometryType + "</ndm:geometryType>\n");
    }
    writer.flush();
  }

  /**
   * database metadata
   */
  private static void writeDatabaseMetadataToXML(Network network,
                                                 Writer writer,
                                                 int nestingLevel)
    throws IOException, NetworkDataException
  {
    // Initialization
    String indentString = indentString(nestingLevel);
    // Child elements sit one indentation level deeper than the databaseMetadata tag.
    String nestedIndentString = indentString(nestingLevel+1);

    // write database metadata
    writer.write(indentString + "<ndm:databaseMetadata>\n");
    NetworkMetadata metadata = network.getMetadata();
    // A network without metadata cannot be written and aborts with a NetworkDataException.
    if (metadata == null)
      throw new NetworkDataException("Network metadata is null!!!");
    if (metadata.getUser() != null)
      writer.write(nestedIndentString + "<ndm:user>" + metadata.getUser() +
                                        "</ndm:user>\n");
    // Table names are fetched by passing false to each getter, and each element is written only
    // when its value is not null, so the reader's defaults apply to the ones left out.
    if (metadata.getNodeTableName(false) != null)
      writer.write(nestedIndentString + "<ndm:nodeTableName>" + metadata.getNodeTableName(false) +
                                        "</ndm:nodeTableName>\n");
    if (metadata.getLinkTableName(false) != null)
      writer.write(nestedIndentString + "<ndm:linkTableName>" + metadata.getLinkTableName(false) +
                                        "</ndm:linkTableName>\n");
    if (metadata.getPathTableName(false) != null)
      writer.write(nestedIndentString + "<ndm:pathTableName>" + metadata.getPathTableName(false) +
                                        "</ndm:pathTableName>\n");
    if (metadata.getPathLinkTableName(false) != null)
      writer.write(nestedIndentString + "<ndm:pathLinkTableName>" + metadata.getPathLinkTableName(false) +
                                        "</ndm:pathLinkTableName>\n");
    if (metadata.getLRSTableName(false) != null)
      writer.write(nestedIndentString + "<ndm:lrsTableName>" + metadata.getLRSTableName(false) +
                                        "</ndm:lrsTableName>\n");
    if (metadata.getNodeCostColumn() != null)
      writer.write(nestedIndentString + "<ndm:nodeCostColumnName>" + metadata.getNodeCostColumn() +
                                        "</ndm:nodeCostColumnName>\n");
    if (metadata.getLinkCostColumn() != null)
      writer.write(nestedIndentString + "<ndm:linkCostColumnName>" + metadata.getLinkCostColumn() +
                                        "</ndm:linkCostColumnName>\n");
    if (metadata.getNodeGeomColumn() != null)
      writer.write(nestedIndentString + "<ndm:nodeGeometryColumnName>" + metadata.getNodeGeomColumn() +
                                        "</ndm:nodeGeometryColumnName>\n");
    if (metadata.getLinkGeomColumn() != null)
      writer.write(nestedIndentString + "<ndm:linkGeometryColumnName>" + metadata.getLinkGeomColumn() +
                                        "</ndm:linkGeometryColumnName>\n");
    if (metadata.getPathGeomColumn() != null)
      writer.write(nestedIndentString + "<ndm:pathGeometryColumnName>" + metadata.getPathGeomColumn() +
                                        "</ndm:pathGeometryColumnName>\n");
    if (metadata.getLRSGeomColumn() != null)
      writer.write(nestedIndentString + "<ndm:lrsGeometryColumnName>" + metadata.getLRSGeomColumn() +
                                        "</ndm:lrsGeometryColumnName>\n");
    // Geometry metadata blocks are nested one level deeper and, like the simple fields, skipped
    // when null; their element names match what
    // convertDatabaseMetadataElementToDatabaseMetadataObject selects.
    if (metadata.getNodeGeomMetadata() != null)
      writeGeometryMetadataToXML(metadata.getNodeGeomMetadata(),
                                 "nodeGeometryMetadata",
                                 writer,nestingLevel+1);
    if (metadata.getLinkGeomMetadata() != null)
      writeGeometryMetadataToXML(metadata.getLinkGeomMetadata(),
                                 "linkGeometryMetadata",
                                 writer,nestingLevel+1);
    if (metadata.getPathGeomMetadata() != null)
      writeGeometryMetadataToXML(metadata.getPathGeomMetadata(),
                                 "pathGeometryMetadata",
                                 writer,nestingLevel+1);
    if (metadata.getLRSGeomMetadata() != null)
      writeGeometryMetadataToXML(metadata.getLRSGeomMetadata(),
                                 "lrsGeometryMetadata",
                                 writer,nestingLevel+1);
    writer.write(indentString + "</ndm:databaseMetadata>\n");
    writer.flush();
  }

  /**
   * This method writes geom metadata to the writer
   */
  private static void writeGeometryMetadataToXML(GeometryMetadata metadata,
                                                 String rootElement,
                                                 Writer writer,
                                                 int nestingLevel)
    throws IOException
  {
    // Initialization
    String indentString = indentString(nestingLevel);
    String nestedIndentString = indentString(nestingLevel+1);

    // write geometry metadata
    writer.write(indentString + "<ndm:" + rootElement + ">\n");
    // A null table or column name is written as an empty element rather than omitted. The user
    // field is not written, so the reader finds no user child and passes null.
    writer.write(nestedIndentString + "<ndm:tableName>" + 
                 ((metadata.getTableName(false) == null) ?
                    "" : metadata.getTableName(false)) +
                 "</ndm:tableName>\n");
    writer.write(nestedIndentString + "<ndm:columnName>" + 
                 ((metadata.getColumnName() == null) ?
                    "" : metadata.getColumnName()) +
                 "</ndm:columnName>\n");
    // srid and noOfDims are always written, because the reader parses both as required integers.
    writer.write(nestedIndentString + "<ndm:srid>" + 
                 metadata.getSrid() + "</ndm:srid>\n");
    writer.write(nestedIndentString + "<ndm:noOfDims>" + 
                 metadata.getNoOfDims() + "</ndm:noOfDims>\n");
    writer.write(indentString + "</ndm:" + rootElement + ">\n");
    writer.flush();
  }

  /**
   * This method writes network statistics to the writer
   */
  private static void writeNetworkStatisticsToXML(Network network,
                                                  Writer writer,
                                                  int nestingLevel)
    throws IOException
  {
    // Initialization
    String indentString = indentString(nestingLevel);

    // write number of nodes, links, paths and hierarchy levels
    writer.write(indentString + "<ndm:noOfNodes>" +
                                network.getNoOfNodes() + "</ndm:noOfNodes>\n");
    // The counts come from the network itself. The reader checks them against the number of Node,
    // Link and Path elements, so they have to agree with what the iterators in writeNetworkToXML
    // produce.
    writer.write(indentString + "<ndm:noOfLinks>" +
                                network.getNoOfLinks() + "</ndm:noOfLinks>\n");
    writer.write(indentString + "<ndm:noOfPaths>" +
                                network.getNoOfPaths() + "</ndm:noOfPaths>\n");
    writer.write(indentString + "<ndm:noOfHierarchyLevels>" +
                                network.getNoOfHierarchyLevels() +
                                "</ndm:noOfHierarchyLevels>\n");
    writer.flush();
  }

  /**
   * This method writes a node to the provided writer in XML format
   * following NDM XML Schema.
   */
  private static void writeNodeToXML(Node node,
                                     Writer writer,
                                     int nestingLevel)
    throws IOException, NetworkDataException 
  {
    // Initalization
    String indentString = indentString(nestingLevel);
    String nestedIndentString = indentString(nestingLevel+1);

    // write out node
    writer.write(indentString + "<ndm:Node>\n");
    writer.write(nestedIndentString + "<ndm:id>" +
                                 node.getID() + "</ndm:id>\n");
    // name and type are escaped and written only when not null, while cost, isActive and
    // hierarchyLevel are always written. isActive is printed as true or false, which the reader's
    // test accepts.
    if (node.getName() != null)
      writer.write(nestedIndentString + "<ndm:name>" +
                                   escapeText(node.getName()) + "</ndm:name>\n");
    if (node.getType() != null)
      writer.write(nestedIndentString + "<ndm:type>" +
                                   escapeText(node.getType()) + "</ndm:type>\n");
    writer.write(nestedIndentString + "<ndm:cost>" +
                                 node.getCost() + "</ndm:cost>\n");
    writer.write(nestedIndentString + "<ndm:isActive>" +
                                 node.isActive() + "</ndm:isActive>\n");
    writer.write(nestedIndentString + "<ndm:hierarchyLevel>" +
                                 node.getHierarchyLevel() +
                                 "</ndm:hierarchyLevel>\n");
    // parentNodeID is written only for hierarchical networks and only when a parent is set; the
    // reader then links the node to its parent, creating a placeholder if needed.
    if (node.getNetwork().isHierarchical())
    {
      Node parentNode = node.getParentNode();
      if (parentNode != null)
        writer.write(nestedIndentString+"<ndm:parentNodeID>" + 
                   parentNode.getID() + "</ndm:parentNodeID>\n");
    }
    writer.write(nestedIndentString + "<ndm:componentNumber>"+
                                 node.getComponentNo() +
                                 "</ndm:componentNumber>\n");
    writer.write(nestedIndentString + "<ndm:partitionID>" +
                                 node.getPartitionID() +
                                 "</ndm:partitionID>\n");
    // geomID and measure are written only for LRS networks.
    if (node.getNetwork().isLRSGeometry())
    {
      writer.write(nestedIndentString + "<ndm:geomID>" +
                                   node.getGeomID() +
                                   "</ndm:geomID>\n");
      writer.write(nestedIndentString + "<ndm:measure>" +
                                   node.getMeasure() + "</ndm:measure>\n");
    }
    // A node without a JGeometry falls back to its MDPoint converted with toGeometry, so nodes
    // that hold only an MDPoint still get a geometry element.
    JGeometry geometry = node.getGeometry();
    if (geometry == null)
    {
      // try MD point
      MDPoint mdPoint = node.getMDPoint();
      if (mdPoint != null)
        geometry = mdPoint.toGeometry();
    }
    if (geometry != null)
      writeGeometryToXML(geometry,writer,nestingLevel+1);
    writer.write(indentString + "</ndm:Node>\n");
    writer.flush();
  }

  /**
   * link
   */
  private static void writeLinkToXML(Link link, Writer writer,
                                     int nestingLevel)
    throws IOException, NetworkDataException
  {
    // Initalization
    String indentString = indentString(nestingLevel);
    String nestedIndentString = indentString(nestingLevel+1);

    // write out link
    writer.write(indentString + "<ndm:Link>\n");
    writer.write(nestedIndentString + "<ndm:id>" + link.getID() +
                                 "</ndm:id>\n");
    if (link.getName() != null)
      writer.write(nestedIndentString + "<ndm:name>" + escapeText(link.getName()) +
                                   "</ndm:name>\n");
    if (link.getType() != null)
      writer.write(nestedIndentString + "<ndm:type>" + escapeText(link.getType()) +
                                   "</ndm:type>\n");
    // The cost is always written, so on reading it replaces the 1.0 the link is created with.
    writer.write(nestedIndentString + "<ndm:cost>" + link.getCost() +
                                 "</ndm:cost>\n");
    writer.write(nestedIndentString + "<ndm:isActive>"+link.isActive()+
                                 "</ndm:isActive>\n");
    // startNodeID and endNodeID refer to node IDs already written in the node section, which the
    // reader needs when it resolves link endpoints.
    writer.write(nestedIndentString + "<ndm:startNodeID>" + 
                 link.getStartNode().getID() + "</ndm:startNodeID>\n");
    writer.write(nestedIndentString + "<ndm:endNodeID>" + 
                 link.getEndNode().getID() + "</ndm:endNodeID>\n");
    writer.write(nestedIndentString + "<ndm:linkLevel>" +
                 link.getLinkLevel() + "</ndm:linkLevel>\n");
    // parentLinkID is written only for hierarchical networks with a parent set; the reader
    // resolves it after all links are built.
    if (link.getNetwork().isHierarchical())
    {
      Link parentLink = link.getParentLink();
      if (parentLink != null)
        writer.write(nestedIndentString+"<ndm:parentLinkID>" + 
                     parentLink.getID() + "</ndm:parentLinkID>\n");
    }
    // For LRS networks geomID and both measures are always written together, so the reader, which
    // applies measures only as a pair, restores them.
    if (link.getNetwork().isLRSGeometry())
    {
      writer.write(nestedIndentString + "<ndm:geomID>" +
                                   link.getGeomID() +
                                   "</ndm:geomID>\n");
      writer.write(nestedIndentString + "<ndm:startMeasure>" +
                                   link.getStartMeasure() +
                                   "</ndm:startMeasure>\n");
      writer.write(nestedIndentString + "<ndm:endMeasure>" +
                                   link.getEndMeasure() +
                                   "</ndm:endMeasure>\n");
    }
    JGeometry geometry = link.getGeometry();
    if (geometry != null)
      writeGeometryToXML(geometry,writer,nestingLevel+1);
    writer.write(indentString + "</ndm:Link>\n");
    writer.flush();
  }

  /**
   * path
   */
  private static void writePathToXML(Path path,
                                     Writer writer,
                                     int nestingLevel)
    throws IOException, NetworkDataException
  {
    // Initalization
    String indentString = indentString(nestingLevel);
    String nestedIndentString = indentString(nestingLevel+1);

    // write out path
    writer.write(indentString + "<ndm:Path>\n");
    writer.write(nestedIndentString + "<ndm:id>" +
                                 path.getID() + "</ndm:id>\n");
    if (path.getName() != null)
      writer.write(nestedIndentString + "<ndm:name>" +
                                   escapeText(path.getName()) + "</ndm:name>\n");
    if (path.getType() != null)
      writer.write(nestedIndentString + "<ndm:type>" +
                                   escapeText(path.getType()) + "</ndm:type>\n");
    // The cost is written, but the path reader does not read it back.
    writer.write(nestedIndentString + "<ndm:cost>" +
                                 path.getCost() + "</ndm:cost>\n");
    // isSimple is printed as true or false and, on reading, decides which path factory method is
    // used.
    writer.write(nestedIndentString + "<ndm:isSimple>" +
                                 path.isSimple() + "</ndm:isSimple>\n");
    writer.write(nestedIndentString + "<ndm:startNodeID>" + 
                                 path.getStartNode().getID() + 
                                 "</ndm:startNodeID>\n");
    writer.write(nestedIndentString + "<ndm:endNodeID>" + 
                                 path.getEndNode().getID() + 
                                 "</ndm:endNodeID>\n");
    // noOfLinks has to equal the number of linkID elements that follow; both come from the same
    // path here, and the reader rejects a path where they differ.
    writer.write(nestedIndentString + "<ndm:noOfLinks>" +
                                 path.getNoOfLinks() + 
                                 "</ndm:noOfLinks>\n");
    // linkID elements follow the path's own link order, which the reader rebuilds into its links
    // array.
    Iterator links = path.getLinks();
    while(links.hasNext())
    {
      Link link = (Link) links.next();
      writer.write(nestedIndentString+"<ndm:linkID>" +
                                   link.getID() + "</ndm:linkID>\n");
    }
    JGeometry geometry = path.getGeometry();
    if (geometry != null)
      writeGeometryToXML(geometry,writer,nestingLevel+1);
    writer.write(indentString + "</ndm:Path>\n");
    writer.flush();
  }

  /**
   * geometry
   */
  private static void writeGeometryToXML(JGeometry geo,
                                         Writer writer,
                                         int nestingLevel)
    throws IOException, NetworkDataException
  {
    // Initialization
    String indentString = indentString(nestingLevel);
    String nestedIndentString = indentString(nestingLevel+1);
    String nestedIndentString2 = indentString(nestingLevel+2);
    String nestedIndentString3 = indentString(nestingLevel+3);
    // Only point and curve geometries are supported; anything else aborts with a
    // NetworkDataException before any geometry text is written.
    String geometryType = null;

    // determine geometry type
    if (geo.getType() == JGeometry.GTYPE_POINT)
      geometryType = "Point";
    else if (geo.getType() == JGeometry.GTYPE_CURVE)
      geometryType = "LineString";
    else
      throw new NetworkDataException("Attempt to serialize a geometry" +
                                     " type that is not supported!!");

    // gather coordinates as a stringbuffer
    StringBuffer coords = new StringBuffer();
    // Ordinates are stored flat, with dims values per point.
    double[] geoPoints = geo.getOrdinatesArray();
    int dims = geo.getDimensions();
    // A point geometry can have a null ordinate array and keep its coordinates in the separate
    // point field, which getPoint returns.
    if (geoPoints == null && geo.getType() == JGeometry.GTYPE_POINT)
      geoPoints = geo.getPoint();
    // The point count is the number of ordinates divided by the dimensions, e.g. 6 ordinates with
    // dims 2 give 3 points.
    int noOfPoints = geoPoints.length/dims;
    for(int i=0; i<noOfPoints; i++)
    {
      int pointIndex = i*dims;
      for(int j=0; j<dims; j++)
      {
        coords.append(String.valueOf(geoPoints[pointIndex+j]));
        coords.append(',');
      }
      // Each ordinate is followed by a comma, the last comma of a point is swapped for a space,
      // and the final trailing space is removed below; e.g. ordinates 1,2,3,4 with dims 2 become
      // 1.0,2.0 3.0,4.0.
      coords.deleteCharAt(coords.length()-1);
      coords.append(' ');
    }
    coords.deleteCharAt(coords.length()-1);

    // write out geometry
    writer.write(indentString + "<ndm:geometry>\n");
    // The geometry wrapper is in the ndm namespace and the shape element in gml, which is exactly
    // what convertGeometryElementToJGeometryObject searches for. All coordinates go on one line
    // inside gml:coordinates.
    writer.write(nestedIndentString + "<gml:" + geometryType + ">\n");
    writer.write(nestedIndentString2 + "<gml:coordinates>\n");
    writer.write(nestedIndentString3 + coords.toString() + "\n");
    writer.write(nestedIndentString2 + "</gml:coordinates>\n");
    writer.write(nestedIndentString + "</gml:" + geometryType + ">\n");
    writer.write(indentString + "</ndm:geometry>\n");
    writer.flush();
  }

  /**
   * This inner class is used to store database metadata passed in
   * the XML document.  It includes basic database metadata for the
   * network.
   */
  private static class DatabaseMetadata
  {
    /**
     * Plain holder filled by convertDatabaseMetadataElementToDatabaseMetadataObject; each field is
     * null when its element was absent, and convertNetworkElementToNetworkObject reads null as
     * "use the default".
     */
    String        user;
    String        nodeTableName;
    String        linkTableName;
    String        pathTableName;
    String        pathLinkTableName;
    String        partitionTableName;
    /**
     * For LRS networks either this name or lrsGeometryMetadata has to be set, or the read aborts.
     */
    String        lrsTableName;
    String        nodeCostColumnName;
    String        linkCostColumnName;
    String        pathCostColumnName;
    String        nodeGeometryColumnName;
    String        linkGeometryColumnName;
    String        pathGeometryColumnName;
    String        lrsGeometryColumnName;
    /**
     * These objects supply the srid, dimension count and fallback table and column names for
     * spatial networks, and are attached to the network's metadata after it is created.
     */
    GeometryMetadata nodeGeometryMetadata;
    GeometryMetadata linkGeometryMetadata;
    GeometryMetadata pathGeometryMetadata;
    GeometryMetadata lrsGeometryMetadata;
  }
}
