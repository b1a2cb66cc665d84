package oracle.spatial.router.ndm;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LogicalNetLinkImpl;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalNetNodeImpl;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.LogicalPartitionImpl;
import oracle.spatial.network.lod.PartitionBlobTranslator;
import oracle.spatial.util.Logger;

/**
 * Converts a router partition BLOB into a logical partition.
 * Conversion in the other direction is not supported.
 */
public class RouterPartitionBlobTranslator implements PartitionBlobTranslator {
    private static final Logger logger = Logger.getLogger(RouterPartitionBlobTranslator.class.getName());

  public static final int  LOCAL_LINK_LEVEL = 1;
  public static final int  HIGHWAY_LINK_LEVEL = 2;
  public static final int  UNKNOWN_LINK_LEVEL = -1;
  public static final int  USER_DATA_CATEGORY_DEFAULT = 0;

  public static final int  USER_DATA_INDEX_FUNC_CLASS = 0;
  public static final int  USER_DATA_INDEX_SPEED_LIMIT = 1;
  public static final int  USER_DATA_INDEX_PTURN = 2;

  public static final int  USER_DATA_INDEX_X = 0;
  public static final int  USER_DATA_INDEX_Y = 1;

  /**
   * The version only decides whether link records carry turn-restriction patterns: ROUTER_10G
   * blobs do not, any other version does. A wrong version misaligns every later read.
   */
  static protected enum Version {
    ROUTER_10G,
    ROUTER_11G
  }
  private Version version;
  private int numUserDataCategories = 1;
  private boolean hasTurnRestrictions = false;

  /**
   * numUserDataCategories sizes each CategorizedUserDataImpl, though only category 0 is filled.
   */
  public RouterPartitionBlobTranslator(Version version, int numUserDataCategories) {
    this.setVersion(version);
    this.numUserDataCategories = numUserDataCategories;
  }

  private void setVersion(Version version) {
    this.version = version;
    this.setHasTurnRestrictions(version);
  }

  private void setHasTurnRestrictions(Version version) {
    if (version == Version.ROUTER_10G) {
      hasTurnRestrictions = false;
    } else {
      hasTurnRestrictions = true;
    }
  }

