// Stand-in for Oracle's oracle.xml.parser.v2.DOMParser: a namespace-aware Xerces DOM parser that
// builds an XMLDocument; with an XMLSchema set and a validation mode other than 0 (non-validating)
// the document is then validated against the schema.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Reader;

import javax.xml.transform.dom.DOMSource;

import oracle.xml.parser.schema.XMLSchema;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DOMParser
{
  private final org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();
  private XMLSchema schema;
  private int validationMode;

  public DOMParser()
  {
    try
    {
      parser.setProperty("http://apache.org/xml/properties/dom/document-class-name", XMLDocument.class.getName());
    }
    catch (SAXException e)
    {
      throw new IllegalStateException(e);
    }
    setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
    parser.setErrorHandler(new DefaultHandler()); // fatal errors throw, nothing is printed
  }

  private void setFeature(String feature, boolean value)
  {
    try
    {
      parser.setFeature(feature, value);
    }
    catch (SAXException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  public void setXMLSchema(XMLSchema schema)
  {
    this.schema = schema;
  }

  public void setValidationMode(int mode)
  {
    validationMode = mode;
  }

  /** false drops whitespace-only text that a grammar marks as ignorable. */
  public void setPreserveWhitespace(boolean preserve)
  {
    setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", preserve);
  }

  public void setEntityResolver(EntityResolver resolver)
  {
    parser.setEntityResolver(resolver);
  }

  /**
   * XDK parser attributes. Standalone (no external DTD is read) has a Xerces counterpart;
   * the others (DTD use, entity expansion) are left to Xerces' defaults.
   */
  public void setAttribute(String name, Object value)
  {
    if (name.equals("oracle.xml.parser.XMLParser.Standalone"))
      setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                 !Boolean.TRUE.equals(value));
  }

  public void parse(Reader reader) throws XMLParseException, SAXException, IOException
  {
    try
    {
      parser.parse(new InputSource(reader));
      if (schema != null && validationMode != 0)
        schema.getSchema().newValidator().validate(new DOMSource(parser.getDocument()));
    }
    catch (SAXParseException e)
    {
      throw new XMLParseException(e);
    }
  }

  public XMLDocument getDocument()
  {
    return (XMLDocument) parser.getDocument();
  }
}
