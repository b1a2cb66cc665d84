package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.UserData;

/**
 * Turn restriction (category 2) user data of a link: get(0) is the array of
 * its restrictions.
 */
public class TurnRestrictionUserData implements UserData {
  /**
   * The one entry this user data holds. It is replaced as a whole by set.
   */
  private TurnRestrictionData[] restrictions;

  public TurnRestrictionUserData(TurnRestrictionData[] restrictions) {
    this.restrictions = restrictions;
  }

  /**
   * The index is ignored. Every index returns the whole restriction array, which matches the
   * single entry reported by getNumberOfUserData.
   */
  public Object get(int index) {
    return restrictions;
  }

  public void set(int index, Object object) {
    restrictions = (TurnRestrictionData[]) object;
  }

  public int getNumberOfUserData() {
    return 1;
  }

  /**
   * The clone shares this object's array, so changes to the elements show in both.
   */
  public Object clone() {
    return new TurnRestrictionUserData(restrictions);
  }

  /**
   * One restriction, as the turn restriction BLOB holds it: its type (7 hard,
   * 0 soft), a reserved attribute, the vehicles it applies to (bit i set for
   * vehicle type i: 0 auto, 3 delivery, 9 trucks, 0x3FF all) and the sub-path
   * of links it restricts.
   */
  public static class TurnRestrictionData {
    private static final int SOFT_RESTRICTION = 0;

    private short type;
    private short appliesTo;
    private long[] subPath;

    /**
     * The attributes value is accepted but not stored.
     */
    public TurnRestrictionData(short type, int attributes, short appliesTo, long[] subPath) {
      this.type = type;
      this.appliesTo = appliesTo;
      this.subPath = subPath;
    }

    public int getType() { return type; }

    public long[] getSubPath() { return subPath; }

    /**
     * vehicleType is a bit position in appliesTo. For example, 9 tests 1 << 9 = 0x200.
     */
    public boolean getAppliesTo(short vehicleType) {
      return (appliesTo & (1 << vehicleType)) != 0;
    }

    /**
     * Any type other than 0, including the hard type 7, counts as not soft.
     */
    public boolean isSoftRestriction() { return type == SOFT_RESTRICTION; }
  }
}
