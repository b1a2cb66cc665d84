/*
 * Builds, checks and dumps the binary blobs a router reads, one row per partition, working inside
 * the database over the default server-side JDBC connection. partition_router records the data
 * version and calls RecoverDBPartitionBlob in passes of partitions. For each partition that method
 * drives the nested writer, which keeps its counts, blob stream and row lock in static fields, so
 * only one partition can be open at a time. The writer's calls must run in this order:
 * constructor, openPartition, nodes, internal edges, outbound edges, inbound edges,
 * closePartition. Separate build and dump methods write and read the border, timezone, truck and
 * turn restriction blobs in matching field order. All log output goes to the shared static
 * logFile, and logErrorMessage throws an Error after logging, so any reported failure ends the
 * call.
 */
package oracle.spatial.router.partitioning;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.spatial.router.util.RouterUtility;
import oracle.spatial.router.util.RouterVersion;
import oracle.spatial.util.Util;

/**
 * Every member is static and state is shared through static fields such as logFile, superNodes and
 * partition_schema. One call can therefore see what an earlier call left behind, such as its
 * cached super nodes or its table schema, unless that field is reset.
 */
public class ElocationPartition {

    /**
     * Number of partition blobs RecoverDBPartitionBlob writes between commits. Each pass resumes
     * after the highest partition_id already stored in new_partition, so partitions committed by
     * an earlier pass are not rebuilt.
     */
    private static final int COMMIT_COUNT = 20;
    /**
     * Edge type codes passed to writeEdges. The code picks which expected count applies and which
     * optional fields each record carries: outbound records add the end node's partition ID and
     * omit turn restrictions, while inbound records add the start node's partition ID.
     */
    private static final int NONBOUNDARY_EDGE = 0;
    private static final int BOUNDARY_OUT_EDGE = 1;
    private static final int BOUNDARY_IN_EDGE = 2;
    /**
     * Node IDs from super_node_ids, held as Long values. RecoverDBPartitionBlob loads them once
     * and reuses them in later passes until partition_router sets the field back to null.
     * writePartitionNodes uses the set to decide each node's highway flag.
     */
    private static Set superNodes = null;
    /**
     * Chooses how readLongID reads IDs: 8 bytes while true, 4 bytes otherwise. The partition
     * writer stores every ID with writeLong, so readers match the written blobs only while this
     * stays true.
     */
    private static boolean longID = true;
    /**
     * Shared log writer. Every public entry point opens it in append mode and closes it in its
     * finally block. Logging before it is opened makes the write fail, and logMessage turns that
     * failure into an Error.
     */
    private static FileWriter logFile = null;
    /**
     * Records are collected in a Vector and handed to the writer in chunks of this size, so at
     * most this many node or edge objects are held at once. For example, 25000 nodes go out as
     * chunks of 10000, 10000 and 5000.
     */
    private static int vectorMaxSize = 10000;
    /**
     * Column list and LOB storage clause that createPartitionTable appends to CREATE TABLE
     * new_partition. Only partition_router assigns it, so partition_router must run before any
     * pass that has to create the table.
     */
    private static String partition_schema;

    /**
     * Streams one partition into the subnetwork blob of new_partition. Every field is static, so
     * each constructor call overwrites the previous writer's counts and streams. The blob layout
     * is: partition ID, node count, node records, then three edge counts written just before the
     * first internal edge chunk, then the internal, outbound and inbound edge records.
     */
    private static class partitionWriter 
    {
        private static int partitionID = 0;
        /**
         * Expected section sizes, filled in by the constructor's counting queries. openPartition
         * stores them in the header row, and writeNodes and writeEdges compare outputCount against
         * them to tell when a section is complete.
         */
        private static int boundaryInEdgeCount = 0;
        private static int boundaryOutEdgeCount = 0;
        private static int internalEdgeCount = 0;
        private static int nodeCount = 0;
        /**
         * Number of records written so far in the current section. Nodes and all edge types share
         * this counter, and it returns to 0 only when it equals the section's expected count. A
         * value of 0 marks the first chunk of a section, which triggers that section's log line
         * and, for internal edges, writes the three edge counts.
         */
        private static int outputCount = 0;
        /**
         * Result set of the SELECT ... FOR UPDATE on the partition's new row. It is kept from
         * openPartition until closePartition, which closes it once the blob is written.
         */
        private static ResultSet lockRow_rs = null;
        /**
         * Blob locator of the row being written, and the raw and data streams opened on it.
         * writeNodes and writeEdges append through dout.
         */
        private static Blob dbBlob = null;
        private static OutputStream bout = null;
        private static DataOutputStream dout = null;

        /**
         * Counts the partition's nodes and edges. For a positive ID the counts come from node_part
         * and edge_part: an edge is internal when both ends lie in the partition, outbound when
         * only its source does, and inbound when only its target does. For ID 0 the counts come
         * from the super ID tables. A zero count is reported through logErrorMessage, which
         * throws, so an empty section stops the build.
         */
        public partitionWriter(Connection conn, int pID)
        {
            PreparedStatement pstmt = null;
            ResultSet rset = null;
            Statement stmt = null;

            // Clearing the shared stream fields means any write attempted before openPartition
            // fails on a null stream instead of landing in the previous partition's blob.
            outputCount = 0;
            lockRow_rs = null;
            dbBlob = null;
            bout = null;
            dout = null;

            partitionID = pID;

            try
            {

            //figure out the number of internal edges, etc. here
            if (partitionID > 0) {
                // get node count
                pstmt = conn.prepareStatement("SELECT COUNT(*) " +
                                              "FROM node_part " +
                                              "WHERE p_id = ?");
                pstmt.setInt(1, partitionID);
                rset = pstmt.executeQuery();
                // COUNT(*) without GROUP BY always returns exactly one row, so next() succeeds,
                // and an unused partition ID simply yields 0.
                if(rset.next())
                {
                    nodeCount = rset.getInt(1);
                }
                pstmt.close();

                // Get Internal Edge Count
                pstmt = conn.prepareStatement(
                    "SELECT COUNT(*) " +
                    "FROM edge_part " +
                    "WHERE target_p_id = ? " +
                    "AND source_p_id = ?");
                // The same ID is bound to both placeholders in each edge query; only the
                // comparison operators differ between the internal, outbound and inbound counts.
                pstmt.setInt(1, partitionID);
                pstmt.setInt(2, partitionID);
                rset = pstmt.executeQuery();
                if(rset.next())
                {
                    internalEdgeCount = rset.getInt(1);
                }
                pstmt.close();
                
                // Get Boundary out edge count
                pstmt = conn.prepareStatement(
                    "SELECT COUNT(*) " +
                    "FROM edge_part " +
                    "WHERE target_p_id != ? " +
                    "AND source_p_id = ?");

                pstmt.setInt(1, partitionID);
                pstmt.setInt(2, partitionID);
                rset = pstmt.executeQuery();
                if(rset.next())
                {
                    boundaryOutEdgeCount = rset.getInt(1);
                }
                pstmt.close();
                // logErrorMessage throws after logging, so a partition with no outbound edges
                // stops here. The Error is not an Exception, so the catch below does not intercept
                // it, but the finally block still closes the statements.
                if (boundaryOutEdgeCount == 0)
                {
                   logErrorMessage("Partition " + partitionID + " has no Outbound Edges");
                }

                // Get Boundary in edge count
                pstmt =
                    conn.prepareStatement(
                        "SELECT COUNT(*) " +
                        "FROM edge_part " +
                        "WHERE target_p_id = ? " +
                        "AND source_p_id != ?");

                pstmt.setInt(1, partitionID);
                pstmt.setInt(2, partitionID);
                rset = pstmt.executeQuery();
                if(rset.next())
                {
                    boundaryInEdgeCount = rset.getInt(1);
                }
                pstmt.close();
                if (boundaryInEdgeCount == 0)
                {
                   logErrorMessage("Partition " + partitionID + " has no Inbound Edges");
                }
            } else if (partitionID == 0) {
                //1. Get boundary edge count = 0
                boundaryInEdgeCount = 0;
                boundaryOutEdgeCount = 0;
                // Partition 0 is built from the super node and super edge tables and has no
                // boundary sections, which is why both boundary counts are forced to 0 above. One
                // plain Statement serves both counts; running the second query replaces the first
                // result set.
                stmt = conn.createStatement();
                rset = stmt.executeQuery("SELECT COUNT(*) " +
                                         "FROM super_node_ids");
                if(rset.next())
                {
                    nodeCount = rset.getInt(1);
                }
                //2. query Super Edges table for count
                rset = stmt.executeQuery("SELECT COUNT(*) " +
                                         "FROM super_edge_ids");
                if(rset.next())
                {
                    internalEdgeCount = rset.getInt(1);
                }
            } else {
               // For a negative ID the counts are not recomputed. The error thrown here ends the
               // build before they could be used.
               logErrorMessage("Negative partition ID found.");
            }
            // These checks run for every ID, including 0, so a super network with no super edges
            // is reported in the same way.
            if (nodeCount == 0)
            {
               logErrorMessage("Partition " + partitionID + " has no Nodes");
            }
            if (internalEdgeCount == 0)
            {
               logErrorMessage("Partition " + partitionID + " has no Internal Edges");
            }
            
            }
            catch (Exception e){
              // SQL failures are reported through logErrorMessage, which throws an Error. The
              // finally block below still runs and releases the statements.
              logErrorMessage("Partition writer failed, " + e.getMessage());
              return;
            }
            finally
            {
                RouterUtility.closeResultSet(rset);
                RouterUtility.closeStatement(pstmt);
                RouterUtility.closeStatement(stmt);
            }
            
        }

        /**
         * Closes the data stream, the blob stream and the locking result set, in that order.
         * Everything written through dout reaches the blob stream before the row's result set is
         * closed. Call it only after openPartition; otherwise the null fields raise an exception,
         * which is reported through logErrorMessage.
         */
        public static void closePartition()
        {
            try
            {
                // The streams must be closed in this order so the data stream passes on all its
                // bytes before the blob stream beneath it is closed.
                dout.close();
                bout.close();
                lockRow_rs.close();
            } catch (Exception e){
               logErrorMessage("Closing partition failed, " + e.getMessage());
            }
        }

        /**
         * Creates the partition's row holding its counts and an empty blob, then locks that row
         * with SELECT ... FOR UPDATE to get a writable locator. It opens a stream at the start of
         * the blob and writes the two header ints that every reader consumes before the node
         * records. The constructor must already have set the counts for this partition.
         */
        public static void openPartition(Connection conn)
        {
            PreparedStatement pstmt = null;
            String str_insert =
            "INSERT INTO new_partition (PARTITION_ID, NUM_NODES, "
            + "NUM_NON_BOUNDARY_EDGES, NUM_OUTGOING_BOUNDARY_EDGES, "
            + "NUM_INCOMING_BOUNDARY_EDGES, SUBNETWORK) VALUES (?,?,?,?,?,EMPTY_BLOB())";
    
            String str_update =
            "SELECT SUBNETWORK FROM new_partition "
            + "WHERE PARTITION_ID = ? FOR UPDATE";

            // The logged counts are the same values the constructor stored and that are written to
            // the header row below.
            logInfoMessage("Reading partition (" + partitionID + "): " + nodeCount + " nodes, "
                         + internalEdgeCount + " non-boundary edges, " + boundaryOutEdgeCount 
                         + " boundary out edges, " + boundaryInEdgeCount + " boundary in edges");

            try{
               // The header row repeats the counts that also appear inside the blob. The dump
               // methods print these columns, and validatePartition compares them with the NODE
               // and EDGE tables.
               pstmt = conn.prepareStatement(str_insert);
               pstmt.setInt(1, partitionID);
               pstmt.setInt(2, nodeCount);
               pstmt.setInt(3, internalEdgeCount);
               pstmt.setInt(4, boundaryOutEdgeCount);
               pstmt.setInt(5, boundaryInEdgeCount);
               pstmt.executeUpdate();
               pstmt.close();
    
               pstmt = conn.prepareStatement(str_update);
               pstmt.setInt(1, partitionID);
               // The result set is kept in lockRow_rs rather than closed, because closePartition
               // closes it after the chunks are written.
               lockRow_rs = pstmt.executeQuery();
               // The row was inserted just above, so next() finds it. EMPTY_BLOB() in the insert
               // gives the row a locator that setBinaryStream can write through.
               lockRow_rs.next();
               dbBlob = lockRow_rs.getBlob(1);
               pstmt.close();
    
               // Position 1 is the first byte, so the stream writes the blob from its start.
               bout = dbBlob.setBinaryStream(1);
               dout = new DataOutputStream(bout);
               dout.writeInt(partitionID);
               dout.writeInt(nodeCount);
            } catch (Exception e){
               logErrorMessage("Opening partition failed, " + e.getMessage());
            } finally {
               RouterUtility.closeStatement(pstmt);
            }
        }

        /**
         * Writes a single int 0 and no records. partition_router calls it twice after partition
         * 0's super edges, so that blob ends with two zero ints after the edge records.
         */
        public static void writeEdges()
        {
            try{
               dout.writeInt(0);
            } catch (Exception e) {
               logErrorMessage("generating empty edge vector for partition " + partitionID + ","+ e.getMessage());
            }
        }
        
        /**
         * Appends one chunk of edges of the given type, then clears the vector. For example, 25000
         * internal edges sent in chunks of 10000 bring outputCount to 10000, 20000 and then 25000,
         * which equals c and resets it to 0 for the outbound section. All internal edges must be
         * sent first, then all outbound, then all inbound, to match the layout the readers expect.
         */
        public static void writeEdges(Vector edgeArray, int type)
        {
            // c is the expected total for this type. Any code other than the first two selects the
            // inbound count; an unknown code is reported when it starts a section.
            int c = type ==  NONBOUNDARY_EDGE ? internalEdgeCount :
                        type == BOUNDARY_OUT_EDGE ? boundaryOutEdgeCount : boundaryInEdgeCount;
            try{
               if (outputCount == 0) {
                   if (type == NONBOUNDARY_EDGE) 
                   {
                       // These three counts sit between the last node record and the first
                       // internal edge record. Readers take them in this order as the internal,
                       // outbound and inbound counts.
                       dout.writeInt(internalEdgeCount);
                       dout.writeInt(boundaryOutEdgeCount);
                       dout.writeInt(boundaryInEdgeCount);
                       logInfoMessage("    generating internal edge information for " + c + " edges in partition " + partitionID);
                   } else if (type == BOUNDARY_OUT_EDGE) {
                       logInfoMessage("    generating outbound edge information for " + c + " edges in partition " + partitionID);
                   } else if (type == BOUNDARY_IN_EDGE) {
                       logInfoMessage("    generating inbound edge information for " + c + " edges in partition " + partitionID);
                   } else { 
                       logErrorMessage("invalid edge type found in partition " + partitionID);
                   }
               }

               // Each record holds the edge ID and the start and end node IDs as longs. Boundary
               // records then hold the far node's partition ID: the start node's for inbound, the
               // end node's for outbound. Then come the length as a float, the speed limit and
               // functional class as shorts and, except for outbound edges, a turn restriction
               // count followed by that many IDs.
               for(int eIndex=0; eIndex < edgeArray.size(); eIndex++)
               {
                   ElocationEdge e = (ElocationEdge)edgeArray.elementAt(eIndex);
                   dout.writeLong(e.getEdgeID());
                   dout.writeLong(e.getStartNodeID());
                   dout.writeLong(e.getEndNodeID());
                   if (type == BOUNDARY_IN_EDGE) {
                      dout.writeInt(e.getStartNodePID());
                   }
                   if (type == BOUNDARY_OUT_EDGE) {
                      dout.writeInt(e.getEndNodePID());
                   }
                   dout.writeFloat(e.getLength());
                   dout.writeShort(e.getSpeedLimit());
                   dout.writeShort(e.getFuncClass());
                   // Outbound records have no restriction list, so readers must not expect a count
                   // after their functional class.
                   if (type != BOUNDARY_OUT_EDGE) {
                      long ids[] = e.getTurnRestrictions();
                      // A null restriction array is written as count 0, so every internal and
                      // inbound record has a count for the readers.
                      if (ids == null) {
                         dout.writeInt(0);
                      } else {
                         dout.writeInt(ids.length);
                         for(int i=0; i < ids.length; i++) {                    
                            dout.writeLong(ids[i]);
                         }
                      }
                   }          
               }
               // outputCount returns to 0 only on an exact match with c. If the rows fetched
               // differ from the count the constructor took, the counter stays nonzero into the
               // next section, and that section's first-chunk log line and headers are not
               // produced.
               outputCount = outputCount + edgeArray.size();
               if (outputCount == c) {
                   outputCount = 0;
               }
               // Clearing the caller's vector here lets callers keep refilling the same Vector
               // after each write.
               edgeArray.clear();
            } catch (Exception e) {
               logErrorMessage("generating edges for partition " + partitionID + ","+ e.getMessage());
            }
        }

