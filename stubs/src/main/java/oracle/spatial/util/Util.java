// Stand-in for Oracle's oracle.spatial.util.Util: checks and quoting of SQL names.
package oracle.spatial.util;

import java.sql.Connection;

public class Util
{
  /**
   * Returns the name if it is a simple or schema-qualified SQL name (each part a plain
   * identifier or a quoted one) of at most maxLength characters per part; else throws.
   */
  public static String checkSQLName(String name, int maxLength)
  {
    for (String part : name.split("\\.", -1))
    {
      if (part.length() > maxLength ||
          !part.matches("[A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\""))
        throw new IllegalArgumentException("Invalid SQL name: " + name);
    }
    return name;
  }

  /** The table name quoted for SQL; unquoted parts are taken in upper case, as Oracle stores them. */
  public static String enquoteTableName(Connection conn, String name)
  {
    StringBuilder sb = new StringBuilder();
    for (String part : checkSQLName(name, 128).split("\\."))
    {
      sb.append(sb.length() == 0 ? "" : ".");
      sb.append(part.startsWith("\"") ? part : "\"" + part.toUpperCase() + "\"");
    }
    return sb.toString();
  }
}
