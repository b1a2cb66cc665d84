// Stand-in for Oracle's oracle.xml.parser.schema.XSDException: an XML Schema that cannot be read.
package oracle.xml.parser.schema;

import oracle.xml.util.XMLException;

public class XSDException extends XMLException
{
  public XSDException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
