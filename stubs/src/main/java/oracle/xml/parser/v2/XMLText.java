// Stand-in for Oracle's oracle.xml.parser.v2.XMLText: a Xerces DOM text node. One made with
// new XMLText(text) gets a document of its own until it is appended to an XMLElement.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.TextImpl;

public class XMLText extends TextImpl
{
  public XMLText(String text)
  {
    this(new XMLDocument(), text);
  }

  XMLText(XMLDocument doc, String text)
  {
    super(doc, text);
  }
}
