package oracle.spatial.router.ndm;

import java.util.Calendar;
import java.util.Date;

import oracle.spatial.network.apps.traffic.TemporalLinkUserDatav3;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.router.util.RouterDateTime;
import oracle.spatial.util.Logger;

/**
 * A link cost calculator that calculates the cost of a given
   link within a scenario of traffic pattern/speed combinations.
   The temporal user data, where such information is stored,
   must be an instance of the {@code oracle.spatial.network.apps.traffic.TemporalLinkUserDatav3}
   class. In order for this cost calculator to work a number of objects
   must be provided. These objects are the timezone user data,
   the user data category array and the temporal user data.
    <p>
    This cost calculator, before using the temporal user data objects,
    checks the day/time.
    <p>
    This cost calculator can also find out which edges are border edges
    that is the crossing of theses edges implies driving in another country.
    The border related attributes are the highway cost modifier,
    the border cost modifier and the link user data category for the border 
    user data.
 *
 * @see oracle.spatial.network.apps.traffic.TemporalLinkUserDatav3
 * @see oracle.spatial.network.lod.LODAnalysisInfo
 */
public class TrafficPatternsCostCalculator implements LinkCostCalculator
{
    private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.TrafficPatternsCostCalculator");
    private static final int HIGHWAY_LINK_LEVEL = 2;
    private static final int USER_DATA_CATEGORY_DEFAULT = 0;
    private static final int USER_DATA_INDEX_SPEED_LIMIT = 1;
    
    // User data categories, this section should be sync with user data category in
    // the partition data load configuration file.

    private static final int COUNTRY_BORDER_USER_DATA = 5;
    private static final int TIMEZONE_USER_DATA = 3;
    private static final int TEMPORAL_USER_DATA = 4;

    
    private Date startTime;
    private Calendar currentTime;
    private short timeZoneID = -1;
    /**
     * Seconds left in the current traffic interval; 60 unless numIntervals is 24, 96 or 288.
     */
    private int minimumInterval = 60;
    private int numIntervals = 1;
    private float conversionFactor = 1.0f;
    // Default user data categories used by this calculator.
    private int[] userDataCategories = {TIMEZONE_USER_DATA, TEMPORAL_USER_DATA};
    private double borderCostModifier = 0.0;
    private double highwayCostModifier = 1.0;

    public TrafficPatternsCostCalculator()
    {
    }

    /**
     * Constructs a cost calculator using a small default interval.
     *
     * @param routeDateTime the current date and time
     * @param numIntervals the number of intervals the data covers (1=24 hrs, 24=1 hr...)
     * @param conversionFactor the conversion factor, multiply by this to get speed is km/h
     * @param borderCostModifier a country border cost modifier
     */
    public TrafficPatternsCostCalculator(RouterDateTime routeDateTime, int numIntervals, 
                                         float conversionFactor, double borderCostModifier)
    {
        this.startTime = routeDateTime.getDateTime();
        this.currentTime =  java.util.Calendar.getInstance(routeDateTime.getTimeZone(), routeDateTime.getLocale());
        this.currentTime.setTime(routeDateTime.getDateTime());
        
        if (numIntervals == 96)
        {
            // Seconds until the next interval boundary. For example, 96 intervals (15 minutes
            // each) at minute 7 gives (15 - 7) * 60 = 480.
            minimumInterval = (15 - this.currentTime.get(java.util.Calendar.MINUTE) % 15) * 60;
        }
        else if (numIntervals == 24)
        {
            minimumInterval = (60 -  this.currentTime.get(java.util.Calendar.MINUTE) % 60) * 60;
        }
        else if (numIntervals == 288)
        {
           minimumInterval = (5 - this.currentTime.get(java.util.Calendar.MINUTE) % 5) * 60;
        }

        this.numIntervals = numIntervals;  
        this.conversionFactor = conversionFactor;

        if (borderCostModifier > 0.0)
        {
            this.borderCostModifier = borderCostModifier;
            // The border category is requested only when a positive border modifier is given.
            userDataCategories = new int[] {TIMEZONE_USER_DATA, TEMPORAL_USER_DATA, COUNTRY_BORDER_USER_DATA};      
        }
    }
    
    /**
     * Constructs a cost calculator using a small default interval.
     *
     * @param routeDateTime the current date and time
     * @param numIntervals the number of intervals the data covers (1=24 hrs, 24=1 hr...)
     * @param conversionFactor the conversion factor, multiply by this to get speed is km/h
     * @param highwayCostModifier a highway cost modifier
     * @param borderCostModifier a country border cost modifier
     */
    public TrafficPatternsCostCalculator(RouterDateTime routeDateTime, int numIntervals, 
                                         float conversionFactor, double highwayCostModifier, 
                                         double borderCostModifier)
    {
       this(routeDateTime, numIntervals, conversionFactor, borderCostModifier);
       
       this.highwayCostModifier = highwayCostModifier;
       
    }
/**
 * Constructs a cost calculator using the default settings.
 *
 * @param routeDateTime the route date and time
 * @param numIntervals the number of intervals the data covers (1=24 hrs, 24=1 hr...)
 * @param conversionFactor the conversion factor, multiply by this to get speed is km/h
 */
    public TrafficPatternsCostCalculator(RouterDateTime routeDateTime, int numIntervals, 
                                         float conversionFactor)
    {
        // A highway modifier of 1.0 applies no scaling, and a border modifier of 0.0 disables the
        // border cost.
        this(routeDateTime, numIntervals, conversionFactor, 1.0, 0.0);
    }

