// Stand-in for Oracle's oracle.xml.util.XMLException: an error reported by the XML parser, XPath or schema classes.
package oracle.xml.util;

public class XMLException extends Exception
{
  public XMLException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
