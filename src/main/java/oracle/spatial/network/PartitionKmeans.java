/*
 * Splits a spatial network's nodes into a fixed number of partitions using k-means on node point
 * coordinates, with a cap on cluster size, and writes each node's partition into the node table's
 * partition_id column. The constructor checks its inputs and loads the network metadata.
 * partitionNetwork then samples starting centers and runs assignClusters repeatedly against two
 * scratch tables, taking turns. It copies the last assignment that lowered the distance sum back
 * to the nodes and records the partition count in the network metadata. getExternalCost can
 * afterwards measure the links that cross partitions. All methods share the one connection, whose
 * auto-commit is switched off while partitioning.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

class PartitionKmeans
{  

  // Provided by the caller
  private int p_numPartition;
  private Connection p_connection;
  private String p_networkName;
  /**
   * Upper bound on assignClusters passes; partitionNetwork may stop sooner once the distance sum
   * stops falling.
   */
  private int p_maxNumIteration;

  // Read or Derived from above
  private NetworkMetadata p_metadata;

  // Internal
  private static int p_batchNum = 50;
  /**
   * When true, partitionNetwork and assignClusters print SQL, timings and progress dots, and
   * partitionNetwork creates its timer.
   */
  private static boolean p_debug =  false;

  /**
   * Checks run in order, so the metadata is read before the iteration count is validated. Networks
   * without SDO geometry are rejected because clustering reads sdo_point coordinates.
   */
  public PartitionKmeans(Connection conn, String networkName, 
                         int numPartition, int maxNumIteration)
    throws SQLException, NetworkDataException
  {
    p_connection = conn;
    if (null == p_connection)
    {
      throw new NetworkDataException("connection is NULL");
    }

    // check the network name 
    p_networkName = networkName;
    if (null == p_networkName)
    {
      throw new NetworkDataException("Network Name is NULL");
    } 

    p_numPartition = numPartition;
    if (p_numPartition <= 0)
    {
      throw new NetworkDataException("Invalid Partition Number");
    }

    p_metadata = NetworkManager.readNetworkMetadata(conn, networkName);
    if (!p_metadata.isSDOGeometry())
    {
      throw new NetworkDataException("Can not partition " + 
                                      "non-spatial Network" + 
                                      "with K-Means Method");
    }

    p_maxNumIteration = maxNumIteration;
    if (p_maxNumIteration <= 0)
    {
      throw new NetworkDataException("Invalid Iteration Number");
    }
  }

  /**
   * Returns 0 unless at least one node has a partition id. With isSum true it adds the cost column
   * of the crossing links; otherwise it counts them.
   */
  public double getExternalCost(boolean isSum) 
    throws SQLException
  {
    double externalCost = 0;

    // now we need to compute the LINK information
    // find out the cost column
    String linkCost = p_metadata.getLinkCostColumn();
   
    // link table name
    String linkTName = 
      p_metadata.getLinkGeomMetadata().getTableName(true);

   String nodeTName = 
     p_metadata.getNodeGeomMetadata().getTableName(true);

    Statement stmt      = null;
    ResultSet rset      = null;
    ResultSet rsetCount = null;

    try
    {
      stmt = p_connection.createStatement();

      
      // COUNT(DISTINCT) skips NULLs, so a node table that was never partitioned counts 0 and the
      // link query is not run.
      stmt.execute("SELECT COUNT(DISTINCT partition_id) "+ 
                   "  FROM " + nodeTName);
      rsetCount = stmt.getResultSet();
      if (rsetCount.next() && rsetCount.getInt(1)>0)
      {
          if (isSum)
          {
            // Each link is joined to its two end nodes in either direction. The strict < means a
            // link between different partitions matches exactly one branch, and a same-partition
            // link matches none, so each crossing link counts once. For example, a link from
            // partition 2 to partition 1 matches only the second branch.
            String query = "SELECT  SUM(l." + linkCost + 
                           ")"+ 
                           "  FROM " + linkTName + " l, " + 
                           nodeTName  + " a, " +
                           nodeTName + " b " + 
                           " WHERE (a.node_id = l.start_node_id AND          b.node_id = l.end_node_id AND          a.partition_id < b.partition_id ) OR         (a.node_id = l.end_node_id AND          b.node_id = l.start_node_id AND          a.partition_id < b.partition_id) ";
     
            stmt.execute(query);
          }
          else
          {
            String query = "SELECT  count(*)"+ 
                           "  FROM " + linkTName+" l, " + 
                                  nodeTName+" a, " + nodeTName + " b "+ 
                           " WHERE (a.node_id = l.start_node_id AND          b.node_id = l.end_node_id AND          a.partition_id < b.partition_id ) OR         (a.node_id = l.end_node_id AND          b.node_id = l.start_node_id AND          a.partition_id < b.partition_id) ";
    
            stmt.execute(query);
          }
    
    
          rset = stmt.getResultSet();
          if (rset.next())
          {
            // SUM over no matching links is SQL NULL, which getDouble reads as 0.
            externalCost = rset.getDouble(1);
          }
      }// non empty
    }
    finally
    {
      // Errors while closing are swallowed so they cannot hide an exception from the query itself.
      try
      {
        if (null != rset)
        {
          rset.close();
          rset = null;
        }
        
        if (null!=rsetCount)
        {
          rsetCount.close();
          rsetCount = null;
        }

        if (null != stmt)
        {
          stmt.close();
          stmt = null;
        }
      }
      catch (SQLException sqlex)
      {
        // bitbucket
      }
    }    
    return externalCost;
  }

  /**
   * Counts every row of the node table. partitionNetwork uses this as n for the sample rate and
   * the per-cluster cap.
   */
  private int getNumNodes() throws SQLException
  {   
    String tableName = p_metadata.getNodeGeomMetadata().getTableName(true);

    int numNodes = 0;
    Statement stmt = null;
    ResultSet rset = null;
    
    try
    {
      stmt = p_connection.createStatement();
      
      String queryStr ="SELECT count(*) "+
                       "  FROM " +
                       tableName;

      stmt.execute(queryStr);
      rset = stmt.getResultSet();
      if (rset.next())
      {
        numNodes = rset.getInt(1);
      }

    }
    finally
    {
      try{
        if (null != rset)
        {
          rset.close();
          rset = null;
        }
        if (null != stmt)
        {
          stmt.close();
          stmt = null;
        }
      }
      catch (SQLException sqlex)
      {}
    }
    return numNodes;
  }

  // returns a table name not yet in use, built from the prefix and a random number
  private String getRandTabName(String prefix) throws SQLException
  {
    String retTName;
    
    Random rand = new Random();
 
    int count = 0;
    Statement stmt = null;
    ResultSet rset = null;
    
    try
    {
      stmt = p_connection.createStatement();
 
      // Each try uses the absolute value of a random int as a suffix and looks it up in the tab
      // catalog view. The loop repeats until no table of that name exists. The name is only
      // checked, not reserved.
      do
      {
        int randInt = rand.nextInt();
        int randNum;
        if (randInt>0) randNum = randInt;
        else randNum = -randInt;
        
        retTName = new String(prefix.concat(Integer.toString(randNum)) );

        stmt.execute("SELECT count(*)"+ 
                     " FROM tab "+
                     " WHERE tname = '" + retTName + "'"
                     );

        rset = stmt.getResultSet();
        if (rset.next())
        {
          count = rset.getInt(1);
        }
      
      } while (count != 0);
     }
    finally
    {
      try
      {
        if (null != stmt)
        {
          stmt.close();
          stmt=null;
        }

        if (null != rset)
        {
          rset.close();
          rset=null;
        }
      }
      catch(SQLException sqlex)
      {
      }
    }
 
    return retTName;
  }

  /**
   * Squared Euclidean distance with no square root. The nearest center is the same either way, but
   * the sums built from this value are sums of squares.
   */
  private double calNodesDistance(double x1,double y1, double x2,double y2)
  {
    return ( (x1-x2)*(x1-x2)+(y1-y2)*(y1-y2) );
  }

  public void partitionNetwork()
    throws NetworkDataException, SQLException
  { 
    NDMTimer timer = null;
    // Centers use indices 1..p_numPartition, matching the partition ids written to the tables;
    // index 0 is unused.
    double [] clusterPointX = new double[p_numPartition + 1];
    double [] clusterPointY = new double[p_numPartition + 1];

    if (p_debug)
    {
      timer = new NDMTimer();
    }

    int numOfNodes = getNumNodes();

    // Must run before the loop. Any center the sample could not fill stays at 0.0.
    randomInitCluster(clusterPointX, clusterPointY, numOfNodes);
    if (p_debug)
    {
      System.out.println("randomInitCluster Time " + 
                         timer.deltaDuration());
    }    
 
    String nodeTName = 
        p_metadata.getNodeGeomMetadata().getTableName(true);
 
    String [] tableNames = new String [2];
    tableNames[0] = getRandTabName(nodeTName);
    tableNames[1] = getRandTabName(nodeTName);
 
    // Created outside the try so the catch block can still use it to drop the scratch tables.
    Statement stmt = p_connection.createStatement();  
    try
    {
    stmt.execute("CREATE TABLE " 
                 + tableNames[0] 
                 + " (node_id NUMBER, "+
                   "partition_id  NUMBER) NOLOGGING");
    stmt.execute("CREATE TABLE " 
                 + tableNames[1] 
                 + " (node_id NUMBER, "+
                   "partition_id  NUMBER) NOLOGGING");

    if (p_debug)
    {
      System.out.println("CREATE TABLE " 
                 + tableNames[0] 
                 + " (node_id NUMBER, "+
                   "partition_id NUMBER) NOLOGGING");
      System.out.println("CREATE TABLE " 
                 + tableNames[1] 
                 + " (node_id NUMBER, "+
                   "partition_id NUMBER) NOLOGGING");
    }

      // switch to NON-AUTOCOMMIT Mode
      p_connection.setAutoCommit(false);

      // commit pending changes before the iterations
      p_connection.commit();  

      // Pass i writes tableNames[i%2], so passes alternate tables and the previous pass's
      // assignment survives in the other one.
      int i = 0;
      boolean stopped = false;
      double preValue = Double.MAX_VALUE, curValue;
      while (i<p_maxNumIteration)
      {
        i++;
        // The per-cluster cap is floor(n/k)+1, so k caps always exceed n and every node finds
        // room. For example, 1000 nodes and 3 partitions give a cap of 334, a total capacity of
        // 1002.
        curValue = assignClusters(clusterPointX,clusterPointY, tableNames[i%2],
                                  numOfNodes/p_numPartition+1);
        
        if (p_debug)
        {
          System.out.println(i + "  assignClusters Time " + 
                             timer.deltaDuration());
  
          System.out.println("\t the current distance sum is " + curValue);
          System.out.println("\t External cost is " + getExternalCost(false));
        }
        
        // stop once the distance sum no longer decreases
        if (!(preValue > curValue))
        {  stopped = true;
           break;
        }
        preValue = curValue;
      }
 
      int iterationNum;
      // If pass i did not improve, the table from pass i-1 is kept. For example, stopping at i=4
      // gives 3, which selects tableNames[1], written by pass 3. With no early stop and 5 passes,
      // 5 also selects tableNames[1], written by pass 5.
      if (stopped) iterationNum = i-1;
      else iterationNum = p_maxNumIteration;
    
      String sourceTableName = new String();
      if ((iterationNum)%2 == 0)
      {
        sourceTableName = tableNames[0];
      }
      else 
      {
        sourceTableName = tableNames[1];
      }
 
      // create index on sourceTableName
      String indexName = sourceTableName+"_idx";
      // The index on node_id serves the per-row correlated subquery in the UPDATE below.
      String str = "CREATE index " + indexName + " on "+ sourceTableName + 
            "(node_id)";  
      stmt.execute(str);
      
      // updt Nodes table
      str = "UPDATE " + nodeTName +" a  "+ 
                  "SET a.partition_id = (SELECT b.partition_id                           FROM " + sourceTableName + " b                          WHERE a.node_id = b.node_id)"; 
      // Every node row is updated; a node with no row in the source table gets a NULL
      // partition_id.
      stmt.execute(str);

      str = "DROP INDEX " + indexName; 
      stmt.execute(str);
      
      str = "DROP TABLE " + tableNames[0];
      stmt.execute(str);
      str = "DROP TABLE " + tableNames[1];
      stmt.execute(str);
      
      // Throws unless exactly one metadata row changed, which sends control to the catch block
      // below.
      updtMetadata();
      p_connection.commit();
      
      p_connection.setAutoCommit(true);
    }  
    catch (Exception e)
    {
      // undo the partial update, restore auto-commit, drop the work tables
      try
      {
        p_connection.rollback();
        p_connection.setAutoCommit(true);
      }
      catch (SQLException sqlex)
      {
        // bitbucket
      }
      // Both drops are attempted and failures ignored, since either table may not have been
      // created.
      for (int t=0; t<2; t++)
      {
        try
        {
          stmt.execute("DROP TABLE " + tableNames[t]);
        }
        catch (SQLException sqlex)
        {
          // not created
        }
      }
      // Rethrows the original exception after cleanup.
      throw e;
    }
    finally
    {
      try
      {
        if (null != stmt)
        {
          stmt.close();
          stmt = null;
        }
      }
      catch (SQLException sqlex)
      {
        // bitbucket
      }
    }
  }

  /**
   * Assigns every node to the nearest center that still has room, streams the assignments into
   * tableName in batches, then moves each center to the mean of its nodes. The center arrays are
   * updated in place for the next pass. Returns the sum of squared distances measured against the
   * centers as they were at entry.
   */
  private double assignClusters(double [] clusterPointX, 
                              double [] clusterPointY, 
                              String tableName,
                              int tagetClusterSize) 
    throws NetworkDataException, SQLException
  {
    String nodeTName = 
    p_metadata.getNodeGeomMetadata().getTableName(true);
    String gCol = p_metadata.getNodeGeomMetadata().getColumnName();
    Statement stmt = null;
    Statement stmt1 = null;
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    int i;    
 
    String selectStr = "SELECT n.node_id, n." + 
                       gCol + 
                       ".sdo_point.x ," +  "n." +
                       gCol + 
                       ".sdo_point.y "+ 
                  " FROM " + nodeTName + " n";
 
    double sumDistance = 0.0;
    double [] sumClusterX  = new double [p_numPartition + 1];
    double [] sumClusterY  = new double [p_numPartition + 1];
    int [] numEachCluster  = new int    [p_numPartition + 1];
 
    if (p_debug)
    {
      System.out.println(selectStr);
    }    
 
    for (i=1; i<=p_numPartition; i++)
    {
      sumClusterX[i]   = 0.0;
      sumClusterY[i]   = 0.0;
      numEachCluster[i] = 0;
    } 
 
    try
    {
      stmt1 = p_connection.createStatement();
      // Clears the rows this table received two passes earlier.
      stmt1.execute("TRUNCATE TABLE " + tableName); 

      String insertStr = "INSERT /*+append */ INTO " + tableName 
                         +"(node_id, partition_id) " +
                         "VALUES(?,?)";
 
      pstmt = p_connection.prepareStatement(insertStr);
      stmt = p_connection.createStatement();  
      stmt.executeQuery(selectStr);
      rset = stmt.getResultSet();
 
      double curX = 0.0, curY = 0.0;
      double curDistance = 0.0, minDistance = 0.0;
        int minClusterID = 0;
 
      int curNodeID = 0;
      int count = 0;
      while (rset.next())
      {  
        count++;
      
        if (p_debug)
        {
          if (count%1000==0)
          {
            System.out.print("."+count);
          }
          if (count%1000==0)
          {
            System.out.println();
          }
        }

        curNodeID    = rset.getInt(1);
        curX         = rset.getDouble(2);
        curY         = rset.getDouble(3);
        minDistance  = Double.MAX_VALUE;
 
        // The assignment is greedy in result-set order: nodes read earlier get first choice, and
        // clusters at the cap are skipped, so the result depends on row order.
        for (i=1; i<=p_numPartition; i++)
        {
          if (numEachCluster[i]<tagetClusterSize)
          {
            curDistance = 
              calNodesDistance(curX, curY, clusterPointX[i], clusterPointY[i]);
            if (curDistance < minDistance)
            {
              minDistance  = curDistance;
              minClusterID = i;                      
            }
          }
        }
 
        // This sum is the value partitionNetwork compares between passes to decide when to stop.
        sumDistance += minDistance;
        sumClusterX[minClusterID] += curX;
        sumClusterY[minClusterID] += curY;
        numEachCluster[minClusterID]++;
 
        updtPartitionId(curNodeID, minClusterID,pstmt);
        // Every p_batchNum rows (50) the pending inserts are executed and committed; the flush
        // after the loop sends the remainder.
        if (count % p_batchNum == 0)
        {
          updtBatch(pstmt);
        }
      } // end while

      // flush the remaining batch
      updtBatch(pstmt);
      
      // compute the new cluster centers
      for (int m=1; m<=p_numPartition; m++)
      {
        // An empty cluster would make the mean a division by zero. Throwing instead lets
        // partitionNetwork roll back and drop its tables.
        if (numEachCluster[m] <= 0)
        {
          throw new NetworkDataException("A cluster should not be empty");
        }      
        // The new center is the mean of its members' coordinates.
        clusterPointX[m] = sumClusterX[m]/numEachCluster[m];
        clusterPointY[m] = sumClusterY[m]/numEachCluster[m];
      }
    }
    finally
    {
      try
      {
        if (null != rset)
        {
          rset.close();
          rset = null;
        }

        if (null!=stmt)
        {
          stmt.close();
          stmt = null;
        }
        if (null!=stmt1)
        {
          stmt1.close();
          stmt1 = null;
        }
        if (null!=pstmt)
        {
          pstmt.close();
          pstmt = null;
        }
      }
      catch (SQLException sqlex)
      {
        // bitbucket
      }
    }
    return sumDistance;
  }
  
  /**
   * Seeds centers 1..p_numPartition with the coordinates of the first rows of a random SAMPLE of
   * the node table.
   */
  private void randomInitCluster( double [] clusterPointX, 
                                  double [] clusterPointY,
                                  int nodeCount) 
    throws SQLException
  {
    // Targets about three times as many sampled rows as partitions. For example, 10 partitions
    // over 10000 nodes gives 10/10000*300 = 0.3 percent, about 30 rows.
    double sampleRate = p_numPartition/(double)nodeCount*300;
    // SAMPLE needs a percentage below 100. A node count of 0 gives infinity here, which this line
    // also caps to 99.
    if (sampleRate>=100) sampleRate = 99;
    
    String nodeTName = 
      p_metadata.getNodeGeomMetadata().getTableName(true);

    String gCol = p_metadata.getNodeGeomMetadata().getColumnName();

    ResultSet rset = null;
    Statement stmt = null;
    // randomly initiate clusters
    String query = "SELECT "+
                   "n."+ gCol +".sdo_point.x ," + // X
                   "  n."+ gCol +".sdo_point.y " + // Y
                    " FROM " +
                   nodeTName + " "+ // Nodes
                   " SAMPLE (" +    // Sampler
                   sampleRate +
                   ") n";
    try
    {
      stmt = p_connection.createStatement();
 
      stmt.executeQuery(query);
      rset = stmt.getResultSet();
 
      double x = 0.0, y = 0.0;
 
      // If the sample returns fewer rows than partitions, the remaining centers keep their earlier
      // values.
      for (int i=1; i<=p_numPartition; i++)
      {  
        if (rset.next())
        {
          x = rset.getDouble(1);
          y = rset.getDouble(2);
          clusterPointX[i] = x;
          clusterPointY[i] = y; 
        }
      }
    }
    finally
    {
      try
      {
        if (null!=rset)
        {
          rset.close();
          rset=null;
        }
        if (null!=stmt)
        {
          stmt.close();
          stmt = null;
        }
      }
      catch(SQLException sqlex)
      {
        // bitbucket
      }
    }
  }

  /**
   * Sets NO_OF_PARTITIONS on the network metadata row whose node table matches this network's.
   */
  private void updtMetadata()
    throws NetworkDataException, SQLException
  {
    int updtCount = 0;

    String tName= 
      p_metadata.getNodeGeomMetadata().getTableName(true);
  
    PreparedStatement pstmt = null;
    String updtString = "UPDATE USER_SDO_NETWORK_METADATA "+
                        "   SET NO_OF_PARTITIONS = ? "+ 
                        "   WHERE NODE_TABLE_NAME = ? ";
    
    try
    {
      pstmt = p_connection.prepareStatement(updtString);
 
      pstmt.setInt(1, p_numPartition);
      pstmt.setString(2, tName);
      
      updtCount = pstmt.executeUpdate();
    }
    finally
    {
      try
      {
        if (null != pstmt)
        {
          pstmt.close();
          pstmt = null;
        }
      }
      catch (SQLException sqlex)
      {
      }
    }
 
    // Zero or several updated rows both count as failure.
    if (updtCount != 1)
    {
      throw 
        new NetworkDataException("Partition Metadata Update Failed");
    }
  }

  /**
   * Binds the node id and partition id to the two INSERT placeholders and queues the row; nothing
   * runs until updtBatch.
   */
  private void updtPartitionId(int nodeID, int pid, PreparedStatement pstmt)
      throws NetworkDataException, SQLException
  {
    pstmt.setInt(1,nodeID);
    pstmt.setInt(2,pid);
    pstmt.addBatch();
  }
  
  /**
   * Runs the queued inserts and commits, so scratch-table rows are committed batch by batch while
   * auto-commit is off.
   */
  private void updtBatch(PreparedStatement pstmt)
    throws SQLException
  {
    pstmt.executeBatch();
    p_connection.commit();
  }
    
}
