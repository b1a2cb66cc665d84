// Stand-in for Oracle's oracle.xml.parser.schema.XSDBuilder: compiles an XML Schema document
// with javax.xml.validation.
package oracle.xml.parser.schema;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class XSDBuilder
{
  public XMLSchema build(URL url) throws XSDException
  {
    try
    {
      return new XMLSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url));
    }
    catch (SAXException e)
    {
      throw new XSDException(e.getMessage(), e);
    }
  }
}
