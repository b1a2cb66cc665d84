/*
 * Formats router objects, chiefly RouterDateTime, as bordered, indented multi-line text for logs
 * and print streams. Date-time output goes through one static formatter built with the default
 * date-time pattern. Each builder clones that formatter before pointing it at a calendar in the
 * object's zone and locale. The shared number format can be replaced process-wide through
 * setNumberFormat.
 */
package oracle.spatial.router.util;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RouterPrintUtility
{
  private static final String BORDER = "****************";
  private static final String INDENT = "    ";
  private static final String NL     = "\n";
  private boolean printBorder = true;
  /**
   * Built with the JVM default locale, which fixes the month names; the zone comes from the
   * calendar set on each clone.
   */
  private static SimpleDateFormat 
    dateFormatter = new SimpleDateFormat( RouterDateTime.DEFAULT_DATE_TIME_FORMAT_STR);
  /**
   * Prints at most six decimals and drops trailing zeros, so 1.50 prints as 1.5.
   */
  private static NumberFormat formatter = new java.text.DecimalFormat("#.######");

  RouterPrintUtility(){}

  /**
   * Repeats the four-space indent: 2 gives eight spaces, and zero or a negative count gives an
   * empty string.
   */
  public static String getIndent(int numOfIndents)
  {
    StringBuffer sb = new StringBuffer("");
    for (int i = 0; i < numOfIndents; i++)
    {
      sb.append(RouterPrintUtility.INDENT);
    }
    return sb.toString();
  }
  public static NumberFormat getNumberformat() { return formatter; }
  public static void setNumberFormat(String pattern)
  {
    formatter = new java.text.DecimalFormat(pattern);
  }


  /*
   * Print object routines
   */
  public static void print(PrintStream os, String msg)
  {
    os.print(msg);
  }
  public static void printLine(PrintStream os, String msg)
  {
    os.print(msg + RouterPrintUtility.NL);
  }
  private static void printBorder(PrintStream os)
  {
    // The border already ends in a newline and printLine adds another, so a blank line follows it.
    RouterPrintUtility.printLine(os, RouterPrintUtility.BORDER+RouterPrintUtility.NL);
  }
  public static void print(PrintStream os, Calendar cal)
  {
    RouterPrintUtility.printLine(os, RouterPrintUtility.buildCalendarString("[Calendar] ", cal));
  }
  private static String buildCalendarString(String title, Calendar cal)
  {
    // Cloned so that setCalendar does not change the shared static formatter.
    SimpleDateFormat df = (SimpleDateFormat) dateFormatter.clone();
    df.setCalendar(cal);
    StringBuilder msg = new StringBuilder();
    msg.append(title+RouterPrintUtility.NL);
    msg.append(RouterPrintUtility.INDENT);
    msg.append(df.format(cal.getTime())+RouterPrintUtility.NL);
    msg.append(RouterPrintUtility.BORDER+RouterPrintUtility.NL);
    return msg.toString();
  }
  public static void print(PrintStream os, Date date, TimeZone timeZone, 
    Locale locale)
  {
    Calendar cal = Calendar.getInstance(timeZone, locale);
    cal.setTime(date);
    RouterPrintUtility.printLine(os, RouterPrintUtility.buildCalendarString("[Date] ", cal));
  }
  public static void print(PrintStream os, RouterDateTime routeDateTime)
  {
    Calendar cal = Calendar.getInstance(routeDateTime.getTimeZone(), 
      routeDateTime.getLocale());
    cal.setTime( routeDateTime.getDateTime());
    RouterPrintUtility.printLine(os, 
      RouterPrintUtility.buildRouterDateTimeString(routeDateTime));
  }
  public static String buildRouterDateTimeString( RouterDateTime dt)
  {
    // The calendar uses the object's zone and locale, so the clone formats dateTime in that zone.
    Calendar cal = Calendar.getInstance( dt.getTimeZone(), dt.getLocale());
    cal.setTime( dt.getDateTime());
    SimpleDateFormat df = (SimpleDateFormat) dateFormatter.clone();
    df.setCalendar( cal);

    StringBuilder msg = new StringBuilder();
    msg.append( "[RouterDateTime] " +RouterPrintUtility.NL);
    // Reads the package-private formatter fields directly and prints the three patterns as they
    // are.
    msg.append( "    dateFormat: " + dt.dateFormat.toPattern() + RouterPrintUtility.NL);
    msg.append(RouterPrintUtility.INDENT);
    msg.append( "dateTimeFormat: " + dt.dateTimeFormat.toPattern() + RouterPrintUtility.NL);
    msg.append(RouterPrintUtility.INDENT);
    msg.append( "timeFormat: " + dt.timeFormat.toPattern()+RouterPrintUtility.NL);
    msg.append(RouterPrintUtility.INDENT);        
    msg.append( "dateTime: " + df.format( cal.getTime()) + RouterPrintUtility.NL);
    msg.append(RouterPrintUtility.BORDER+RouterPrintUtility.NL);
    return msg.toString();
  }
}
