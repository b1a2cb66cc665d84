/*
 * Keeps a route's start instant together with the locale and the date, time and combined date-time
 * formatters used to read and print it. Each constructor sets up the formatters first. Then
 * setDateTime parses the date and time strings into a single Date, filling a missing part from the
 * current moment in the given time zone. setDateTime also moves the formatters onto the requested
 * zone, so they must exist before it runs. Parse and pattern failures surface as
 * RoutingEngineException.
 */
package oracle.spatial.router.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.router.server.RouteRequest;
import oracle.spatial.util.Logger;

/*
  Holds a date/time (java.util.Date) together with a Locale and three formatters:
   - dateFormat : just a date
   - dateTimeFormat : full date and time including the time zone
   - timeFormat : just a time
*/
public class RouterDateTime
{
  private static Logger log = Logger.getLogger(
    "oracle.spatial.router.util.RouteDateTime");   

  public static final String DEFAULT_DATE_FORMAT_STR = "dd-MMM-yyyy";
  public static final String DEFAULT_TIME_FORMAT_STR = "HH:mm";
  public static final String DEFAULT_DATE_TIME_FORMAT_STR = "dd-MMM-yyyy HH:mm z";
  /**
   * Initialised before any constructor body runs, so the default constructor sees the JVM default.
   */
  Locale locale = Locale.getDefault();
  SimpleDateFormat dateFormat;
  SimpleDateFormat dateTimeFormat;
  SimpleDateFormat timeFormat;
  Date            dateTime = null;

  /*
    Creates a RouterDateTime for the current date and time, using the default
    formats, locale and time zone.
  */
  public RouterDateTime()
  {
    TimeZone timezone = TimeZone.getDefault();
    dateFormat = this.createFormat( DEFAULT_DATE_FORMAT_STR, locale, timezone);
    timeFormat = this.createFormat( DEFAULT_TIME_FORMAT_STR, locale, timezone);
    dateTimeFormat = this.createFormat( DEFAULT_DATE_TIME_FORMAT_STR, locale, timezone);
    // Null date and time strings make setDateTime take both parts from the current moment.
    this.setDateTime( null, null, Locale.getDefault(), timezone);
    log.debug( RouterPrintUtility.buildRouterDateTimeString( this));
  }

  /*
    Creates a RouterDateTime from the start date/time and formats of a request.
  */
  public RouterDateTime( RouteRequest routerRequest, TimeZone timezone)
  {
    this( routerRequest.getStartDateStr(), routerRequest.getStartTimeStr(),
      routerRequest.dateFormat, routerRequest.timeFormat,
      routerRequest.dateTimeFormat, routerRequest.locale, timezone);
  }
  
  /*
    Creates a RouterDateTime from a date string plus a time string and
    the date and time format patterns.
  */
  public RouterDateTime( String startDateStr, String startTimeStr,
    String dateFormatStr, String timeFormatStr, Locale locale,
    TimeZone timezone)
  {
    dateFormat = this.createFormat( dateFormatStr, locale, timezone);
    timeFormat = this.createFormat(timeFormatStr, locale, timezone);
    // The combined pattern is date, space, time, space and the zone letter z, the same shape that
    // setDateTime parses with.
    dateTimeFormat = this.createFormat(
      dateFormatStr + " "+ timeFormatStr + " z", locale, timezone);
    this.setDateTime(startDateStr, startTimeStr, locale, timezone);
    log.debug( RouterPrintUtility.buildRouterDateTimeString( this));
  }

  /*
    Creates a RouterDateTime from a date string plus a time string and
    the given formatters.
  */
  public RouterDateTime( String startDateStr, String startTimeStr,
    SimpleDateFormat dateFormatPtn, SimpleDateFormat timeFormatPtn, 
    SimpleDateFormat dateTimeFormatPtn, Locale locale, TimeZone timezone)
  {
    // The caller's formatters are stored as given, not copied, so the time zone changes made by
    // setDateTime also reach the caller's objects.
    this.dateFormat =     dateFormatPtn;
    this.timeFormat =     timeFormatPtn;
    this.dateTimeFormat = dateTimeFormatPtn;
    this.setDateTime(startDateStr, startTimeStr, locale, timezone);    
    log.debug( RouterPrintUtility.buildRouterDateTimeString( this));
    
  }

