package oracle.spatial.router.partitioning;

/**
 * The eLocation node holder class: one node as written into a partition BLOB.
 */
class ElocationNode
{
  private long p_nodeID;
  private int p_partitionID;
  private float p_x;
  private float p_y;
  private long[] p_outEdges;
  private long[] p_inEdges;
  /**
   * True for ids in super_node_ids. Every node written to partition 0 has it set.
   */
  private boolean p_highwayNode;

  /**
   * partitionID is the node's own partition. In partition 0 it records the partition the node came
   * from.
   */
  public ElocationNode(long nodeID, int partitionID, float x, float y, long[] outEdges,
                       long[] inEdges, boolean highwayNode)
  {
    p_nodeID = nodeID;
    p_partitionID = partitionID;
    p_x = x;
    p_y = y;
    p_outEdges = outEdges;
    p_inEdges = inEdges;
    p_highwayNode = highwayNode;
  }

  public long getNodeID() { return p_nodeID; }
  public int getPartitionID() { return p_partitionID; }
  public float getX() { return p_x; }
  public float getY() { return p_y; }

  /** Outgoing edge ids, or null. */
  public long[] getOutEdges() { return p_outEdges; }

  /** Incoming edge ids, or null. */
  public long[] getInEdges() { return p_inEdges; }

  public boolean isHighwayNode() { return p_highwayNode; }
}
