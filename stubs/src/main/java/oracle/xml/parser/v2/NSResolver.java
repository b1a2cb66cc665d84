// Stand-in for Oracle's oracle.xml.parser.v2.NSResolver: maps the namespace prefixes of an XPath expression to URIs.
package oracle.xml.parser.v2;

public interface NSResolver
{
  /** The namespace URI bound to prefix, or null. */
  String resolveNamespacePrefix(String prefix);
}
