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
 * Reads timezone user data from the timezone data BLOB table and attaches
 * it to the links of a logical partition.
 */
public class TimezoneUserDataIO extends LODUserDataIOSDO implements LODUserDataIO, XMLConfigurable {
    private static Logger logger = Logger.getLogger(TimezoneUserDataIO.class.getName());

    private String timezoneDataBlobTableName = null;
    /**
     * Sizes new CategorizedUserDataImpl containers. It stays 0 with the no-argument constructor.
     */
    private int categoryCount = 0;

    /**
     * Constructor. Used for reading timezone data.
     */
    public TimezoneUserDataIO() {
    }

    /**
     * Constructor. Used for reading timezone data.
     * @param connection a database connection to read the user data from.
     * @param categoryId the user data category ID.
     * @param categoryCount the total number of supported user data categories.
     */
    public TimezoneUserDataIO(Connection connection, int categoryId, int categoryCount) {
        super(connection, null, categoryId);
        this.categoryCount = categoryCount;
        // Queries the database for the table. If the table is absent the name stays null and
        // userDataExists returns false; init can overwrite it later.
        timezoneDataBlobTableName = getTimezoneDataTableName();
    }
    
    public TimezoneUserDataIO(DbDataSource dataSource, int categoryId, int categoryCount) {
        super(dataSource, null, categoryId);
        this.categoryCount = categoryCount;
        timezoneDataBlobTableName = getTimezoneDataTableName();        
    }

    /**
     * This method implements the XMLConfigurable.getXMLSchema() method.
     * @return the XML schema.
     */
    public String getXMLSchema() {
        return null;
    }

    /**
     * This method implements the XMLConfigurable.init() method.
     * @param root the XML root element.
     */
    public void init(Element root) {
        // The XML value replaces the name found by the constructor, including with null if the
        // element is absent.
        timezoneDataBlobTableName = XMLUtility.getFirstChildElementValue(root, null, "TimezoneBlobTableName");
    }

    /**
     * This method implements the LODUserDataIO.readUserData() method.
     * @param part the LogicalPartition instance.
     */
    public void readUserData(LogicalPartition part) {
        DbConnection connection = null;
        int categoryId = getCategoryId();

        // A partition whose category is already loaded is not read again.
        if (part.isUserDataCategoryLoaded(categoryId)) {
            return;
        }

        DbDataSource dataSource = getDataSource();
        
        try {
                connection = dataSource.getConnection();
                readTimezoneData(part, connection.getUnwrappedConnection());
                // Marked loaded only after a full read. Errors are logged and leave the category
                // unmarked, so a later call retries.
                part.addUserDataCategory(categoryId);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            if (!dataSource.isConnectionCached()) {
                closeConnection(connection);
            }
        }
    }

    /**
     * This method implements the LODUserDataIO.writeUserData() method.
     * @param part the LogicalPartition instance.
     */
    public void writeUserData(LogicalPartition part) {
        //not supported
    }

    /**
     * This method implements the LODUserDataIO.userDataExists() method.
     * @return true if this network model persistently stores timezone data.
     */
    public boolean userDataExists() {
        // Only checks that a name is known; no query is run here.
        boolean exists = timezoneDataBlobTableName != null;
        logger.debug("Timezone user data table" + (exists ? ": " + timezoneDataBlobTableName : " not found"));
        return exists;
    }

    /**
     * Find out the timezone user data table name.
     * @return the timezone user data table name.
     */
    private String getTimezoneDataTableName() {
        ResultSet rs = null;
        PreparedStatement ps = null;
        String tableName = null;

        DbDataSource dataSource = getDataSource();
        DbConnection dbConnection = null;
        
        try {
            // Looks in the Oracle TAB view of the current schema for this exact upper-case name.
            // Errors are logged and leave the result null.
            String stmt = "SELECT tname FROM tab WHERE tname='ROUTER_TIMEZONE_DATA'";
            dbConnection = dataSource.getConnection();
            ps = dbConnection.getUnwrappedConnection().prepareStatement(stmt);
            rs = ps.executeQuery();

            if (rs.next()) {
                tableName = rs.getString(1);
            } 
        } catch (Exception e) {
            logger.error(e);
        } finally {
            RouterUtility.closeResultSet(rs);
            RouterUtility.closeStatement(ps);
            // A cached connection is left open for the data source.
            if(!dataSource.isConnectionCached())
               RouterUtility.closeConnection(dbConnection);
        }

        return tableName;
    }