        /**
         * Appends one chunk of node records and clears the vector. Each record holds the node ID
         * as a long, x and y as floats, the highway flag as one byte and the node's partition ID
         * as an int. Then come the out-edge and in-edge lists, each an int count followed by
         * longs, with a null list written as count 0. Progress is tracked in outputCount against
         * nodeCount, as writeEdges does.
         */
        public static void writeNodes(Vector nodeArray)
        {
            if (outputCount == 0) {
                logInfoMessage("    generating node information for " + nodeCount + " nodes in partition " + partitionID);
            }
            try{
               for(int nIndex=0; nIndex < nodeArray.size(); nIndex++)
               {
                  ElocationNode n = (ElocationNode)nodeArray.elementAt(nIndex);
                  dout.writeLong(n.getNodeID());
                  dout.writeFloat(n.getX());
                  dout.writeFloat(n.getY());
                  // writeBoolean stores one byte, which the readers take back with readBoolean at
                  // the same position.
                  dout.writeBoolean(n.isHighwayNode());
                  dout.writeInt(n.getPartitionID());
                  long outEIDs[] = n.getOutEdges();
                  if (outEIDs == null) {
                     dout.writeInt(0);
                  } else {
                     dout.writeInt(outEIDs.length);
                     for(int i=0; i < outEIDs.length; i++) {
                        dout.writeLong(outEIDs[i]);
                     }
                  }
                  long inEIDs[] = n.getInEdges();
                  if (inEIDs == null) {
                     dout.writeInt(0);
                  } else {
                     dout.writeInt(inEIDs.length);
                     for(int i=0; i < inEIDs.length; i++) {
                        dout.writeLong(inEIDs[i]);
                     }
                  }
                }
                outputCount = outputCount + nodeArray.size();
                // For example, 3 nodes written in one chunk take outputCount from 0 to 3. That
                // equals nodeCount, so the counter resets to 0 and the next writeEdges call writes
                // the edge count header.
                if (outputCount == nodeCount) {
                   outputCount = 0;
                }
                nodeArray.clear();
            } catch (Exception e){
               logErrorMessage("generating nodes for partition " + partitionID + ","+ e.getMessage());
            }
        }

        public int getBoundaryInEdgeCount()
        {
            return boundaryInEdgeCount;
        }
        public int getBoundaryOutEdgeCount()
        {
            return boundaryOutEdgeCount;
        }
        public int getInternalEdgeCount()
        {
            return internalEdgeCount;
        }
        public int getNodeCount()
        {
            return nodeCount;
        }
        public int getPartitionID()
        {
            return partitionID;
        }
               
    }

    /**
     * Java function to dump a range of partitions to a log file
     */

    public static void dumpPartition(String logFileS, int partID, int endPartID, boolean includeNodes, boolean skipRestrict)
    {
        // Reads the blobs of partitions partID through endPartID from the partition table and logs
        // them in blob order: header, nodes, the three edge counts, then internal, outbound and
        // inbound edges. The node records are always read, because the edge sections follow them,
        // but they are logged only when includeNodes is set. With skipRestrict set, no turn
        // restriction count is read for internal and inbound records.
        Connection conn = null;
        ResultSet rset = null;
        PreparedStatement pstmt = null;
        String str_select =
            "SELECT num_nodes, num_non_boundary_edges, " +
            "       num_outgoing_boundary_edges, " +
            "       num_incoming_boundary_edges, subnetwork " +
            "FROM partition " +
            "WHERE partition_id = ?";

            try {
                
                // Append mode lets repeated dumps add to the same log file.
                logFile = new FileWriter(logFileS, true);
                
                StringBuffer strBuf;
                int partitionID;
        
                // The default connection URL gives the server-side connection of the calling
                // database session.
                conn = DriverManager.getConnection("jdbc:default:connection:");

                // One prepared statement serves the whole range. Each iteration rebinds the ID,
                // and executing again replaces the previous result set.
                pstmt = conn.prepareStatement(str_select);
                for (partitionID = partID; partitionID <= endPartID; partitionID++) {
                  // turn restriction count, stays 0 when restrictions are skipped
                  int tLength = 0;
                  StringBuffer inEdgeStr;
                  StringBuffer outEdgeStr;
    
                  pstmt.setInt(1, partitionID);
                  rset = pstmt.executeQuery();

                  // An ID with no row in the table is passed over without any log line.
                  if (rset.next()) {
                    Blob dbBlob = rset.getBlob(5);
                    // The length is only logged. The reads are driven by the counts stored inside
                    // the blob, not by its length.
                    int blb_length = (int)dbBlob.length();
                    InputStream in = dbBlob.getBinaryStream();
                    DataInputStream dis = new DataInputStream (in);

                    logInfoMessage("Starting dump of partition " + partitionID);

                    logMessage("  Number of Nodes: " + rset.getInt(1), false);
                    logMessage("  Number of Nonboundary Edges: " + rset.getInt(2), false);
                    logMessage("  Number of Outgoing Boundary Edges: " + rset.getInt(3), false);
                    logMessage("  Number of Incoming Boundary Edges: " + rset.getInt(4), false);

                    // These are the two ints openPartition wrote first. The node loop trusts nC
                    // from the blob rather than the num_nodes column.
                    int pID = dis.readInt();
                    int nC = dis.readInt();
                    logMessage("  Stored Partition ID: " + pID, false);
                    logMessage("  Blob Length: " + blb_length + "\n", false);

                    if (includeNodes) {
                       logMessage("  Node information for partition " + partitionID + ":", false);
                    }
                       
                       for(int nodeNum=1; nodeNum <= nC; nodeNum++)
                       {
                          inEdgeStr = new StringBuffer("    In Edges(");
                          outEdgeStr = new StringBuffer("    Out Edges(");
            
                          long nid = readLongID(dis);
                          float x = dis.readFloat();
                          float y = dis.readFloat();
                          boolean high = dis.readBoolean();
                          // In partition 0 each super node keeps the partition ID of the partition
                          // it came from, so that field is printed only in the partition 0 layout.
                          int PID = dis.readInt();
                          
                          // The out-edge list precedes the in-edge list, in the same order
                          // writeNodes writes them.
                          int len = dis.readInt(); //outEdge
                          outEdgeStr.append(len + "): ");
                          for(int cc=0; cc<len; cc++)
                          {
                             if (cc > 0) {
                                outEdgeStr.append(", ");
                             }
                             outEdgeStr.append(readLongID(dis));
                          }
                          len = dis.readInt(); //inEdge
                          inEdgeStr.append(len + "): ");
                          for(int cc=0; cc<len; cc++)
                          {
                             if (cc > 0) {
                                inEdgeStr.append(", ");
                             }
                             inEdgeStr.append(readLongID(dis));
                          }
                          if (!includeNodes) {
                             continue; // read past the node: the edges follow the nodes
                          }
                          if (partitionID != 0) {
                              logMessage("    Node ID/X/Y/Highway: " + nid + "/" + x + "/" + y + "/" + high, false); 
                          } else {
                              logMessage("    Partition ID/Node ID/X/Y/Highway: " + PID + "/" + nid + "/" + x + "/" + y + "/" + high, false); 
                          }
                          logMessage(inEdgeStr.toString(), false); 
                          logMessage(outEdgeStr.toString(), false);                    
                          logMessage("    *******************************", false); 
        
                       }

                       // The three counts follow the last node record; the third is the inbound
                       // boundary edge count.
                       int iEC = dis.readInt();
                       int oEC = dis.readInt();
                       int iECC = dis.readInt();           
                       
                       logMessage("  Edge information for partition " + partitionID + ":", false);
                       logMessage("  Internal Edges(" + iEC + "):", false);
                       
                       long eID;
                       long sID;
                       long tID;
                       int oID;
                       float f;
                       short is;
                       short fc;
                       // Internal records hold three IDs, the length, speed limit and functional
                       // class, followed, unless skipped, by a turn restriction count and that
                       // many IDs.
                       for(int i=0; i < iEC; i++)
                       {
                          eID = readLongID(dis);
                          sID = readLongID(dis);
                          tID = readLongID(dis);
                          logMessage("    Edge ID/Start Node ID/End Node ID: " + eID + "/" + sID + "/" + tID, false);
                
                          f = dis.readFloat();
                          is = dis.readShort();
                          fc = dis.readShort();
                
                          logMessage("    Length/Speed Limit/Function Class: " + f + "/" + is + "/" + fc, false); 
        
                          if (!skipRestrict) {
                             tLength = dis.readInt();
                          }
                          if (tLength > 0) {
                              strBuf = new StringBuffer("    Turn Restrictions(" + tLength + "): ");
                              for (int j=0; j< tLength; j++) {
                                 if (j>0) { 
                                    strBuf.append(", ");
                                 }
                                 strBuf.append(readLongID(dis));
                              }
                              logMessage(strBuf.toString(), false);
                          }
                          logMessage("    *******************************", false); 
                       }
                  
                       logMessage("   Outbound Boundary Edges(" + oEC + "):", false);

                       // Outbound records carry the end node's partition ID after the node IDs,
                       // and nothing follows their functional class.
                       for(int i=0; i < oEC; i++)
                       {
                          eID = readLongID(dis);
                          sID = readLongID(dis);
                          tID = readLongID(dis);
                          logMessage("    Edge ID/Start Node ID/End Node ID: " + eID + "/" + sID + "/" + tID, false);
                          oID = dis.readInt();
                          f = dis.readFloat();
                          logMessage("    End Node Partition ID/Length: " + oID + "/" + f, false); 
                          is = dis.readShort();
                          fc = dis.readShort();
                          logMessage("    Speed Limit/Function Class: " + is + "/" + fc, false); 
                          logMessage("    *******************************", false); 
                         
                       }
                       logMessage("   Inbound Boundary Edges(" + iECC + "):", false);

                       // Inbound records carry the start node's partition ID in the same position
                       // as outbound records, and they end with a turn restriction list like
                       // internal edges.
                       for(int i=0; i < iECC; i++)
                       {
                          eID = readLongID(dis);
                          sID = readLongID(dis);
                          tID = readLongID(dis);
                          logMessage("    Edge ID/Start Node ID/End Node ID: " + eID + "/" + sID + "/" + tID, false);
                          oID = dis.readInt();
                          f = dis.readFloat();
                          logMessage("    Start Node Partition ID/Length: " + oID + "/" + f, false); 
                          is = dis.readShort();
                          fc = dis.readShort();
                          logMessage("    Speed Limit/Function Class: " + is + "/" + fc, false); 
                          if (!skipRestrict) {
                             tLength = dis.readInt();
                          }
                          if (tLength > 0) {
                              strBuf = new StringBuffer("    Turn Restrictions(" + tLength + "): ");
                              for (int j=0; j< tLength; j++) {
                                 if (j>0) { 
                                    strBuf.append(", ");
                                 }
                                 strBuf.append(readLongID(dis));
                              }
                              logMessage(strBuf.toString(), false);
                          }
                          logMessage("    *******************************", false); 

                        }
                        logInfoMessage("Ending dump of partition " + partitionID + "\n");
                  }
                }
            } catch (Exception e) {
                // logErrorMessage throws an Error after logging. The finally block still closes
                // the database objects and the log file.
                logErrorMessage(e);
                e.printStackTrace();
            } finally {
                RouterUtility.closeResultSet(rset);
                RouterUtility.closeStatement(pstmt);
                RouterUtility.closeConnection(conn);

                try {
                   logFile.close();
                } catch (Exception e) {
                  e.printStackTrace();
                }
            }
    }
    


    /**
     * Copies the turn restrictions stored in partition blobs into the table named by
     * restrictionTable. The table is dropped and recreated unless append is set and the table
     * already exists. Each restriction becomes two rows sharing one turn_id: seq_num 1 holds the
     * restricted edge and seq_num 2 the restricting edge, both with the edge's end node as
     * node_id. The connection passed in is closed before this method returns, so the caller cannot
     * reuse it.
     */
    public static void dumpPartition(String logFileS, Connection conn, String restrictionTable,  int partID, int endPartID, boolean append)
    {
        ResultSet rset = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmtIns = null;
        String str_select =
            "SELECT num_nodes, num_non_boundary_edges, " +
            "       num_outgoing_boundary_edges, " +
            "       num_incoming_boundary_edges, subnetwork  " +
            "FROM partition  " +
            "WHERE partition_id = ?";

            try {
                
                logFile = new FileWriter(logFileS, true);
                
                int partitionID;
        
                /* 
                   1. create restriction table
                   2. open table for output
                   3. dump turn restriction information
                */

                String rTable=Util.checkSQLName(restrictionTable.toUpperCase(), 128);
                
                // TAB lists the current schema's tables under their stored upper-case names, which
                // is why the name was upper-cased before this lookup.
                pstmt = conn.prepareStatement("SELECT count(*) FROM TAB WHERE tname=?");
                pstmt.setString(1, rTable);
                rset = pstmt.executeQuery();
                if (rset.next()) { 
                  int x = rset.getInt(1);
                  System.out.println(x);
                  // For example, an existing table with append false is dropped and then
                  // recreated. An existing table with append true is left as it is and gets new
                  // rows, with turn_id again starting at 1. A missing table is just created.
                  if (x != 0 && !append) {
                    PreparedStatement pstmtDDL = conn.prepareStatement("DROP TABLE " + rTable + " PURGE");
                    pstmtDDL.executeQuery().close();
                    pstmtDDL.close();
                  }
                  if (x == 0 || !append) {
                    PreparedStatement pstmtDDL = conn.prepareStatement("CREATE TABLE " + rTable + " (turn_id number, seq_num number, link_id number,  node_id number) NOLOGGING ");
                    pstmtDDL.executeQuery().close();
                    pstmtDDL.close();
                  }
                }
                rset.close();
                pstmt.close();
                
                pstmt = conn.prepareStatement(str_select);
                int turnId = 1; // turn ids run on over the partitions
                for (partitionID = partID; partitionID <= endPartID; partitionID++) {
    
                  pstmt.setInt(1, partitionID);
                  rset = pstmt.executeQuery();

                  if(rset.next()) {
                    Blob dbBlob = rset.getBlob(5);
                    // The blob length is only logged. The reads follow the counts stored in the
                    // blob.
                    int blb_length = (int)dbBlob.length();
                    InputStream in = dbBlob.getBinaryStream();
                    DataInputStream dis = new DataInputStream (in);

                    logInfoMessage("Starting dump of partition " + partitionID);

                    logMessage("  Number of Nodes: " + rset.getInt(1), false);
                    logMessage("  Number of Nonboundary Edges: " + rset.getInt(2), false);
                    logMessage("  Number of Outgoing Boundary Edges: " + rset.getInt(3), false);
                    logMessage("  Number of Incoming Boundary Edges: " + rset.getInt(4), false);

                    int pID = dis.readInt();
                    // nC from the blob decides how many node records are read, and therefore
                    // skipped, before the edge counts.
                    int nC = dis.readInt();
                    logMessage("  Stored Partition ID: " + pID, false);
                    logMessage("  Blob Length: " + blb_length + "\n", false);

                    logMessage("  Node information for partition " + partitionID + ":", false);
                       
                    // skip the node section
                    for(int nodeNum=1; nodeNum <= nC; nodeNum++)
                    {
                      readLongID(dis);
                      dis.readFloat();
                      dis.readFloat();
                      dis.readBoolean();
                      dis.readInt(); //partitionID
                       
                      int len = dis.readInt(); //outEdge
                      for(int cc=0; cc<len; cc++) {
                          readLongID(dis);
                      }
                      len = dis.readInt(); //inEdge
                      for(int cc=0; cc<len; cc++) {
                          readLongID(dis);
                      }
                    }  // end nodes

                    // iNEC holds the inbound edge count here. iECC is reused below as each edge's
                    // restriction count.
                    int iEC = dis.readInt();
                    int oEC = dis.readInt();
                    int iNEC = dis.readInt();
                    int iECC;
                    
                    long eID;
                    long tID;
                    long rID;

                    RouterUtility.closeStatement(pstmtIns); // the previous partition's insert
                    pstmtIns = conn.prepareStatement("INSERT INTO " + rTable + 
                                    " (turn_id, seq_num, link_id, node_id)  VALUES  (?, ?, ?, ?) ");

                    // Only the edge ID and end node ID of an internal edge are kept. Both rows of
                    // each restriction record that end node as node_id.
                    for(int i=0; i < iEC; i++) {
                       eID = readLongID(dis);
                       readLongID(dis);
                       tID = readLongID(dis);
                
                       dis.readFloat();
                       dis.readShort();
                       dis.readShort();
        
                       // This variant always reads a restriction count, so every internal and
                       // inbound record in the blob must contain one.
                       iECC = dis.readInt();

                       if (iECC > 0) {
                          // For example, turnId 5 and an edge with 2 restrictions give rows
                          // (5,1,edge,end), (5,2,r1,end), (6,1,edge,end) and (6,2,r2,end), leaving
                          // turnId at 7.
                          for (int q=0; q< iECC; q++) {
                             pstmtIns.setInt(1, turnId);
                             pstmtIns.setInt(2, 1);
                             pstmtIns.setLong(3, eID);
                             pstmtIns.setLong(4, tID);
                             pstmtIns.addBatch();
                             rID = readLongID(dis); //get restricting link id
                             pstmtIns.setInt(1, turnId);                                    
                             pstmtIns.setInt(2, 2);                                    
                             pstmtIns.setLong(3, rID);
                             pstmtIns.setLong(4, tID);
                             pstmtIns.addBatch();
                             turnId++;
                          }
                          // One edge can move turnId on by several, so this test can step past a
                          // multiple of 200. Rows not flushed here go out with the batch executed
                          // after the loop.
                          if ((turnId % 200) == 0) {
                             pstmtIns.executeBatch();
                             conn.commit();
                          }    
                       }
                    }
                                                        
                    // Sends the rows still waiting in the batch for this partition's internal
                    // edges before the blob is read on to the outbound section.
                    pstmtIns.executeBatch();
                    conn.setAutoCommit(false);
                    conn.commit();

                    // Outbound records are read only to get past them; they carry no turn
                    // restrictions.
                    for(int i=0; i < oEC; i++)
                    {
                       readLongID(dis);
                       readLongID(dis);
                       readLongID(dis);
                       dis.readInt();
                       dis.readFloat();
                       dis.readShort();
                       dis.readShort();
                    }
                    
                    logMessage("   Inbound Boundary Edges(" + iNEC + "):", false);

                    // Inbound records are handled like internal ones, except that the start
                    // partition ID field is skipped before the length.
                    for(int i=0; i < iNEC; i++)
                    {
                       eID = readLongID(dis);
                       readLongID(dis);
                       tID = readLongID(dis);
                       dis.readInt();
                       dis.readFloat();
                       dis.readShort();
                       dis.readShort();

                       iECC = dis.readInt();
                       if (iECC > 0) {
                          for (int q=0; q< iECC; q++) {
                             pstmtIns.setInt(1, turnId);
                             pstmtIns.setInt(2, 1);
                             pstmtIns.setLong(3, eID);
                             pstmtIns.setLong(4, tID);
                             pstmtIns.addBatch();
                             rID = readLongID(dis); //get restricting link id
                             pstmtIns.setInt(1, turnId);                                    
                             pstmtIns.setInt(2, 2);                                    
                             pstmtIns.setLong(3, rID);
                             pstmtIns.setLong(4, tID);
                             pstmtIns.addBatch();
                             turnId++;
                          }
                          if ((turnId % 200) == 0) {
                             pstmtIns.executeBatch();
                             conn.commit();
                          }    
                       }
                    }
                    pstmtIns.executeBatch();
                    conn.commit();

                    logInfoMessage("Ending dump of partition " + partitionID + "\n");
                  }
                }
                // Auto-commit is switched back on after the last partition; the connection is
                // closed in the finally block either way.
                conn.setAutoCommit(true);
            } catch (Exception e) {
                logErrorMessage(e);
                e.printStackTrace();
            } finally {
                RouterUtility.closeResultSet(rset);
                RouterUtility.closeStatement(pstmt);
                RouterUtility.closeStatement(pstmtIns);
                RouterUtility.closeConnection(conn);

                try {
                   logFile.close();
                } catch (Exception e) {
                  e.printStackTrace();
                }
            }
    }

