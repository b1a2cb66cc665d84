/*
 * Static helpers that close JDBC and network database resources quietly and convert distances to
 * meters and times to seconds.
 */
package oracle.spatial.router.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.util.Logger;

public class RouterUtility
{
  private static Logger log = Logger.getLogger(
    "oracle.spatial.router.util.RouterUtility");

  /**
   * Holds no state; every member is static.
   */
  public RouterUtility() {}

  /**
   * Each close helper ignores null and swallows any exception from close, so it can be called from
   * a finally block without hiding the original error.
   */
  public static void closeConnection(Connection conn)
  {
    if (conn != null)
    {
      try
      {
        conn.close();
      }
      catch (Exception ignored){}
    }
  }
  public static void closeConnection(DbConnection conn)
  {
    if (conn != null)
    {
      try
      {
        conn.close();
      }
      catch (Exception ignored){}
    }
  }
  public static void closeResultSet(ResultSet rset)
  {
    if (rset != null)
    {
      try
      {
        rset.close();
      }
      catch (Exception ignored){}
    }
  }
  public static void closeStatement(PreparedStatement pstmt)
  {
    if (pstmt != null)
    {
      try
      {
        pstmt.close();
      }
      catch (Exception ignored){}
    }
  }
  public static void closeStatement(Statement stmt)
  {
    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (Exception ignored){}
    }
  }
  /**
   * Returns meters, comparing unit names case-insensitively: 2 mile gives 3218.688 and 10 feet
   * gives 3.048. An unknown unit returns the value unchanged after a warning.
   */
  public static double convertDistance(String unit, double value)
  {
    double result = value;
    if (unit.equalsIgnoreCase("kilometer") || unit.equalsIgnoreCase("km"))
    {
      result = value * 1000;
    } 
    else if (unit.equalsIgnoreCase("mile"))
    {
      result = value * 1609.344;
    } 
    else if (unit.equalsIgnoreCase("feet"))
    {
      result = value * 0.3048;
    } 
    else if (! unit.equalsIgnoreCase("meter"))
    {
      // unknown units are treated as meters
      log.warn("Invalid distance unit found, using meter");
    }
    return result;
  }
  /**
   * Returns seconds: 1.5 hour gives 5400 and 2 minute gives 120. An unknown unit returns the value
   * unchanged after a warning.
   */
  public static double convertTime(String unit, double value)
  {
    double result = value;
    if (unit.equalsIgnoreCase("hour"))
    {
      result = value * 3600;
    } 
    else if (unit.equalsIgnoreCase("minute"))
    {
      result = value * 60;
    } 
    else if (! unit.equalsIgnoreCase("second"))
    {
      // unknown units are treated as seconds
      log.warn("Invalid time unit found, using second");
    }
    return result;
  }
}