    /**
    * Reads timezone data from a BLOB column then initializes the
    * LogicalNetLink.
    * @param part the logical partition being loaded.
    * @param connection a database connection to read the user data from.
    */
    private void readTimezoneData(LogicalPartition part, Connection connection) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        DataInputStream dis = null;

        int catId = getCategoryId();
        int partId = part.getPartitionId();
        Blob timezoneDataBlob = readTimezoneDataBlob(partId, connection);
        // With no row for this partition nothing is attached, and the caller still marks the
        // category loaded.
        if (timezoneDataBlob == null) {
            return;
        }
        
        try {

            long blobLength = timezoneDataBlob.length();
            dis = new DataInputStream(new BufferedInputStream(timezoneDataBlob.getBinaryStream(), (int)blobLength));

            int length;
            char[] charData;
            String dbVersion;
            // Only partition 0's BLOB starts with the version header (int length, then 2-byte
            // chars).
            if(partId == 0)
            {
                length= dis.readInt();
                // If the version table has no row, this text is compared instead and the check
                // fails with RSE-0401.
                dbVersion = "Not Found";
                charData = new char[length];
                ps = connection.prepareStatement("SELECT data_version FROM sdo_router_data_version");
                rs = ps.executeQuery();
                if(rs.next())
                {
                    dbVersion = rs.getString(1);
                }
                for(int k=0;k<length;k++)
                    charData[k] = dis.readChar(); //Character is a 16 bit Unicode.
            
                String fileVersion = new String(charData);
                if (!dbVersion.equalsIgnoreCase(fileVersion))
                    throw new RouteServerException("[RSE-0401: Data version mismatch, router data version(" + dbVersion + ")/timezone user data version(" + fileVersion + ")]");
            }

            // The header is the partition id, then the record count, both ints. The id is checked
            // before any record is read.
            int dataPartId = dis.readInt();
            int datalength = dis.readInt();            
            if (partId != dataPartId)
                throw new RouteServerException("[RSE-0402: Partition ID mismatch, requested partition ID(" + partId + ")/timezone user data BLOB partition ID(" + dataPartId + ")]");

            long linkId;
            short timezoneId;

            LogicalNetLink link;
            // Each record is an 8-byte link id plus a 2-byte timezone id. Three records, for
            // example, take 30 bytes after the 8-byte header.
            for (int i = 0; i < datalength; i++) {
                linkId = dis.readLong();
                timezoneId = dis.readShort();
                // Records for links outside this partition are read and skipped.
                link = part.getLink(linkId);
                if (link != null) {
                    CategorizedUserData catUserData = link.getCategorizedUserData();
                    TimezoneUserData timezoneUserData = new TimezoneUserData(timezoneId);

                    if (catUserData == null) {
                        // A new container is created only when the link has none, so existing
                        // categories are kept.
                        catUserData = new CategorizedUserDataImpl(categoryCount);
                        link.setCategorizedUserData(catUserData);
                    }

                    catUserData.setUserData(catId, timezoneUserData);
                }
            }
        } finally {
            RouterUtility.closeResultSet(rs);
            RouterUtility.closeStatement(ps);
            if (dis != null) {
                dis.close();
            }
        }
    }

    /**
     * Read timezone data from a BLOB column.
     * @param nPartitionId the partition ID.
     * @param connection a database connection.
     * @return BLOB instance.
     */
    private Blob readTimezoneDataBlob(int nPartitionId, Connection connection) throws Exception {
        Blob timezoneBlob = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // A table name cannot be bound as a parameter, so it is passed through
            // Util.checkSQLName and concatenated; only the partition id is bound.
            timezoneDataBlobTableName = Util.checkSQLName(timezoneDataBlobTableName, 128);
            ps = connection.prepareStatement("SELECT TIMEZONE_DATA FROM " + timezoneDataBlobTableName + " WHERE PARTITION_ID = ?");
            ps.setInt(1, nPartitionId);
            rs = ps.executeQuery();

            if (rs.next()) {
                timezoneBlob = rs.getBlob(1);
            }
        } finally {
            RouterUtility.closeResultSet(rs);
            RouterUtility.closeStatement(ps);
        }

        return timezoneBlob;
    }
}
