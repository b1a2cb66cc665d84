// Stand-in for Oracle's oracle.xml.parser.v2.XMLElement: a Xerces DOM element with XDK XPath
// (selectNodes, selectSingleNode) and getText. An element made with new XMLElement(name) gets
// a document of its own; appendChild moves a node from another document into this one.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl implements NSResolver
{
  public XMLElement(String tagName)
  {
    super(new XMLDocument(), null, tagName);
  }

  XMLElement(XMLDocument doc, String namespaceURI, String qualifiedName)
  {
    super(doc, namespaceURI, qualifiedName);
  }

  XMLElement(XMLDocument doc, String namespaceURI, String qualifiedName, String localName)
  {
    super(doc, namespaceURI, qualifiedName, localName);
  }

  public Node appendChild(Node child)
  {
    if (child.getOwnerDocument() != getOwnerDocument())
      getOwnerDocument().adoptNode(child);
    return super.appendChild(child);
  }

  /** The text of this element and its descendants. */
  public String getText()
  {
    return getTextContent();
  }

  public String resolveNamespacePrefix(String prefix)
  {
    return lookupNamespaceURI(prefix);
  }

  public NodeList selectNodes(String xpath) throws XSLException
  {
    return XMLDocument.selectNodes(this, xpath, this);
  }

  public NodeList selectNodes(String xpath, NSResolver resolver) throws XSLException
  {
    return XMLDocument.selectNodes(this, xpath, resolver);
  }

  public Node selectSingleNode(String xpath) throws XSLException
  {
    return XMLDocument.first(selectNodes(xpath));
  }

  public Node selectSingleNode(String xpath, NSResolver resolver) throws XSLException
  {
    return XMLDocument.first(selectNodes(xpath, resolver));
  }
}