    /**
     * Opens the default connection and passes it, with the checked table name, to the variant that
     * takes a connection, which also closes it. The finally block then closes the log writer that
     * variant opened into the shared field.
     */
    public static void dumpPartition(String logFileS, String restrictionTable,  int partID, int endPartID, boolean append)
    {
        Connection conn = null;

        try {                                   
           logFile = new FileWriter(logFileS, true);
           
           conn = DriverManager.getConnection("jdbc:default:connection:");

           String rTable=Util.checkSQLName(restrictionTable.toUpperCase(), 128);

           logFile.close(); // the dump opens the log file again
           dumpPartition(logFileS, conn, rTable, partID, endPartID, append);

        } catch (Exception e) {
            e.printStackTrace();
            logErrorMessage(e);
        } finally {
            try {
               logFile.close();
            } catch (Exception e) {
               e.printStackTrace();
            } 
        }
    }

    /**
     * Checks the blobs of partitions partID through endPartID against their header columns and the
     * NODE and EDGE tables. It checks the counts, the stored partition ID and the blob length, and
     * checks that every record's IDs, coordinates, partition IDs, lengths, speed limits and
     * functional classes lie in range. The first failure throws; the catch logs it and throws an
     * Error, so validation stops at the first bad value. verbose logs each passed check.
     */
    public static void validatePartition(String logFileS, int partID, int endPartID, boolean verbose, boolean skipRestrict)
    {
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt1 = null;
        PreparedStatement pstmt2 = null;
        PreparedStatement pstmt3 = null;
        ResultSet rset = null;
        try
        {
            // These are the starting bounds. For a positive partition, the functional class,
            // length and speed limit bounds are replaced by that partition's EDGE minima and
            // maxima before its edges are checked.
            int ECount = 0;
            long maxEID = 0;
            long minEID = 0;
            int maxFC = 5;
            int minFC = 1;
            float maxLat = 180.0F;
            float minLat = -180.0F;
            float maxLength = 2.1474836E09F;
            float minLength = 0.0F;
            float maxLon = 90.0F;
            float minLon = -90.0F;
            long maxNID = 0;
            long minNID = 0;
            int maxSP = 999;
            int minSP = 0;
            int xCount = 0;
            
            logFile = new FileWriter(logFileS, true);
            
            conn = DriverManager.getConnection("jdbc:default:connection:");
            stmt = conn.createStatement();
            // maxPID bounds the partition IDs stored in boundary records and in partition 0's
            // nodes. maxBlobLength is the longest subnetwork blob in the table.
            rset = stmt.executeQuery("SELECT max(partition_id), max(dbms_lob.getlength(subnetwork)) " +
                                     "FROM PARTITION");
            if(! rset.next())
            {
                throw new Exception("Error reading PARTITION table.");
            }
            // getInt reads a NULL maximum, as from an empty table, as 0.
            int maxPID = rset.getInt(1);
            int maxBlobLength = rset.getInt(2);
            
            tableExists(conn, "ROUTER_TRUCKING_DATA");
            
            // Node and edge ID ranges over the whole network. Every ID in a blob must fall inside
            // them, and getLong reads a NULL from an empty table as 0.
            rset = stmt.executeQuery("SELECT min(edge_id) from EDGE");
            if(rset.next())
            {
                minEID = rset.getLong(1);
            }
            rset = stmt.executeQuery("SELECT max(edge_id) from EDGE");
            if(rset.next())
            {
                maxEID = rset.getLong(1);
            }
            rset = stmt.executeQuery("SELECT min(node_id) from NODE");
            if(rset.next())
            {
                minNID = rset.getLong(1);
            }
            rset = stmt.executeQuery("SELECT max(node_id) from NODE");
            if(rset.next())
            {
                maxNID = rset.getLong(1);
            }
            
            stmt.close();
            
            // Per-partition EDGE statistics: row count, and the minimum and maximum functional
            // class, length and speed limit. These become the check bounds for that partition.
            pstmt1 = conn.prepareStatement("SELECT count(*), " +
                                            "       min(func_class), max(func_class), " +
                                            "       min(length), max(length), " +
                                            "       min(speed_limit), max(speed_limit) " +
                                            "FROM EDGE " +
                                            "WHERE partition_id = ?");
                
            pstmt2 = conn.prepareStatement("SELECT count(*) FROM NODE WHERE partition_id = ?");
            // Header columns of the partition row, compared below with the NODE and EDGE tables
            // and with the blob.
            pstmt3 = conn.prepareStatement("SELECT subnetwork, num_nodes, " +
                                            "       num_non_boundary_edges, " +
                                            "       num_outgoing_boundary_edges " +
                                            "FROM partition " +
                                            "WHERE partition_id = ?");
            
                       
            for(int partitionID=partID; partitionID <= endPartID; partitionID++)
            {
               pstmt3.setInt(1, partitionID);
               rset = pstmt3.executeQuery();
               // IDs with no row in the partition table are skipped without a log line.
               if(rset.next())
               {
                  Blob dbBlob = rset.getBlob(1);
            
                  int nodeCount1 = rset.getInt(2);
      
                  // cc adds the non-boundary and outbound counts from the header. It must equal
                  // the number of EDGE rows whose partition_id is this partition.
                  int cc = rset.getInt(3) + rset.getInt(4);
      
                  logInfoMessage("Starting validation of partition " + partitionID);
 
                  int blobLength = (int)dbBlob.length();
                  InputStream in = dbBlob.getBinaryStream();
                  // From here the blob is read strictly in layout order: partition ID, node count,
                  // node records, three edge counts, then the three edge sections. Each check
                  // consumes exactly the bytes the writer produced for that field.
                  DataInputStream dis = new DataInputStream (in);
                       
                  // The checks against NODE and EDGE run only for positive IDs. Since IDs are
                  // visited in ascending order, partition 0 can only be the first one visited, so
                  // its records are checked against the starting bounds declared above.
                  if (partitionID != 0) {
                     pstmt2.setInt(1, partitionID);
                     rset = pstmt2.executeQuery();
                         
                     if (rset.next()) 
                     {
                        xCount = rset.getInt(1);
                     }
                      
                     if (nodeCount1 != xCount) 
                     {
                        throw new Exception("Header validation failed in partition " + partitionID + ", node count mismatch " + nodeCount1 + "/" + xCount);
                     }
                     logValidation("  Header node count: OK", verbose);

                     // test edge count
                     pstmt1.setInt(1, partitionID);
                     rset = pstmt1.executeQuery();
              
                     if (rset.next())
                     {
                         // The bounds are overwritten here and kept for the rest of the loop, so
                         // each partition's edges are checked against the range found in EDGE for
                         // that partition.
                         ECount = rset.getInt(1);
                         minFC = rset.getInt(2);
                         maxFC = rset.getInt(3);
                         minLength = rset.getFloat(4);
                         maxLength = rset.getFloat(5);
                         minSP = rset.getInt(6);
                         maxSP = rset.getInt(7);
                     }
                     
                     if (cc != ECount)
                     {
                        throw new Exception("Header validation falied in partition " + partitionID + ", edge count mismatch " + cc + "/" + ECount);
                     }
                     logValidation("  Header edge count: OK", verbose);
                }

                 // test blob partition ID mismatch
                 if (partitionID != dis.readInt()) {
                    throw new Exception("Blob validation failed in partition " + partitionID + ", partition ID mismatch");  
                 }
                 logValidation("  BLOB partition id: OK", verbose);

                 // test invalid BLOB length
                 if (blobLength > maxBlobLength)
                 {
                    throw new Exception("Blob validation failed in partition " + partitionID + ", invalid BLOB length");
                 }    
                 logValidation("  BLOB length: OK", verbose);

                 // validate node count    
                 if(nodeCount1 != dis.readInt())
                 {
                    throw new Exception("Blob validation failed in partition " + partitionID + ", node count mismatch");
                 }
                 logValidation("  BLOB node count: OK", verbose);
                    
                 //validate nodes
                 for(int nodeNum=0; nodeNum < nodeCount1; nodeNum++) 
                 {
                    long nid = readLongID(dis);
                    float x = dis.readFloat();
                    float y = dis.readFloat();
                    dis.readBoolean();
                    int PID = dis.readInt();
                    
                    // Each node must have an ID within the NODE range, x within minLat to maxLat
                    // and y within minLon to maxLon. Its partition ID must equal this partition's
                    // ID, or, in partition 0, lie anywhere from 0 to maxPID.
                    if ((nid < minNID) || (nid > maxNID)) {
                       throw new Exception("Blob validation failed in partition " + partitionID + ", invalid node ID " + nid);
                    } 

                    if((x < minLat) || (x > maxLat))
                    {
                       throw new Exception("Blob validation failed in partition " + partitionID + ", invalid latitude " + x + " for node ID " + nid);
                    }    

                    if((y < minLon) || (y > maxLon))
                    {
                       throw new Exception("Blob validation failed in partition " + partitionID + ", invalid longitude " + y + " for node ID " + nid);
                    }    

                    if (partitionID != 0) {                       
                       if (partitionID != PID)
                       {
                          throw new Exception("Blob validation failed in partition " + partitionID + ", invalid partition ID " + PID + " for node ID " + nid);
                       }
                    } else {
                       if (PID < 0 || PID > maxPID)
                       {
                          throw new Exception("Blob validation failed in partition " + partitionID + ", invalid partition ID " + PID + " for node ID " + nid);
                       }
                    }
                 
                    //test out edge ID   
                    int len = dis.readInt(); //outEdge
                    // Every out-edge and in-edge ID listed on a node must lie within the EDGE ID
                    // range.
                    for(int j=0; j<len; j++)
                    {
                       long tID  = readLongID(dis);

                       if((tID < minEID) || (tID > maxEID))
                       {
                          throw new Exception("Blob validation failed in partition " + partitionID + ", invalid out edge " + tID + " for node ID " + nid);
                       }
                    }
                            
                    //test in edge ID   
                    len = dis.readInt(); //inEdge
                    for(int j=0; j<len; j++)
                    {
                       long tID  = readLongID(dis);
                       
                       if((tID < minEID) || (tID > maxEID))
                       {
                          throw new Exception("Blob validation failed in partition " + partitionID + ", invalid in edge " + tID + " for node ID " + nid);
                       }

                    }
                } // end nodes

                logValidation("  BLOB information for " + nodeCount1 + " nodes: OK", verbose);

                //validate the information for the edges
                int iEC = dis.readInt();
                // The outbound and inbound counts follow the internal count in the order the
                // writer put them.
                int oEC = dis.readInt();
                int iNEC = dis.readInt();
                // turn restriction count, stays 0 when restrictions are skipped
                int iECC = 0;
                   
                // Each internal edge's IDs are checked against the NODE and EDGE ranges, and its
                // length, speed and class against the current bounds. Then its restriction IDs are
                // checked against the EDGE range.
                for(int i=0; i < iEC; i++)
                {
                   long eID = readLongID(dis);
                   long iID = readLongID(dis);
                   long oID = readLongID(dis);
                   float f = dis.readFloat();
                   short ie = dis.readShort();
                   short fc = dis.readShort();
                
                   if((eID < minEID) || (eID > maxEID))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid internal edge id " + eID);
                   }
                   if((iID < minNID) || (iID > maxNID))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid start node ID " + iID + " for internal edge ID " + eID);
                   }
                   if((oID < minNID) || (oID > maxNID))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid end node ID " + oID + " for internal edge ID " + eID);
                   }
                   if((f < minLength) || (f > maxLength))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid edge length " + f + " for internal edge ID " + eID);
                   }
                   if((ie < minSP) || (ie > maxSP))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid speed limit " + ie + " for internal edge ID " + eID);
                   }
                   if((fc < minFC) || (fc > maxFC))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid functional class " + fc + " for internal edge ID " + eID);
                   }

                   if (!skipRestrict) {
                        iECC = dis.readInt();
                   }

                   if(iECC > 0)
                   {
                      for(int j=0;j<iECC;j++)
                      {
                         long rID  = readLongID(dis);
                         if (rID < minEID || rID > maxEID) {
                            throw new Exception("Blob validation failed in partition " + partitionID + ", invalid turn restriction edge " + rID + " for edge ID " + eID);
                         }
                      }
                   }
                }
                logValidation("  BLOB information for " + iEC + " internal edges: OK", verbose);

                // outbound edges;
                    
                for(int i=0; i < oEC; i++)
                {
                   long eID = readLongID(dis);
                   long iID = readLongID(dis);
                   long oID = readLongID(dis);
                   // tID here is the end node's partition ID, present only in boundary records; it
                   // must lie between 0 and maxPID.
                   int tID = dis.readInt();
                   float f = dis.readFloat();
                   short ie = dis.readShort();
                   short fc = dis.readShort();
                
                   if((eID < minEID) || (eID > maxEID))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid outbound edge id " + eID);
                   }
                   if((iID < minNID) || (iID > maxNID))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid start node ID " + iID + " for outbound edge ID " + eID);
                   }
                   if((oID < minNID) || (oID > maxNID))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid end node ID " + oID + " for outbound edge ID " + eID);
                   }
                   if((tID < 0) || (tID > maxPID))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid start node partition ID " + tID + " for edge ID " + eID);
                   }
                   if((f < minLength) || (f > maxLength))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid edge length " + f + " for outbound edge ID " + eID);
                   }
                   if((ie < minSP) || (ie > maxSP))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid speed limit " + ie + " for outbound edge ID " + eID);
                   }
                   if((fc < minFC) || (fc > maxFC))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid functional class " + fc + " for outbound edge ID " + eID);
                   }
                }
                logValidation("  BLOB information for " + oEC + " outbound boundary edges: OK", verbose);

                //inbound edges
                for(int i=0; i < iNEC; i++)
                {
                   long eID = readLongID(dis);
                   long iID = readLongID(dis);
                   long oID = readLongID(dis);
                   int tID = dis.readInt();
                   float f = dis.readFloat();
                   short ie = dis.readShort();
                   short fc = dis.readShort();
                
                   if((eID < minEID) || (eID > maxEID))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid inbound edge " + eID);
                   }
                   if((iID < minNID) || (iID > maxNID))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid start node ID " + iID + " for inbound edge ID " + eID);
                   }
                   if((oID < minNID) || (oID > maxNID))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid end node ID " + oID + " for inbound edge ID " + eID);
                   }
                   if((tID < 0) || (tID > maxPID))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid start node partition ID " + tID + " for edge ID " + eID);
                   }
                   // Inbound records are checked against fixed limits: length not negative, speed
                   // limit from 0 to 999 and functional class from 1 to 5. The EDGE bounds used
                   // for the other sections do not apply here.
                   if(f < 0.0F)
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid edge length " + f + " for inbound edge ID " + eID);
                   }
                   if((ie < 0) || (ie > 999))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid speed limit " + ie + " for outbound edge ID " + eID);
                   }
                   if((fc < 1) || (fc > 5))
                   {
                      throw new Exception("Blob validation failed in partition " + partitionID + ", invalid functional class " + fc + " for outbound edge ID " + eID);
                   }
                                 
                   if (!skipRestrict) {
                    iECC = dis.readInt();
                   }
                   if(iECC > 0)
                   {
                      for(int j=0;j<iECC;j++)
                      {
                         long rID  = readLongID(dis);
                         if (rID < minEID || rID > maxEID) {
                            throw new Exception("Blob validation failed in partition " + partitionID + ", invalid turn restriction edge " + rID + " for edge ID " + eID);
                         }
                      }
                   }
                }
                logValidation("  BLOB information for " + iNEC + " inbound boundary edges: OK", verbose);
                
              } // end if rset.next
 
           } // end partitions         
           logInfoMessage("Partition validation complete");
        } catch (Exception e) {
            // The failure is written with a date line and then rethrown as an Error. The finally
            // block still closes the statements, the connection and the log.
            logMessage("ERROR: **** Exception thrown, trace file produced\nERROR: **** " + e.getMessage(), true);
            e.printStackTrace();
            throw new Error("Oracle partition validation failed!");
        }finally{
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement(stmt);
           RouterUtility.closeStatement(pstmt1);
           RouterUtility.closeStatement(pstmt2);
           RouterUtility.closeStatement(pstmt3);
           RouterUtility.closeConnection(conn);

           try {
              logFile.close();
           } catch (Exception e) {
              e.printStackTrace();
           }

        }

    }
    
    /**
     * Write the subnetwork blobs of the next partitions into new_partition
     * @param conn  Connection
     * @param pPass maximum number of partitions written in this pass
     *
     */

    public static void RecoverDBPartitionBlob(Connection conn, int pPass)
    {
        // Writes up to pPass partitions, starting after the highest partition_id already in
        // new_partition. Each partition is written as a complete blob in the order the readers
        // expect: nodes, internal edges with the count header, outbound edges, inbound edges.
        // Because the start point comes from the table, a repeated call continues where the last
        // committed pass stopped.
        GraphTimer timer = new GraphTimer();
        Statement stmt = null;
        ResultSet rset = null;

        // Super nodes are read once and cached in the static set, so later passes skip the query.
        // partition_router clears the cache before its first pass.
        if (superNodes == null) {
           superNodes = getSuperNodes(conn);

           logInfoMessage(superNodes.size() + " Super Nodes read in " + 
                          timer.duration() + " seconds");
           timer.reset();
        }
        int cPartID=1;
        try
        {
            // All four source tables must exist before any blob is written. new_partition itself
            // is created on the first pass, using partition_schema.
            if ( ! tableExists(conn, "node_part"))
            {
                throw new Exception("Partitioned Node Table Not Found");
            }

            if ( ! tableExists(conn, "edge_part"))
            {
                throw new Exception("Partitioned Edge Table Not Found");
            }

            if( ! tableExists(conn, "super_node_ids"))
            {
                throw new Exception("Super Node Table Not Found");
            }

            if( ! tableExists(conn, "super_edge_ids"))
            {
                throw new Exception("Super Edge Table Not Found");
            }

            if( ! tableExists(conn, "new_partition"))
            {
                createPartitionTable(conn);
                conn.commit();
            }
            
            conn.setAutoCommit(false);
            
            stmt = conn.createStatement();
            // MAX over an empty table returns one row holding NULL, which getInt reads as 0, so a
            // fresh table starts at partition 1. With partitions 1 to 60 already stored, the next
            // pass starts at 61.
            rset = stmt.executeQuery("SELECT max(partition_id) FROM new_partition");
            if(rset.next())
            {
                cPartID = rset.getInt(1) + 1;
                logInfoMessage("Continuing from partition id: " + cPartID); 
            } else {
                logInfoMessage("Starting from partition id: 1");
            }
            
            // The PARALLEL hint only affects how node_part is scanned; the query still returns the
            // single highest p_id.
            rset = stmt.executeQuery("SELECT /*+ PARALLEL(NODE_PART) */ max(p_id) FROM node_part");
            int cCount = 0;
            if(rset.next())
            {
              // max is the highest partition ID in node_part. When cPartID is already past it,
              // every partition is written and this pass does nothing.
              int max = rset.getInt(1);
              
              if(cPartID <= max)
              {
                 stmt.close();
                 // The range is capped at pPass partitions. For example, with cPartID 61, pPass 60
                 // and 150 partitions, this pass writes 61 through 120.
                 if (max > cPartID + pPass - 1) {
                    max = cPartID + pPass - 1;
                 }
        
                 for(; cPartID <= max; cPartID++)
                 {
                     // The constructor fills the writer's static counts, and openPartition writes
                     // them to the row and the blob header, so the two must run in this order. The
                     // edge writers must follow the node writer because the blob stores its
                     // sections one after another.
                     partitionWriter partition =  new partitionWriter(conn, cPartID);

                     partition.openPartition(conn);
                     writePartitionNodes(conn, partition);
                     writePartitionInternalEdges(conn, partition);
                     writePartitionBoundaryOutEdges(conn, partition);
                     writePartitionBoundaryInEdges(conn, partition);
                     partition.closePartition();
                     // deltaDuration reports the time for this partition alone, while duration at
                     // the start reported the super node load.
                     logInfoMessage("Blob creation for partition: " + cPartID + " completed in " 
                                 + timer.deltaDuration() + " seconds");
                     cCount++;
                     // A commit every COMMIT_COUNT partitions makes those rows visible to the next
                     // pass's MAX(partition_id), so they count as done.
                     if (cCount >= COMMIT_COUNT) {
                         cCount = 0;
                         conn.commit();
                     }
                 }
                 // The final commit covers the partitions written since the last periodic commit.
                 conn.commit();
                 conn.setAutoCommit(true);
              }
            }     
        } catch (Exception e) {
           logErrorMessage(e);
           e.printStackTrace();
        } finally{
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement(stmt);
        }
        return;
    }

    /**
     * Creates new_partition from partition_schema, which carries the column list and the LOB
     * storage clause chosen in partition_router.
     */
    private static void createPartitionTable(Connection conn)
    {
        Statement stmt = null;
        String sql = "";
        try {
            // A null partition_schema would be appended as the text null, so partition_router must
            // have set it first.
            sql = "CREATE TABLE new_partition " + partition_schema;
            logInfoMessage("SQL String: " + sql); 
            stmt = conn.createStatement();
            stmt.executeUpdate(sql);
        }catch (Exception ex) {
           logErrorMessage(ex);
           ex.printStackTrace();
        } finally{
           RouterUtility.closeStatement(stmt);
        }

        return;
    }

    /**
     * Reads the partition's nodes from node_part and converts the outedges and inedges collections
     * to long arrays. A node is marked as a highway node when its ID is in superNodes, so that set
     * must be loaded first. Nodes go to the writer in chunks of vectorMaxSize, and the highway
     * count is used only for the log line.
     */
    private static void writePartitionNodes(Connection conn, partitionWriter partition)
    {
        long nodeID;
        int partitionID;
        PreparedStatement nodeParts = null;
        ResultSet nodePartitionResult = null;
        String sql = "SELECT vertex_id, x, y, outedges, " +
                      "inedges FROM node_part " +
                      "WHERE p_id=?";
        partitionID = partition.getPartitionID();
        double xCoord;
        double yCoord;
        int cnt=0;
        Vector nodeArray =  new Vector();

        try {
            
            nodeParts = conn.prepareStatement(sql);
            
            nodeParts.setInt(1, partitionID);
                
            nodePartitionResult = nodeParts.executeQuery();
            
            while(nodePartitionResult.next())
            {
                ElocationNode n;
                nodeID = nodePartitionResult.getLong(1);
                // x and y are read as floats and widened to double, then narrowed back to float
                // for the node, so the blob keeps float precision only.
                xCoord = nodePartitionResult.getFloat(2);
                yCoord = nodePartitionResult.getFloat(3);

                // The collection columns arrive as SQL arrays of BigDecimal. A null collection
                // stays a null array, which writeNodes stores as count 0.
                Array outArr = nodePartitionResult.getArray(4);
                long outEdgeList[] = null;
                if (outArr != null) {
                    BigDecimal bigDecimalArray[] = (BigDecimal[])outArr.getArray();
                    outEdgeList = new long[bigDecimalArray.length];
                    for (int i=0; i<bigDecimalArray.length; i++) {
                       outEdgeList[i] = bigDecimalArray[i].longValue();
                    }
                }
                Array inArr = nodePartitionResult.getArray(5);

                long inEdgeList[] = null;
                if (inArr != null) {
                    BigDecimal bigDecimalArray[] = (BigDecimal[])inArr.getArray();
                    inEdgeList = new long[bigDecimalArray.length];
                    for (int i=0; i<bigDecimalArray.length; i++) {
                       inEdgeList[i] = bigDecimalArray[i].longValue();
                    }
                }
                boolean highNode = false;

                // Boxing the ID as a Long lets contains match the Long values that getSuperNodes
                // stored.
                if (superNodes.contains(new Long(nodeID))) {
                    highNode = true;
                    cnt++;
                } 
                    
                //now lets write out node information
                n = new ElocationNode(nodeID, partitionID, 
                        (float)xCoord, (float)yCoord, outEdgeList, inEdgeList, highNode);
                nodeArray.add(n);
                // writeNodes already clears the vector, so the clear here leaves it empty either
                // way.
                if (nodeArray.size() >= vectorMaxSize) {
                    partition.writeNodes(nodeArray);
                    nodeArray.clear();
                }
            }
            // Writes the last, shorter chunk. With 25000 nodes this is the final 5000, which
            // brings outputCount up to nodeCount.
            if (nodeArray.size() > 0) {
                partition.writeNodes(nodeArray);
            }
        } catch (Exception ex) {
            logErrorMessage(ex);
            ex.printStackTrace();
        } finally {
            RouterUtility.closeResultSet(nodePartitionResult);
            RouterUtility.closeStatement(nodeParts);
        }
        // cnt counts the nodes found in superNodes and appears only in this log line.
        logInfoMessage("Partition: " + partitionID + " has " + cnt + " Highway Nodes...");
    }

    /**
     * Writes every super node into partition 0. Each node keeps its own partition ID from
     * node_part and has its highway flag set, and its edge lists keep only edges found in
     * super_edge_ids. The lists are rebuilt through a HashSet, so duplicates are dropped and
     * stored order follows the set's iteration. A list with no super edges left becomes null,
     * which is written as count 0.
     */
    private static void writeSuperNodes(Connection conn, partitionWriter partition)
    {
        ResultSet rset = null;
        Statement stmt = null;
        Vector nodeArray =  new Vector();

        boolean highNode = true;
        int amount = 0;
        int totalCount = 0;
        Set superEdges = getSuperEdges(conn);

        try {

           // The total is used only in the progress log lines.
           String sql = "SELECT COUNT(*) FROM super_node_ids";
           stmt = conn.createStatement();
           rset = stmt.executeQuery(sql);
           
           if(rset.next())
           {
              totalCount = rset.getInt(1);
           }
           stmt.close();
           // Joining node_part with super_node_ids returns only the super nodes, each with its own
           // p_id.
           sql = " SELECT v.vertex_id, " +
                "v.x, " +
                "v.y, " +
                "v.outedges, " +
                "v.inedges, " +
                "v.p_id " +
                "FROM node_part v, super_node_ids s " +
                "WHERE s.node_id = v.vertex_id";
           stmt = conn.createStatement();
           rset = stmt.executeQuery(sql);
           logInfoMessage("Begin processing " + totalCount + " super nodes.");
           logFile.flush();
           
           while(rset.next())
           {
               ElocationNode e = null ;
               Set s = null;
               Long tempOBJ = null;
               
               long nID = rset.getLong(1);
               float x = rset.getFloat(2);
               float y = rset.getFloat(3);
                
               // keep only the edges that are super edges
               Array outArr = rset.getArray(4);
               long outEdgeList[] = null;
               if (outArr != null) {
                  BigDecimal bigDecimalArray[] = (BigDecimal[])outArr.getArray();
                  s = new HashSet(); 
                  for (int i=0; i<bigDecimalArray.length; i++) {
                     tempOBJ = new Long(bigDecimalArray[i].longValue());

                     if(superEdges.contains(tempOBJ))
                     {
                        s.add(tempOBJ);
                     }
                  }
                  // An empty filtered set leaves the list null rather than a zero-length array;
                  // either way the blob gets count 0.
                  if(s.size() > 0)
                  {
                      outEdgeList = new long[s.size()];
                      int cc=0;
                      for(Iterator si = s.iterator(); si.hasNext(); cc++)
                      {
                            outEdgeList[cc] = ((Long)si.next()).longValue();
                      }
                  }
              }
                
              Array inArr = rset.getArray(5);
              long inEdgeList[] = null;
              if (inArr != null) {
                  BigDecimal bigDecimalArray[] = (BigDecimal[])inArr.getArray();
                  s = new HashSet();
                  
                  for (int i=0; i<bigDecimalArray.length; i++) {
                      tempOBJ = new Long(bigDecimalArray[i].longValue());
                      
                      if(superEdges.contains(tempOBJ))
                      {
                          s.add(tempOBJ);
                      }
                  }
                  if(s.size() > 0)
                  {
                      inEdgeList = new long[s.size()];
                      int cc=0;
                      for(Iterator si = s.iterator(); si.hasNext(); cc++)
                      {
                          inEdgeList[cc] = ((Long)si.next()).longValue();
                      }
                  }
              }
              
              // The node's original partition ID is stored, while the blob itself is partition 0.
              int PID = rset.getInt(6);

              e = new ElocationNode(nID, PID, x, y, outEdgeList, inEdgeList, highNode);
              nodeArray.add(e);
              // amount counts only full chunks, for the progress line; the final partial chunk is
              // not added.
              if (nodeArray.size() >= vectorMaxSize) {
                  amount += vectorMaxSize;
                  partition.writeNodes(nodeArray);
                  nodeArray.clear(); 
                
                 logInfoMessage("...nodes processed: " + amount + "/" + totalCount);
                 logFile.flush();
              }
           }
           if (nodeArray.size() > 0) {
               partition.writeNodes(nodeArray);
           }
        } catch (Exception e) {
           logErrorMessage(e);
           e.printStackTrace();
        } finally {
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement(stmt);
        } 
    }

    /**
     * Loads every node_id from super_node_ids into a HashSet of Long. A query failure ends in
     * logErrorMessage's Error, so an empty set is returned only when the table is empty.
     */
    private static Set getSuperNodes(Connection conn)
    {
        Set set = new HashSet();
        long tID = 0;
        Statement stmt = null;
        ResultSet rset = null;
        try {
            stmt = conn.createStatement();
            rset = stmt.executeQuery("SELECT node_id FROM super_node_ids");
            while(rset.next())
            {
                tID = rset.getLong(1);
                set.add(new Long(tID));
            }
        } catch(Exception e) {
           logErrorMessage(e);
           e.printStackTrace();
        } finally {
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement(stmt);
        }
        return set;
    }

    /**
     * Loads every edge_id from super_edge_ids into a HashSet of Long. As in getSuperNodes, an
     * empty set comes back only when the table has no rows.
     */
    private static Set getSuperEdges(Connection conn)
    {
        Set set = new HashSet();
        long eID = 0;
        Statement stmt = null;
        ResultSet rset = null;
        try {
            stmt = conn.createStatement();
            rset = stmt.executeQuery("SELECT edge_id FROM super_edge_ids");
            while(rset.next())
            {
                eID = rset.getLong(1);
                set.add(new Long(eID));
            }
        } catch (Exception e) {
           logErrorMessage(e);
           e.printStackTrace();
        } finally {
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement(stmt);
        }
        return set; 
    }

    /**
     * Reads the edges that start in this partition and end in another, and writes them as outbound
     * records in chunks, without turn restrictions. It must run after the internal edges and
     * before the inbound edges, to match the blob layout.
     */
    private static void writePartitionBoundaryOutEdges(Connection conn, partitionWriter partition)
    {
        long edgeID, startNodeID, endNodeID;
        int sPID;
        int ePID;
        double length;
        short speedLimit, funcClass;
        int partitionID;
        PreparedStatement partitionEdges = null;
        ResultSet partitionEdgesResult = null;
        // The index hint only influences the query plan, not which rows are returned.
        String sql =  "SELECT /*+ index(edge_part, EDGE_PART_ST_P_IDX) */ " +  
                      "edge_id, source_id, target_id, source_p_id, " +
                      "target_p_id, length, speed_limit, func_class " +
                      "FROM edge_part " +
                      "WHERE source_p_id=? AND target_p_id!=?";
        Vector edgeArray =  new Vector();

        partitionID = partition.getPartitionID();
        try
        {
            partitionEdges = conn.prepareStatement(sql);
            partitionEdges.setInt(1, partitionID);
            
            partitionEdges.setInt(2, partitionID);

            partitionEdgesResult = partitionEdges.executeQuery();
            ElocationEdge e = null;

            while(partitionEdgesResult.next())
            {
               edgeID = partitionEdgesResult.getLong(1);
               startNodeID = partitionEdgesResult.getLong(2);
               endNodeID = partitionEdgesResult.getLong(3);
               sPID = partitionEdgesResult.getInt(4);
               ePID = partitionEdgesResult.getInt(5);
               // length is read as a float and widened to double, then cast back to float for the
               // edge, so the blob keeps float precision only.
               length = partitionEdgesResult.getFloat(6);
               speedLimit = partitionEdgesResult.getShort(7);
               funcClass = partitionEdgesResult.getShort(8);
               // Outbound edges get a null restriction array; writeEdges never writes a
               // restriction list for this type anyway.
               e =  new ElocationEdge(edgeID,  startNodeID, endNodeID,
                        sPID, ePID, (float)length, speedLimit, funcClass, null);
               edgeArray.add(e);
               if (edgeArray.size() >= vectorMaxSize) {
                   partition.writeEdges(edgeArray, BOUNDARY_OUT_EDGE);
                   edgeArray.clear();
               }
            }
            if (edgeArray.size() > 0) {
               partition.writeEdges(edgeArray, BOUNDARY_OUT_EDGE);
            }
        } catch (Exception ex) {
           logErrorMessage(ex);
           ex.printStackTrace();
        } finally {
           RouterUtility.closeResultSet(partitionEdgesResult);
           RouterUtility.closeStatement(partitionEdges);
        }
    }
    
    /**
     * Reads the edges that end in this partition and start in another, together with their turn
     * restriction collections. They are written as inbound records, which hold the start node's
     * partition ID and the restriction list.
     */
    private static void writePartitionBoundaryInEdges(Connection conn, partitionWriter partition)
    {
        int partitionID;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String sql =  "SELECT /*+ index(edge_part, EDGE_PART_TS_P_IDX) */ " +
                      "edge_id, source_id, target_id, source_p_id, " +
                      "target_p_id, length, speed_limit, func_class,turn_restrictions " +
                      "FROM edge_part " +
                      "WHERE target_p_id =? AND source_p_id!=?";
        Vector edgeArray =  new Vector();
        partitionID = partition.getPartitionID();

        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, partitionID);
            pstmt.setInt(2, partitionID);
            rset = pstmt.executeQuery();
            ElocationEdge e = null; 
            while(rset.next())
            {
                long edgeID = rset.getLong(1);
                long startNodeID = rset.getLong(2);
                long endNodeID = rset.getLong(3);
                int sPID = rset.getInt(4);
                int ePID = rset.getInt(5);
                double length = rset.getFloat(6);
                short speedLimit =  rset.getShort(7);
                short funClass = rset.getShort(8);

                // A null turn_restrictions collection leaves turnRes null, which writeEdges stores
                // as count 0.
                Array arr = rset.getArray(9);

                long turnRes[] = null;
                if (arr != null)
                {
                    BigDecimal bigDecimalArray[] = (BigDecimal[])arr.getArray();
                    turnRes = new long[bigDecimalArray.length];
                    for (int i=0; i<bigDecimalArray.length; i++)
                    {    
                        turnRes[i] = bigDecimalArray[i].longValue();
                    }
                }

                e =  new ElocationEdge(edgeID, startNodeID, endNodeID, 
                                        sPID, ePID, (float) length, speedLimit, funClass, turnRes);
                edgeArray.add(e);
                if (edgeArray.size() >= vectorMaxSize) {
                    partition.writeEdges(edgeArray, BOUNDARY_IN_EDGE);
                    edgeArray.clear();
                }
            }
            if (edgeArray.size() > 0) {
               partition.writeEdges(edgeArray, BOUNDARY_IN_EDGE);
            }
        } catch (Exception ex) {
            logErrorMessage(ex);
            ex.printStackTrace();
        } finally {
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement(pstmt);
        }
    }

    /**
     * Reads the edges with both ends in this partition, together with their turn restrictions, and
     * writes them as internal records. Its first chunk also writes the three section counts, so it
     * must be the first edge writer called after the nodes. The constructor already stops on a
     * zero internal count, so for unchanged data there is always a first chunk here.
     */
    private static void writePartitionInternalEdges(Connection conn, partitionWriter partition)
    {
        int startNodePartition;
        int endNodePatition;
        int partitionID;
        long edgeID,endNode, startNode;
        PreparedStatement partitionEdges = null;
        ResultSet partitionEdgesResult = null;
        String sql ="SELECT /*+ index(edge_part, EDGE_PART_ST_P_IDX) */ " +  
                      "edge_id,source_id,target_id,source_p_id," +
                      "target_p_id,length,speed_limit,func_class,turn_restrictions " +
                      "FROM edge_part " +
                      "WHERE source_p_id=? AND target_p_id=?";

        Vector edgeArray =  new Vector();
        partitionID = partition.getPartitionID();
        try{
            partitionEdges = conn.prepareStatement(sql);
            partitionEdges.setInt(1, partitionID);
            partitionEdges.setInt(2, partitionID);

            partitionEdgesResult = partitionEdges.executeQuery();
            ElocationEdge e = null;
            
            while(partitionEdgesResult.next())
            {
                edgeID = partitionEdgesResult.getLong(1);
                startNode = partitionEdgesResult.getLong(2);
                endNode = partitionEdgesResult.getLong(3);
                startNodePartition = partitionEdgesResult.getInt(4);
                endNodePatition = partitionEdgesResult.getInt(5);
                double len = partitionEdgesResult.getFloat(6);
                short speedLimit = partitionEdgesResult.getShort(7);
                short funcClass = partitionEdgesResult.getShort(8);

                Array arr = partitionEdgesResult.getArray(9);
                long turnRes[] = null;
                if (arr != null)
                {
                    BigDecimal bigDecimalArray[] = (BigDecimal[])arr.getArray();
                    turnRes = new long[bigDecimalArray.length];
                    for (int i=0; i<bigDecimalArray.length; i++)
                    {
                        turnRes[i] = bigDecimalArray[i].longValue();
                    }
                }
                                    
                e =  new ElocationEdge(edgeID, startNode, endNode, 
                              startNodePartition, endNodePatition, (float) len,
                              speedLimit, funcClass, turnRes);
                edgeArray.add(e);
                if (edgeArray.size() >= vectorMaxSize) {
                    partition.writeEdges(edgeArray, NONBOUNDARY_EDGE);
                    edgeArray.clear();
                }
            }
            if (edgeArray.size() > 0) {
               partition.writeEdges(edgeArray, NONBOUNDARY_EDGE);
            }
        }catch (Exception ex) {
           logErrorMessage(ex);
           ex.printStackTrace();
        }finally{
           RouterUtility.closeResultSet(partitionEdgesResult);
           RouterUtility.closeStatement(partitionEdges);
        }
    }

    /**
     * Writes every edge listed in super_edge_ids into partition 0 as internal records. Each edge's
     * turn restrictions keep only the IDs that are themselves super edges, and an edge with none
     * left gets a null list, written as count 0.
     */
    private static void writeSuperEdges(Connection conn, partitionWriter partition)
    {
        ResultSet rset = null;
        Statement stmt = null;
        Vector edgeArray =  new Vector();
        int amount = 0;
        int totalCount = 0;
        Set superEdges = getSuperEdges(conn);
    
        try {
           String sql = "SELECT COUNT(*) FROM super_edge_ids";
           stmt = conn.createStatement();
           rset = stmt.executeQuery(sql);
           
           if(rset.next())
           {
              totalCount = rset.getInt(1);
           }
           stmt.close();
           
           stmt = conn.createStatement();
           // Joining edge_part with super_edge_ids returns only the super edges, with their
           // original start and end partition IDs.
           rset = stmt.executeQuery(" SELECT e.edge_id, " +
                                    "e.source_id, " +
                                    "e.target_id, " +
                                    "e.source_p_id, " +
                                    "e.target_p_id, " +
                                    "e.length, " +
                                    "e.speed_limit, " +
                                    "e.func_class, " +
                                    "turn_restrictions " +
                                    "FROM edge_part e, super_edge_ids s " +
                                    " WHERE s.edge_id = e.edge_id");
           logInfoMessage("Begin processing " + totalCount + " super edges.");
           logFile.flush();

           while(rset.next())
           {
               ElocationEdge e = null ;
               long eID = rset.getLong(1);
               long s = rset.getLong(2);
               long e1 = rset.getLong(3);
               int startPID = rset.getInt(4);
               int endPID = rset.getInt(5);
               double length = rset.getFloat(6);
               short sp = rset.getShort(7);
               short fc = rset.getShort(8);

               // keep only the turn restrictions that are super edges
               Array arr = rset.getArray(9);
               long turnRes[] = null;
               if (arr != null)
               {
                    int cc =  0;
                    long tempLong = -1;
                    BigDecimal bigDecimalArray[] = (BigDecimal[])arr.getArray();
                    // holder is sized for the case where every ID is kept; cc counts the kept IDs
                    // and only that prefix is copied. For example, restrictions {7, 9, 12} with
                    // only 9 a super edge give cc 1 and turnRes {9}.
                    long holder[] = new long[bigDecimalArray.length];
  
                    for (int i=0; i<bigDecimalArray.length; i++) {
                       tempLong = bigDecimalArray[i].longValue();
                       if (superEdges.contains(new Long(tempLong))) {
                          holder[cc++] = bigDecimalArray[i].longValue();
                       }
                    }
                    if (cc > 0) {
                       turnRes = new long[cc];
                       for(int i = 0; i < cc; i++) {
                          turnRes[i] = holder[i];
                       }
                    }
                }
                e =  new ElocationEdge(eID, s, e1, startPID, endPID, (float)length, sp, fc, turnRes);
                edgeArray.add(e);
                if (edgeArray.size() >= vectorMaxSize) {
                    amount += vectorMaxSize;
                    // writeEdges clears the vector after writing, so the next rows start a new
                    // chunk.
                    partition.writeEdges(edgeArray, NONBOUNDARY_EDGE);
                    logInfoMessage("...edges processed: " + amount + "/" + totalCount);
                    logFile.flush();
                }
            }
            if (edgeArray.size() > 0) {
               partition.writeEdges(edgeArray, NONBOUNDARY_EDGE);
            }
         } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        } finally {
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement(stmt);
        }
    }



    /**
     * Test the File I/O and log file
     * @param logFileS log file name
     * @param label label written to the log
     *
     */

    public static void validate_logfile(String logFileS, String label)
    {
        // Opens the log file in append mode, writes one INFO line with the label and closes the
        // file again, which checks that the log path is writable from this code.
        try {
            logFile = new FileWriter(logFileS, true);
            logInfoMessage("Java logging OK (" + label + ')');
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        } finally {
            try {
               logFile.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
    }
    /**
     * Logs the exception's message under the error prefix through the String variant, so this call
     * also ends in that variant's Error.
     */
    protected static void logErrorMessage(Exception e) {

        logErrorMessage("[ERROR] Exception thrown, trace file produced\n        " + e.getMessage());
    }
    /**
     * Every reported error ends the current call. The Error passes through catch (Exception)
     * blocks, which catch only Exception, while finally blocks still run and close their
     * resources.
     */
    protected static void logErrorMessage(String msg) {
       logMessage("[ERROR] " + msg, true);
       throw new Error("Oracle Router partitioning failed!");
    }
    protected static void logInfoMessage(String msg) {
       logMessage("[INFO] " + msg, true);
    }
    protected static void logMessage(String msg) {
       logMessage(msg, false);
    }
    /**
     * Writes one line, preceded by a line with the current date when addDate is set, and flushes
     * at once so the file is complete even if an Error follows. Any write failure, including a
     * logFile that was never opened, becomes an Error.
     */
    protected static void logMessage(String msg, boolean addDate) {
        try {
            if (addDate) logFile.write(new Date().toString() + "\n");
            logFile.write(msg + "\n");
            logFile.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error("Oracle Router Java failed writing to log file");
        }
    }
    /**
     * Check results are written only in verbose mode, with no date line.
     */
    private static void logValidation(String msg, boolean verbose) {
       if (verbose) {
          logMessage(msg, false);
       }
    }
    /**
     * Reads an ID as a long while longID is set, otherwise as an int widened to long. The
     * partition blob readers use it for every ID field.
     */
    private static long readLongID(DataInputStream dis) throws IOException {
       if (longID) {
          return dis.readLong();
       } else {
          return dis.readInt();
       }
    }

    /**
     * Drops the table if TAB lists it; a missing table is not treated as an error.
     */
    private static void dropTable(Connection conn, String tabName)
    {
        Statement stmt = null;
        String sql = "";
        
        try {
            if( ! tableExists(conn, tabName))
            {
                return;
            }
            
            String tName = Util.enquoteTableName(conn, tabName);
            sql = " DROP TABLE " + tName;
            stmt = conn.createStatement();
            stmt.executeUpdate(sql);

        } catch(Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        }finally{
            RouterUtility.closeStatement(stmt);
        }
        return;
    }

    /**
     * Looks the upper-cased name up in TAB, so callers may pass any case for tables created with
     * unquoted names. A SQL failure ends in logErrorMessage's Error rather than returning false.
     */
    private static boolean tableExists(Connection conn, String tabName)
    {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        boolean ret = false;
        
        try {
            pstmt = conn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE tname = ?");
            pstmt.setString(1, tabName.toUpperCase());
            rset = pstmt.executeQuery();
            if (rset.next() && (rset.getInt(1) != 0)) {
                ret = true;
            }
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        } finally{
            RouterUtility.closeResultSet(rset);
            RouterUtility.closeStatement(pstmt);
        }
        return ret;
    }

    /** 
     * Java function used to generate network partitions
    */

    public static void partition_router(String logFileS, String tableCompression)
    {
        // Top-level build. It checks for node_part and records the router data version, then
        // writes partitions 1 through the highest p_id in passes of 60, each pass on a fresh
        // connection. After that it builds partition 0 from the super nodes and edges.
        // tableCompression chooses the LOB storage clause for new_partition: SECUREFILE selects
        // securefile storage, and any other value the other clause.
        Connection conn = null;
        PreparedStatement versionStmt = null;
        Statement stmt = null;
        ResultSet rset = null;
        GraphTimer timer = new GraphTimer();
        String dataVersion = RouterVersion.getRouterVersion();
        int maxPID = 0;
        
        try
        {
            logFile = new FileWriter(logFileS, true);

            conn = DriverManager.getConnection("jdbc:default:connection:");
            stmt = conn.createStatement();


            //check to see if we have a partitioned table
            if(! tableExists(conn, "node_part"))
            {
                throw new Exception("Partitioned Node Table Not Found");
            }
            
            // MAX(p_id) over an empty node_part is NULL, which getInt reads as 0. The method then
            // returns right after writing the version row.
            rset = stmt.executeQuery("SELECT /*+ PARALLEL(node_part) */ MAX(p_id) FROM node_part");
            if(rset.next()){
              maxPID = rset.getInt(1);
            }
            
            //write the routeserver data version
            if (tableExists(conn, "SDO_ROUTER_DATA_VERSION")) {
                // The version table holds exactly one row: it is truncated if present or created
                // if absent, and then the single insert follows.
                stmt.executeUpdate("TRUNCATE TABLE SDO_ROUTER_DATA_VERSION");
            } else {
                stmt.executeUpdate("CREATE TABLE SDO_ROUTER_DATA_VERSION(data_version VARCHAR2(32))");
            }
            versionStmt = conn.prepareStatement("INSERT INTO SDO_ROUTER_DATA_VERSION values(?)");
            versionStmt.setString(1, dataVersion);
            versionStmt.executeUpdate();
            versionStmt.close();

            logInfoMessage("Routeserver data version set to " + dataVersion);

            rset.close();
            stmt.close();
            // This first connection is closed here. Each pass and the partition 0 step below get
            // their own connection.
            conn.close();

            logInfoMessage("Starting generation of " + maxPID + " database partition blobs"); 

            if (maxPID == 0) 
            {
                return;
            }

            // The comparison ignores case, so securefile in any casing selects the securefile
            // clause.
            if (tableCompression.compareToIgnoreCase("SECUREFILE") == 0) {
                partition_schema = " \n" + 
                                "(partition_id NUMBER, \n" +
                                "  num_nodes NUMBER, \n" +
                                "  num_non_boundary_edges NUMBER, \n " +
                                " num_outgoing_boundary_edges NUMBER,\n " +
                                "  num_incoming_boundary_edges NUMBER, \n " +
                                " subnetwork BLOB) \n " +
                                " lob(subnetwork) store as securefile \n " +
                                " (storage (maxextents unlimited) \n " +
                                " nocache nologging) \n";
            } else {
                partition_schema = " \n" + 
                                "(partition_id NUMBER, \n" +
                                "  num_nodes NUMBER, \n" +
                                "  num_non_boundary_edges NUMBER, \n " +
                                " num_outgoing_boundary_edges NUMBER,\n " +
                                "  num_incoming_boundary_edges NUMBER, \n " +
                                " subnetwork BLOB) \n " +
                                " lob(subnetwork) store as \n " +
                                " (storage (initial 512k next 128k maxextents unlimited) \n " +
                                " chunk 32768 \n " +
                                " nocache nologging) \n";
            }
            logInfoMessage(partition_schema);                
            
            superNodes = null; // read again: an earlier call may have read another network
            //write the partition blobs in passes of step partitions
            int step = 60;
            // For example, maxPID 150 gives 3 passes writing 1 to 60, 61 to 120 and 121 to 150.
            // maxPID 120 also gives 3 passes, but the third finds nothing left, because each pass
            // resumes after the highest partition already stored.
            int numPasses = (maxPID / step) + 1;
            for (int numPass = 1; numPass <= numPasses; numPass++) 
            {
               // Each pass gets its own connection, which RecoverDBPartitionBlob commits before it
               // is closed here.
               conn = DriverManager.getConnection("jdbc:default:connection:");
               RecoverDBPartitionBlob(conn, step);
               conn.close();
            }
            logInfoMessage("Completed generation of database partition blobs in " + 
                             timer.duration() + " seconds");
            timer.reset();
            conn = DriverManager.getConnection("jdbc:default:connection:");
            conn.setAutoCommit(false);
            // Partition 0 is written last, through the same writer: counts from the super tables,
            // then nodes and edges in layout order.
            partitionWriter superPartition =  new partitionWriter(conn, 0);
            superPartition.openPartition(conn);
            writeSuperNodes(conn, superPartition);
            logInfoMessage("Wrote Super Nodes in " + timer.duration() + " seconds.");
            timer.reset();
            writeSuperEdges(conn, superPartition);
            // Two trailing zero ints follow the super edges. The readers stop after the counted
            // sections, and partition 0's boundary counts are 0.
            superPartition.writeEdges();
            superPartition.writeEdges();
            superPartition.closePartition();
            logInfoMessage("Write partitions completed in " + timer.duration() + " seconds.");

            // A single commit covers the whole partition 0 row, because auto-commit was switched
            // off for this connection.
            conn.commit();
            conn.setAutoCommit(true);
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        } finally {
            RouterUtility.closeResultSet(rset);
            RouterUtility.closeStatement(stmt);
            RouterUtility.closeStatement(versionStmt);
            RouterUtility.closeConnection(conn);

            try {
               logFile.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
    }

    /**
     * Java function to generate the border userdata and store as a blob
     */

    public static void create_border_data(String logFileS)
    {
        // Opens the log in append mode, builds the border blobs and closes the log, even when the
        // build ends in an Error.
        try {
            logFile = new FileWriter(logFileS, true);
            buildBorderUserData();
        }catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        } finally{
            try {
               logFile.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
    }

    /**
     * Builds new_border_data, with one blob for each partition listed in
     * partitioned_router_border_edge; the table is dropped and recreated on each run. Each blob
     * holds the data version only for partition 0, then the partition ID and the number of
     * crossing groups. Each group, taken from getBorderData, is an int entry count followed by
     * pairs of edge ID and country code chars.
     */
    private static void buildBorderUserData()
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        Statement stmt = null;
        String dataVersion = "";
        int bCrossPartitionCount = 0;

        try
        {
            
            //get a connection
            conn = DriverManager.getConnection("jdbc:default:connection:");

            //get a statement
            stmt = conn.createStatement();

            //check to see if we have a partitioned table, we should
            if(! tableExists(conn, "PARTITIONED_ROUTER_BORDER_EDGE"))
            {
                throw new Exception("Partitioned border data not found");
            }

            //get the number of partitions with border data
            rset = stmt.executeQuery("SELECT COUNT(DISTINCT partition_id) FROM partitioned_router_border_edge");
            rset.next();
            bCrossPartitionCount = rset.getInt(1);
            // Fewer than two distinct partition IDs means the border data was not partitioned, and
            // the build stops.
            if(bCrossPartitionCount < 2){
                throw new Exception("Border data not partitioned");
            }
                                     
           //get the routeserver data version
            rset = stmt.executeQuery("SELECT data_version FROM sdo_router_data_version");
            if(!rset.next()) {
                throw new Exception("Router data version not found");
            }
            dataVersion = rset.getString(1);
            int partArray[] = new int[bCrossPartitionCount];
            // The IDs are read in ascending order into an array sized by the count above.
            rset = stmt.executeQuery("SELECT DISTINCT partition_id FROM partitioned_router_border_edge ORDER BY partition_id");
            for(int i=0; i < bCrossPartitionCount; i++) {
                rset.next();
                partArray[i] = rset.getInt(1);
            }
            rset.close();
            
            logInfoMessage("Generating border user data for " + partArray.length + " partitions, data version (" + dataVersion + ")");
            
            //create table
            dropTable(conn, "new_border_data");
            String sql = "CREATE TABLE new_border_data" +
                "(partition_id NUMBER, num_edges NUMBER, " +
                "border_data BLOB) LOB(border_data) STORE AS " +
                "(STORAGE (INITIAL 512K NEXT 128K MAXEXTENTS UNLIMITED) " +
                "CHUNK 32768 NOCACHE NOLOGGING)";
           logInfoMessage("SQL String: " + sql); 
           stmt.executeUpdate(sql);
           stmt.close();
           String str_insert =
               "INSERT INTO new_border_data(partition_id, num_edges, border_data) " +
               "VALUES (?,?,EMPTY_BLOB())";
               
           String str_update =
               "SELECT border_data FROM new_border_data " +
               "WHERE partition_id = ? FOR UPDATE";

           // Each partition goes through the same steps: group its rows, insert a row with an
           // empty blob, lock it with FOR UPDATE to get the locator, then stream the data into it.
           for (int numPartition = 0; numPartition < bCrossPartitionCount; numPartition++) {

              int partitionID = partArray[numPartition];
              
              Vector bArray = getBorderData(conn, partitionID);
              
              int len = bArray.size();
              //insert empty clob/blob entries to initialize and lock the row

              pstmt = conn.prepareStatement(str_insert);
              pstmt.setInt(1, partitionID);
              pstmt.setInt(2, len);
              pstmt.executeUpdate();
              pstmt.close();

              //now get a lock on the row
              pstmt = conn.prepareStatement(str_update);
              pstmt.setInt(1, partitionID);
              rset = pstmt.executeQuery();
              rset.next();
              Blob dbBlob = rset.getBlob(1);
              pstmt.close();

              OutputStream bout = dbBlob.setBinaryStream(1);
              DataOutputStream dout = new DataOutputStream(bout);
                    
              //now use DOS to write partition information
              if (partitionID == 0) {
                 // Only partition 0 carries the data version, so readers must check the partition
                 // ID to know whether a version comes first. writeChars writes two bytes per
                 // character, and the dumps read length chars back with readChar.
                 dout.writeInt(dataVersion.length());
                 dout.writeChars(dataVersion);
              }

              dout.writeInt(partitionID);
              dout.writeInt(len);

              for(int p=0; p < len; p++)
              {
                 // Each group writes getBorderEdgeCount entries. dumpBorderData takes the first
                 // entry as the edge crossed into and the remaining count minus one as the edges
                 // crossed from. It reads each country code as exactly two chars, so codes must be
                 // two characters long for the stream to stay aligned.
                 ElocationBorderData border = (ElocationBorderData)bArray.elementAt(p);
                 int eLen = border.getBorderEdgeCount();
                 dout.writeInt(eLen);
                 for(int q=0; q < eLen; q++) {
                   long id = border.getEdgeId(q);
                   String s = border.getCountryCode(q);
                   dout.writeLong(id);
                   dout.writeChars(s);
                 }                        
              }
              dout.close();
              bout.close();

              //finally free the lock
              rset.close();
           }
         } catch (Exception e) {
           logErrorMessage(e);
           e.printStackTrace();
         } finally{
            RouterUtility.closeResultSet(rset);
            RouterUtility.closeStatement(pstmt);
            RouterUtility.closeStatement(stmt);
            RouterUtility.closeConnection(conn);
         }
    }

    /**
     * Groups the partition's border rows by to_edge_id. The first row opens a group with its to
     * edge and country, every row adds its from edge and country to the current group, and a
     * change of to_edge_id closes the group and opens the next. The partition must have at least
     * one row, which holds for IDs taken from the same table.
     */
    private static Vector getBorderData(Connection conn, int partID)
    {
        PreparedStatement bPartitionStmt = null;
        ResultSet bPartitionRSet = null;
        ElocationBorderData bData = null;
        Vector returnArray = new Vector();
        
        try {
            long tID, toID;
            String tCC, cc;
            tID = 0; 
            toID = 0;
            tCC = ""; 
            
            String sql = "SELECT to_edge_id, to_country, " +
                            "from_edge_id, from_country " +
                            "FROM partitioned_router_border_edge " +
                            "WHERE partition_id=? " +
                            "ORDER BY to_country,to_edge_id";
     
            bPartitionStmt = conn.prepareStatement(sql);
            bPartitionStmt.setInt(1, partID);
            bPartitionRSet = bPartitionStmt.executeQuery();
            
            bPartitionRSet.next();
            tID = bPartitionRSet.getLong(1);
            tCC = bPartitionRSet.getString(2);

            bData = new ElocationBorderData(tID, tCC);
         
            // group the rows by the edge crossed into
            do
            {          
               toID = bPartitionRSet.getLong(1);
               // Rows are ordered by to_country and then to_edge_id, so all rows of one to edge
               // are adjacent when that edge has a single to_country. For example, to edges 5, 5,
               // 8 give two groups: edge 5 with two from edges and edge 8 with one.
               if(toID != tID)
               {
                  returnArray.add(bData);
                  tID = toID;
                  bData = new ElocationBorderData(tID, bPartitionRSet.getString(2));
               }
               cc = bPartitionRSet.getString(4);
               bData.addBorder(bPartitionRSet.getLong(3), cc);                  
                  
            }while(bPartitionRSet.next());
         
            returnArray.add(bData);
         
         } catch(Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
         } finally {
            RouterUtility.closeResultSet(bPartitionRSet);
            RouterUtility.closeStatement(bPartitionStmt);
         }
         return returnArray;
    }

    /**
     * Logs the border blobs of router_border_data for partitions partID through endPartID, reading
     * them in the layout buildBorderUserData writes. It checks the stored partition ID and
     * crossing count against the row; a mismatch is reported through logErrorMessage and ends the
     * dump.
     */
    public static void dumpBorderData(String logFileS, int partID, int endPartID)
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String str_select =  "SELECT partition_id, num_edges, border_data FROM router_border_data WHERE partition_id = ?";
        try {
           logFile = new FileWriter(logFileS, true);
           conn = DriverManager.getConnection("jdbc:default:connection:");
            
           pstmt = conn.prepareStatement(str_select);  
           // A missing table ends the dump here, because logErrorMessage throws.
           if (!tableExists(conn, "router_border_data")) {
              logErrorMessage("Country border user data table not found");                    
           }
           String countryCode;
           
           for(int partitionID = partID; partitionID <=endPartID; partitionID++)
           {
              pstmt.setInt(1, partitionID);
              rset = pstmt.executeQuery();

              if (rset.next()) {
                 Blob dbBlob = rset.getBlob(3);
                 int blobLength = (int)dbBlob.length();
                       
                 logMessage("********************************", false);
                 logMessage("Starting border user data dump for partition " + partitionID + ", blob length " + blobLength + " bytes", true);
                 InputStream in = dbBlob.getBinaryStream();
                 DataInputStream dis = new DataInputStream (in);

                 if (partitionID == 0) { // data version
                   int len = dis.readInt();
                   StringBuffer sBuf = new StringBuffer("");
                   for(int i = 0; i < len; i++) {
                      sBuf.append(dis.readChar());
                   }
                   logMessage("  Data version: " + sBuf.toString(), false);
                 }

                 int pID = dis.readInt();
                 int nCC = dis.readInt();
                 if (pID != partitionID) {
                    logErrorMessage("Partition id mismatch, expected " + partitionID + ", found " + pID + ")");
                 }
                 if (nCC != rset.getInt(2)) {
                    logErrorMessage("Border crossing count mismatch, expected " + rset.getInt(2) + " found " + nCC);
                 }
                                      
                 logMessage("  Partition " + pID + " has " + nCC + " border crossings", false);
                 
                 for(int i=0; i < nCC; i++) 
                 {       

                    int ecc = dis.readInt();
                    long eID = dis.readLong();

                    // Country codes are read as exactly two chars. The entry count ecc includes
                    // this first, crossed-into edge, so ecc minus one entries follow.
                    countryCode = "" + dis.readChar()  + dis.readChar();
                    if (i > 0) {
                       logMessage("    --------", false);
                    }
                    logMessage("    to country code [" + countryCode + 
                                "] edge id [" + eID + 
                                "] has " + (ecc-1) + " inbound border edges", false);
                    

                    // loop for each edge at border crossing
                    for (int j = 1; j < ecc; j++)
                    {
                       eID = dis.readLong();
                       countryCode = "" + dis.readChar()  + dis.readChar();
                       logMessage("      from country code [" + countryCode + "] edge id [" + eID + "]", false);
                    }
                 }
              }
           }             
        } catch (Exception e) {
           logErrorMessage(e);
        } finally{
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement(pstmt);
           RouterUtility.closeConnection(conn);

           try {
              logFile.close();
           } catch (Exception e){};
        }
     }

    /**
     * generate timezone user data table
     */

    public static void create_timezone_data(String logFileS)
    {

        // Opens the log in append mode, builds the timezone blobs and closes the log, even when
        // the build ends in an Error.
        try {
            logFile = new FileWriter(logFileS, true);
            buildTimezoneUserData();
        } catch (Exception e) {
           logErrorMessage(e);
           e.printStackTrace();
        } finally {
           try {
              logFile.close();
           } catch (Exception e) {
              e.printStackTrace();
            }
        }
    }

    /**
     * Builds new_timezone_data with one blob per partition. Each blob holds the data version only
     * for partition 0, then the partition ID, the edge count, and for each edge its ID as a long
     * and its timezone ID as a short, ordered by edge ID. The table is dropped and recreated on
     * each run.
     */
    private static void buildTimezoneUserData()
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        Statement stmt = null;
        ResultSet rset = null;
        String dataVersion = "";
        int partitionCount = 0;

        try
        {
            
            //get a connection
            conn = DriverManager.getConnection("jdbc:default:connection:");

            //get a statement
            stmt = conn.createStatement();

            //check to see if we have a partitioned table, we should
            if(! tableExists(conn, "PARTITIONED_TIMEZONES_EDGES"))
            {
                throw new Exception("Partitioned edge user data not found");
            }

            //get the partition count
            rset = stmt.executeQuery("SELECT COUNT(UNIQUE(partition_id)) FROM partitioned_timezones_edges");
            rset.next();
            // UNIQUE in the count works as DISTINCT. Fewer than two partitions stops the build
            // just below.
            partitionCount = rset.getInt(1);
            if(partitionCount < 2){
                throw new Exception("Timezone user data not partitioned");
            }

            //get the routeserver data version
            rset = stmt.executeQuery("SELECT data_version FROM sdo_router_data_version");
            if(!rset.next()) {
                throw new Exception("Router data version not found");
            }
            dataVersion = rset.getString(1);
            
            logInfoMessage("Generating timezone user data for " + partitionCount + " partitions, data version (" + dataVersion + ")");
            if(tableExists(conn, "new_timezone_data"))
            {
               dropTable(conn, "new_timezone_data");
            }

            String sql = "CREATE TABLE new_timezone_data" +
                 "(partition_id NUMBER, num_edges NUMBER, " +
                    "timezone_data BLOB) LOB(timezone_data) STORE AS " +
                    "(STORAGE (INITIAL 512K NEXT 128K MAXEXTENTS UNLIMITED) " +
                    "CHUNK 32768 NOCACHE NOLOGGING)";
            logInfoMessage("SQL String: " + sql); 
            stmt.executeUpdate(sql);
            String str_insert =
            "INSERT /*+ APPEND */ INTO new_timezone_data(partition_id, num_edges, timezone_data) " +
            "VALUES (?,?,EMPTY_BLOB())";
                
            String str_update =
            "SELECT timezone_data FROM new_timezone_data " +
            "WHERE partition_id = ? FOR UPDATE";

           // Partition IDs are taken as 0 through the distinct count minus one, so the IDs must
           // run contiguously from 0. With distinct IDs 0, 1 and 5, this loop would write 0, 1 and
           // 2.
           for(int i=0; i < partitionCount; i++) {
              int partitionID = i;
              Vector bArray = getTimezoneData(conn, partitionID);
              int tAmount = bArray.size();
                  
              //insert empty clob/blob entries to initialize and lock the row

              pstmt = conn.prepareStatement(str_insert);
              pstmt.setInt(1, partitionID);
              pstmt.setInt(2, tAmount);
              pstmt.executeUpdate();
              pstmt.close();

              //now get a lock on the row
              pstmt = conn.prepareStatement(str_update);
              pstmt.setInt(1, partitionID);
              rset = pstmt.executeQuery();
              rset.next();
              Blob dbBlob = rset.getBlob(1);
              pstmt.close();

              OutputStream bout = dbBlob.setBinaryStream(1);
              DataOutputStream dout = new DataOutputStream(bout);
                    
              //now use DOS to write partition information
              if (partitionID == 0) {
                 dout.writeInt(dataVersion.length());
                 dout.writeChars(dataVersion);
              }

              dout.writeInt(partitionID);
              dout.writeInt(tAmount);
              logInfoMessage("---- Writing " + tAmount + " timezones for partition " + partitionID);

              for(int p=0; p < tAmount; p++)
              {
                 ElocationTimezoneData timezone = (ElocationTimezoneData)bArray.elementAt(p);
                 dout.writeLong(timezone.getEdgeID());
                 dout.writeShort(timezone.getTimeZoneID());
              }
              dout.close();
              bout.close();
              //finally free the lock
              rset.close();
           }
           stmt.close();
        } catch (Exception e) {
          logErrorMessage(e);
          e.printStackTrace();
        } finally {
          RouterUtility.closeResultSet(rset); 
          RouterUtility.closeStatement(pstmt);
          RouterUtility.closeStatement(stmt);
          RouterUtility.closeConnection(conn);
        }
    }

    /**
     * Reads the partition's edge and timezone pairs ordered by edge ID. partID is an int, so
     * appending it gives a plain number literal in the SQL. A partition with no rows yields an
     * empty vector, which is written as count 0.
     */
    private static Vector getTimezoneData(Connection conn, int partID)
    {
        Vector returnArray = new Vector();
        ResultSet rset = null;
        Statement stmt = null;

        try
        {
            stmt = conn.createStatement();
            rset = stmt.executeQuery("SELECT edge_id, timezone_id " +
                                   "FROM partitioned_timezones_edges " +
                                   "WHERE partition_id=" + partID + " " +
                                   "ORDER BY edge_id");
            while(rset.next())
            {
                returnArray.add(new ElocationTimezoneData(rset.getLong(1), rset.getShort(2)));
            }

            rset.close();
            stmt.close();
        } catch(Exception e) {
           logErrorMessage(e);
           e.printStackTrace();
        } finally {
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement(stmt);
        }
        return returnArray;
    }

    /**
     * Logs the timezone blobs of router_timezone_data for a range of partitions, naming each
     * timezone through router_timezones. It checks the stored partition ID and edge count against
     * the row; a mismatch ends the dump through logErrorMessage.
     */
    public static void dumpTimezoneData(String logFileS, int partID, int endPartID)
    {
        Connection conn = null;
        ResultSet rset = null;
        Statement stmt = null;
        try {
           conn = DriverManager.getConnection("jdbc:default:connection:");
           stmt = conn.createStatement();
           rset = null;
           logFile = new FileWriter(logFileS, true);
            
           if (!tableExists(conn, "router_timezone_data")
             || !tableExists(conn, "router_timezones")) {
               logErrorMessage("Timezone user data not found");
           }
           rset = stmt.executeQuery("SELECT count(timezone_id) FROM router_timezones");
           int tCount=0;
           long id = 0;
           
           if (rset.next()) {
               tCount = rset.getInt(1);
           }
           
           if (tCount < 1){
              logErrorMessage("Timezone mapping data not found");
           }
        
           // The capacity is twice the count with load factor 0.5, so all tCount entries fit
           // without rehashing. For example, 7 timezones give a requested capacity of 14.
           HashMap idMap = new HashMap ( (int) Math.ceil(tCount / 0.5), (float)0.5 );
           rset = stmt.executeQuery("SELECT timezone_id, timezone_name FROM router_timezones");
           
           while(rset.next())
           {
             short tzN = rset.getShort(1);
             String tzS = rset.getString(2);
               
             // The key is autoboxed from short to Short, matching the Short.valueOf lookup below;
             // an Integer key would never match it.
             idMap.put(tzN, tzS);
           }
           
           for(int partitionID=partID; partitionID <=endPartID; partitionID++)
           {
              // The int partition ID is concatenated into the SQL, and the one Statement is reused
              // for each ID, which replaces the previous result set.
              rset = stmt.executeQuery("SELECT partition_id, num_edges, timezone_data " +
                                       "FROM router_timezone_data " +
                                       "WHERE partition_id = " + partitionID);
              if (rset.next()) 
              {
                   Blob dbBlob = rset.getBlob(3);
                   int blobLength = (int)dbBlob.length();
                       
                   logMessage("Starting timezone user data dump for partition " + partitionID + ", blob length " + blobLength + " bytes", true);
                   
                   InputStream in = dbBlob.getBinaryStream();
                   DataInputStream dis = new DataInputStream (in);
                              
                   if (partitionID == 0) { // data version
                     int len = dis.readInt();
                     StringBuffer sBuf = new StringBuffer("");
                     for(int i = 0; i < len; i++) {
                        sBuf.append(dis.readChar());
                     }
                     logMessage("  Data version: " + sBuf.toString(), false);
                   }
           
                   int pID = dis.readInt();
                   int nCC = dis.readInt();
                   if (pID != partitionID) {
                     logErrorMessage("Partition id mismatch, expected " + partitionID + ", found " + pID + ")");
                   }
                          
                   if (nCC != rset.getInt(2)) {
                      logErrorMessage("Edge count mismatch, expected " + rset.getInt(2) + " found " + nCC);
                   }

                   logMessage("  Partition " + pID + " has " + nCC + " edges with timezone user data", false);
                 
                   for(int i=0; i < nCC; i++) 
                   {
                      id  = dis.readLong();
                      short tzE = dis.readShort();

                      // An ID missing from router_timezones prints as null, followed by the raw ID
                      // in parentheses.
                      logMessage("    edge id/Timezone " + id + "/" + idMap.get(Short.valueOf(tzE)) + "(" + tzE + ")", false);
                   }
                   logMessage("    *******************************\n", false);
               }                
            }
        }catch (Exception e) {
               logErrorMessage(e);
        } finally   {
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement( stmt );
           RouterUtility.closeConnection( conn );

           try {
            logFile.close();
           } catch (Exception e){};
        }
    }

    /**
     * Opens the log in append mode, builds the truck restriction blobs and closes the log, even
     * when the build ends in an Error.
     */
    public static void create_trucking_data(String logFileS)
    {
        try
        {
            logFile = new FileWriter(logFileS, true);
            buildTruckingUserData();
        } catch (Exception e) {
           logErrorMessage(e);
           e.printStackTrace();
        } finally {
           try {
              logFile.close();
           } catch (Exception e) {
              e.printStackTrace();
           }
        }
    }

    /**
     * Builds new_trucking_data with one blob for each partition in partitioned_router_transport.
     * Each blob holds the data version only for partition 0, then the partition ID and edge count.
     * Each edge follows as its ID, its restriction count, and for each restriction the main type
     * and sub-type as ints and the value as a float. Fewer than two distinct partitions stops the
     * build.
     */
    private static void buildTruckingUserData()
    {
        Connection conn = null;
        ResultSet rset = null;
        PreparedStatement pstmt = null;
        Statement stmt = null;
        String sql1 = "";
        String str_insert =  "";
        String dataVersion = "";
        int count = 0;

        try
        {
           //get a connection
           conn = DriverManager.getConnection("jdbc:default:connection:");

           //get a statement
           stmt = conn.createStatement();

            //check to see if we have a partitioned table, we should..
            if( ! tableExists(conn, "PARTITIONED_ROUTER_TRANSPORT"))
            {
               throw new Exception("Partitioned truck data not found");
            }

            //get the number of partitions with truck data
            rset = stmt.executeQuery("SELECT COUNT(UNIQUE(partition_id)) FROM partitioned_router_transport");
            rset.next();
            count = rset.getInt(1);
            if(count < 2){
                throw new Exception("Trucking data not partitioned");
            }
                       
            //get the routeserver data version
            rset = stmt.executeQuery("SELECT data_version FROM sdo_router_data_version");
            if(!rset.next()) {
                throw new Exception("Router data version not found");
            }
            dataVersion = rset.getString(1);
            int partArray[] = new int[count];
            // The IDs are read in ascending order into an array sized by the count above.
            rset = stmt.executeQuery("SELECT UNIQUE(partition_id) FROM partitioned_router_transport ORDER BY partition_id");
            for(int i=0; i < count; i++) {
               rset.next();
                partArray[i] = rset.getInt(1);
            }
            rset.close();
            
            logInfoMessage("Generating trucking user data for " + partArray.length + " partitions, data version (" + dataVersion + ")");
            
            //create the table...

            dropTable(conn, "new_trucking_data");
            sql1 = "CREATE TABLE new_trucking_data" +
                "(partition_id NUMBER, num_edges NUMBER, " +
                "trucking_data BLOB) LOB(trucking_data) STORE AS " +
                "(STORAGE (INITIAL 512K NEXT 128K MAXEXTENTS UNLIMITED) " +
                "CHUNK 32768 NOCACHE NOLOGGING)";
            logInfoMessage("SQL String: " + sql1);
            stmt.executeUpdate(sql1);
            str_insert = 
                "INSERT INTO new_trucking_data(partition_id, num_edges, trucking_data) " +
                "VALUES (?,?,EMPTY_BLOB())";
               
            String str_update =
               "SELECT trucking_data FROM new_trucking_data " +
               "WHERE partition_id = ? FOR UPDATE";
                      
            // Each partition is grouped first, then written through a freshly inserted and locked
            // row, as in the other builders.
            for(int i=0; i < count; i++) {
               int partitionID = partArray[i];
               Vector bArray = getTruckingData(conn, partitionID);
               int len = bArray.size();
               //insert empty clob/blob entries to initialize and lock the row

               pstmt = conn.prepareStatement(str_insert);
               pstmt.setInt(1, partitionID);
               pstmt.setInt(2, len);
               pstmt.executeUpdate();
               pstmt.close();

               //now get a lock on the row
               pstmt = conn.prepareStatement(str_update);
               pstmt.setInt(1, partitionID);
               rset = pstmt.executeQuery();
               rset.next();
               Blob dbBlob = rset.getBlob(1);
               pstmt.close();

               OutputStream bout = dbBlob.setBinaryStream(1);
               DataOutputStream dout = new DataOutputStream(bout);
               
               //now use DOS to write partition information
               if(partitionID == 0)
               {
                  dout.writeInt(dataVersion.length());
                  dout.writeChars(dataVersion);
               }
                       
               dout.writeInt(partitionID);
               dout.writeInt(len);
    
               for(int p=0; p < len; p++)
               {
                  ElocationTruckData td1 = (ElocationTruckData)bArray.elementAt(p);
                  int rLen = td1.getRestrictionCount();
                  dout.writeLong(td1.getEdgeID());
                  dout.writeInt(rLen);
                  for(int q=0; q < rLen; q++)
                  {
                     dout.writeInt(td1.getMainType(q));
                     dout.writeInt(td1.getSubType(q));
                     dout.writeFloat(td1.getValue(q));                        
                  }                        
               }
               dout.close();
               bout.close();
          }
       } catch (Exception e) {
           logErrorMessage(e);
           e.printStackTrace();

       } finally {
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement(pstmt);
           RouterUtility.closeStatement(stmt);
           RouterUtility.closeConnection(conn);
       }
    }

    /**
     * Groups the partition's rows by edge ID, which the ORDER BY makes adjacent. The first row
     * opens a group, each later row with the same ID adds a restriction, and a new ID closes the
     * group. For example, rows for edges 4, 4 and 9 give edge 4 with two restrictions and edge 9
     * with one. The partition must have at least one row.
     */
    private static Vector getTruckingData(Connection conn, int partID)
    {
        PreparedStatement truckingStmt = null;
        ResultSet truckRSet = null;
        Vector returnArray = new Vector();
        
        try
        {
            long id, tID;
            id = 0;
            tID = 0;

            truckingStmt = conn.prepareStatement("SELECT edge_id, maintype, subtype, value " +
                                                 "FROM partitioned_router_transport " +
                                                 "where partition_id=?  " +
                                                 "ORDER BY edge_id");
         
            truckingStmt.setInt(1, partID);
            truckRSet = truckingStmt.executeQuery();


            // The first row is read before the loop so that the loop can compare each ID with the
            // one before.
            truckRSet.next();
            tID = truckRSet.getLong(1);
            ElocationTruckData td = new ElocationTruckData(truckRSet.getLong(1));
            td.addRestriction(truckRSet.getInt(2), truckRSet.getInt(3), truckRSet.getFloat(4));
         
            // group the remaining rows by edge
            while(truckRSet.next())
            {
            
              id = truckRSet.getLong(1);
              if(id != tID)
              {                     
                 returnArray.add(td);
                 td = new ElocationTruckData(id);
                 tID = id;
              }                           
              td.addRestriction(truckRSet.getInt(2), truckRSet.getInt(3), truckRSet.getFloat(4));
                  
            }
            returnArray.add(td); 
         
         } catch(Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        } finally {
         RouterUtility.closeResultSet(truckRSet);
         RouterUtility.closeStatement(truckingStmt);
         }
         return returnArray;
    }

    /**
     * Logs the truck blobs of router_trucking_data, read in the layout buildTruckingUserData
     * writes, naming each main type and sub-type. With elementary set, restrictions whose main
     * type is in the second list are read but not printed, and an edge with nothing printed is
     * left out. An unknown main type, or an unlisted sub-type above 74, ends the dump through
     * logErrorMessage.
     */
    public static void dumpTruckingData(String logFileS, int partID, int endPartID, boolean elementary)
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String str_select =  "SELECT partition_id, num_edges, trucking_data FROM router_trucking_data WHERE partition_id = ?";
        try {
           conn = DriverManager.getConnection("jdbc:default:connection:");
           pstmt = conn.prepareStatement(str_select);
           logFile = new FileWriter(logFileS, true);
           if (!tableExists(conn, "router_trucking_data")) {
              logErrorMessage("Trucking user data table not found");
           }
            
           for(int partitionID=partID; partitionID <=endPartID; partitionID++)
           {
              pstmt.setInt(1, partitionID);
              rset = pstmt.executeQuery();
                             
              if (rset.next()) 
              {
                 Blob dbBlob = rset.getBlob(3);
                 int blobLength = (int)dbBlob.length();
                              
                 logMessage("Starting truck data dump for partition " + partitionID + ", blob length " + blobLength + " bytes", true);
                              
                 InputStream in = dbBlob.getBinaryStream();
                 DataInputStream dis = new DataInputStream (in);
                              
                 if(partitionID==0)
                 {
                        int len = dis.readInt();
                        StringBuffer sBuf = new StringBuffer("");
                        for(int i = 0; i < len; i++) {
                           sBuf.append(dis.readChar());
                        }
                        logMessage("  Data version: " + sBuf.toString(), false);
                 }
                              
                 int pID = dis.readInt();
                 int nTC = dis.readInt();
                          
                 if (pID != partitionID) {
                   logErrorMessage("Partition id mismatch, expected " + partitionID + ", found " + pID + ")");
                 }
                          
                 if (nTC != rset.getInt(2)) {
                    logErrorMessage("Restricted edge count mismatch, expected " + rset.getInt(2) + " found " + nTC);
                 }
                        
                 logMessage("  Partition " + pID + " has " + nTC + " edges with truck data", false);
                                     
                 for(int i=0; i < nTC; i++)
                 {
                    long edgeID = dis.readLong();
                    int rLen = dis.readInt();
                    int t = 0;
                    int t1 = 0;
                    float f = 0; 
                    int cc = 0;
                    StringBuffer strBuf = new StringBuffer("");
                    strBuf.append("    edge id " + edgeID + " has " + rLen + " truck restrictions");
                                         
                    // All three fields are read before any continue, so a skipped restriction
                    // still leaves the stream at the next record.
                    for(int j=0; j < rLen; j++) {
                       t = dis.readInt();
                       t1 = dis.readInt();
                       f = dis.readFloat();

                       String type = "Unsupported Restriction";
                       String subType = "Unsupported";                          

                       if (t == 10) {
                          type = "Physical Height Restriction";
                       } else if (t == 20) {
                          type = "Physical Weight Restriction";
                       } else if (t == 21) {
                          type = "Physical Weight per Axle Restriction";
                       } else if (t == 30) {
                          type = "Physical Length Restriction";
                       } else if (t == 40) {
                          type = "Physical Width Restriction";
                       } else if (t == 50) {
                          type = "Legal Restriction";
                       } else if (t == 51 || t == 52 || t == 53 || t == 54 ||
                           t == 60 || t == 70 || t == 80) {
                          // Skipping here also skips the cc increment, so cc counts printed
                          // restrictions only.
                          if (elementary) {
                             continue;
                          }
                       } else {
                          logErrorMessage("Invalid Main Truck Restriction found: " + t);
                       }

                       if (t1 == 1) {
                          subType = "Bridge";
                       } else if (t1 == 2) {
                          subType = "Tunnel";
                       } else if (t1 == 4) {
                          subType = "Arch Bridge";
                       } else if (t1 == 5) {
                          subType = "Arch Tunnel";
                       } else if (t1 == 6) {
                          subType = "Road";
                       } else if (t1 == 7) {
                          subType = "Other";
                       } else if (t1 == 21) {
                          subType = "All trucks forbidden";
                       } else if (t1 == 22) {
                          subType = "All trailers forbidden";
                       } else if (t1 == 23) {
                          subType = "All trucks with hazardous materials forbidden";
                       } else if (t1 == 24) {
                          subType = "All trucks with flammbable and explosive materials are forbidden";
                       } else if (t1 == 25) {
                          subType = "All trucks with materials harmful to water are forbidden";
                       } else if (t1 == 26) {
                          subType = "All trucks forbidden except deliveries and residents";
                       } else if (t1 == 27) {
                          subType = "All trucks forbidden except residents";
                       } else if (t1 == 28) {
                          subType = "All trucks forbidden except deliveries";
                       } else if (t1 == 29) {
                          subType = "All trucks forbidden expect public vehicles";
                       } else if (t1 == 31) {
                          subType = "Hazardous Material class restrictions";
                       } else if (t1 == 99) {
                          subType = "Unknown";
                       } else if (t1 > 74) {
                          logErrorMessage("Invalid Truck Restriction sub-typefound: " + t1);
                       }
                                              
                       if (cc++ > 0) {
                          strBuf.append("\n      -------"); 
                       }
                       strBuf.append("\n      Main Type(" + t + "): " + type);                                        
                       strBuf.append("\n      Sub-type(" + t1 + "): " + subType);
                       strBuf.append("\n      Value: " + f);                           
                                                                                 
                    }
                    // An edge is logged only when at least one of its restrictions was printed.
                    if (cc > 0) {
                       logMessage(strBuf.toString() + "\n    *******************************", false);
                    } 
                 }
              }    
           }       
            
         } catch (Exception e) {
           logErrorMessage(e);
        } finally   {
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement( pstmt );
           RouterUtility.closeConnection( conn );
           try {
             logFile.close();
           } catch (Exception e) {};
        }
    }

    /**
     * Java function to generate the turn restriction userData blob
     */

    public static void create_turn_restriction_data(String logFileS)
    {

        // Opens the log in append mode, builds the turn restriction blobs and closes the log, even
        // when the build ends in an Error.
        try {
            logFile = new FileWriter(logFileS, true);
            buildTurnRestrictionUserData();
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        } finally{
            try {
               logFile.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
    }

    /**
     * Builds new_turn_restriction_data, with one blob per partition that has strand rows with
     * seq_num above 0; partitions without such rows get no blob. Each blob holds the data version
     * only for partition 0, then the partition ID, the edge count, and for each edge its ID and
     * restriction count. Each restriction follows as two shorts with an int 0 between them, the
     * path length, and the path's link IDs as longs.
     */
    private static void buildTurnRestrictionUserData()
    {

        Connection conn = null;
        PreparedStatement pstmt = null;
        Statement stmt = null;
        ResultSet rset = null;
        String dataVersion = "";

        try
        {
            //get a connection
            conn = DriverManager.getConnection("jdbc:default:connection:");

            //get a statement
            stmt = conn.createStatement();

            //check to see if we have a partitioned table, we should
            if (!tableExists(conn, "PARTITIONED_ROUTER_NAV_STRAND")) {
               throw new Exception("Partitioned turn restriction data not found");
            }
            
            //get the number of partitions with turn restrictions
            rset = stmt.executeQuery("SELECT COUNT(UNIQUE(partition_id)) FROM partitioned_router_nav_strand WHERE seq_num>0");
            rset.next();
            int partitionCount = rset.getInt(1);
            if(partitionCount < 2) {
            throw new Exception("Turn restriction data not partitioned");
            }         
           
           //get the routeserver data version
            rset = stmt.executeQuery("SELECT data_version FROM sdo_router_data_version");
            if(!rset.next()) {
                throw new Exception("Router data version not found");
            }
            dataVersion = rset.getString(1);
            int partArray[] = new int[partitionCount];
            rset = stmt.executeQuery("SELECT UNIQUE(partition_id) FROM partitioned_router_nav_strand WHERE seq_num>0 ORDER BY partition_id");
            for(int i=0; i < partitionCount; i++) {
               rset.next();
               partArray[i] = rset.getInt(1);
            }
            rset.close();
            
            logInfoMessage("Generating turn restriction user data for " + 
                                partArray.length + " partitions, " + 
                                "data version (" + dataVersion + ")");
                                
            //create the table...
            dropTable(conn, "new_turn_restriction_data");
            String sql = "CREATE TABLE new_turn_restriction_data" +
                "(partition_id NUMBER, num_edges NUMBER, " +
                "turn_restriction_data BLOB) LOB(turn_restriction_data) STORE AS " +
                "(STORAGE (INITIAL 512K NEXT 128K MAXEXTENTS UNLIMITED) " +
                "CHUNK 32768 NOCACHE NOLOGGING)";
                logInfoMessage("SQL String: " + sql);
            stmt.executeUpdate(sql);

            String str_insert =
                "INSERT /*+ APPEND */ INTO new_turn_restriction_data(partition_id, num_edges, " +
                "turn_restriction_data) VALUES (?,?,EMPTY_BLOB())";
               
            String str_update =
                "SELECT turn_restriction_data FROM new_turn_restriction_data " +
                "WHERE partition_id = ? FOR UPDATE";

            // For each partition the steps are: group its restrictions, insert a row with an empty
            // blob, lock that row, then stream the data into it.
            for (int i=0; i < partitionCount; i++) {
                //insert empty clob/blob entries to initialize and lock the row
                int partitionID = partArray[i];
                Vector bArray = getTurnRestrictionData(conn, partitionID);
                int tAmount = bArray.size();
                pstmt = conn.prepareStatement(str_insert);
                pstmt.setInt(1, partitionID);
                pstmt.setInt(2, tAmount);
                pstmt.executeUpdate();
                pstmt.close();

                //now get a lock on the row
                pstmt = conn.prepareStatement(str_update);
                pstmt.setInt(1, partitionID);
                rset = pstmt.executeQuery();
                rset.next();
                Blob dbBlob = rset.getBlob(1);
                pstmt.close();

                OutputStream bout = dbBlob.setBinaryStream(1);
                DataOutputStream dout = new DataOutputStream(bout);
                
                //now use DOS to write partition information
                if(partitionID == 0)
                {
                    dout.writeInt(dataVersion.length());
                    dout.writeChars(dataVersion);
                }

                dout.writeInt(partitionID);
                dout.writeInt(tAmount);
                logInfoMessage("---- Writing " + tAmount + " edges for partition " + partitionID);

                for(int p=0; p < tAmount; p++)
                {
                  ElocationTurnRestrictionData restrictions = (ElocationTurnRestrictionData)bArray.elementAt(p);
                  int rLen = restrictions.getRestrictionCount();
                  dout.writeLong(restrictions.getEdgeID());
                  dout.writeInt(rLen);
                  
                  for(int q=0; q < rLen; q++)
                  {
                      // dumpTurnRestrictionData reads this first short as the restriction type,
                      // treating 0 as soft, and reads the short after the int 0 as the applies-to
                      // mask.
                      dout.writeShort(restrictions.getType(q));
                      dout.writeInt(0);
                      dout.writeShort(restrictions.getAppliesTo(q));
                      long pathArray[] = restrictions.getPath(q);
                      dout.writeInt(pathArray.length);
                      for(int r=0; r < pathArray.length; r++)
                      {
                          dout.writeLong(pathArray[r]);
                      }
                  }
                }

                dout.close();
                bout.close();
            }
        } catch (Exception e) {
            logErrorMessage(e);
            e.printStackTrace();
        } finally{
            RouterUtility.closeResultSet(rset);
            RouterUtility.closeStatement(pstmt);
            RouterUtility.closeStatement(stmt);
            RouterUtility.closeConnection(conn);
        }
    }

    /**
     * Builds one entry for each link that ends a restriction in the partition, grouping rows by
     * link_id, which the ORDER BY keeps adjacent. For each row it looks up the strand's applies-to
     * flags and compares seq_num with the strand's max_seq_num to pick the type. The path is the
     * strand's mNum links with smaller seq_num outside partition 0, in descending seq_num order.
     */
    private static Vector getTurnRestrictionData(Connection conn, int partID)
    {
        PreparedStatement partitionStmt = null;
        PreparedStatement condStmt = null;
        PreparedStatement maxSeqStmt = null;
        PreparedStatement fullPathStmt = null;
        ResultSet pRSet = null;
        ResultSet rset = null;
        long turnID, id, tID;
        int mNum;

        Vector returnArray = new Vector();
        ElocationTurnRestrictionData tData = null;

        try {
           String str_select1 = "SELECT applies_to FROM router_condition WHERE nav_strand_id=?";
           String str_select2 = "SELECT max_seq_num FROM router_max_seq WHERE nav_strand_id=?";
           String str_select3 = "SELECT link_id FROM partitioned_router_nav_strand " +
                 "WHERE nav_strand_id=? AND seq_num<? AND partition_id!=0 ORDER BY seq_num DESC";
           String sql = "SELECT link_id, nav_strand_id, seq_num " +
                            "FROM partitioned_router_nav_strand " +
                            "WHERE partition_id=? AND seq_num>0 " +
                            "ORDER BY link_id";
           condStmt = conn.prepareStatement(str_select1);
           maxSeqStmt = conn.prepareStatement(str_select2);
           fullPathStmt = conn.prepareStatement(str_select3);
           partitionStmt = conn.prepareStatement(sql);
         
           partitionStmt.setInt(1, partID);
           pRSet = partitionStmt.executeQuery();
        
           pRSet.next();
           tID = pRSet.getLong(1);
           tData = new ElocationTurnRestrictionData(tID);
         
            do
            {
               // 1023 sets all ten low bits, which dumpTurnRestrictionData prints as All Vehicles.
               // The value is used when router_condition has no row for the strand.
               short flags = 1023;
               id = pRSet.getLong(1);
               turnID = pRSet.getLong(2);
               // The path has exactly seq_num entries. For example, a row with seq_num 3 needs
               // three earlier links of the same strand, and fewer rows raise the corrupt sub-path
               // error.
               long[] paths = new long[pRSet.getInt(3)];
               mNum = pRSet.getInt(3);
               // hard restriction unless the strand is only a partial path
               int type = 7;

               if(id != tID)
               {
                  returnArray.add(tData);
                  tData = new ElocationTurnRestrictionData(id);
                  tID = id;
               }
                             
               condStmt.setLong(1,turnID);
               rset = condStmt.executeQuery();
               if(rset.next())
               {
                  flags = rset.getShort(1);
               }
                  
               maxSeqStmt.setLong(1,turnID);
               rset = maxSeqStmt.executeQuery();

               if(!rset.next())
               {
                  throw new Exception("Restricted turn generation: missing max sequence number");
               }

               //set restriction type to soft..
               if(mNum < rset.getInt(1))
               {
                  // For example, with max_seq_num 4 a row with seq_num 2 gets type 0, while a row
                  // with seq_num 4 keeps type 7.
                  type = 0;
               }

               fullPathStmt.setLong(1, turnID);
               fullPathStmt.setInt(2, mNum);
               rset = fullPathStmt.executeQuery();
                                                                                                       
               // Rows come in descending seq_num, so paths[0] holds the link just before this
               // row's link.
               for(int cc = 0; cc < mNum; cc++)
               {
                  if(!rset.next())
                  {
                     throw new Exception("Restricted turn generation: corrupt sub-path");
                  }
                  paths[cc] = rset.getLong(1);
               }
                                               
               tData.addRestriction(flags, (short) type, paths);
            }while(pRSet.next());
         
            returnArray.add(tData);
         
           } catch(Exception e) {
             logErrorMessage(e);
             e.printStackTrace();
           } finally {
              RouterUtility.closeResultSet(rset);
              RouterUtility.closeResultSet(pRSet);
              RouterUtility.closeStatement(condStmt);
              RouterUtility.closeStatement(maxSeqStmt);
              RouterUtility.closeStatement(fullPathStmt);
              RouterUtility.closeStatement(partitionStmt);
           }
           return returnArray;
    }

    /**
     * Logs the turn restriction blobs of router_turn_restriction_data, read in the layout
     * buildTurnRestrictionUserData writes. It decodes the applies-to mask into vehicle names and
     * wraps long paths and name lists. Restrictions whose type short is 0 are logged as soft only
     * when hard is set; otherwise they are read and left out. An edge with nothing logged is
     * omitted.
     */
    public static void dumpTurnRestrictionData(String logFileS, int partID, int endPartID, boolean hard)
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String str_select =  "SELECT partition_id, num_edges, turn_restriction_data FROM router_turn_restriction_data WHERE partition_id = ?";
        try {

              conn = DriverManager.getConnection("jdbc:default:connection:");
              pstmt = conn.prepareStatement(str_select);
              
              logFile = new FileWriter(logFileS, true);

              if (!tableExists(conn, "router_turn_restriction_data")) {
                    logErrorMessage("Turn restriction user data table not found");                    
              }

              for(int partitionID=partID; partitionID <=endPartID; partitionID++)
              {
                 pstmt.setInt(1, partitionID);
                 rset = pstmt.executeQuery();

                 if (rset.next()) 
                 {
                    Blob dbBlob = rset.getBlob(3);
                    int blobLength = (int)dbBlob.length();
                       
                    logMessage("Starting turn restriction dump for partition " + partitionID + ", blob length " + blobLength + " bytes", true);
                              
                    InputStream in = dbBlob.getBinaryStream();
                    DataInputStream dis = new DataInputStream (in);
                    StringBuffer strBuf;
                    StringBuffer tempStrBuf;
                    StringBuffer pathBuf;
                              
                    if (partitionID == 0) { // data version
                       int len = dis.readInt();
                       StringBuffer sBuf = new StringBuffer("");
                       for(int i = 0; i < len; i++) {
                          sBuf.append(dis.readChar());
                       }
                       logMessage("  Data version: " + sBuf.toString(), false);
                    }
    
                    int pID = dis.readInt();
                    int nTC = dis.readInt();
    
                    if (pID != partitionID) {
                       logErrorMessage("Partition id mismatch, expected " + partitionID + ", found " + pID + ")");
                    }
                          
                    if (nTC != rset.getInt(2)) {
                       logErrorMessage("Restricted edge count mismatch, expected " + rset.getInt(2) + " found " + nTC);
                    }
                    long eID;
                    int rCount, pathLen, cc, nr;
                    short ts, caID;
                        
                    logMessage("  Partition " + pID + " has " + nTC + " edges with turn restrictions", false);
                                     
                    for(int nTCI=0; nTCI < nTC; nTCI++)
                    {
                       eID = dis.readLong(); //edgeID in question 
                       rCount = dis.readInt(); //restriction count for eID
                       strBuf = new StringBuffer("");
                       nr = 0;
                                    
                       strBuf.append("    edge id " + eID + " has " + rCount + " turn restrictions");
                                             
                       for(int i=0; i < rCount; i++) {
                          ts = dis.readShort();
                          // The int between the two shorts is read and discarded; the writer
                          // always stores 0 there.
                          dis.readInt();
                          caID = dis.readShort();
                          pathLen = dis.readInt(); //sub path length                            
                          String type = "Hard";
                          tempStrBuf = new StringBuffer("\n      AppliesTo(" + caID + "): ");
                          // The first link is read here, so every record must have a path length
                          // of at least 1; the loop reads the rest.
                          pathBuf = new StringBuffer("\n      Subpath(" + pathLen + "): " + dis.readLong());
                                                      
                          for(int j = 1; j < pathLen; j++) {
                             pathBuf.append(", ");
                             // After every third link, a line break is added and the next line is
                             // indented by cc+1 spaces, where cc is one past the colon's index in
                             // the buffer. A 7-link path, for example, breaks before its 4th and
                             // 7th links.
                             if(j%3 == 0) {
                                cc = pathBuf.indexOf(":") + 1;
                                pathBuf.append("\n");
                                for(int p = 0; p <= cc; p++) {
                                   pathBuf.append(" ");
                                }
                             }
                             pathBuf.append(dis.readLong());
                          }

                          // The whole record, path included, has already been read, so skipping a
                          // soft restriction here keeps the stream aligned.
                          if (ts == 0) {
                             if (!hard) {
                                continue;
                             }
                             type = "Soft";
                          }

                          // decode the applies-to bit mask
                          cc = 1;
                          // The mask is decoded from the highest bit, 0x200, downward, subtracting
                          // each bit once it is named; the value 0x3ff prints as All Vehicles and
                          // ends the loop. cc is one more than the number of names so far, so a
                          // comma precedes every name except the first. For example, 0x201 prints
                          // as Trucks, Automobiles.
                          while (caID > 0) {
                             if (caID == 0x3ff) {
                                caID = 0;
                                tempStrBuf.append("All Vehicles");
                                continue;
                             }
                             // Trucks is the highest bit, so it is always the first name and needs
                             // no comma.
                             if (caID >= 0x200) { 
                                cc++;
                                caID -= 0x200;
                                tempStrBuf.append("Trucks");
                             } else if (caID >= 0x100) {
                                if (cc++ > 1) {
                                   tempStrBuf.append(", ");
                                }
                                caID -= 0x100;
                                tempStrBuf.append("Through Traffic");
                             } else if (caID >= 0x80) {
                                if (cc++ > 1) {
                                   tempStrBuf.append(", ");
                                }
                                caID -= 0x80;
                                tempStrBuf.append("Taxies");
                             } else if (caID >= 0x40) {
                                if (cc++ > 1) {
                                   tempStrBuf.append(", ");
                                }
                                caID -= 0x40;
                                tempStrBuf.append("Pedestrians");
                             } else if (caID >= 0x20) {
                                if (cc++ > 1) {
                                   tempStrBuf.append(", ");
                                }
                                caID -= 0x20;
                                tempStrBuf.append("Motorcycles");
                             } else if (caID >= 0x10) {
                                if (cc++ > 1) {
                                   tempStrBuf.append(", ");
                                }
                                caID -= 0x10;
                                tempStrBuf.append("Emergency Vehicles");
                             } else if (caID >= 0x08) {
                                if (cc++ > 1) {
                                   tempStrBuf.append(", ");
                                }
                                caID -= 0x08;
                                tempStrBuf.append("Delivery Vehicles");
                             } else if (caID >= 0x04) {
                                if (cc++ > 1) {
                                   tempStrBuf.append(", ");
                                }
                                caID -= 0x04;
                                tempStrBuf.append("Carpools");
                             } else if (caID >= 0x02) {
                                if (cc++ > 1) {
                                   tempStrBuf.append(", ");
                                }
                                caID -= 0x02;
                                tempStrBuf.append("Buses");
                             } else if (caID >= 0x01) {
                                if (cc++ > 1) {
                                   tempStrBuf.append(", ");
                                }
                                caID -= 0x01;
                                tempStrBuf.append("Automobiles");
                             } else {
                                logErrorMessage("Error procsessing appiesTo(" + caID + ")");
                             }
                             // After four names cc reaches 5, and if bits remain the list wraps: a
                             // comma and a line break are added and cc resets to 1, so the next
                             // name gets no second comma.
                             if (caID > 0 && (cc%5) == 0) { 
                                int idx = tempStrBuf.indexOf(":");
                                cc = 1;
                                tempStrBuf.append(",\n");
                                for(int p = 0; p <= idx; p++) {
                                   tempStrBuf.append(" ");
                                }
                             }
                          }
                          if (nr++ > 0) {
                             strBuf.append("\n      -------"); 
                          }
                          strBuf.append("\n      Restriction Type/Attributes: " + type + "/None");
                          strBuf.append(tempStrBuf.toString() + pathBuf.toString());
                                                      
                       } // end for #turn restrictions
                       // An edge is logged only when at least one restriction passed the soft
                       // filter.
                       if (nr > 0) {
                          logMessage(strBuf.toString() + "\n    *******************************", false);
                       } 
                    }    
                 }       
              }         
         } catch (Exception e) {
           logErrorMessage(e);
        } finally   {
           RouterUtility.closeResultSet(rset);
           RouterUtility.closeStatement( pstmt );
           RouterUtility.closeConnection( conn );
           try {
             logFile.close();
           } catch (Exception e) {};
        }
    }
}
