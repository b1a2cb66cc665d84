package oracle.spatial.network.apps.traffic;

import oracle.spatial.network.lod.UserData;

/**
 * Traffic pattern user data of a link (get(0) returns itself). For each
 * pattern i (pattern index = day of week 1..7, Sunday = 1; or 1 weekend and
 * 4 weekday): its maximum speed and the number of its time entries; the
 * entries, pattern after pattern: time index (1-based interval of the day)
 * and speed offset (speed = maximum speed - offset, in the unit of the
 * traffic metadata).
 */
public class TemporalLinkUserDatav3 implements UserData {
  /**
   * Pattern index, max speed and length have one entry per pattern. Index and offset have one
   * entry per time entry, and their size is the sum of lengthArray. Example: pattern 1 with 3
   * entries and pattern 4 with 2 gives lengthArray {3, 2} and 5 offsets.
   */
  private byte[] patternIndexArray;
  private short[] maxSpeedArray;
  private short[] lengthArray;
  private short[] indexArray;
  private byte[] offsetArray;

  public TemporalLinkUserDatav3(byte[] patternIndexArray, short[] maxSpeedArray, short[] lengthArray,
                                short[] indexArray, byte[] offsetArray) {
    this.patternIndexArray = patternIndexArray;
    this.maxSpeedArray = maxSpeedArray;
    this.lengthArray = lengthArray;
    this.indexArray = indexArray;
    this.offsetArray = offsetArray;
  }

  public byte[] getPatternIndexArray() { return patternIndexArray; }
  public short[] getMaxSpeedArray() { return maxSpeedArray; }
  public short[] getLengthArray() { return lengthArray; }
  public short[] getIndexArray() { return indexArray; }
  public byte[] getOffsetArray() { return offsetArray; }

  /**
   * This holds a single item: any index returns this object, and set does nothing.
   */
  public Object get(int index) {
    return this;
  }

  public void set(int index, Object data) {
  }

  public int getNumberOfUserData() {
    return 1;
  }

  /**
   * The new object shares the same arrays as this one.
   */
  public Object clone() {
    return new TemporalLinkUserDatav3(patternIndexArray, maxSpeedArray, lengthArray, indexArray, offsetArray);
  }
}
