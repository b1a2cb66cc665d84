package oracle.spatial.router.partitioning;

import java.util.Vector;

/**
 * The eLocation turn restriction data holder class: the turn restrictions
 * of one edge, each with its vehicle mask, type (7 hard, 0 soft) and the
 * path of edges before it.
 */
class ElocationTurnRestrictionData
{
  private long tr_edgeID;
  private Vector tr_restrictions = new Vector();

  public ElocationTurnRestrictionData(long edgeID)
  {
    tr_edgeID = edgeID;
  }

  public void addRestriction(short appliesTo, short type, long[] path)
  {
    // Stored as Short, Short and the path array itself. getPath returns that same array, so
    // changes made to it show up in this holder.
    tr_restrictions.add(new Object[] {appliesTo, type, path});
  }

  public long getEdgeID() { return tr_edgeID; }
  public int getRestrictionCount() { return tr_restrictions.size(); }
  /**
   * idx must be below getRestrictionCount().
   */
  public short getAppliesTo(int idx) { return (Short) ((Object[]) tr_restrictions.get(idx))[0]; }
  public short getType(int idx) { return (Short) ((Object[]) tr_restrictions.get(idx))[1]; }
  public long[] getPath(int idx) { return (long[]) ((Object[]) tr_restrictions.get(idx))[2]; }
}
