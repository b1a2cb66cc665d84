// Stand-in for Oracle's oracle.xml.parser.v2.XMLDocument: a Xerces DOM document whose elements
// and text nodes are XMLElement and XMLText, with XDK XPath (selectNodes, selectSingleNode)
// evaluated by javax.xml.xpath.
package oracle.xml.parser.v2;

import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XMLDocument extends DocumentImpl
{
  private static final ThreadLocal<XPath> XPATH =
    ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());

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

  /** The nodes the XPath expression selects from context, its prefixes resolved by resolver. */
  static NodeList selectNodes(Node context, String xpath, NSResolver resolver) throws XSLException
  {
    XPath xp = XPATH.get();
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
