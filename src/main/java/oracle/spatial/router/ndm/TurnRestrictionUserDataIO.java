/*
 * Loads per-partition turn restriction records from a database BLOB table and attaches them to
 * network links as user data of this reader's category. The table name comes from the settings
 * element passed to init, or from a catalog lookup for ROUTER_TURN_RESTRICTION_DATA run by the two
 * connection constructors, and userDataExists only reports whether a name is set. readUserData
 * skips partitions already loaded for the category, fetches that partition's BLOB, parses it
 * record by record, and marks the category loaded only once parsing finishes. Errors are logged
 * and not rethrown, and writeUserData does nothing.
 */
package oracle.spatial.router.ndm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.router.server.RouteServerException;
import oracle.spatial.router.util.RouterUtility;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

import org.w3c.dom.Element;

/**
* Class TurnRestrictionUserDataIO
*   is responsible for reading the Turn Restriction Blob.
*/
public class TurnRestrictionUserDataIO extends LODUserDataIOSDO 
implements LODUserDataIO, XMLConfigurable {
  private static Logger logger = Logger.getLogger(
      TurnRestrictionUserDataIO.class.getName());

  private String turnRestrictionBlobTableName = null;
  /**
   * Capacity given to a new CategorizedUserDataImpl when a link has no user data container yet; it
   * stays 0 if the no-argument constructor is used.
   */
  private int categoryCount = 0; 


  public TurnRestrictionUserDataIO() {
    super();
  }

  public TurnRestrictionUserDataIO(Connection conn, int category, int maxCategories) {
    super(conn, null, category);
    categoryCount = maxCategories;
    // The lookup runs during construction, so the table must already exist at that point;
    // otherwise the name stays null and userDataExists returns false.
    turnRestrictionBlobTableName = getTurnRestrictionDataTableName();
  }

  public TurnRestrictionUserDataIO(DbDataSource ds, int category, int maxCategories) {
    super(ds, null, category);
    categoryCount = maxCategories;
    turnRestrictionBlobTableName = getTurnRestrictionDataTableName();
  }


  public String getXMLSchema() { 
    return null; 
  } 

  // Reads the turn restriction BLOB table name from the settings element.
  public void init(Element settingsElement) {
    // Replaces any name found by a constructor lookup, so the settings element takes precedence
    // when both are used.
    turnRestrictionBlobTableName =   
      XMLUtility.getFirstChildElementValue(settingsElement, null, "turnRestrictionBlobTableName");
  } 

  public void readUserData(LogicalPartition part) {
    int category = getCategoryId();
    if (part.isUserDataCategoryLoaded(category)) {
      // user data already loaded for the current category. 
      return;
    }

    DbDataSource dataSource = getDataSource();
    DbConnection conn = null;
    try {
      conn = dataSource.getConnection();
      readTurnRestrictionData(part, conn.getUnwrappedConnection());
      // Because this line comes after parsing, an exception skips it and the partition stays
      // unmarked, so a later call reads it again.
      part.addUserDataCategory(category);
    } 
    catch(Exception ex) {
      logger.error(ex);
    }
    finally {
      // A cached connection is left open for reuse; only a non-cached one is closed here.
      if (!dataSource.isConnectionCached()) {
        closeConnection(conn);
      }
    }
  }

  public void writeUserData(LogicalPartition prt) {
    // NA
  }

  public boolean userDataExists()
  {
    boolean exists = (turnRestrictionBlobTableName != null);
    logger.debug("Turn restriction user data table" + (exists?
        (": " + turnRestrictionBlobTableName) : " not found"));
    return exists;
  }

  private String getTurnRestrictionDataTableName() {
    String tableName = null;
    
    DbDataSource dataSource = getDataSource();
    DbConnection conn = null;
    PreparedStatement ps=null;
    ResultSet rs =null;
    
    try {
      // Returns a row only when the table exists; with no row, or on any exception (which is
      // logged), the method returns null.
      String selStmt = 
        "SELECT tname FROM tab WHERE tname='ROUTER_TURN_RESTRICTION_DATA'";
      
      conn = dataSource.getConnection();
      ps = conn.getUnwrappedConnection().prepareStatement( selStmt);
      
      rs = ps.executeQuery();

      if (rs.next()) {
        tableName = rs.getString(1);
      }
    }
    catch(Exception ex) {
      logger.error(ex);
    }finally {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(ps);
      if (!dataSource.isConnectionCached()) {
        RouterUtility.closeConnection(conn);
      }
    }
    return tableName;
  }

  private void readTurnRestrictionData(LogicalPartition part, 
      Connection conn) throws Exception {
    PreparedStatement ps=null;
    ResultSet blobRS =null;
    DataInputStream turnRestrictionStream = null;
    int categoryId = getCategoryId();
    int partitionId = part.getPartitionId();
    // With no row for this partition the method returns normally, so readUserData still marks the
    // category loaded and the partition's links get no restrictions.
    Blob turnRestrictionBlob = readTurnRestrictionBlob(partitionId, conn);

    if (turnRestrictionBlob == null) {
      return;
    }
    try {
      long blobLen = turnRestrictionBlob.length();

      // The buffer is sized to the whole BLOB length (cast to int), so the stream is read through
      // a single buffer.
      turnRestrictionStream = 
        new DataInputStream(new BufferedInputStream( 
            turnRestrictionBlob.getBinaryStream(), (int)blobLen));

      // Only the BLOB of partition 0 starts with the data version header,
      // which is checked against the router data version.
      if (partitionId == 0) {
        // Header layout is an int character count followed by that many two-byte chars; it is
        // compared case-insensitively with the router's data_version, or with "Not Found" when
        // that table has no row.
        int strLen = turnRestrictionStream.readInt();
        char[] strChars = new char[strLen];

        String dataVersion = "Not Found";

        ps = conn.prepareStatement( "SELECT data_version FROM sdo_router_data_version");
        blobRS = ps.executeQuery();

        if (blobRS.next()) {
          dataVersion = blobRS.getString(1);
        }

        int j;

        for(j = 0; j < strLen; j++) {
          strChars[j] = turnRestrictionStream.readChar();
        }

        String str = new String(strChars);
        if(!dataVersion.equalsIgnoreCase(str)) {
          throw new RouteServerException("[RSE-0401: Data version mismatch" +", router data " 
              + "version(" + dataVersion + ")/" +
              "turn restriction data version(" + str + ")]");       
        }
      }

      // After the optional header come the partition id and link count, then per link a long id
      // and int count, then per restriction a short type, int attributes, short appliesTo, int
      // sub-path length and that many longs; for example, one link with one two-link restriction
      // takes 8+4+2+4+2+4+16 = 40 bytes.
      int partIdInUserData = turnRestrictionStream.readInt();
      int numLinks = turnRestrictionStream.readInt();

      // The mismatch exception reaches readUserData, where it is logged and the category is not
      // marked loaded.
      if(partitionId != partIdInUserData) {
        throw new RouteServerException("[RSE-0402: Partition ID mismatch" +", requested " +
            "partition ID(" + partitionId + ")/" +
            "turn restriction BLOB partition ID(" + partIdInUserData + ")]");       
      }

      // Every record is fully read even when its link is later skipped, which keeps the stream
      // aligned with the next record.
      for (int i=0; i<numLinks; i++) {          
        long linkId = turnRestrictionStream.readLong();
        int numRestrictions = turnRestrictionStream.readInt();

        TurnRestrictionUserData.TurnRestrictionData[] trnRestrictionsForThisLink = 
          new TurnRestrictionUserData.TurnRestrictionData[numRestrictions];

        for (int j=0; j<numRestrictions; j++) {
          short type = turnRestrictionStream.readShort();
          int attributes = turnRestrictionStream.readInt();
          short appliesTo = turnRestrictionStream.readShort();
          int subPathLen = turnRestrictionStream.readInt();

          long[] subPath = new long[subPathLen];
          for (int k=0; k<subPathLen; k++) {
            subPath[k] = turnRestrictionStream.readLong();
          }

          trnRestrictionsForThisLink[j] = 
            new TurnRestrictionUserData.TurnRestrictionData(type, 
                attributes, appliesTo, 
                subPath); 
        }

        // Links with no restrictions, or not found in this partition, get nothing; an existing
        // container is reused so data of other categories on the link is kept.
        if(trnRestrictionsForThisLink.length > 0) {
          LogicalNetLink link = part.getLink(linkId);

          if (link != null) {
            CategorizedUserData catObjs = link.getCategorizedUserData();
            // Construct TurnRestrictionUserData object
            TurnRestrictionUserData turnRestrictionUserData = 
              new TurnRestrictionUserData(trnRestrictionsForThisLink);

            if(catObjs == null) {
              catObjs = new CategorizedUserDataImpl(categoryCount);
              link.setCategorizedUserData(catObjs);
            }
            
            // Any earlier data of this category on the link is replaced by the new restriction
            // array.
            catObjs.setUserData(categoryId, turnRestrictionUserData);
          }
        }
      }
    }
    finally {
      // Closes the version-query statement from partition 0 as well as the stream, whether parsing
      // succeeded or threw.
      RouterUtility.closeResultSet(blobRS);
      RouterUtility.closeStatement(ps);
      if (turnRestrictionStream != null) {
        turnRestrictionStream.close();
      }
    }
  }

  private Blob readTurnRestrictionBlob(int partitionId, Connection conn) throws Exception {
    Blob turnRestrictionBlob = null;
    PreparedStatement ps=null;
    ResultSet blobRS =null;

    try {
      // A table name cannot be a bind parameter, so the name is passed through Util.checkSQLName
      // with a length limit of 128 before concatenation, and the field keeps the checked result.
      turnRestrictionBlobTableName = Util.checkSQLName(turnRestrictionBlobTableName, 128);
      String sql = "SELECT TURN_RESTRICTION_DATA" +
          " FROM " + turnRestrictionBlobTableName +
          " WHERE PARTITION_ID = ?";

    	  ps = conn.prepareStatement( sql);

      ps.setInt(1, partitionId);
      blobRS = ps.executeQuery();

      // Only the first row is used; if none matches, null is returned.
      if (blobRS.next()) {
        turnRestrictionBlob = blobRS.getBlob(1);
      }
    }
    finally {
      RouterUtility.closeResultSet(blobRS);
      RouterUtility.closeStatement(ps);
    }
    return turnRestrictionBlob;
  }
}
