// Stand-in for Oracle's oracle.spatial.util.JDBCUtil: Oracle types from JDBC values of the
// database stand-in (SDO_GEOMETRY columns hold the geometry's text).
package oracle.spatial.util;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

public class JDBCUtil
{
  /** The geometry text (or STRUCT) value as a STRUCT; null stays null. */
  public static STRUCT getOracleSTRUCT(Object value)
  {
    return value == null || value instanceof STRUCT ? (STRUCT) value : new STRUCT((String) value);
  }

  public static STRUCT getOracleSTRUCT(ResultSet rs, int column) throws SQLException
  {
    return getOracleSTRUCT(rs.getObject(column));
  }

  public static ARRAY safeCastARRAY(java.sql.Array array) throws SQLException
  {
    return array == null || array instanceof ARRAY ? (ARRAY) array : new ARRAY(null, null, array.getArray());
  }
}
