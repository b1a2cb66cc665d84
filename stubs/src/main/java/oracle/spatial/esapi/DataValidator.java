// Stand-in for Oracle's oracle.spatial.esapi.DataValidator: cleans request and response
// text before it is parsed or written (the router passes escape=false, XML_ESCAPE_CHARS):
// sanitize drops the characters XML 1.0 does not allow; sanitizeXML also removes a
// DOCTYPE declaration, so no DTD or external entity reaches the parser.
package oracle.spatial.esapi;

public class DataValidator {
  public static final int XML_ESCAPE_CHARS = 1;

  public static String sanitize(String input, boolean escape, int charSet) {
    if (input == null)
      return null;
    return input.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
  }

  public static String sanitizeXML(String input, boolean escape, int charSet) {
    String s = sanitize(input, escape, charSet);
    return s == null ? null : s.replaceAll("(?s)<!DOCTYPE(\\s*\\[.*?\\]|[^>\\[])*>", "");
  }
}
