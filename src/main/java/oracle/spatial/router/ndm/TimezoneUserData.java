/*
 * Wraps a short time zone id as a single user data item. get returns the object itself for any
 * index, and set ignores its input. The id is turned into a name by RouterTimeZone and then into a
 * java.util.TimeZone, which falls back to GMT for names it does not recognise.
 */
package oracle.spatial.router.ndm;

import java.util.TimeZone;

import oracle.spatial.network.lod.UserData;
import oracle.spatial.router.util.RouterTimeZone;

public class 
TimezoneUserData implements UserData
{
  private short timeZoneId;

  public
  TimezoneUserData(short timeZoneId)
  {
    this.timeZoneId = timeZoneId;
  }

  public Object 
  get(int index)
  {
    return this;
  }

  public void 
  set(int index, Object object)
  {
  }

  public int 
  getNumberOfUserData()
  {
    return 1;
  }

  public Object 
  clone()
  {
    return new TimezoneUserData(this.timeZoneId);
  }

  public short 
  getTimeZoneId()
  {
    return this.timeZoneId;
  }

  public String
  getTimeZoneName()
  {
    return RouterTimeZone.getTimeZoneName(this.getTimeZoneId());
  }

  public TimeZone
  getTimeZone()
  {
    return TimeZone.getTimeZone(this.getTimeZoneName());
  }
}
