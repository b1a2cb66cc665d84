// Stand-in for Oracle's oracle.xml.parser.v2.XMLParseException: a document that is not well formed
// or not valid against the parser's schema, with the place of the error.
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

public class XMLParseException extends SAXParseException
{
  public XMLParseException(SAXParseException e)
  {
    super(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber(), e);
  }
}
