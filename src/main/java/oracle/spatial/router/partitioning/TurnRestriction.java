package oracle.spatial.router.partitioning;

import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.router.util.RouterUtility;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * This class builds turn restrictions.<br><br>
 * This processing reads the <code>RESTRICTED_NODES</code>
 * and <code>RESTRICTED_EDGES</code> metadata tables and then, for each node,
 * compares all incoming edges against all outgoing edges computing the angle
 * for all possible pair in and out combinations (6 in and 4 out yields 24
 * comparisons), generating turn restrictions for the appropriate edges.
 * The turn restriction list of each incoming edge is written to
 * <code>EDGE_PART.TURN_RESTRICTIONS</code>.<br><br>
 * Additional details on generating the turn restrictions can be found in
 * the comments of the <code>computeRestrictions</code> method in this class.
 */
public class TurnRestriction
{
/**
 * Edge update batch size.
 */
  private final static int UPD_BATCH_SIZE = 25000;

/**
 * Log file writer.
 */
  private static FileWriter logFile = null;

  /**
   * An outbound edge of the current node, with its start segment. Each computeRestrictions call
   * rewrites angle and valid. getAngle widens the stored whole degrees to double.
   */
  private static class outEdge
  {
    long edgeID;
    boolean restricted;
    float sourceX;
    float sourceY;
    float targetX;
    float targetY;
    long angle;
    boolean valid;

    public outEdge(long edgeID, boolean restricted,
                   float sourceX, float sourceY,
                   float targetX, float targetY)
    {
      this.edgeID = edgeID;
      this.restricted = restricted;
      this.sourceX = sourceX;
      this.sourceY = sourceY;
      this.targetX = targetX;
      this.targetY = targetY;

      angle = 0;
      valid = true;
    }

    public long getEdgeID() { return edgeID; }
    public boolean getRestricted() { return restricted; }
    public float getSourceX() { return sourceX; }
    public float getSourceY() { return sourceY; }
    public float getTargetX() { return targetX; }
    public float getTargetY() { return targetY; }
    public double getAngle() { return angle; }
    public boolean getValid() { return valid; }

