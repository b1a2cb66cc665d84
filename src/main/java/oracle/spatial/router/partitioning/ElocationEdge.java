/*
 * Holds one edge as it goes into a partition BLOB: ids of the edge and its two end nodes, the
 * partition ids of those nodes, and its length, speed limit, functional class and turn restriction
 * list. All values are set once in the constructor and only read through getters, with no setters.
 */
package oracle.spatial.router.partitioning;

/**
 * The eLocation edge holder class: one edge as written into a partition BLOB.
 */
class ElocationEdge
{
  private long p_edgeID;
  private long p_startNodeID;
  private long p_endNodeID;
  private int p_startNodePID;
  private int p_endNodePID;
  private float p_length;
  private short p_speedLimit;
  private short p_funcClass;
  /**
   * The array is stored as passed, not copied, so later changes the caller makes to it show
   * through getTurnRestrictions.
   */
  private long[] p_turnRestrictions;

  public ElocationEdge(long edgeID, long startNodeID, long endNodeID, int startNodePID,
                       int endNodePID, float length, short speedLimit, short funcClass,
                       long[] turnRestrictions)
  {
    p_edgeID = edgeID;
    p_startNodeID = startNodeID;
    p_endNodeID = endNodeID;
    p_startNodePID = startNodePID;
    p_endNodePID = endNodePID;
    p_length = length;
    p_speedLimit = speedLimit;
    p_funcClass = funcClass;
    p_turnRestrictions = turnRestrictions;
  }

  public long getEdgeID() { return p_edgeID; }
  public long getStartNodeID() { return p_startNodeID; }
  public long getEndNodeID() { return p_endNodeID; }
  public int getStartNodePID() { return p_startNodePID; }
  public int getEndNodePID() { return p_endNodePID; }
  public float getLength() { return p_length; }
  public short getSpeedLimit() { return p_speedLimit; }
  public short getFuncClass() { return p_funcClass; }

  /** Ids of the edges a turn onto is prohibited from this edge, or null. */
  public long[] getTurnRestrictions() { return p_turnRestrictions; }
}
