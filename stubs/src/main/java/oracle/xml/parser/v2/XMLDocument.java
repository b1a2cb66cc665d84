// Stand-in for Oracle's oracle.xml.parser.v2.XMLDocument: a Xerces DOM document whose elements
// and text nodes are XMLElement and XMLText, with XDK XPath (selectNodes, selectSingleNode)
// evaluated by javax.xml.xpath.
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XMLDocument extends DocumentImpl
{
  private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();
  // no '/', '..', axis, id() or lang() outside string literals: cannot look above the context node
  private static final Pattern DOWNWARD =
    Pattern.compile("('[^']*'|\"[^\"]*\"|(?!/|\\.\\.|::|id\\(|lang\\()[^'\"])*");

  public Element createElementNS(String namespaceURI, String qualifiedName)
  {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName, String localName)
  {
    return new XMLElement(this, namespaceURI, qualifiedName, localName);
  }

  public Text createTextNode(String data)
  {
    return new XMLText(this, data);
  }

  public NodeList selectNodes(String xpath) throws XSLException
  {
    return selectNodes(this, xpath, (NSResolver) getDocumentElement());
  }

  public Node selectSingleNode(String xpath) throws XSLException
  {
    return selectSingleNode(xpath, (NSResolver) getDocumentElement());
  }

  public Node selectSingleNode(String xpath, NSResolver resolver) throws XSLException
  {
    return first(selectNodes(this, xpath, resolver));
  }

  /**
   * The nodes the XPath expression selects from context, its prefixes resolved by resolver.
   * javax.xml.xpath walks the document from its start to the context node on every call, which
   * makes many queries on a large document quadratic; so an expression that only looks down
   * from an element runs on a detached copy of the element, and what it selects is mapped back.
   */
  static NodeList selectNodes(Node context, String xpath, NSResolver resolver) throws XSLException
  {
    if (context.getParentNode() == null || !DOWNWARD.matcher(xpath).matches())
      return evaluate(context, xpath, resolver);
    Node copy = context.cloneNode(true);
    Map<Node, Node> originals = new IdentityHashMap<>();
    mapCopy(copy, context, originals);
    NodeList found = evaluate(copy, xpath, resolver);
    List<Node> nodes = new ArrayList<>();
    for (int i = 0; i < found.getLength(); i++)
      nodes.add(originals.get(found.item(i)));
    return new NodeList()
    {
      public Node item(int i)
      {
        return i < nodes.size() ? nodes.get(i) : null;
      }

      public int getLength()
      {
        return nodes.size();
      }
    };
  }

  private static void mapCopy(Node copy, Node original, Map<Node, Node> originals)
  {
    originals.put(copy, original);
    NamedNodeMap copyAttrs = copy.getAttributes(), attrs = original.getAttributes();
    for (int i = 0; copyAttrs != null && i < copyAttrs.getLength(); i++)
      originals.put(copyAttrs.item(i), attrs.item(i));
    for (Node c = copy.getFirstChild(), o = original.getFirstChild(); c != null;
         c = c.getNextSibling(), o = o.getNextSibling())
      mapCopy(c, o, originals);
  }

  private static NodeList evaluate(Node context, String xpath, NSResolver resolver) throws XSLException
  {
    XPath xp;
    synchronized (XPATH_FACTORY) // a factory is not thread-safe
    {
      xp = XPATH_FACTORY.newXPath();
    }
    xp.setNamespaceContext(new NamespaceContext()
    {
      public String getNamespaceURI(String prefix)
      {
        String uri = resolver == null ? null : resolver.resolveNamespacePrefix(prefix);
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
      }

      public String getPrefix(String uri)
      {
        return null;
      }

      public Iterator<String> getPrefixes(String uri)
      {
        return null;
      }
    });
    try
    {
      return (NodeList) xp.evaluate(xpath, context, XPathConstants.NODESET);
    }
    catch (XPathExpressionException e)
    {
      throw new XSLException(xpath + ": " + e.getMessage(), e);
    }
  }

  static Node first(NodeList list)
  {
    return list.getLength() == 0 ? null : list.item(0);
  }
}
