/*
 * Loads trucking restrictions for one partition from a database table of per-partition BLOBs and
 * attaches them to the partition's links. readUserData gets a connection, and readTruckingData
 * fetches the BLOB through readTruckingBlob. It then decodes the link records and folds each
 * link's records into one TruckingUserData stored under the configured category. The table name
 * comes from a constructor or from init, and must be set before readUserData runs. The category is
 * marked loaded on the partition only after a read finishes without error.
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
 * Reads the user data associated with trucking restrictions from the configured trucking BLOB table
 * when the user data for a particular partition is asked.
 */
@Deprecated
public class 
RouterUserDataIO
  extends    LODUserDataIOSDO
  implements LODUserDataIO, XMLConfigurable
{

  private static final Logger logger = Logger.getLogger(RouterUserDataIO.class.getName());

  /**
   * Starting value for the exception fields (resident, delivery, public), which keep the largest
   * magnitude seen; the limit fields start at Float.MAX_VALUE and keep the smallest.
   */
  private static final float NOT_SPECIFIED = -1;

  private static final int  NUMBER_USER_DATA = 1;

  /**
   * res_type codes tested by the outer switch; LEGAL_RESTRICTION records are dispatched again on
   * res_value.
   */
  private static final int  HEIGHT_RESTRICTION = 10;
  private static final int  LENGTH_RESTRICTION = 30;
  private static final int  PER_AXLE_WEIGHT_RESTRICTION = 21;
  private static final int  WEIGHT_RESTRICTION = 20;
  private static final int  WIDTH_RESTRICTION = 40;

  private static final int  LEGAL_RESTRICTION = 50;

  /**
   * res_value codes, compared only inside the LEGAL_RESTRICTION branch, so TRUCK_RESTRICTION
   * sharing 21 with PER_AXLE_WEIGHT_RESTRICTION never meets it in the same switch.
   */
  private static final int  TRUCK_RESTRICTION = 21;
  private static final int  TRAILER_RESTRICTION = 22;
  private static final int  RESIDENT_DELIVERY_EXCEPTION = 26;
  private static final int  RESIDENT_EXCEPTION = 27;
  private static final int  DELIVERY_EXCEPTION = 28;
  private static final int  PUBLIC_EXCEPTION = 29;

  public static final int MAX_USER_DATA_CATEGORY = 1;
  
  /**
   * Stays null after the no-argument constructor until init supplies it.
   */
  private String truckingBlobTableName = null;

  public
  RouterUserDataIO()
  {
    super();
  }

  public 
  RouterUserDataIO(Connection connection, int categoryId, String truckingBlobTableName)
  {
    super(connection, null, categoryId);
    this.truckingBlobTableName  = truckingBlobTableName;
  }

  public 
  RouterUserDataIO(DbDataSource dbDataSource, int categoryId, String truckingBlobTableName)
  {
    super(dbDataSource, null, categoryId);
    this.truckingBlobTableName  = truckingBlobTableName;
  }

  public String
  getXMLSchema()
  {
    return null;
  }

  public void
  init(Element xmlElem)
  {
    // Replaces any table name given to a constructor.
    truckingBlobTableName = XMLUtility.getFirstChildElementValue(xmlElem, null, "truckingBlobTableName");    
  }

  public void
  readUserData(LogicalPartition partition)
  {
    int category = this.getCategoryId();
    // After a successful read the category is recorded on the partition, so later calls return
    // here without touching the database.
    if( partition.isUserDataCategoryLoaded(category) )
    {
      return;
    }

    DbDataSource dbDataSource = this.getDataSource();
    DbConnection connection = null;
    try
    {
      connection = dbDataSource.getConnection();
      // The unwrapped JDBC connection is what the prepared statements below run on.
      readTruckingData(partition, connection.getUnwrappedConnection());
      // Reached only if readTruckingData returned normally, so a failed read leaves the category
      // unmarked and the next call retries; a partition with no BLOB row is still marked loaded.
      partition.addUserDataCategory(category);
    }
    catch(Exception e)
    {
      // Errors, including version and partition mismatches, are logged here and not passed to the
      // caller.
      logger.error(e);
    }
    finally
    {
      // A cached connection is left open for reuse; otherwise it is closed here.
      if( !dbDataSource.isConnectionCached() )
      {
        this.closeConnection(connection);
      }
    }
  }

  public void
  writeUserData(LogicalPartition partition)
  {
  }

  private void
  readTruckingData(LogicalPartition partition, Connection connection) throws Exception
  {
    PreparedStatement  stmt = null;
    ResultSet             rs = null;
    DataInputStream dataStream = null;

    int category = this.getCategoryId();
    int partitionID = partition.getPartitionId();

    Blob truckingBlob = readTruckingBlob(partitionID, connection);
    // No row for this partition leaves every link unchanged.
    if (truckingBlob == null) return;

    try
    {
      /*
         trucking data format

         # first partition only
         data version length
         data version characters

         partid
         numlinks

         # for each link
         linkid
         number of restrictions

         # each restriction
         res_type
         res_value
         res_magnitude
      */

      long limit = truckingBlob.length();
      // The buffer is sized to the whole BLOB so it is filled in one block.
      dataStream = new DataInputStream(new BufferedInputStream(truckingBlob.getBinaryStream(), (int) limit));

      // for first partition: read the data version and make sure both router data and trucking data versions are the same
      if (partitionID == 0)
      {
        int nchars = dataStream.readInt();
        char [] ch = new char[nchars];
	// Kept when sdo_router_data_version has no row, so the comparison below then fails for any
	// other truck version string.
	String dataVersion = "Not Found";

        // fetch the router data version
        stmt = connection.prepareStatement(
                   "SELECT data_version FROM sdo_router_data_version");
        rs = stmt.executeQuery();
        if(rs.next())
        {
          dataVersion = rs.getString(1);
        }

        for (int i = 0; i < nchars; i++)
          ch[i] = dataStream.readChar();

        String truckDataVersion = new String(ch);

        // Case-insensitive; a mismatch throws RouteServerException before any link is read.
        if (!dataVersion.equalsIgnoreCase(truckDataVersion))
          throw new RouteServerException("[RSE-0401: Data version mismatch, router data version(" 
                                   + dataVersion + ")/truck data version(" + truckDataVersion + ")]");
      }

      int nPartition = dataStream.readInt();
      int nLinks = dataStream.readInt();

      // The BLOB's own partition id must equal the requested one, or the read is aborted.
      if (partitionID != nPartition)
        throw new RouteServerException("[RSE-0402: Partition ID mismatch, requested partition ID(" 
                                 + partitionID + ")/BLOB partition ID(" + nPartition + ")]");

      for (int i = 0; i < nLinks; i++)
      {
        long linkID = dataStream.readLong();
        int nrestrictions = dataStream.readInt(); 
        // Decremented for each record whose res_type, or whose res_value under LEGAL_RESTRICTION,
        // is not recognised; a link gets user data only if at least one record was recognised.
        int knownRestrictions = nrestrictions;
        // Per-link accumulators are reset for every link. A limit field left at Float.MAX_VALUE or
        // an exception field left at NOT_SPECIFIED means no such record was seen. For example,
        // WEIGHT records of 40 then 30 leave maxWeight at 30.
        float maxResidentDeliveryVal = NOT_SPECIFIED;
	float maxHeight = Float.MAX_VALUE;
	float maxLength = Float.MAX_VALUE;
	float maxPerAxleWeight = Float.MAX_VALUE;
	float maxPublic = NOT_SPECIFIED;
	float maxResident = NOT_SPECIFIED;
	float maxTrailer = Float.MAX_VALUE;
	float maxTruck = Float.MAX_VALUE;
	float maxWeight = Float.MAX_VALUE;
	float maxWidth = Float.MAX_VALUE;
        for (int j = 0; j < nrestrictions; j++)
        {
	  // Each record is int type, int value and float magnitude (12 bytes), read in full before
	  // dispatch, so unknown records are skipped without losing stream alignment.
	  int   res_type= dataStream.readInt();
	  int   res_value= dataStream.readInt();
	  float res_magnitude = dataStream.readFloat();

	  switch (res_type)
          {
	    case WEIGHT_RESTRICTION:
	             if (res_magnitude < maxWeight) maxWeight = res_magnitude;
                     break;

	    case PER_AXLE_WEIGHT_RESTRICTION:
	             if (res_magnitude < maxPerAxleWeight) maxPerAxleWeight = res_magnitude;
                     break;

	    case HEIGHT_RESTRICTION:
	             if (res_magnitude < maxHeight) maxHeight = res_magnitude;
                     break;

	    case LENGTH_RESTRICTION:
	             if (res_magnitude < maxLength) maxLength = res_magnitude;
                     break;

	    case WIDTH_RESTRICTION:
	             if (res_magnitude < maxWidth) maxWidth = res_magnitude;
                     break;

	    case LEGAL_RESTRICTION:
	             switch (res_value)
		     {
		       case TRUCK_RESTRICTION:
                          if (res_magnitude < maxTruck) 
                          {
                            maxTruck = res_magnitude;
			  }
                          break;

		       case TRAILER_RESTRICTION:
			  if (res_magnitude < maxTrailer)
                          {  
			    // A smaller trailer limit also overwrites maxTruck with the same magnitude.
			    maxTrailer = maxTruck = res_magnitude;
			  }
                          break;

		       case RESIDENT_DELIVERY_EXCEPTION:
			  // Taken when the magnitude beats either stored value, and it sets both. With
			  // maxResident 5, maxResidentDeliveryVal -1 and magnitude 3, the test passes on 3 >
			  // -1, and both become 3.
			  if ((res_magnitude > maxResidentDeliveryVal) || (res_magnitude > maxResident))
                          {  
			    maxResidentDeliveryVal = maxResident = maxTruck = res_magnitude;
			  }
                          break;

		       case RESIDENT_EXCEPTION:
			  if (res_magnitude > maxResident) 
                          {  
			    // The exception cases keep maxima but also assign maxTruck, so maxTruck ends as
			    // the last value written. TRUCK 10 followed by PUBLIC 20 leaves maxTruck at 20.
			    maxResident = maxTruck = res_magnitude;
			  }
                          break;

		       case DELIVERY_EXCEPTION:
			  if (res_magnitude > maxResidentDeliveryVal)
                          {  
			    maxResidentDeliveryVal = maxTruck = res_magnitude;
			  }
                          break;

		       case PUBLIC_EXCEPTION:
			  if (res_magnitude > maxPublic)
                          {  
			    maxPublic = maxTruck = res_magnitude;
			  }
                          break;

		       default:
                          knownRestrictions--;
			  break;
		    }
                    break;
		 
	      default:
		 knownRestrictions--;
		 break;
	    }
	 }

         if (knownRestrictions > 0)
         {
           LogicalNetLink link = partition.getLink(linkID);
           // Links not present in the partition are skipped; their records were already consumed
           // from the stream.
           if (link != null)
	   {
             CategorizedUserData cud = link.getCategorizedUserData();
	     TruckingUserData trUserData = new TruckingUserData(maxResidentDeliveryVal, maxHeight, maxLength, 
	                                           maxPerAxleWeight, maxPublic, maxResident, maxTrailer, 
					           maxTruck, maxWeight, maxWidth);
             if (cud == null)
             {
               // A link without user data gets a new two-slot container before the trucking data
               // is set at the category index.
               cud = new CategorizedUserDataImpl(2);
	       link.setCategorizedUserData(cud);
             }

	     cud.setUserData(category, trUserData);
	   }
	 }
      }
    }
    finally
    {
      // Runs on success and on failure; closing the DataInputStream also closes the wrapped BLOB
      // stream.
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(stmt);
      if (dataStream != null)
      {
        dataStream.close();
      }
    }
  }

  private Blob 
  readTruckingBlob( int partitionID, Connection connection) throws Exception
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Blob truckingBlob = null;
    try
    {
      // The name is checked with Util.checkSQLName (limit 128) and stored back, because a table
      // name can't be a bind parameter and is concatenated into the SQL.
      truckingBlobTableName = Util.checkSQLName(truckingBlobTableName, 128);
      stmt = connection.prepareStatement("SELECT TRUCKING_DATA"
                                         + " FROM " + truckingBlobTableName
                                         + " WHERE PARTITION_ID = ?");
      stmt.setInt(1, partitionID);
      rs = stmt.executeQuery();

      // Only the first matching row is used; with none the method returns null.
      if(rs.next())
      {
          truckingBlob = rs.getBlob(1);
      }
    }
    finally
    {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(stmt);
    }
    return truckingBlob;
  }
}
