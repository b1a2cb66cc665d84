/*
 * Loads a numbered list of time zone names from a database table into two static arrays and
 * answers lookups by id, by name or by network link. The constructor fills the arrays, which all
 * callers share; until then the static getters return -1 or null. For a network location it reads
 * the link's time zone user data through CachedNetworkIO. It tries the link itself first, then the
 * link as held in its start node's partition.
 */
package oracle.spatial.router.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.TimeZone;

import oracle.spatial.network.lod.CachedNetworkIO;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.router.ndm.TimezoneUserData;
import oracle.spatial.util.Logger;

public class RouterTimeZone
{
  private static Logger log = Logger.getLogger(
    "oracle.spatial.router.util.RouterTimeZone");

  /**
   * User data category holding a link's time zone; partition reads below request it alongside
   * category 0.
   */
  public static final int TIMEZONE_USER_DATA = 3;
  /**
   * Both arrays are indexed by timezone_id, and a later constructor call replaces them.
   */
  private static String []            timeZoneNames       = null;
  private static TimeZone []          timeZones    = null;
  
  
  /*
   * Construction
   */
  public RouterTimeZone(Connection con, String timeZoneTableName) throws Exception
  {
    int tzCount=0;
    int count=0;
    Statement stmt=null;
    PreparedStatement pstmt=null;
    ResultSet rset = null;
    // Upper-cased only for the catalog check against TAB; the queries below use the name as given.
    String tableName = timeZoneTableName.toUpperCase();
    String sql = "SELECT COUNT(*) FROM TAB WHERE TNAME = ?";
    try
    {
      stmt = con.createStatement();
      pstmt = con.prepareStatement(sql);
      pstmt.setString(1, tableName);
      rset = pstmt.executeQuery();
      if (rset.next())
      {
        count=rset.getInt(1);
      }
      // The row count is read only when the table is listed, so a missing table leaves tzCount at
      // 0 and the arrays unchanged.
      if (count > 0)
      {
        rset = stmt.executeQuery("SELECT COUNT(*) FROM " + timeZoneTableName);
        if (rset.next())
        {
          tzCount=rset.getInt(1);
        }
      }

      if (tzCount > 0)
      {
        int i=0;
        timeZoneNames = new String[tzCount];
        timeZones = new TimeZone[tzCount];
        log.debug("Loading TimeZones...");
        rset = stmt.executeQuery("SELECT timezone_id, timezone_name FROM " +
          timeZoneTableName + " ORDER BY timezone_id");
        // Each row is stored at the index given by timezone_id, so ids must lie between 0 and
        // tzCount-1. The countdown stops after tzCount rows. TimeZone.getTimeZone gives GMT for an
        // ID it does not recognise.
        while (rset.next() && tzCount-->0)
        {
          i=rset.getInt(1);
          timeZoneNames[i] = rset.getString(2);
          timeZones[i] = TimeZone.getTimeZone( timeZoneNames[i]);
          log.debug( "    " + timeZoneNames[i]);
        }
      }
    }
    catch (Exception e)
    {
      // Logged and rethrown, so construction fails; the finally block still closes the statements.
      log.error( e);
      throw e;
    }
    finally
    {
      RouterUtility.closeResultSet(rset);
      RouterUtility.closeStatement(pstmt);
      RouterUtility.closeStatement(stmt);
    }
  }
  
  
  /*
   * Access methods
   */
  public boolean isValid()
  {
    return timeZoneNames != null;
  }
  public static int getTimeZoneCount()
  {
    // -1 marks the not-loaded state, which also makes the range checks below reject every id.
    return timeZoneNames==null ? -1 : timeZoneNames.length;
  }
  public static int getTimeZoneID( String timeZoneName)
  {
    if (timeZoneName==null || timeZoneNames==null)
    {
      return -1;
    }
    // Exact, case-sensitive match, returning the index of the first match or -1.
    return Arrays.asList( timeZoneNames).indexOf( timeZoneName);
  }
  public static int getTimeZoneID( TimeZone timeZone)
  {
    return (timeZone==null) ? -1 : getTimeZoneID(timeZone.getID());
  }
  public static short getTimeZoneID(long edgeId, CachedNetworkIO cdo)
  {
    TimezoneUserData data = getTimezoneUserData( edgeId, cdo);
    // Returns -1 when the link has no readable time zone data.
    return data==null ? -1 : data.getTimeZoneId();
  }
  public static String [] getTimeZoneNames(){return timeZoneNames;}
  public static String getTimeZoneName( short timeZoneID)
  {
    if (timeZoneID>=0 && timeZoneID<getTimeZoneCount())
    {
      return timeZoneNames[timeZoneID];
    }
    return null;
  }
  public static String getTimeZoneName( TimeZone timezone)
  {
    return (timezone==null) ? null : timezone.getID();  
  }
  public static TimeZone[] getTimeZones(){return timeZones;}
  public static TimeZone getTimeZone(int timeZoneID)
  {
    if (timeZoneID>=0 && timeZoneID<getTimeZoneCount())
    {
      return timeZones[timeZoneID];
    }
    return null;
  }
  public static TimeZone getTimeZone(String timeZoneName)
  {
    if (getTimeZoneID(timeZoneName)<0)
    {
      return null;
    }
    return timeZones[getTimeZoneID(timeZoneName)];
  }
  public static TimeZone getTimeZone( PointOnNet location, CachedNetworkIO cdo)
  {
    // a node location uses the time zone of its first outgoing link
    long edgeId = location.isNode() ? getStartLinkId( location.getNodeId(), cdo) : 
        location.getLinkId();
    // When getStartLinkId fails it returns 0, and that id is then looked up.
    TimezoneUserData data = getTimezoneUserData( edgeId, cdo);
    return data==null ? null : data.getTimeZone();
  }
  public static TimeZone getTimeZone(long edgeId, CachedNetworkIO cdo)
  {
    TimezoneUserData data = getTimezoneUserData( edgeId, cdo);
    return data==null ? null : data.getTimeZone();
  }
  
  
  /*
   * Private methods
   */
  private static long getStartLinkId(long nodeId, CachedNetworkIO cdo)
  {
    long result = 0;
    try
    {
      // Reads the node's partition with categories 0 and TIMEZONE_USER_DATA and takes the id of
      // the first outgoing link. Any failure, such as a node with no outgoing links, is logged and
      // leaves 0.
      result = cdo.readLogicalPartition(
        cdo.readNodePartitionId(nodeId, 1), 
          1, new int[]{0, TIMEZONE_USER_DATA},
            null, true).getNode(nodeId).getOutLinks( true)[0].getId();
    }
    catch (Exception ignored)
    {
      log.error("Error while reading start link from node (for timezone)");
    }
    return result;
  }
  private static TimezoneUserData getTimezoneUserData(long edgeId, 
    CachedNetworkIO cdo)
  {
    TimezoneUserData result = null;
    CategorizedUserData userData = null;
    try
    {
      // A null link fails on the next call and so ends in a null result.
      LogicalLink link = cdo.readLogicalLink( edgeId, null);
      userData = link.getCategorizedUserData();
      if (userData != null)
      {
        result = (TimezoneUserData) userData.getUserData(TIMEZONE_USER_DATA);
      }
      // fall back to the link as stored in its start node's partition
      if (userData == null || result == null)
      {
        userData = cdo.readLogicalPartition(
          cdo.readNodePartitionId( link.getStartNodeId(), 1), 
          1, new int[]{0, TIMEZONE_USER_DATA}, null, true).getLink( edgeId).getCategorizedUserData();
        // A missing link or missing user data in the partition throws here and is caught, giving
        // null.
        result = (TimezoneUserData) userData.getUserData(TIMEZONE_USER_DATA);
      }
    }
    catch (Exception ignored)
    {
      // Any read or cast failure becomes a null result, logged only at debug level.
      log.debug( "no edge user data found for edge id ["+ edgeId + "]");
    }
    return result;
  }
}