  public Date        getDateTime() { return dateTime; }
  public Locale      getLocale() { return locale; }
  /**
   * Reads the zone from dateTimeFormat, which setDateTime keeps in line with the last zone passed
   * to it.
   */
  public TimeZone    getTimeZone() { return dateTimeFormat.getTimeZone(); }

  public SimpleDateFormat    getDateFormat() { return dateFormat; }
  public SimpleDateFormat    getDateTimeFormat() { return dateTimeFormat; }
  public SimpleDateFormat    getTimeFormat() { return timeFormat; }
  
  public void        setLocale() { locale = Locale.getDefault(); }
  public void        setLocale(Locale locale) { this.locale = locale; }
  public void        setLocale(String localeString)
  {
    // Builds a language-only Locale from the lower-cased string; the formatters keep the locale
    // they were built with.
    this.locale = new Locale( localeString.toLowerCase());
  }
  public void        setDateTime(Date dateTime) { this.dateTime = dateTime; }

  public void        setDateTime( String dateStr, String timeStr,
                                    Locale locale, TimeZone tz)
  {
    // now supplies the fallback date or time, while cal starts as a copy of it and takes in the
    // parsed parts.
    Calendar now = Calendar.getInstance( tz);
    Calendar cal = (Calendar) now.clone();
    boolean isDST = false;
    String title = "";
    this.locale = locale;
    if ( ! this.dateTimeFormat.getTimeZone().equals( tz))
    {
      this.dateTimeFormat.setTimeZone( tz);
    }
    if (dateStr != null)
    {
      if (!dateFormat.getTimeZone().equals( tz))
      {
        dateFormat.setTimeZone( tz);
      }
      try
      {
        cal.setTime(dateFormat.parse( dateStr));
      }
      catch (ParseException pe)
      {
        throw new RoutingEngineException("[RUE-0100: invalid date for "
          + "format " + dateStr + " ("+ dateFormat.toPattern() +")]");
      }
      title = dateStr + " ";
    }
    else
    {
      title = dateFormat.format( now.getTime()) + " ";
    }
    // DST is judged after the date parse and before the time parse. With a date string, when the
    // date pattern has no time fields, it is taken at that date's midnight in tz; without one, it
    // is taken at the current moment. The result picks the standard or daylight zone abbreviation.
    isDST = cal.getTimeZone().inDaylightTime(cal.getTime());
    if (timeStr != null)
    {
      if (!timeFormat.getTimeZone().equals( tz))
      {
        timeFormat.setTimeZone( tz);
      }
      try
      {
        // Parsing a time alone sets cal to that time on the formatter's base date; after this, cal
        // is used only for its zone.
        cal.setTime(timeFormat.parse( timeStr));
      }
      catch (ParseException pe)
      {
        throw new RoutingEngineException("[RUE-0101: invalid time for "
          + "format " + timeStr + " ("+ timeFormat.toPattern() + ")]");
      }
      title += timeStr;
    }
    else
    {
      title += timeFormat.format( now.getTime());
    }
    // The title now reads like "<date> 14:30 <zone>", where <zone> is tz's short standard or
    // daylight name. Parsing it with the combined pattern below resolves date and time into one
    // instant in tz.
    title +=  " " + cal.getTimeZone().getDisplayName(isDST, TimeZone.SHORT);

    // Built from the current patterns and the given locale, so text produced by dateFormat and
    // timeFormat parses back.
    SimpleDateFormat f = createFormat(
      dateFormat.toPattern() + " " + timeFormat.toPattern() + " z", locale, tz);
    try
    {
      this.dateTime = f.parse( title);
    }
    catch (ParseException pe)
    {
      throw new RoutingEngineException("[RUE-0103: invalid date/time for "
	    + "format " + title + " (" + dateFormat.toPattern() +" " +
                timeFormat.toPattern() + " z)]");
    }
  }
  /**
   * Turns an invalid pattern into a RoutingEngineException that names the pattern.
   */
  private SimpleDateFormat createFormat( String format, Locale l, TimeZone tz)
  {
    try
    {
      SimpleDateFormat result = new SimpleDateFormat( format, l);
      result.setTimeZone( tz);
      return result;
    }
    catch (IllegalArgumentException iae)
    {
      throw new RoutingEngineException( "[RUE-0104: illegal format string "
      + format + " ]");
    }
  }
}