    public double getLinkCost(LODAnalysisInfo info)
 {
    LogicalLink prevLink = info.getCurrentLink();
    LogicalLink link = info.getNextLink();
    // costs[0] is treated as elapsed seconds since the route start and is used to move the
    // calendar to the arrival time at this link.
    double[] costs = info.getCurrentCosts();
    double cost = 0.0;
    double speed = 1.0;
    int speedIndex = USER_DATA_INDEX_SPEED_LIMIT;
    int hours = -1;
    int minutes = -1;
    TemporalLinkUserDatav3 tData = null;
            
    //Get Temporal User Data from List
    UserData uData = link.getCategorizedUserData().getUserData(this.TEMPORAL_USER_DATA);            
            
    try
    {
        // Element 0 of the temporal category holds the traffic pattern data.
        if (uData != null)
            tData = (TemporalLinkUserDatav3)uData.get(0);
        if(tData != null)
        {
            byte[] patternIdentifierArray = tData.getPatternIndexArray();
            short[] maxSpeedArray = tData.getMaxSpeedArray();
            short[] patternLengthArray = tData.getLengthArray();
            short[] timeIndexArray = tData.getIndexArray();
            byte[] speedOffsetArray = tData.getOffsetArray();
                
            //Check to see if the TimezoneId is the same or different.
            if(this.timeZoneID != ((TimezoneUserData)link.getCategorizedUserData().getUserData(this.TIMEZONE_USER_DATA)).getTimeZoneId())
            {
                // The calendar zone is changed only when the link's timezone id differs from the
                // last one used; the zone then carries over to later calls.
                currentTime.setTimeZone(((TimezoneUserData)link.getCategorizedUserData().getUserData(this.TIMEZONE_USER_DATA)).getTimeZone()); 
                timeZoneID = ((TimezoneUserData)link.getCategorizedUserData().getUserData(this.TIMEZONE_USER_DATA)).getTimeZoneId();                                 
            }

            // The shift is made only once elapsed time passes the rest of the starting interval.
            // For example, 5430 s gives 1 hour and 30 minutes; leftover seconds are dropped.
            if(costs[0] > this.minimumInterval )
            {
               hours = (int)costs[0] / 3600; //Get hours from cost.
               minutes = (int)costs[0] / 60 - hours * 60; //Get minutes from cost
               currentTime.add(Calendar.HOUR, hours);  //Add hours to currentTime
               currentTime.add(Calendar.MINUTE, minutes);  //Add minutes to currentTime
            }
                
            int maxidIndex = 0;
            short startTimeIndex = 0;
            short endTimeIndex = 0;
            short timeIndex = 0;
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). With only two patterns,
            // Sunday and Saturday map to pattern 1 and all other days to 4.
            byte patternIdentifier = (byte)findTrafficPatternIndex(currentTime);
            if(patternIdentifierArray.length == 2)
            {
                if(patternIdentifier == 1 || patternIdentifier == 7)
                {
                    patternIdentifier = 1;                        
                }
                else
                {
                    patternIdentifier = 4;
                }
            }

            // If no pattern matches, maxidIndex reaches the array length, the next read throws,
            // and the catch falls back to the speed limit.
            while (patternIdentifierArray[maxidIndex] != patternIdentifier)
            {
                maxidIndex++;
                if (maxidIndex >= patternIdentifierArray.length)
                    break;
            }
                
            short tSpeed = maxSpeedArray[maxidIndex];

            // Patterns are stored back to back, so a pattern starts at the sum of the lengths
            // before it. For example, lengths {10, 12} with pattern index 1 give start 10 and end
            // 21.
            for(int y = 0;y< maxidIndex; y++)
                startTimeIndex = (short)(startTimeIndex + patternLengthArray[y]);

            endTimeIndex = (short)(startTimeIndex + patternLengthArray[maxidIndex] -1);

            //Compute speed and convert it to correct value
            if(endTimeIndex - startTimeIndex > 2)
            {
                //Binary search for time index
                timeIndex = findTimeIndex(currentTime);                
                // Offsets are applied only to patterns with more than three entries; shorter ones
                // use the maximum speed unchanged. A -1 result makes the offset read throw and
                // fall back to the speed limit.
                timeIndex = this.binarySearchForClosestIndex(timeIndexArray, startTimeIndex, endTimeIndex, timeIndex);
                tSpeed -= speedOffsetArray[timeIndex];    
            }
                
                
            // conversionFactor turns the stored speed into km/h.
            speed = tSpeed * conversionFactor;
                
            // Undoes the shift so currentTime stays at the route start for the next link.
            if(costs[0] > this.minimumInterval )
            {
                currentTime.add(Calendar.HOUR, -hours);
                currentTime.add(Calendar.MINUTE, -minutes);
            }
                
        }
        else
        {
            // speed limit from the default user data category
            speed = (Double)link.getCategorizedUserData().getUserData(this.USER_DATA_CATEGORY_DEFAULT).get(this.USER_DATA_INDEX_SPEED_LIMIT);
        }
    }
    catch(Exception e)
    {
        // TODO: handle the error better
        log.error("Error while processing link " + link.getId());
        log.error(e); 
        // undo the shift of the current time; the link's speed limit applies
        if (hours != -1)
        {
            // hours stays -1 when no shift was made, so the calendar is restored only if it was
            // moved.
            currentTime.add(Calendar.HOUR, -hours);
            currentTime.add(Calendar.MINUTE, -minutes);
        }
        // Element 1 of the default category is the link's speed limit.
        speed = (Double)link.getCategorizedUserData().getUserData(this.USER_DATA_CATEGORY_DEFAULT).get(this.USER_DATA_INDEX_SPEED_LIMIT);
    }
    // link cost divided by the speed
    cost = link.getCost() / speed;
                
