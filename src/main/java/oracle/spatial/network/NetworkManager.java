/*
 * Builds a NetworkMetadata from the current user's USER_SDO_NETWORK_METADATA row, then adds
 * geometry metadata by sampling the geometry tables. readNetworkMetadata reads the row and creates
 * the metadata with no user. For SDO_GEOMETRY it then calls readGeomMetadata for the node, link
 * and path tables, and for LRS_GEOMETRY for the LRS and path tables; any other type gets no
 * geometry metadata. readGeomMetadata takes the SRID and dimension count from one stored geometry.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCUtil;

/** Reads network metadata from the database. */
public class NetworkManager
{
  /** The metadata of a network of the current user, from USER_SDO_NETWORK_METADATA. */
  public static NetworkMetadata readNetworkMetadata(Connection conn, String networkName)
    throws NetworkDataException, SQLException
  {
    PreparedStatement ps = conn.prepareStatement(
      "SELECT GEOMETRY_TYPE, NODE_TABLE_NAME, NODE_GEOM_COLUMN, NODE_COST_COLUMN, " +
      "LINK_TABLE_NAME, LINK_GEOM_COLUMN, LINK_COST_COLUMN, PATH_TABLE_NAME, " +
      "PATH_GEOM_COLUMN, PATH_LINK_TABLE_NAME, LRS_TABLE_NAME, LRS_GEOM_COLUMN " +
      "FROM USER_SDO_NETWORK_METADATA WHERE NETWORK = ?");
    try
    {
      // The name is upper-cased before the match, so a mixed-case name still finds a row whose
      // NETWORK value is stored in upper case.
      ps.setString(1, networkName.toUpperCase());
      ResultSet rs = ps.executeQuery();
      // Only the first row is used; when there is none, a NetworkDataException is thrown instead
      // of returning null.
      if (!rs.next())
        throw new NetworkDataException("Network " + networkName + " not found");
      // the USER_ view has no owner column: table names are the current user's, unqualified
      NetworkMetadata m = new NetworkMetadata(null, rs.getString(1),
        rs.getString(2), rs.getString(3), rs.getString(4),
        rs.getString(5), rs.getString(6), rs.getString(7),
        rs.getString(8), rs.getString(9), rs.getString(10),
        rs.getString(11), rs.getString(12));
      // Column indexes follow the SELECT list: 2 and 3 are the node table and geometry column, 5
      // and 6 the link ones, 8 and 9 the path ones, 11 and 12 the LRS ones.
      if (m.isSDOGeometry())
      {
        m.setNodeGeomMetadata(readGeomMetadata(conn, rs.getString(2), rs.getString(3)));
        m.setLinkGeomMetadata(readGeomMetadata(conn, rs.getString(5), rs.getString(6)));
        m.setPathGeomMetadata(readGeomMetadata(conn, rs.getString(8), rs.getString(9)));
      }
      else if ("LRS_GEOMETRY".equals(rs.getString(1)))
      {
        m.setLRSGeomMetadata(readGeomMetadata(conn, rs.getString(11), rs.getString(12)));
        m.setPathGeomMetadata(readGeomMetadata(conn, rs.getString(8), rs.getString(9)));
      }
      return m;
    }
    finally
    {
      // The finally block closes the statement, and with it its result set, also when the
      // not-found exception is thrown.
      ps.close();
    }
  }

  // SRID and dimensions are taken from the first geometry stored in the column
  private static GeometryMetadata readGeomMetadata(Connection conn, String table, String column)
    throws SQLException
  {
    // A null table or column, such as a path table the network does not have, gives null geometry
    // metadata without running a query.
    if (table == null || column == null)
      return null;
    // These defaults are used when the column holds no non-null geometry: SRID 0 and 2 dimensions.
    int srid = 0, dims = 2;
    Statement st = conn.createStatement();
    try
    {
      ResultSet rs = st.executeQuery("SELECT " + column + " FROM " + table +
                                     " WHERE " + column + " IS NOT NULL FETCH FIRST 1 ROWS ONLY");
      // FETCH FIRST 1 ROWS ONLY with no ORDER BY, so any one non-null geometry decides the SRID
      // and dimensions for the whole column.
      if (rs.next())
      {
        JGeometry g = JGeometry.load(JDBCUtil.getOracleSTRUCT(rs, 1));
        srid = g.getSRID();
        dims = g.getDimensions();
      }
    }
    finally
    {
      st.close();
    }
    // The returned GeometryMetadata always has a null user, as NetworkFactory's does.
    return new GeometryMetadata(null, table, column, srid, dims);
  }
}
