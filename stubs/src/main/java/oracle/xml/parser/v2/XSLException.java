// Stand-in for Oracle's oracle.xml.parser.v2.XSLException: an XPath expression that cannot be evaluated.
package oracle.xml.parser.v2;

import oracle.xml.util.XMLException;

public class XSLException extends XMLException
{
  public XSLException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