    // Highway scaling applies only when the modifier is above 1.0. For example, cost 2.0 with
    // modifier 1.5 gives 3.0.
    if (link.getLevel() == TrafficPatternsCostCalculator.HIGHWAY_LINK_LEVEL && 
        this.highwayCostModifier > 1.0)
    {
        cost = cost * this.highwayCostModifier;
    }

    // prevLink is null on the first link, where no border check is done.
    if (prevLink != null && this.borderCostModifier > 0.0)
    {
        UserData userData = link.getCategorizedUserData().getUserData(this.COUNTRY_BORDER_USER_DATA);

        if (userData != null)
        {
            long currLinkId = prevLink.getId();
            long[] borderLinks = (long[])userData.get(0);
       
            for (int i = 0; i < borderLinks.length; i++)
            {
                if (borderLinks[i] == currLinkId)
                {
                    cost = cost + this.borderCostModifier;
                    // The border cost is added at most once per link.
                    return cost;
                }
            }            
        }
    }
    
    return cost;
 }
    
   /**
   * Searches for consistent array data for a value found closest to the key value.
   *
   * @param timeIndexArray the time index array loaded from the database
   * @param startIndex the value for the start of the patterns  
   * @param endIndex the ending index. 
   * @param keyIndex the key value that is being calculated in the array.
   *
   * @return the index closest to the key value, or -1 if none was found.
   */
    private static short binarySearchForClosestIndex(short[] timeIndexArray, short startIndex, short endIndex, short keyIndex)
        {
          short left = startIndex;
          short right = endIndex;

          // The indices are absolute positions in timeIndexArray, whose values must ascend within
          // the range. Keys at or above the entry two before the end map to that entry.
          if(keyIndex >= timeIndexArray[endIndex-2]) return (short)(endIndex-2);

          //Last iteration when right and left are adjacent.
          if (left == right)
             return left;

          while (left < right)
          {
             // Reads middle - 1 and middle + 1, so neighbouring entries must exist around middle.
             short middle = (short)((left+right)/2);
             //Array value is exactly what we're looking for.
             if (timeIndexArray[middle] == keyIndex) return middle;
             
             if (keyIndex < timeIndexArray[middle])
             {  
                if (keyIndex > timeIndexArray[middle-1])
                   return (short)(middle-1);
                else
                   right = middle;
             } 
             else if (keyIndex > timeIndexArray[middle])
            {   
                if (keyIndex < timeIndexArray[middle+1])
                   return middle;
                else
                   left = middle;
             }
          } //End While Loop

          return -1;         
        }
   
    private short findTimeIndex(Calendar currentTime)
    {
        int intervalsPerHour = this.numIntervals/24;
        // Returns a 1-based interval of the day. For example, 96 intervals give 4 per hour, so
        // 13:40 maps to 13 * 4 + 40 * 4 / 60 + 1 = 55. With fewer than 24 intervals,
        // intervalsPerHour is 0 and the result is always 1.
        return (short)(currentTime.get(Calendar.HOUR_OF_DAY)*intervalsPerHour + currentTime.get(Calendar.MINUTE)*intervalsPerHour/60 +1);
    }
    
    private short findTrafficPatternIndex(Calendar currentTime)
    {
        // Used as the pattern identifier, from 1 (Sunday) to 7 (Saturday).
        return (short)(currentTime.get(Calendar.DAY_OF_WEEK));
    }    

    public int[] getUserDataCategories() {
    return this.userDataCategories;
  }

  public double getBorderCostModifier()
  {
    return this.borderCostModifier;
  }

  public double getHighwayCostModifier()
  {
    return this.highwayCostModifier;
  }


  public void setStarTime(Date stime)
  {
    this.startTime = stime;
  }


}
