package oracle.spatial.router.partitioning;

/**
 * The eLocation timezone data holder class.
 */
class ElocationTimezoneData
{
/**
 * The edge id.
 */
  private long p_edgeID;

/**
 * The timezone id.
 */
  private short p_timeZoneID;


  /**
   * Both values are set only here and never change, as there are no setters.
   */
  public ElocationTimezoneData(long edgeID, short timeZoneID)
  {
    p_edgeID = edgeID;
    p_timeZoneID = timeZoneID;
  }

  public long getEdgeID() {
    return p_edgeID;
  }

  public short getTimeZoneID() {
    return p_timeZoneID;
  }


}
