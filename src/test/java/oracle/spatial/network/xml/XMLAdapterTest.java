/*
 * Reads an NDM network from XML, writes it out and reads it back, checking the same properties on
 * both copies. It also checks that malformed documents are refused. The NET document holds three
 * nodes with GML points and two links, the second with an escaped name, inactive and without
 * geometry. It also holds one path over both links that gives no cost.
 */
package oracle.spatial.network.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;
import oracle.xml.parser.v2.XMLParseException;

import org.junit.jupiter.api.Test;

class XMLAdapterTest
{
  /**
   * The declared counts (3 nodes, 2 links, 1 path) must match the elements that follow.
   */
  private static final String NET =
    "<ndm:Network xmlns:ndm='http://xmlns.oracle.com/spatial/network' xmlns:gml='http://www.opengis.net/gml'>" +
    "<ndm:name>roads</ndm:name><ndm:category>SPATIAL_NETWORK</ndm:category><ndm:linkType>DIRECTED</ndm:linkType>" +
    "<ndm:geometryType>SDO_GEOMETRY_TYPE</ndm:geometryType>" +
    "<ndm:databaseMetadata><ndm:nodeTableName>ROADS_NODE$</ndm:nodeTableName><ndm:linkCostColumnName>LENGTH</ndm:linkCostColumnName>" +
    "<ndm:nodeGeometryMetadata><ndm:tableName>ROADS_NODE$</ndm:tableName><ndm:columnName>GEOM</ndm:columnName>" +
    "<ndm:srid>8307</ndm:srid><ndm:noOfDims>2</ndm:noOfDims></ndm:nodeGeometryMetadata></ndm:databaseMetadata>" +
    "<ndm:noOfNodes>3</ndm:noOfNodes><ndm:noOfLinks>2</ndm:noOfLinks><ndm:noOfPaths>1</ndm:noOfPaths>" +
    node(1, "0,0") + node(2, "3,4") + node(3, "3,8") +
    "<ndm:Link><ndm:id>10</ndm:id><ndm:cost>5</ndm:cost><ndm:startNodeID>1</ndm:startNodeID><ndm:endNodeID>2</ndm:endNodeID>" +
    "<ndm:geometry><gml:LineString><gml:coordinates>0,0 3,4</gml:coordinates></gml:LineString></ndm:geometry></ndm:Link>" +
    "<ndm:Link><ndm:id>11</ndm:id><ndm:name>a &amp; b</ndm:name><ndm:cost>4</ndm:cost><ndm:isActive>0</ndm:isActive>" +
    "<ndm:startNodeID>2</ndm:startNodeID><ndm:endNodeID>3</ndm:endNodeID></ndm:Link>" +
    "<ndm:Path><ndm:id>7</ndm:id><ndm:startNodeID>1</ndm:startNodeID><ndm:endNodeID>3</ndm:endNodeID>" +
    "<ndm:noOfLinks>2</ndm:noOfLinks><ndm:linkID>10</ndm:linkID><ndm:linkID>11</ndm:linkID></ndm:Path>" +
    "</ndm:Network>";

  private static String node(int id, String xy)
  {
    // Builds a node with a GML point from an "x,y" pair.
    return "<ndm:Node><ndm:id>" + id + "</ndm:id><ndm:geometry><gml:Point><gml:coordinates>" + xy +
           "</gml:coordinates></gml:Point></ndm:geometry></ndm:Node>";
  }

  @Test
  void readsWritesAndReadsBackAnNdmNetwork() throws Exception
  {
    Network net = XMLAdapter.readNetworkFromXML(new StringReader(NET));
    StringWriter out = new StringWriter();
    XMLNetworkManager.writeNetworkToXML(net, out);   // hands on to XMLAdapter
    Network back = XMLAdapter.readNetworkFromXML(new StringReader(out.toString()));

    for (Network n : new Network[] {net, back})
    {
      // The document says "roads", and the name reads back in upper case.
      assertEquals("ROADS", n.getName());
      assertTrue(n.isDirected() && n.isSDOGeometry());
      assertEquals("LENGTH", n.getMetadata().getLinkCostColumn());
      assertEquals(8307, n.getMetadata().getNodeGeomMetadata().getSrid());
      assertEquals(3, n.getNoOfNodes());
      Node node = n.getNodes().next();
      assertEquals(1, node.getID());
      assertEquals(JGeometry.GTYPE_POINT, node.getGeometry().getType());
      Iterator<Link> links = n.getLinks();
      // Links come back in document order, 10 then 11.
      Link l10 = links.next(), l11 = links.next();
      assertArrayEquals(new double[] {0, 0, 3, 4}, l10.getGeometry().getOrdinatesArray());
      assertEquals(2, l11.getStartNode().getID());
      // The escaped ampersand is decoded.
      assertEquals("a & b", l11.getName());
      assertFalse(l11.isActive());
      Path p = n.getPaths().next();
      // The path has no cost element, so its cost is 5 + 4 from its links.
      assertEquals(9, p.getCost());
      assertTrue(p.isSimple());
      Iterator<Link> pathLinks = p.getLinks();
      // The path refers to the network's own link objects.
      assertSame(l10, pathLinks.next());
      assertSame(l11, pathLinks.next());
    }
  }

  @Test
  void rejectsInvalidDocumentsAndWrongCounts()
  {
    // "DIRECTED<" occurs only in the linkType element, so only that value changes.
    assertThrows(XMLParseException.class, () -> XMLAdapter.readNetworkFromXML(
      new StringReader(NET.replace("DIRECTED<", "ONE_WAY<"))));
    // Four nodes are declared but only three are listed.
    assertThrows(NetworkDataException.class, () -> XMLAdapter.readNetworkFromXML(
      new StringReader(NET.replace(">3</ndm:noOfNodes>", ">4</ndm:noOfNodes>"))));
  }
}
