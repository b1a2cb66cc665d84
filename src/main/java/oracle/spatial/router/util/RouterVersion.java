package oracle.spatial.router.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.util.Logger;

/**
 * The router software version, and the version of the router data
 * (table SDO_ROUTER_DATA_VERSION, written by the partitioning).
 */
public class RouterVersion
{
  private static Logger log = Logger.getLogger("oracle.spatial.router.util.RouterVersion");

  private static final String ROUTER_VERSION = "12.2.0.1";
  /**
   * This is static, so each construction overwrites it for all callers. It stays "unknown" if the
   * table cannot be read.
   */
  private static String dataVersion = "unknown";

  public RouterVersion(RouterDataSource rds)
  {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    try
    {
      conn = rds.getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery("SELECT data_version FROM sdo_router_data_version");
      // Only the first row is read.
      if (rs.next())
        dataVersion = rs.getString(1);
    }
    catch (Exception e)
    {
      log.warn("Router data version not found: " + e.getMessage());
    }
    finally
    {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(stmt);
      RouterUtility.closeConnection(conn);
    }
  }

  /** True if the router data has the 10g partition format (no turn restrictions). */
  public boolean is10g()
  {
    // This is a prefix test: "10.2" gives true, while "11.1" and "unknown" give false.
    return dataVersion.startsWith("10");
  }

  public static String getRouterVersion()
  {
    return ROUTER_VERSION;
  }

  public static String getRouterDataVersion()
  {
    return dataVersion;
  }
}