  /**
   * <b> BLOB partition format: </b>
   * <br> Partition ID
   * <br> Number of nodes
   * <pre>
   *   Node pid
   *   Node x
   *   Node y
   *   Is highway node?
   *   Node group id
   *   Number of boundary links, followed by their pids
   *   Number of boundary links, followed by their pids
   * </pre>
   * Number of internal links
   * Number of boundary links leaving the partition
   * Number of boundary links entering the partition
   * <pre>
   *   Link pid
   *   From node pid
   *   To node pid
   *   Outside node group id (boundary links only)
   *   Link cost
   *   Link max speed limit
   *   Link function class
   *   Restriction pattern array size and pattern (all but leaving links, if turn restrictions are present)
   * </pre>
   *
   * @param in                InputStream of the partition blob data to be converted.
   *
   * @return LogicalPartition Converted partition.
   *
   * @exception LODNetworkException If there was a problem reading the blob stream.
   */
  public LogicalPartition blobToPartition(String namespace, 
                                          int partitionId, 
                                          int pLevel,
                                          InputStream in, 
                                          boolean isNoTurnPtn) 
    throws LODNetworkException {

    LogicalPartitionImpl partition = new LogicalPartitionImpl(namespace, partitionId, pLevel);
    try {
      DataInputStream dis = new DataInputStream(in);

      // Partition ID.
      int ptnId = dis.readInt();
      // Stops a blob of another partition from being loaded under this id.
      if( ptnId != partitionId )
        throw new LODNetworkException("BLOB partition ID is not the same as the requested partition ID");
      
      // Nodes.
      int nodeSize = dis.readInt();
      for(int i=0; i<nodeSize; i++) {
        long pId = dis.readLong();
        // Coordinates are stored as floats and widened to double.
        double x = dis.readFloat();
        double y = dis.readFloat();

        boolean isHighway = dis.readBoolean();
        int groupId = dis.readInt();
          
        // Boundary link ids are skipped.
        int boLinkSize = dis.readInt();
        // These ids must still be read to keep the stream aligned. Only the counts are passed to
        // the node.
        for(int j=0; j<boLinkSize; j++) {
          dis.readLong();
        }
          
        int biLinkSize = dis.readInt();
        for(int j=0; j<biLinkSize; j++) {
          dis.readLong();
        }
        
        // A node's level comes only from its highway flag, not from its links.
        int maxLinkLevel = (isHighway ? HIGHWAY_LINK_LEVEL : LOCAL_LINK_LEVEL);
        RouterNodeUserData ud = new RouterNodeUserData(x, y);
        CategorizedUserData cud = new CategorizedUserDataImpl(numUserDataCategories);
        cud.setUserData(USER_DATA_CATEGORY_DEFAULT, ud);
        LogicalNetNodeImpl node = new LogicalNetNodeImpl(pId, groupId, pLevel, 0d, true, maxLinkLevel, 
                                                         biLinkSize, boLinkSize, cud);
        // Partition 0 places every node in group 0. Other partitions use the group id from the
        // blob.
        if (partitionId != 0)
          partition.addNode(node, groupId);
        else
          partition.addNode(node, 0);
      }

      // Links.
      int lnkSize = dis.readInt();
      // All three link counts come before any link record, and the records follow in this order:
      // internal, leaving, entering.
      int lnkBLeavingSize = dis.readInt();
      int lnkBEnteringSize = dis.readInt();
      for(int i=0; i<lnkSize; i++) {
        long lnkId = dis.readLong();
        long sNodeId = dis.readLong();
        long tNodeId = dis.readLong();
        double lnkCost = dis.readFloat();
        // Speed limit is stored as a short and cost as a float, both widened to double.
        double spdLimit = dis.readShort();
        short functionClass = dis.readShort();
        
        long[] pattern = null;
        // A length of zero or less leaves the pattern null, which the prohibited-turn check treats
        // as no restriction.
        if(hasTurnRestrictions) {
          int len = dis.readInt();
          if( len > 0 ) {
            pattern = new long[len];
            for(int j = 0; j < len; j++) {
              pattern[j] = dis.readLong();
            }
          }
        }

        // Function class below 3 maps to highway: classes 1 and 2 are highway, 3 is local.
        int linkLevel = this.functionClassToLinkLevel(functionClass);
        LogicalNetNode sNode = partition.getNode(sNodeId);
        LogicalNetNode tNode = partition.getNode(tNodeId);

        RouterLinkUserData rud = new RouterLinkUserData(spdLimit, functionClass, pattern);
        CategorizedUserData cud = new CategorizedUserDataImpl( numUserDataCategories );

        cud.setUserData(USER_DATA_CATEGORY_DEFAULT, rud);

        partition.addLink( new LogicalNetLinkImpl( lnkId, linkLevel, sNode, tNode, 
                                                   lnkCost, false, true, cud) );
      }
        
      // Outside links, exit bounding boxes.
      for(int i=0; i<lnkBLeavingSize; i++) {
        // Leaving links carry the outside node's group id and never a turn pattern, whatever the
        // version.
        long lnkId = dis.readLong();
        long sNodeId = dis.readLong();
        long tNodeId = dis.readLong();
        int tNodeGroupId = dis.readInt(); // only used for creating corresponding outside nodes.
        double lnkCost = dis.readFloat();
        double spdLimit = dis.readShort();
        short functionClass = dis.readShort();
          
        int linkLevel = this.functionClassToLinkLevel(functionClass);
        LogicalNetNode sNode = partition.getNode(sNodeId);
        LogicalNetNode tNode = partition.getNode(tNodeId);
        // A target missing from this partition is created as an outside node of unknown level.
        if( tNode == null ) {
          // tNode (new) is an outside node of the current partition.
          tNode = new LogicalNetNodeImpl(tNodeId, tNodeGroupId, pLevel, 0d, true, UNKNOWN_LINK_LEVEL, 1, 0, null);
          if (partitionId != 0)
            partition.addNode(tNode, tNodeGroupId);
          else
            partition.addNode(tNode, partitionId);
        }

        RouterLinkUserData rud = new RouterLinkUserData(spdLimit, functionClass, null);
        CategorizedUserData cud = new CategorizedUserDataImpl( numUserDataCategories );

        cud.setUserData( USER_DATA_CATEGORY_DEFAULT, rud);

        partition.addLink( new LogicalNetLinkImpl( lnkId, linkLevel, sNode, tNode, 
                                                   lnkCost, false, true, cud) );
      }

      // Outside links, enter bounding boxes.
      for(int i=0; i<lnkBEnteringSize; i++) {
        long lnkId = dis.readLong();
        long sNodeId = dis.readLong();
        long tNodeId = dis.readLong();
        int sNodeGroupId = dis.readInt(); // only used for creating corresponding outside nodes.
        double lnkCost = dis.readFloat();
        double spdLimit = dis.readShort();
        short functionClass = dis.readShort();
        long pattern[] = null;
        if(hasTurnRestrictions) {
          int len = dis.readInt();
          if( len > 0 ) {
            pattern = new long[len];
            for(int j = 0; j < len; j++) {
              pattern[j] = dis.readLong();
            }
          }
        }
          
        // Entering links are given UNKNOWN_LINK_LEVEL below rather than the level of their
        // function class.
        this.functionClassToLinkLevel(functionClass);
          
        LogicalNetNode sNode = partition.getNode(sNodeId);
        LogicalNetNode tNode = partition.getNode(tNodeId);
        // A source missing from this partition is created as an outside node of unknown level.
        if( sNode == null ) {
          // sNode (new) is an outside node of the current partition.
          sNode = new LogicalNetNodeImpl(sNodeId, sNodeGroupId, pLevel, 0d, true, UNKNOWN_LINK_LEVEL, 0, 1, null);
          if (partitionId != 0)
            partition.addNode(sNode, sNodeGroupId);
          else
            partition.addNode(sNode, 0);
        }

        RouterLinkUserData rud = new RouterLinkUserData(spdLimit, functionClass, pattern);
        CategorizedUserData cud = new CategorizedUserDataImpl( numUserDataCategories );
        cud.setUserData(USER_DATA_CATEGORY_DEFAULT, rud);

        // This overload also takes the outside node's group id.
        partition.addLink( new LogicalNetLinkImpl( lnkId, sNodeGroupId, UNKNOWN_LINK_LEVEL, sNode, tNode, 
                                                   lnkCost, false, true, cud) );
      }

      // Category 0 is registered after all nodes and links are added.
      partition.addUserDataCategory(USER_DATA_CATEGORY_DEFAULT);
      return partition;
    } catch(Exception e) {
      logger.error("Translating partition " + partitionId + " from Blob failed.");
      logger.error(e);
      throw new LODNetworkException(e);
    }
  }

  /**
   * The short function class is widened to double here.
   */
  public int functionClassToLinkLevel(double functionClass) {
    return functionClass<3 ? HIGHWAY_LINK_LEVEL : LOCAL_LINK_LEVEL;
  }

  public boolean partitionToBlob(LogicalPartition partition, OutputStream out, boolean withTurn) 
    throws LODNetworkException {
    // Always throws; only BLOB to partition is supported.
    throw new LODNetworkException("NDM partition to router BLOB conversion is not supported!");
  }
}