    public void setAngle(long angle) { this.angle = angle; }
    public void setValid(boolean valid) { this.valid = valid; }
  }

/**
 * Builds turn restrictions. This is a driver static method that reads input
 * from the metadata tables and computes the restrictions with the
 * <code>computeRestrictions</code> method in this class.
 * @param restrictedInfoFileName Trace/debug file.
 * @param turnMode Turn restriction mode; only its first character is checked
 * for 'R' (case-insensitive).
 */
  public static void buildTurnRestrictions(String restrictedInfoFileName,
                                           String turnMode)
  {
    GraphTimer timer = new GraphTimer();
    Connection conn = null;
    PreparedStatement ps = null;
    Statement s = null, s1 = null;
    ResultSet rs = null, rs1 = null;
    String nodeSQL;
    int turnRestrCnt = 0;
    // turnMode must be non-empty, because charAt(0) throws before the log file is opened. 'R'
    // selects the restriction-only angle rules.
    boolean restrictionOnlyMode = (turnMode.toUpperCase().charAt(0) == 'R');

// Get inbound and outbound edges of all restricted nodes
    nodeSQL = "SELECT /*+ PARALLEL(restricted_nodes) */ inedges, outedges FROM restricted_nodes";

    try
    {
      // Opened in append mode, so successive runs add to one file.
      logFile = new FileWriter(restrictedInfoFileName, true);

      logInfoMessage("Starting 11g turn restriction generation...");

      // The server-side connection of Java running inside the database.
      conn = DriverManager.getConnection("jdbc:default:connection:");

// Descriptor for the MDSYS.NUM_ARRAY turn restriction lists
      ArrayDescriptor num_array_d =
          ArrayDescriptor.createDescriptor("MDSYS.NUM_ARRAY", conn);

      ps = conn.prepareStatement(
          "UPDATE /*+ NO_PARALLEL(edge_part) */ edge_part SET turn_restrictions=? " +
          "WHERE edge_id=?");

      s = conn.createStatement();
      rs = s.executeQuery(nodeSQL);
      ((OraclePreparedStatement)ps).setExecuteBatch(UPD_BATCH_SIZE);
      conn.setAutoCommit(false);

      while(rs.next())
      {
        outEdge outEdges[];
        int outEdgesCnt = 0;
        boolean restrictedFound = false;

        Array inEdgesArray = rs.getArray(1);
        Array outEdgesArray = rs.getArray(2);

        BigDecimal[] outEdgesObjArray = (BigDecimal[])outEdgesArray.getArray();
        // Each listed ID must have exactly one restricted_edges row. outEdges is filled only from
        // the returned rows, yet computeRestrictions reads every slot.
        if (outEdgesObjArray.length == 0) continue;

// Fetch from restricted_edges the divider and start coordinates
// of the outbound edges
        outEdges = new outEdge[outEdgesObjArray.length];
        StringBuffer edgeSQL =
            new StringBuffer("SELECT edge_id, divider, " +
            "startx1, starty1, startx2, starty2 FROM restricted_edges " +
            "WHERE edge_id in (");
        for(int i=0; i<outEdgesObjArray.length; i++)
        {
          if (i > 0) edgeSQL.append(", ");
          edgeSQL.append(outEdgesObjArray[i].longValue());
        }
        // This ordering sets the order of IDs in each written restriction list.
        edgeSQL.append(") ORDER BY edge_id");

        s1 = conn.createStatement();
        rs1 = s1.executeQuery(edgeSQL.toString());
        while(rs1.next())
        {
          outEdges[outEdgesCnt] =
              new outEdge(rs1.getLong(1),
                        (rs1.getString(2).charAt(0) == '1' ||
                         rs1.getString(2).charAt(0) == 'A')?true:false,
                         rs1.getFloat(3), rs1.getFloat(4),
                         rs1.getFloat(5), rs1.getFloat(6));

          if (!restrictedFound &&
              outEdges[outEdgesCnt].getRestricted()) restrictedFound = true;

          outEdgesCnt++;
        }
        s1.close();

        BigDecimal[] inEdgesObjArray = (BigDecimal[])inEdgesArray.getArray();
        if (inEdgesObjArray.length == 0) continue;

// Fetch from restricted_edges the divider and end coordinates
// of the inbound edges
        edgeSQL =
            new StringBuffer("SELECT edge_id, divider, " +
            "endx1, endy1, endx2, endy2 FROM restricted_edges " +
            "WHERE edge_id in (");
        for(int i=0; i<inEdgesObjArray.length; i++)
        {
          if (i > 0) edgeSQL.append(", ");
          edgeSQL.append(inEdgesObjArray[i].longValue());
        }
        edgeSQL.append(")");

        s1 = conn.createStatement();
        rs1 = s1.executeQuery(edgeSQL.toString());
        while(rs1.next())
        {
          long inEdgeID = rs1.getLong(1);
          boolean turnAngleAbsolute =
              (rs1.getString(2).charAt(0) == '2' ||
               rs1.getString(2).charAt(0) == 'A')?true:false;

          // computeRestrictions can disallow a turn only when one of these holds. Other inbound
          // edges are skipped, and their column is not written.
          if (turnAngleAbsolute || restrictedFound)
          {
            long[] turnRestrictions = null;
            turnRestrictions =
                computeRestrictions(turnAngleAbsolute, restrictionOnlyMode,
                                       outEdges,
                                       rs1.getFloat(3), rs1.getFloat(4),
                                       rs1.getFloat(5), rs1.getFloat(6));

            // null means no turn is disallowed. The edge's stored turn_restrictions are then left
            // as they were.
            if (turnRestrictions != null) {
              ps.setArray(1, new ARRAY(num_array_d, conn, turnRestrictions));
              ps.setLong(2, inEdgeID);
              ps.executeUpdate();
              turnRestrCnt++;
            }
          }
        }

        s1.close();

        // Checked once per node, so a logged count can pass UPD_BATCH_SIZE by that node's rows
        // (e.g. 25003). It need not match when the driver sends a batch.
        if (turnRestrCnt > UPD_BATCH_SIZE) {
          logInfoMessage("  Successful batch update of " + turnRestrCnt + " turn restrictions.");
          turnRestrCnt = 0;
        }
      }

      ((OraclePreparedStatement)ps).sendBatch();
      if (turnRestrCnt > 0) {
        logInfoMessage("  Successful batch update of " + turnRestrCnt + " turn restrictions.");
        turnRestrCnt = 0;
      }
      conn.commit();
      logInfoMessage("Turn restriction generation done... " + timer.duration() + " seconds.");
    }
    catch(Exception e) {
      logErrorMessage();
      e.printStackTrace();
      // Only a generic line goes to the log. The stack trace goes to standard error, and the cause
      // travels inside the Error.
      throw new Error("Oracle Router turn restriction generation failed!", e);
    }
    finally
    { // Cleanup
      RouterUtility.closeResultSet(rs1);
      RouterUtility.closeStatement(s1);
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(s);
      RouterUtility.closeStatement(ps);
      RouterUtility.closeConnection(conn);
      try
      {
        logFile.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the IDs of the outbound edges this inbound edge may not turn into, in outEdges order,
   * or null if there are none. The inbound direction runs along its end segment, and each outbound
   * direction along its start segment.
   */
  private static long[] computeRestrictions(boolean turnAngleAbsolute,
                                     boolean restrictionOnlyMode,
                                     outEdge outEdges[],
                                     float w_startX, float w_startY,
                                     float w_endX, float w_endY)
  {
    long[] rEdgeRestrictions = null;
    int restrictionCount = 0;

// Set when a restricted outbound edge is disallowed at an angle other than 180
    boolean restrictedRoadFound = false;
    boolean inAngle;
    long drawAngle;

    for(int j=0; j<outEdges.length; j++)
    {
      double dx = (w_endX - w_startX),   // inbound edge direction
             dy = (w_endY - w_startY),
             edx = (outEdges[j].getTargetX() - outEdges[j].getSourceX()),   // outbound edge direction
             edy = (outEdges[j].getTargetY() - outEdges[j].getSourceY());

      // Outbound heading minus inbound heading, in whole degrees, positive counterclockwise.
      // Inbound east (0) with outbound north (90) gives 90; outbound west gives 180.
      drawAngle = Math.round(((Math.atan2(edy, edx) - Math.atan2(dy, dx)) *
                                180)/Math.PI); // turn angle

      // Brings the angle into (-180, 180]. For example, 170 - (-170) = 340 becomes -20, and -180
      // becomes 180.
      if (drawAngle <= -180) drawAngle += 360;
      if (drawAngle > 180) drawAngle -= 360;

      // Restriction-only mode counts angles of 45 and above, which includes 180. Otherwise it
      // counts angles of -45 and below, plus exactly 180.
      if (restrictionOnlyMode)
        inAngle = (drawAngle>=45)?true:false;
      else
        inAngle = ((drawAngle>-45) && (drawAngle!=180))?false:true;

      // Reset here because the same outEdges serve every inbound edge of the node.
      outEdges[j].setValid(true);
      outEdges[j].setAngle(drawAngle);

// A turn within the restricted angle range is disallowed when the inbound
// edge's divider requires it or the outbound edge is restricted.
      if (inAngle && (turnAngleAbsolute || outEdges[j].getRestricted()))
      {
          outEdges[j].setValid(false);
          // Reversing into a restricted edge (180) does not trigger the straight-ahead rule below.
          if (outEdges[j].getRestricted() && (drawAngle != 180))
            restrictedRoadFound = true;

          ++restrictionCount;
      }
    }

// Also disallow going (nearly) straight ahead
    if (restrictedRoadFound)
    {
      for(int j=0; j<outEdges.length; j++)
      {
        // After rounding, this band is -4 to 4. No such angle lies in either turn range, so no
        // edge is counted twice. restrictionCount therefore equals the number of invalid edges,
        // which the fill loop relies on.
        if ((outEdges[j].getAngle() > -5) && (outEdges[j].getAngle() < 5))
        {
          outEdges[j].setValid(false);
          ++restrictionCount;
        }
      }
    }

    if (restrictionCount > 0) {
      rEdgeRestrictions = new long[restrictionCount];

      for(int j=0, idx=0; j<outEdges.length; j++)
      {
        if (!outEdges[j].getValid())
          rEdgeRestrictions[idx++] = outEdges[j].getEdgeID();
      }
    }

    return rEdgeRestrictions;
  }

/**
 * Generates an error message in the error log file.
 */
  private static void logErrorMessage()
  {
    logMessage("ERROR: **** Exception thrown processing turn restrictions: " +
            "See stack trace in the trace files.\n");
  }

/**
 * Generates an informational message in the error log file.
 */
  private static void logInfoMessage(String s)
  {
    logMessage("INFO: " + s + "\n");
  }

/**
 * Writes a time-stamped message to the log file.
 */
  private static void logMessage(String s)
  {
    try
    {
      // Each message follows a timestamp line and is flushed at once, so the log keeps everything
      // written before a failure.
      logFile.write(new Date().toString() + "\n");
      logFile.write(s);
      logFile.flush();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
