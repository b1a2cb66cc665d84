package oracle.spatial.router.partitioning;

import java.util.Vector;

/**
 * The eLocation trucking data holder class: the truck restrictions
 * (main type, sub type, value) of one edge.
 */
class ElocationTruckData
{
  private long td_edgeID;
  private Vector td_restrictions = new Vector();

  public ElocationTruckData(long edgeID)
  {
    td_edgeID = edgeID;
  }

  public void addRestriction(int mainType, int subType, float value)
  {
    // Stored as boxed Integer, Integer, Float in this order. The getters cast by position and
    // type, so both sides must change together.
    td_restrictions.add(new Object[] {mainType, subType, value});
  }

  public long getEdgeID() { return td_edgeID; }
  public int getRestrictionCount() { return td_restrictions.size(); }
  public int getMainType(int idx) { return (Integer) ((Object[]) td_restrictions.get(idx))[0]; }
  public int getSubType(int idx) { return (Integer) ((Object[]) td_restrictions.get(idx))[1]; }
  public float getValue(int idx) { return (Float) ((Object[]) td_restrictions.get(idx))[2]; }
}
