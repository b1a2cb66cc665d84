/*
 * Serves route, tour, batch and drive time polygon requests against a road network held in a
 * database. The constructor checks its settings, opens a RouterDataSource, probes tables to decide
 * which user data categories to read, loads the highway partition, and prepares the shared link
 * cost calculators and heuristics. The public route method fills in per-request time formats and
 * the start time, picks a cost calculator and heuristic from the route and road preferences,
 * builds constraints, and then hands off to the private route method for stops in order or to tsp
 * for a tour. driveTimePolygon and batchRoute repeat a reduced form of that setup. Static fields
 * copy the last request's truck and timeout settings so the static buildRelaxedConstraintForMbr
 * can rebuild a constraint; every instance shares them. routeLoci and timeZoneInRequest are
 * per-instance and are overwritten on each call to route(RouteRequest).
 */
package oracle.spatial.router.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.network.lod.ConstraintOperator;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.util.LODTimer;
import oracle.spatial.router.engine.DriveTimePolygon;
import oracle.spatial.router.engine.EdgeSegment;
import oracle.spatial.router.engine.Network;
import oracle.spatial.router.engine.Route;
import oracle.spatial.router.engine.RouteResponseGenerator;
import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.router.engine.TspRoute;
import oracle.spatial.router.ndm.AvoidZonesConstraint;
import oracle.spatial.router.ndm.EuclideanCostFunction;
import oracle.spatial.router.ndm.FastestLinkCostCalculator;
import oracle.spatial.router.ndm.FerryEdgeConstraint;
import oracle.spatial.router.ndm.GeodeticCostFunction;
import oracle.spatial.router.ndm.HighwayUTurnConstraint;
import oracle.spatial.router.ndm.ProhibitedTurnConstraint;
import oracle.spatial.router.ndm.ShortestLinkCostCalculator;
import oracle.spatial.router.ndm.TimeoutConstraint;
import oracle.spatial.router.ndm.TrafficPatternsCostCalculator;
import oracle.spatial.router.ndm.TruckHeightConstraint;
import oracle.spatial.router.ndm.TruckLegalConstraint;
import oracle.spatial.router.ndm.TruckLengthConstraint;
import oracle.spatial.router.ndm.TruckPerAxleWeightConstraint;
import oracle.spatial.router.ndm.TruckWeightConstraint;
import oracle.spatial.router.ndm.TruckWidthConstraint;
import oracle.spatial.router.ndm.TurnRestrictionConstraint;
import oracle.spatial.router.ndm.TwoLinkProhibitedTurnConstraint;
import oracle.spatial.router.ndm.TwoLinkTurnRestrictionConstraint;
import oracle.spatial.router.util.JSDOGeometry;
import oracle.spatial.router.util.RouteTranslator;
import oracle.spatial.router.util.RouterDataSource;
import oracle.spatial.router.util.RouterDateTime;
import oracle.spatial.router.util.RouterTimeZone;
import oracle.spatial.router.util.RouterUtility;
import oracle.spatial.util.Logger;

/**
 * Implementation of the RouteServer interface. Provides routing, TSP, batch
 * routing and drive time polygon computations on a network.
 *
 */
public class RouteServerImplementation implements RouteServer

{

  private static Logger log = Logger.getLogger("oracle.spatial.router.server.RouteServerImplementation");

  private static int CONNECTION_TIMEOUT = 10;

  /**
   * Either 'R' or 'L', checked by the constructor, and passed to every computeLoci call to decide
   * which side of a link a location snaps to.
   */
  private char drivingSide = 'R';

  /**
   * Resolved through RouteTranslator.findLocale, with the JVM default locale used when nothing
   * matches; it is copied into any request that names no language.
   */
  private Locale drivingDirectionsLanguage = null;

  /**
   * Cleared when ROUTER_BORDER_DATA is missing, and in that case route and driveTimePolygon set
   * the request's border cost modifiers to zero before picking calculators.
   */
  private boolean borderData = true;

  /**
   * When true, each constraint builder adds a HighwayUTurnConstraint.
   * setRequestParametersForMbrRecomputation copies it into the static avoidHighwayUTurns.
   */
  private boolean restrictHighwayUTurns = true;

  /**
   * Result of trafficNetworkExists. When false, traffic requests drop back to fastest and the
   * temporal user data category is not loaded.
   */
  private boolean trafficPatternData = false;

  /**
   * Set by getUserDataCatagories when a trucking table exists. Without it, truck requests become
   * auto requests and truck constraints are skipped.
   */
  private boolean truckData = false;

  /**
   * Held in meters: the constructor multiplies the configured miles by 1609.3, so 10 miles becomes
   * 16093. Route, TspRoute and DriveTimePolygon receive it.
   */
  private float localRoadThreshold = Float.NaN;

  /**
   * Highway cost modifier kept only for building TrafficPatternsCostCalculator instances when a
   * traffic request prefers local roads.
   */
  private double highwayModifier = Double.NaN;

  /**
   * The highway calculators carry only the border modifier. The local ones also carry the highway
   * cost modifier. Requests that set a border modifier get fresh calculators, and these four stay
   * shared.
   */
  private LinkCostCalculator shortestLinkCostCalculatorHighway = null;

  private LinkCostCalculator shortestLinkCostCalculatorLocal = null;

  private LinkCostCalculator fastestLinkCostCalculatorHighway = null;

  private LinkCostCalculator fastestLinkCostCalculatorLocal = null;

  /**
   * Geodetic or Euclidean, depending on the configured distance function type. The fastest variant
   * is built with the maximum speed limit.
   */
  private HeuristicCostFunction shortestRouteHeuristicFunction = null;

  private HeuristicCostFunction fastestRouteHeuristicFunction = null;

  /**
   * Every database helper here takes its own connection from this source and closes it in a
   * finally block, except the connection handed to AvoidZonesConstraint.
   */
  private RouterDataSource rds = null;

  /**
   * Server default, used when a traffic request supplies a sampling id outside the Network minimum
   * and maximum.
   */
  private short trafficSamplingId = Network.TRAFFIC_SAMPLING_ID_DEFAULT;

  private short trafficPatternChoice = 0;

  /**
   * Server-wide default patterns built with the server locale and no explicit time zone. Requests
   * get clones of them, so per-request setCalendar calls never touch these objects.
   */
  private SimpleDateFormat dateFormat = null;

  private SimpleDateFormat timeFormat = null;

  private SimpleDateFormat dateTimeFormat = null;

  private Locale locale = Locale.getDefault();

  private RouterDateTime rdt = null;

  /**
   * Set by route(RouteRequest) to the start link's zone, or to the zone parsed from the request's
   * start string. The private route method applies it to the running calendar before it formats
   * times for subroutes that have edges.
   */
  private TimeZone timeZoneInRequest = null;

  /**
   * Positive number checked by the constructor. It is passed to TimeoutConstraint by the non-TSP
   * constraint builders and copied into timeoutForMbr.
   */
  private short timeoutPeriod;

  /**
   * This static field and those below mirror the most recent request seen by
   * setRequestParametersForMbrRecomputation. buildRelaxedConstraintForMbr reads them, and every
   * instance shares them.
   */
  private static boolean avoidHighwayUTurns = true;

  private static short timeoutForMbr;

  private static float truckHeightInRequest = 0;

  private static float truckLengthInRequest = 0;

  private static float truckPerAxleWeightInRequest = 0;

  private static String truckTypeInRequest = null;

  private static float truckWeightInRequest = 0;

  private static float truckWidthInRequest = 0;

  /**
   * Set to true by getUserDataCatagories alongside truckData; nothing here resets it.
   */
  private static boolean truckDataExists = false;

  /**
   * Only ever set to true, by setRequestParametersForMbrRecomputation when the turn restriction
   * table exists.
   */
  private static boolean turnRestrictionDataExists = false;

  private static String vehicleTypeInRequest = "auto";
  
  private Network network;

  /**
   * Loci of every location in the latest route(RouteRequest) call. buildConstraints passes them to
   * AvoidZonesConstraint, so they must be assigned before constraints are built. Only that method
   * assigns it.
   */
  private PointOnNet[][] routeLoci = null;

  /**
   * @param connectionUrl -
   *            if specified, the other connection parameters are ignored
   * @param maxSpeedLimit -
   *            used only for the fastest route heuristic
   * @param localRoadThreshold -
   *            measured in miles
   */
  public RouteServerImplementation(String host, String user, String password, String networkName,
      String connectionUrl, int minConnections, int maxConnections, short maxSpeedLimit,
      int partitionCacheSizeLimit, double borderDistanceCostModifier, double borderTimeCostModifier,
      boolean restrictHighwayUTurns, float highwayCostModifier, float localRoadThreshold, char drivingSide,
      String drivingDirectionsLanguage, String heuristic, String partitionTableName, short trafficSamplingId,
      short trafficPatternChoice, String dateFormat, String timeFormat, String dateTimeFormat, String locale,
      short timeoutPeriod) throws Exception

  {
    // All checks and setup run inside this try, so any failure is logged as fatal and rethrown
    // unchanged before a half-built object can be returned.
    try
    {
      // The argument checks throw IllegalArgumentException before any database access. For
      // example, a local road threshold of 9.5 miles or a driving side of 'X' is rejected at once.
      if (maxSpeedLimit <= 0)
      {
        throw new IllegalArgumentException("max_speed_limit=" + maxSpeedLimit + ", but should be a positive integer.");
      }

      if (partitionCacheSizeLimit <= 0)
      {
        throw new IllegalArgumentException("partition_cache_size_limit=" + partitionCacheSizeLimit + ", but should be a positive integer.");
      }

      if (highwayCostModifier < 0)
      {
        throw new IllegalArgumentException("highway_cost_multiplier=" + highwayCostModifier + ", but should be a nonnegative number");
      }
      this.highwayModifier = highwayCostModifier;

      if (drivingSide != 'R' && drivingSide != 'L')
      {
        throw new IllegalArgumentException("driving_side=" + drivingSide + ", but should be either 'R' or 'L'.");
      }
      if (localRoadThreshold < 10)
      {
        throw new IllegalArgumentException("local_road_threshold=" + localRoadThreshold
            + ", the minimum allowed threshold is 10.0 miles");
      }
      // Matching ignores case, so "GEODETIC" passes. The same test later picks the heuristic
      // class.
      if (!heuristic.equalsIgnoreCase("geodetic") && !heuristic.equalsIgnoreCase("euclidean"))
      {
        throw new IllegalArgumentException("distance_function_type=" + heuristic + ", but should be either 'geodetic' or 'euclidean'");
      }

      if (partitionTableName.indexOf(' ') != -1)
      {
        throw new IllegalArgumentException("partition_table_name is not allowed to contain spaces!");
      }

      if (timeoutPeriod <= 0)
      {
        throw new IllegalArgumentException("timeout=" + timeoutPeriod + ", but should be a positive integer.");
      }
      
      // A connection URL takes precedence; host, user, password and pool sizes are then ignored.
      if (connectionUrl == null)
      {
        rds = new RouterDataSource(host, user, password, minConnections, maxConnections);
      }
      else
      {
        rds = new RouterDataSource(connectionUrl);
      }

      
      
      this.restrictHighwayUTurns = restrictHighwayUTurns;

      // This must run before getUserDataCatagories, which reads trafficPatternData to decide
      // whether to load the temporal category.
      trafficPatternData = trafficNetworkExists(networkName);

      // A sampling id out of range silently becomes the Network default, which the log text gives
      // as 2.
      if (trafficSamplingId < Network.TRAFFIC_SAMPLING_ID_MIN || trafficSamplingId > Network.TRAFFIC_SAMPLING_ID_MAX)
      {
        log.debug("Setting traffic sampling id to default value: 2");
        this.trafficSamplingId = Network.TRAFFIC_SAMPLING_ID_DEFAULT;
      }
      else
        this.trafficSamplingId = trafficSamplingId;

      if (trafficPatternChoice < Network.TRAFFIC_PATTERN_MIN || trafficPatternChoice > Network.TRAFFIC_PATTERN_MAX)
      {
        log.debug("Setting traffic pattern choice to default value: 0");
        this.trafficPatternChoice = Network.TRAFFIC_PATTERN_DEFAULT;
      }
      else
        this.trafficPatternChoice = trafficPatternChoice;

      // The string is used as a language code through new Locale(String). It has to be set before
      // createFormat, which reads this.locale.
      if (locale != null)
        this.locale = new Locale(locale);

      // These formats get no time zone, so they use the JVM default zone until a request clone or
      // a zoned createFormat takes over.
      this.dateFormat = createFormat(dateFormat);
      this.timeFormat = createFormat(timeFormat);
      this.dateTimeFormat = createFormat(dateTimeFormat);

      // The validated field values are passed here, not the raw arguments, so out-of-range choices
      // reach the network already replaced by defaults.
      network = new Network(rds, networkName, partitionCacheSizeLimit, this.trafficSamplingId,
          this.trafficPatternChoice);
      LODTimer ltTotalTimer = new LODTimer();
      ltTotalTimer.startTotalTimer();

      // The table probes decide the categories and, as a side effect, set truckData and
      // truckDataExists. The partition read that follows loads them together with the highway
      // partition.
      int userDataCatagories[] = getUserDataCatagories();
      network.getIO().readLogicalPartition(0, 2, userDataCatagories, null, true);
      ltTotalTimer.stopTotalTimer();
      log.debug("Highway partition read took " + ltTotalTimer.getTotalTime() + " seconds");

      // Register the router feature when the registration procedure is available
      if (procedureExists("MDSYS", "MDPRVT_FEATURE", "SDO_REGISTER_FEATURE"))
      {
        // A SQL failure while registering becomes RSE-0309. Failures while closing are ignored so
        // they cannot hide the outcome of the registration.
        Connection con = null;
        CallableStatement stmt = null;
        try
        {
          con = rds.getConnection();
          String sql = "call mdsys.mdprvt_feature.sdo_register_feature('ROUTER')";
          stmt = con.prepareCall(sql);
          stmt.execute();
        }
        catch (SQLException e)
        {
          throw new RouteServerException("[RSE-0309: could not register Oracle Routeserver");
        }
        finally
        {
          try
          {
            stmt.close();
            con.close();
          }
          catch (Exception e)
          {
          }
        }
      }

      // When the border table is absent, both modifiers are forced to zero before the calculators
      // are built. borderData is also cleared so that later request modifiers are zeroed too.
      if (!tableExists("ROUTER_BORDER_DATA"))
      {
        borderData = false;
        borderDistanceCostModifier = 0;
        borderTimeCostModifier = 0;
      }

      // Setup the link cost calculators for the 4 combinations of route
      // preference and road preference
      this.shortestLinkCostCalculatorHighway = new ShortestLinkCostCalculator(borderDistanceCostModifier);
      // For example, with borderTimeCostModifier 0.5 and highwayCostModifier 2, the highway
      // fastest calculator gets only 0.5, while the local one gets 2 and 0.5.
      this.fastestLinkCostCalculatorHighway = new FastestLinkCostCalculator(borderTimeCostModifier);
      this.shortestLinkCostCalculatorLocal = new ShortestLinkCostCalculator(highwayCostModifier,
          borderDistanceCostModifier);
      this.fastestLinkCostCalculatorLocal = new FastestLinkCostCalculator(highwayCostModifier, borderTimeCostModifier);

      // Setup the heuristic functions for route calculations
      if (heuristic.equalsIgnoreCase("euclidean"))
      {
        this.shortestRouteHeuristicFunction = new EuclideanCostFunction();
        this.fastestRouteHeuristicFunction = new EuclideanCostFunction(maxSpeedLimit);
      }
      else
      {
        this.shortestRouteHeuristicFunction = new GeodeticCostFunction();
        this.fastestRouteHeuristicFunction = new GeodeticCostFunction(maxSpeedLimit);
      }

      this.drivingSide = drivingSide;
      // Miles are converted to meters, so a threshold of 50 miles is stored as 80465.
      this.localRoadThreshold = localRoadThreshold * 1609.3f;

      // An unknown language makes findLocale return null, and the default locale is used below.
      this.drivingDirectionsLanguage = RouteTranslator.findLocale(drivingDirectionsLanguage);

      if (this.drivingDirectionsLanguage == null)
      {
        this.drivingDirectionsLanguage = Locale.getDefault();
      }
      
      this.timeoutPeriod = timeoutPeriod;

    }
    catch (Exception e)
    {
      // The original exception is rethrown, so callers see its own type after the fatal log entry.
      System.err.println("Exception caught in RouteServerImplementation constructor");
      log.fatal(e);
      throw e;
    }

  }


 
  /**
   * Computes a route through the given locations, one subroute per pair of
   * consecutive locations. A subroute that cannot be found is retried with
   * relaxed constraints and moved loci.
   */
  private RouteResponse route(RouteRequest request, LODNetworkConstraint constraint, LinkCostCalculator linkCostCalc,
      HeuristicCostFunction heuristic, ArrayList<GeocoderAddress> geocResults) throws RouteServerException
  {
    // Collects each subroute's ordinate count minus its first vertex. The sum sizes the merged
    // geometry array built at the end.
    int totalGeometryOrdinateCount = 0;
    // n locations give n-1 subroutes between neighbours; for example, four locations give three
    // subroutes.
    int stepCount = geocResults.size() - 1;
    float totalTime = 0;

    RouteResponse response = null;
    RouteResponse[] responses = new RouteResponse[stepCount];
    Route route;
    StringBuffer routeEdgeIDs = null;
    Calendar startTime = null;

    // The static mirrors are updated before any computation, so relaxed constraints for MBR
    // recomputation use this request's truck and timeout settings.
    setRequestParametersForMbrRecomputation(request);
    LODTimer ltTime = new LODTimer();
    // The geocoder's side for the last location is compared with the side Network derives from
    // drivingSide. A mismatch is one of the two conditions that allow the destination-flip
    // attempt.
    char geocoderDrivingSide = geocResults.get(geocResults.size()-1).getSide();
    char computedDrivingSide = Network.getDrivingSide(geocResults.get(geocResults.size()-1), drivingSide);
    
    // Loci are computed once, one row of candidate points per location. Every retry reuses these
    // rows or copies of them, so the helpers that move points must not change the rows themselves.
    PointOnNet[][] loci = network.computeLoci(geocResults, drivingSide);
    // Only truck requests have their loci checked against the full constraint and cost calculator.
    if (request.vehicleType.equalsIgnoreCase("truck"))
	    network.validateLoci(loci, constraint, linkCostCalc, geocResults);

    // A combined response is only built when there are several subroutes
    if (stepCount > 1)
    {
      // When there is one subroute, response stays null and that subroute's own response is
      // returned instead.
      response = new RouteResponse(request.getID(), request.timeUnit, request.distanceUnit);
    }
    for (int i = 0; i < stepCount; i++)
    {
      // Each subroute joins row i to row i+1 of the loci and applies the request's route
      // preference.
      route = new Route(loci[i], loci[i + 1], localRoadThreshold, request.routePreference);

      if (stepCount > 1)
        log.debug("Processing subroute " + i + "...");

      route.computeRoute(network, constraint, linkCostCalc, heuristic);

      // stays true only while every failed attempt timed out
      boolean allTimedOut = true;
      // First fallback: the same loci with buildSimpleConstraints, which uses two-link turn
      // checks, a fresh timeout, and no avoid zones. allTimedOut is ANDed with each failed
      // attempt's timeout flag.
      if (route.getSubPath() == null)
      {
          // For example, if attempt 1 times out but attempt 2 fails without a timeout, allTimedOut
          // becomes false and the final error is RSE-0307 rather than RSE-0318.
          if (TimeoutConstraint.computationTimedOut())
          {
            log.info("Route computation timed out at attempt 1");
            allTimedOut = allTimedOut && true;
          }
          else
            allTimedOut = allTimedOut && false;
          log.info("Computing route with relaxed turn constraints .. ");
          LODNetworkConstraint simpleConstraints = buildSimpleConstraints(request);
          route = new Route(loci[i], loci[i + 1], localRoadThreshold, request.routePreference);
          route.computeRoute(network, simpleConstraints, linkCostCalc, heuristic);
      }
      
      // Second fallback: the source and destination are moved along their links by copying
      // helpers, still under the simple constraints.
      if (route.getSubPath() == null)
      {
        if (TimeoutConstraint.computationTimedOut())
        {
          log.info("Route computation timed out at attempt 2 with relaxed turn constraints");
          allTimedOut = allTimedOut && true;
        }
        else
          allTimedOut = allTimedOut && false;
        PointOnNet[] advancedSourceLoci = advanceSourceLocus(loci[i]);
        PointOnNet[] retardedDestinationLoci = moveDestinationLocus(loci[i + 1]);

        log.info("Computing with source and destination moved .. ");
        LODNetworkConstraint simpleConstraints = buildSimpleConstraints(request);
        route = new Route(advancedSourceLoci, retardedDestinationLoci, localRoadThreshold, request.routePreference);
        route.computeRoute(network, simpleConstraints, linkCostCalc, heuristic);

      }
      // Third fallback, used only when the geocoder and computed sides differ or the locations
      // came pre-geocoded. The destination is moved to the opposite side of its link.
      if (route.getSubPath() == null)
      {
        if (TimeoutConstraint.computationTimedOut())
        {
          log.info("Route computation timed out at attempt 3 with source and destination moved");
          allTimedOut = allTimedOut && true;
        }
        else
          allTimedOut = allTimedOut && false;
        if (geocoderDrivingSide != computedDrivingSide || request.preGeocodedLocations)
        {
          log.info("Computing with side of destination switched .. ");

          // Any exception here is logged and swallowed. The route then has no subpath, and control
          // falls through to the final failure check.
          PointOnNet[] flippedLoci = flipDestinationToOtherSide(loci[i + 1]);
          try
          {
            LODNetworkConstraint simpleConstraints = buildSimpleConstraints(request);
            route = new Route(loci[i], flippedLoci, localRoadThreshold, request.routePreference);
            route.computeRoute(network, simpleConstraints, linkCostCalc, heuristic);
          }
          catch (Exception e)
          {

            log.info("Destination side switched : Edge Id not in data ");
          }
        }
      }

      // After the last failure the error text depends on the number of subroutes and on whether
      // every checked attempt timed out. Multi-stop messages name the index of the failing
      // subroute.
      if (route.getSubPath() == null)
      {
        if (TimeoutConstraint.computationTimedOut())
        {
          log.info("Route computation timed out at attempt 4 with destination side switched");
          allTimedOut = allTimedOut && true;
        }
        else
          allTimedOut = allTimedOut && false;
        log.info("Route computation failed  .. giving up!!");
        if (stepCount == 1)
        {
          if (allTimedOut)
          {
            throw new RouteServerException("[RSE-0318: Routeserver could not compute route : Path computations timed out]");
          }
          else
          {
            throw new RouteServerException("[RSE-0307: Routeserver could not compute route]");
          }
        }
        else
        {
          if (allTimedOut)
          {
            throw new RouteServerException("[RSE-0318: Routeserver could not compute route :  unable to compute subroute "
                + i + " : Path computations timed out");
          }
          else
          {
            throw new RouteServerException("[RSE-0307: Routeserver could not compute route, unable to compute subroute "
                + i + "]");
          }
        }
        
      }

      // The generator receives the subpath, its edge segments and the route's totals. Its own
      // total time later drives the start time that moves forward.
      EdgeSegment[] edges = route.getEdgeSegments();
      RouteResponseGenerator routeResponseGenerator = new RouteResponseGenerator(route.getSubPath(), edges, route
          .getTotalDistance(), route.getTotalTime());

      // Each subroute takes its own pooled connection and closes it in the finally block whether
      // response generation succeeds or fails. A failure to acquire one throws before that try is
      // entered.
      Connection newConnection = null;
      try
      {
        newConnection = rds.getConnection();
      }
      catch (SQLException sqle)
      {
        throw new RouteServerException("[RSE-0305: could not aquire Connection from connection cache]");
      }
      try
      {
        responses[i] = routeResponseGenerator.generateRouteResponse(request, newConnection);
      }
      catch (SQLException sqle)
      {
        throw new RouteServerException("[RSE-0315: could not generate route response :  \n" + sqle.getMessage() + "]");
      }
      catch (RoutingEngineException rgException2)
      {
        throw new RouteServerException("[RSE-0316: could not generate route response :  \n" + rgException2.getMessage()
            + "]");
      }
      catch (Exception e)
      {
        throw new RouteServerException("[RSE-0317: could not generate route response :  \n" + e.getMessage() + "]");
      }
      finally
      {
        try
        {
          newConnection.close();
        }
        catch (SQLException e)
        {
          throw new RouteServerException("[RSE-0306: could not close Connection obtained from ConnectionCache]");
        }
      }

      // Start and end addresses are attached only when requested, but location ids are always set
      // from the geocoded inputs.
      if (request.startEndLocationsRequested())
      {
        responses[i].setStartLocation(geocResults.get(i));
        responses[i].setEndLocation(geocResults.get(i + 1));
      }

      responses[i].startLocationID = String.valueOf(geocResults.get(i).getId());
      responses[i].endLocationID = String.valueOf(geocResults.get(i + 1).getId());

      // Times are tracked only when a start time exists, which route(RouteRequest) sets only when
      // it found a time zone.
      if (request.startTime != null)
      {
        float time = routeResponseGenerator.getTotalTime();

        // The calendar is created once, from the request's zone, locale and start instant. It is
        // installed as the output format's calendar, and later steps move it forward subroute by
        // subroute.
        if (startTime == null)
        {
          startTime = Calendar.getInstance(request.startTime.getTimeZone(), request.startTime.getLocale());
          startTime.setTime(request.startTime.getDateTime());
          request.startTime.getDateTimeFormat().setCalendar(startTime);
        }

        // Subroutes with edges switch the calendar to timeZoneInRequest before formatting, so
        // start and end strings show that zone.
        if (edges.length > 0)
          startTime.setTimeZone(this.timeZoneInRequest);
        responses[i].startTime = request.startTime.getDateTimeFormat().format(startTime.getTime());

        totalTime += time;

        // Travel seconds are split into hours, minutes and rounded seconds. For example, 3725.6
        // gives 1 hour, 62 - 60 = 2 minutes and round(5.6) = 6 seconds, and each part is added to
        // the calendar.
        int hours = (int) time / 3600;
        int minutes = (int) time / 60 - hours * 60;
        int seconds = Math.round(time - hours * 60 * 60 - minutes * 60);

        startTime.add(Calendar.HOUR, hours);
        startTime.add(Calendar.MINUTE, minutes);
        startTime.add(Calendar.SECOND, seconds);
        if (edges.length > 0)
          startTime.setTimeZone(this.timeZoneInRequest);
        request.startTime.getDateTimeFormat().setCalendar(startTime);
        responses[i].endTime = request.startTime.getDateTimeFormat().format(startTime.getTime());
      }
      
      // Only the multi-stop case gives subroutes 1-based ids and accumulates step count, time and
      // distance into the combined response.
      if (stepCount > 1)
      {
        responses[i].id = (i + 1);
        response.updateStepCount(responses[i].getStepCount());
        response.updateTime(responses[i].getTime());
        response.updateDistance(responses[i].getDistance());

        if (request.routeGeomRequested())
        {
          // A subroute of 10 ordinates adds 8, because buildMergedGeometry skips every subroute's
          // first vertex and copies only the first subroute's.
          totalGeometryOrdinateCount += responses[i].getRouteGeometry().getOrdinatesArray().length - 2;
        }
        if (request.routeEdgeIDsRequested())
        {
          // The first subroute's ids start the buffer. Later ones pass through trimEdgeIds, which
          // drops the id repeated where two subroutes join.
          if (routeEdgeIDs == null)
          {
            routeEdgeIDs = new StringBuffer(responses[i].getRouteEdgeIDs());
          }
          else
          {
            String ids = responses[i].getRouteEdgeIDs();
            routeEdgeIDs.append(trimEdgeIds(ids, routeEdgeIDs));
          }
          // Subroute edge ids are removed once merged, unless the request also asked for them per
          // subroute.
          if (!request.subRouteEdgeIDsRequested())
          {
            responses[i].setRouteEdgeIDs(null);
          }
        }
        // The last subroute needs no carried-forward start time and no new calculator.
        if (i == stepCount - 1)
        {
          continue;
        }
        // The request's start time moves to this subroute's arrival, so a traffic calculator
        // rebuilt next uses the time at which the next leg begins.
        if (request.startTime != null)
          request.startTime.setDateTime(startTime.getTime());
        // update the load intervals for next route
        if (linkCostCalc.getClass().equals(TrafficPatternsCostCalculator.class))
        {
          // The new calculator replaces linkCostCalc for every later subroute, including its retry
          // attempts. The local road preference also keeps the highway modifier.
          if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
            linkCostCalc = new TrafficPatternsCostCalculator(request.startTime, request.trafficIntervals,
                request.trafficConversionFactor, highwayModifier, request.borderTimeCostModifier);
          else
        linkCostCalc = new TrafficPatternsCostCalculator(request.startTime, request.trafficIntervals,
                request.trafficConversionFactor, request.borderTimeCostModifier);
        }

      }
      ltTime.stopTotalTimer();
      log.debug("Time to compute route : " + ltTime.getTotalTime());
      ltTime.reset();
    }

    // With one subroute its response is returned directly. Its times are removed when a start time
    // existed but route time was not requested.
    if (stepCount == 1)
    {
      if (request.startTime != null && !request.returnRouteTime)
      {
        responses[0].startTime = null;
        responses[0].endTime = null;
      }
      return responses[0];
    }


    // The overall times span the first subroute's start and the last one's end. Subroute times are
    // removed unless the request asked for them.
    if (request.startTime != null)
    {
      if (request.returnRouteTime)
      {
        response.startTime = responses[0].startTime;
        response.endTime = responses[responses.length - 1].endTime;
      }
      if (!request.returnSubRouteTime)
      {
        for (int i = 0; i < responses.length; i++)
        {
          responses[i].startTime = null;
          responses[i].endTime = null;
        }
      }
    }
    
    // Overall ids come from the first and last input locations, which are the ends of the journey
    // because this method keeps the input order.
    response.startLocationID = String.valueOf(geocResults.get(0).getId());
    response.endLocationID = String.valueOf(geocResults.get(geocResults.size() - 1).getId());


    // These are copied from the subroute responses, so they are set only when start and end
    // locations were requested; otherwise they hold whatever those responses contain.
    response.setStartLocation(responses[0].getStartLocation());
    response.setEndLocation(responses[(responses.length - 1)].getEndLocation());


    if (request.subRoutesRequested())
    {
      response.subRoutes = responses;
    }

    if (routeEdgeIDs != null)
    {
      response.routeEdgeIDs = routeEdgeIDs.toString();
    }

    // A positive count means geometry was requested for more than one subroute. The merge also
    // removes subroute geometries unless they were requested individually.
    if (totalGeometryOrdinateCount > 0)
    {
      response.setRouteGeometry(buildMergedGeometry(totalGeometryOrdinateCount, request.subRouteGeomRequested(),
          responses));
    }

    return response;
  }

  /**
   * Solves visit order with TspRoute and then builds one response per leg in that order.
   * Traffic-pattern requests are handed instead to the private route method with the locations
   * rearranged, so costs follow the time of travel.
   */
  public RouteResponse tsp(RouteRequest request, LODNetworkConstraint constraint, LinkCostCalculator linkCostCalc,
      HeuristicCostFunction heuristic, ArrayList<GeocoderAddress> geocResults) throws RouteServerException
  {
    int totalGeometryOrdinateCount = 0;
    float totalTime = 0;
    Calendar startTime = null;
    RouteResponse response = null;
    PointOnNet[][] loci;
    Route route;
    StringBuffer routeEdgeIDs = null;
    TspRoute tspRoute;

    // OPEN leaves both ends free. A closed route returns to its start, and a given start location,
    // end location, or both fix the matching end of an open tour.
    TSP.TourFlag tourFlag = TSP.TourFlag.OPEN;

    // Loci follow the input order. tspRoute.getOrder maps each visit position back to an index in
    // geocResults.
    loci = network.computeLoci(geocResults, drivingSide);
    if (request.vehicleType.equalsIgnoreCase("truck"))
      network.validateLoci(loci, constraint, linkCostCalc, geocResults);

    if (request.isClosedRoute())
    {
      tourFlag = TSP.TourFlag.CLOSED;
    }
    else
    {
      // determine whether there is a start and end constraint
      if (request.getStartLocation() != null && request.getEndLocation() != null)
      {
        tourFlag = TSP.TourFlag.OPEN_FIXED_START_END;
      }
      else
      {
        if (request.getStartLocation() != null)
        {
          tourFlag = TSP.TourFlag.OPEN_FIXED_START;
        }
        else if (request.getEndLocation() != null)
        {
          tourFlag = TSP.TourFlag.OPEN_FIXED_END;
        }
      }
    }

    tspRoute = new TspRoute(loci, tourFlag, localRoadThreshold);
    tspRoute.computeTspRoute(this.network, constraint, linkCostCalc, heuristic);

    // Failure of the whole tour ends the request here, before any per-leg check.
    if (!tspRoute.routeFound())
    {
      throw new RouteServerException("[RSE-0307: Routeserver could not compute route]");
    }

    // One step per subpath. When there is more than one, the combined response is created below.
    int stepCount = tspRoute.getSubPaths().length;
    RouteResponse[] routeResponses = new RouteResponse[stepCount];

    int reOrderedPoN[] = null;

    if (stepCount > 1)
    {
      response = new RouteResponse(request.getID(), request.timeUnit, request.distanceUnit);
    }

    // Every leg is checked before any response work. A missing leg is reported by the input
    // indices of its two ends.
    for (int i = 0; i < stepCount; i++)
    {
      if (tspRoute.getSubPath(i) == null)
      {
        throw new RouteServerException(
            "[RSE-0310: Routeserver could not compute TSP, unable to compute subroute between location "
                + tspRoute.getOrder(i) + " and location " + tspRoute.getOrder(i + 1) + "]");
      }
    }

    // The input is rearranged into visit order and the leg subpaths are discarded. For example, a
    // closed tour with order 2, 0, 1 is routed as locations 2, 0, 1, 2, which gives three
    // subroutes.
    if (linkCostCalc.getClass().equals(TrafficPatternsCostCalculator.class))
    {
      // Recompute as a plain route in tour order so that traffic times follow
      // the order of travel
      ArrayList<GeocoderAddress> orderedGeoAddresses = new ArrayList<GeocoderAddress>(geocResults.size() + (request.isClosedRoute() ? 1 : 0));
      
      for (int i = 0; i < geocResults.size(); i++)
      {
        orderedGeoAddresses.add(geocResults.get(tspRoute.getOrder(i)));
      }
      
      if (!request.isClosedRoute())
        orderedGeoAddresses.trimToSize();
      else 
        orderedGeoAddresses.add(geocResults.get(tspRoute.getOrder(0)));
      
      // The start time was built for location 0's zone. When the tour begins elsewhere, it is
      // rebuilt from the request using the zone of the new first location's edge.
      if (tspRoute.getOrder(0) != 0)
      {
        TimeZone tz = RouterTimeZone.getTimeZone(orderedGeoAddresses.get(0).getEdgeId(), network.getIO());
        request.startTime = new RouterDateTime(request, tz);
      }
      
      return route(request, constraint, linkCostCalc, heuristic, orderedGeoAddresses);
    }

    // Non-traffic tours build each leg's response from the TSP subpath and its heavy path, without
    // running any new path search.
    for (int i = 0; i < stepCount; i++)
    {
      // Leg i runs from input location order[i] to order[i+1], and those indices select the
      // addresses and ids below.
      reOrderedPoN = tspRoute.getOrder();
      route = new Route(tspRoute.getSubPath(i), tspRoute.getHeavyPath(i));
      EdgeSegment[] edges = route.getEdgeSegments();

      RouteResponseGenerator routeResponseGenerator = new RouteResponseGenerator(route.getSubPath(), edges, route
          .getTotalDistance(), route.getTotalTime());
      Connection newConnection = null;
      try
      {
        newConnection = rds.getConnection();
      }
      catch (SQLException sqle)
      {
        throw new RouteServerException("[RSE-0305: could not obtain Connection from ConnectionCache]");
      }
      try
      {
        routeResponses[i] = routeResponseGenerator.generateRouteResponse(request, newConnection);
      }
      catch (SQLException sqle)
      {
        throw new RouteServerException("[RSE-0315: could not generate route response :  \n" + sqle.getMessage() + "]");
      }
      catch (RoutingEngineException rgException2)
      {
        throw new RouteServerException("[RSE-0316: could not generate route response :  \n" + rgException2.getMessage()
            + "]");
      }
      catch (Exception e)
      {
        throw new RouteServerException("[RSE-0317: could not generate route response :  \n" + e.getMessage() + "]");
      }
      finally
      {
        try
        {
          newConnection.close();
        }
        catch (SQLException e)
        {
          throw new RouteServerException("[RSE-0306: could not close Connection obtained rom ConnectionCache]");
        }
      }

      
      if (request.startEndLocationsRequested())
      {
        routeResponses[i].setStartLocation(geocResults.get(reOrderedPoN[i]));
        routeResponses[i].setEndLocation(geocResults.get(reOrderedPoN[(i + 1)]));
      }

      routeResponses[i].startLocationID = String.valueOf(geocResults.get(reOrderedPoN[i]).getId());
      routeResponses[i].endLocationID = String.valueOf(geocResults.get(reOrderedPoN[(i + 1)]).getId());

      // Totals, merged edge ids and the geometry count are gathered just as in the private route
      // method.
      if (stepCount > 1)
      {
        routeResponses[i].id = (i + 1);
        response.updateStepCount(routeResponses[i].getStepCount());
        response.updateTime(routeResponses[i].getTime());
        response.updateDistance(routeResponses[i].getDistance());

        if (request.routeGeomRequested())
          totalGeometryOrdinateCount += routeResponses[i].getRouteGeometry().getOrdinatesArray().length - 2;

        if (request.routeEdgeIDsRequested())
        {
          if (routeEdgeIDs == null)
          {
            routeEdgeIDs = new StringBuffer(routeResponses[i].getRouteEdgeIDs());
          }
          else
          {
            String ids = routeResponses[i].getRouteEdgeIDs();
            routeEdgeIDs.append(trimEdgeIds(ids, routeEdgeIDs));
          }
          if (!request.subRouteEdgeIDsRequested())
          {
            routeResponses[i].setRouteEdgeIDs(null);
          }
        }
        // The last leg and requests without a start time skip the clock update. No start or end
        // time strings are set on TSP leg responses.
        if ((i == stepCount - 1) || request.startTime == null)
          continue;
        if (startTime == null)
        {
          startTime = Calendar.getInstance(request.startTime.getTimeZone(), request.startTime.getLocale());
          startTime.setTime(request.startTime.getDateTime());
        }
        
        // Leg time in seconds is split as in route: for example, 125.4 seconds adds 0 hours, 2
        // minutes and 5 seconds, and the request's start time moves to the end of the leg.
        float time = routeResponseGenerator.getTotalTime();
        totalTime += time;
        int hours = (int) time / 3600;
        int minutes = (int) time / 60 - hours * 60;
        int seconds = Math.round(time - hours * 60 * 60 - minutes * 60);
        startTime.add(Calendar.HOUR, hours);
        startTime.add(Calendar.MINUTE, minutes);
        startTime.add(Calendar.SECOND, seconds);
        request.startTime.setDateTime(startTime.getTime());
      }

    }

    // A single leg is returned as is, without a combined response.
    if (stepCount == 1)
    {
      return routeResponses[0];
    }

   

    // Overall ids come from the first and last positions of the visit order, not of the input
    // order.
    response.startLocationID = String.valueOf(geocResults.get(tspRoute.getOrder(0)).getId());
    response.endLocationID = String.valueOf(geocResults.get(tspRoute.getOrder(tspRoute.getOrder().length - 1)).getId());

    if (request.subRoutesRequested())
    {
      response.subRoutes = routeResponses;
    }
    if (routeEdgeIDs != null)
    {
      response.routeEdgeIDs = routeEdgeIDs.toString();
    }
    if (totalGeometryOrdinateCount > 0)
    {
      response.setRouteGeometry(buildMergedGeometry(totalGeometryOrdinateCount, request.subRouteGeomRequested(),
          routeResponses));
    }

    return response;
  }

  /**
   * Main routing method. Takes routing input and returns routing output.
   * 
   * @param request
   *            <code>RouteRequest</code> containing routing input
   */
  @Override
  public RouteResponse route(RouteRequest request) throws RouteServerException
  {

    
    // Holds only the first location: the start location if present, otherwise the first
    // intermediate location.
    ArrayList<GeocoderAddress> geocResults = new ArrayList<GeocoderAddress>(1);
    
    PointOnNet[][] loci = null;

    // if user data is missing, disable functionality associated with it
    if (!borderData && (request.borderDistanceCostModifier > 0 || request.borderTimeCostModifier > 0))
    {
      // Border modifiers are zeroed rather than rejected. Zero still passes the later >= 0 test,
      // so fresh calculators with no border cost are built.
      log.warn("Border user data missing, ignoring border cost modifier " + "(route_request id " + request.getID()
          + ")");
      request.borderDistanceCostModifier = 0;
      request.borderTimeCostModifier = 0;
    }
    // A truck request falls back to auto when no trucking table was found at startup, which also
    // stops truck constraints from being built.
    if (!truckData && request.vehicleType.equalsIgnoreCase("truck"))
    {
      log.info("No trucking user data found, converting vehicle to auto " + "(route_request id " + request.getID()
          + ")");
      request.setVehicleType("auto");
    }

    if (request.getStartLocation() != null)
      geocResults.add(request.getStartLocation());
    else
      geocResults.add(request.getIntermediateLocation(0));
    // The full ordered list is start, intermediates, then end. Start and end are optional, and for
    // a TSP request this list is what gets reordered.
    ArrayList<GeocoderAddress> allGeocresults = new ArrayList<GeocoderAddress>();

    if (request.getStartLocation() != null)
      allGeocresults.add(request.getStartLocation());

    for (int i = 0; i < request.intermediateLocations.length; i++)
    {
      allGeocresults.add(request.getIntermediateLocation(i));
    }
    if (request.getEndLocation() != null)
      allGeocresults.add(request.getEndLocation());

    allGeocresults.trimToSize();
   

    // Stored in routeLoci before buildConstraints runs, because the avoid-zone constraint reads
    // those loci.
    loci = network.computeLoci(allGeocresults, drivingSide);
    routeLoci = loci;
    // The zone comes from the first candidate point of the first location. A null zone disables
    // all time handling below.
    TimeZone tz = RouterTimeZone.getTimeZone(loci[0][0], network.getIO());
    
    // initialize temporal support
    if (tz != null)
    {
      // The start link's zone is the default. When the request states that it gives a time zone,
      // its start string is parsed with a fresh format, and the zone that format ends up with
      // replaces the link's zone.
      this.timeZoneInRequest = tz;
      if (request.timeFormatStr != null  && request.timeZoneSpecified)
      {
        // SimpleDateFormat.parse sets the format's zone when the string carries one. If parsing
        // fails or no zone appears, the format's own default zone is taken.
        SimpleDateFormat dg = new SimpleDateFormat(request.timeFormatStr);
        try
        {
          if (request.startTimeStr != null)
            dg.parse(request.startTimeStr);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          log.error("Error parsing start time");
        }
        this.timeZoneInRequest = dg.getTimeZone();
      }
      else if (request.dateFormatStr != null && request.timeZoneSpecified)
      {       
        SimpleDateFormat dg = new SimpleDateFormat(request.dateFormatStr);
        try
        {
          if (request.startDateStr != null)
          dg.parse(request.startDateStr);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          log.error("Error parsing start date");
        }
        this.timeZoneInRequest = dg.getTimeZone();
      }
      
      // With no pattern, a request gets a clone of the server format. Otherwise it gets a new
      // format in the chosen zone, and a bad pattern raises RSE-9999.
      request.dateFormat = request.dateFormatStr == null ? (SimpleDateFormat) dateFormat.clone()
          : createFormat(request.dateFormatStr, timeZoneInRequest);
      request.timeFormat = request.timeFormatStr == null ? (SimpleDateFormat) timeFormat.clone()
          : createFormat(request.timeFormatStr, timeZoneInRequest);
      request.dateTimeFormat = request.outputTimeFormatStr == null ? (SimpleDateFormat) dateTimeFormat.clone()
          : createFormat(request.outputTimeFormatStr, timeZoneInRequest);

      // A missing start date or time is filled from the current moment in that zone, so
      // RouterDateTime receives both strings.
      if (request.getStartDateStr() == null || request.getStartTimeStr() == null)
      {
        Calendar cal = Calendar.getInstance(timeZoneInRequest);
        if (request.getStartDateStr() == null)
        {
          request.dateFormat.setCalendar(cal);
          request.startDateStr = request.dateFormat.format(cal.getTime());
        }
        if (request.getStartTimeStr() == null)
        {
          request.timeFormat.setCalendar(cal);
          request.startTimeStr = request.timeFormat.format(cal.getTime());
        }
      }
      if (request.locale == null)
        request.locale = locale;
      // Later methods read this start time to drive traffic costs and to fill in output times.
      request.startTime = new RouterDateTime(request, timeZoneInRequest);
    }
    else if (request.returnRouteTime || request.returnSubRouteTime || request.dateFormatStr != null
        || request.timeFormatStr != null || request.outputTimeFormatStr != null || request.getStartTimeStr() != null
        || request.getStartDateStr() != null)
    {
      // Without a zone, any time-related parameter is ignored with a warning, and no start time is
      // set here.
      log.warn("On start ink " + loci[0][0].getLinkId() + " :: Timezone user data missing, ignoring all time parameters " + "(route_request id "
          + request.getID() + ")");
    }

    // Traffic routing needs both a time zone and traffic pattern data. Without either, the request
    // becomes a fastest request and the reasons are logged.
    if (request.routePreference.equalsIgnoreCase("traffic"))
    {
      if (tz == null || !trafficPatternData)
      {
        request.setRoutePreferenceFastest();
        if (tz == null)
          log.warn("Timezone user data missing, coverted request to fastest " + "(route_request id " + request.getID()
              + ")");
        if (!trafficPatternData)
          log.info("No traffic patterns user data found, coverted request to fastest "
              + "(route_request id " + request.getID() + ")");
      }
    }

    LinkCostCalculator linkCostCalc;
    HeuristicCostFunction heuristic;

    if (request.routePreference.equalsIgnoreCase("traffic"))
    {
      //check for traffic conversion factor and intervals
      if (request.trafficSamplingId < Network.TRAFFIC_SAMPLING_ID_MIN || request.trafficSamplingId > Network.TRAFFIC_SAMPLING_ID_MAX)
        request.trafficSamplingId = trafficSamplingId;

      // A request's sampling id outside the valid range has already been replaced by the server's.
      // Intervals and the unit conversion factor are then read from the traffic metadata for that
      // id.
      request.trafficIntervals = getTrafficIntervals(request.trafficSamplingId);
      request.trafficConversionFactor = getTrafficConversionFactor(request.trafficSamplingId);
      // A traffic calculator is built for each request, because it depends on the request's start
      // time.
      if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
        linkCostCalc = new TrafficPatternsCostCalculator(request.startTime, request.trafficIntervals,
            request.trafficConversionFactor, highwayModifier, request.borderTimeCostModifier);
      else
      linkCostCalc = new TrafficPatternsCostCalculator(request.startTime, request.trafficIntervals,
              request.trafficConversionFactor, request.borderTimeCostModifier);
      heuristic = fastestRouteHeuristicFunction;
    }
    else if (request.routePreference.equalsIgnoreCase("fastest"))
    {
      // The shared calculator supplies its highway modifier. When the request's border time
      // modifier is 0 or more, a new calculator combines that modifier with it; a negative value
      // keeps the shared one.
      if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
        linkCostCalc = fastestLinkCostCalculatorLocal;
      else
        linkCostCalc = fastestLinkCostCalculatorHighway;

      // Create a new link cost calculator when the request sets a border
      // cost modifier
      if (request.borderTimeCostModifier >= 0)
        linkCostCalc = new FastestLinkCostCalculator(((FastestLinkCostCalculator) linkCostCalc)
            .getHighwayCostModifier(), request.borderTimeCostModifier);

      heuristic = fastestRouteHeuristicFunction;
    }
    else
    {
      // Every preference other than traffic or fastest, including shortest, uses distance-based
      // costs.
      if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
        linkCostCalc = shortestLinkCostCalculatorLocal;
      else
        linkCostCalc = shortestLinkCostCalculatorHighway;

      // Create a new link cost calculator when the request sets a border
      // cost modifier
      if (request.borderDistanceCostModifier >= 0)
        linkCostCalc = new ShortestLinkCostCalculator(((ShortestLinkCostCalculator) linkCostCalc)
            .getHighwayCostModifier(), request.borderDistanceCostModifier);

      heuristic = shortestRouteHeuristicFunction;
    }
    // TSP requests get no TimeoutConstraint. routeLoci has been set above for any avoid zones.
    LODNetworkConstraint constraint = buildConstraints(request, request.isTsp());
    // Add the default language for this request if no language was specified
    if (request.language == null)
    {
      request.language = drivingDirectionsLanguage;
    }
    log.debug(request.toString());

    RouteResponse response = null;
    // Both paths receive the full location list. tsp may rearrange it and pass it back to the
    // private route method.
    if (!request.isTsp())
    {

      response = route(request, constraint, linkCostCalc, heuristic, allGeocresults);
    }
    else
    {
      response = tsp(request, constraint, linkCostCalc, heuristic, allGeocresults);
    }

    return response;

  }

  /**
   * Prepares a request for a drive time polygon from a single origin, using the same defaults as
   * routing. Unlike route, the zone comes from the origin's link id, and the request's own zone
   * strings are not consulted.
   */
  @Override
  public RouteResponse driveTimePolygon(RouteRequest request) throws RouteServerException
  {
    // Only the origin is kept: the start location, or the first intermediate location when there
    // is none.
    ArrayList<GeocoderAddress> geocResults = new ArrayList<GeocoderAddress>(1);
    PointOnNet[][] loci = null;

    // if user data is missing, disable functionality associated with it
    if (!borderData && (request.borderDistanceCostModifier > 0 || request.borderTimeCostModifier > 0))
    {
      // As in route, missing border data zeroes the request modifiers instead of rejecting the
      // request.
      log.warn("Border user data missing, ignoring border cost modifier " + "(route_request id " + request.getID()
          + ")");
      request.borderDistanceCostModifier = 0;
      request.borderTimeCostModifier = 0;
    }
    if (!truckData && request.vehicleType.equalsIgnoreCase("truck"))
    {
      log.info("No trucking user data found, converting vehicle to auto " + "(route_request id " + request.getID()
          + ")");
      request.setVehicleType("auto");
    }

    if (request.getStartLocation() != null)
      geocResults.add(request.getStartLocation());
    else
      geocResults.add(request.getIntermediateLocation(0));

    // timezone
    loci = network.computeLoci(geocResults, drivingSide);
    // The zone is looked up by the link id of the first candidate point. When it is null, all time
    // parameters are ignored.
    TimeZone tz = RouterTimeZone.getTimeZone(loci[0][0].getLinkId(), network.getIO());

    // initialize temporal support
    if (tz != null)
    {
      // Formats are cloned or created in the link's zone, exactly as route does after it has
      // settled its zone.
      request.dateFormat = request.dateFormatStr == null ? (SimpleDateFormat) dateFormat.clone() : createFormat(
          request.dateFormatStr, tz);
      request.timeFormat = request.timeFormatStr == null ? (SimpleDateFormat) timeFormat.clone() : createFormat(
          request.timeFormatStr, tz);
      request.dateTimeFormat = request.outputTimeFormatStr == null ? (SimpleDateFormat) dateTimeFormat.clone()
          : createFormat(request.outputTimeFormatStr, tz);

      if (request.getStartDateStr() == null || request.getStartTimeStr() == null)
      {
        Calendar cal = Calendar.getInstance(tz);
        if (request.getStartDateStr() == null)
        {
          request.dateFormat.setCalendar(cal);
          request.startDateStr = request.dateFormat.format(cal.getTime());
        }
        if (request.getStartTimeStr() == null)
        {
          request.timeFormat.setCalendar(cal);
          request.startTimeStr = request.timeFormat.format(cal.getTime());
        }
      }
      if (request.locale == null)
        request.locale = locale;
      // The start time feeds the traffic calculator when the preference stays traffic.
      request.startTime = new RouterDateTime(request, tz);
    }
    else if (request.returnRouteTime || request.returnSubRouteTime || request.dateFormatStr != null
        || request.timeFormatStr != null || request.outputTimeFormatStr != null || request.getStartTimeStr() != null
        || request.getStartDateStr() != null)
    {
      // Ignored time parameters are reported, and no start time is set.
      log.warn("Timezone user data missing, ignoring all time parameters " + "(route_request id " + request.getID()
          + ")");
    }

    // Traffic drops back to fastest under the same two conditions as in route.
    if (request.routePreference.equalsIgnoreCase("traffic"))
    {
      if (tz == null || !trafficPatternData)
      {
        request.setRoutePreferenceFastest();
        if (tz == null)
          log.warn("Timezone user data missing, coverted request to fastest " + "(route_request id " + request.getID()
              + ")");
        if (!trafficPatternData)
          log.info("No traffic patterns user data found, converted request to fastest "
              + "(route_request id " + request.getID() + ")");
      }
    }

    LinkCostCalculator linkCostCalc;
    HeuristicCostFunction heuristic;

    if (request.routePreference.equalsIgnoreCase("traffic"))
    {
      
      //check for traffic conversion factor and intervals
      if (request.trafficSamplingId < Network.TRAFFIC_SAMPLING_ID_MIN || request.trafficSamplingId > Network.TRAFFIC_SAMPLING_ID_MAX)
        request.trafficSamplingId = trafficSamplingId;

      // As in route, intervals and the conversion factor come from the traffic metadata for the
      // chosen sampling id.
      request.trafficIntervals = getTrafficIntervals(request.trafficSamplingId);
      request.trafficConversionFactor = getTrafficConversionFactor(request.trafficSamplingId);
      
      if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
      linkCostCalc = new TrafficPatternsCostCalculator(request.startTime, request.trafficIntervals,
          request.trafficConversionFactor, highwayModifier, request.borderTimeCostModifier);
      else
      linkCostCalc = new TrafficPatternsCostCalculator(request.startTime, request.trafficIntervals,
          request.trafficConversionFactor, request.borderTimeCostModifier);
      heuristic = fastestRouteHeuristicFunction;
    }
    else if (request.routePreference.equalsIgnoreCase("shortest"))
    {
      // The branch order differs from route: shortest is named here, so any preference other than
      // traffic or shortest falls to fastest.
      if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
        linkCostCalc = shortestLinkCostCalculatorLocal;
      else
        linkCostCalc = shortestLinkCostCalculatorHighway;

      // Create a new link cost calculator when the request sets a border
      // cost modifier
      if (request.borderDistanceCostModifier >= 0)
        linkCostCalc = new ShortestLinkCostCalculator(((ShortestLinkCostCalculator) linkCostCalc)
            .getHighwayCostModifier(), request.borderDistanceCostModifier);

      heuristic = shortestRouteHeuristicFunction;
    }
    else
    {
      if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
        linkCostCalc = fastestLinkCostCalculatorLocal;
      else
        linkCostCalc = fastestLinkCostCalculatorHighway;

      // Create a new link cost calculator when the request sets a border
      // cost modifier
      if (request.borderTimeCostModifier >= 0)
        linkCostCalc = new FastestLinkCostCalculator(((FastestLinkCostCalculator) linkCostCalc)
            .getHighwayCostModifier(), request.borderTimeCostModifier);
      heuristic = fastestRouteHeuristicFunction;
    }

    // The single-argument builder treats the request as TSP, so no TimeoutConstraint is added.
    // Avoid zones use routeLoci from the latest route(RouteRequest) call.
    LODNetworkConstraint constraint = buildConstraints(request);

    // Add the default language for this request if no language was specified
    if (request.language == null)
    {
      request.language = drivingDirectionsLanguage;
    }

    // Contains only the origin, chosen the same way as before.
    ArrayList<GeocoderAddress> allGeocresults = new ArrayList<GeocoderAddress>();
    if (request.getStartLocation() != null)
      allGeocresults.add(request.getStartLocation());
    else
      allGeocresults.add(request.getIntermediateLocation(0));

    allGeocresults.trimToSize();
    log.debug(request.toString());
    RouteResponse response = null;
    // Returns null when the request does not ask for a polygon.
    if (request.computeDriveTimePolygon)
    {
      response = driveTimePolygon(request, constraint, linkCostCalc, heuristic, allGeocresults);
    }
    return response;

  }

  /**
   * Grows a drive time polygon from the first location's loci up to the requested cost, then
   * converts that cost and its unit for the response.
   */
  private RouteResponse driveTimePolygon(RouteRequest request, LODNetworkConstraint constraint,
      LinkCostCalculator linkCostCalc, HeuristicCostFunction heuristic, ArrayList<GeocoderAddress> geocResults)
      throws RouteServerException

  {
    RouteResponse response = null;
    PointOnNet[][] loci;
    DriveTimePolygon timePolygon;
    double cost = request.getDriveTimePolygonCost();
    // The loci are recomputed here from the origin list passed in; truck requests are checked
    // against the constraint.
    loci = network.computeLoci(geocResults, drivingSide);
    if (request.vehicleType.equalsIgnoreCase("truck"))
	    network.validateLoci(loci, constraint, linkCostCalc, geocResults);
    // Only the first loci row is used, since the polygon has a single origin.
    timePolygon = new DriveTimePolygon(loci[0], cost, localRoadThreshold, request.getRoutePreference(), request.getRoutePreference());
    log.debug("Start: Computing drive time polygon");
    timePolygon.computeDriveTimePolygon(network, constraint, linkCostCalc, heuristic);
    log.debug("End: Computing drive time polygon");
    // A null polygon means the computation produced nothing, and the request fails with RSE-0331.
    if (timePolygon.getPolygon() == null)
    {
      throw new RouteServerException("[RSE-0331: Routeserver could not compute drive time polygon]");
    }
    // XMLHelperUtil converts both the unit name and the reached cost according to the route
    // preference, so shortest and fastest requests report different kinds of cost.
    String costUnit = XMLHelperUtil.convertUnitForResponse(request.getRoutePreference(), request.getCostUnit());
    double costResponse = XMLHelperUtil.convertCostForResponse(timePolygon.getCost(), request.getRoutePreference(), request.getCostUnit());
    RouteResponseGenerator routeResponseGenerator = new RouteResponseGenerator(timePolygon.getPolygon(),
        costResponse, costUnit);

    // generate the drive time polygon response
    try
    {
      // Every failure during response generation is wrapped as RSE-0316 with its message.
      response = routeResponseGenerator.generateRouteResponse(request);
      response.startLocationID = String.valueOf(geocResults.get(0).getId());
    }
    catch (Exception e)
    {
      throw new RouteServerException("[RSE-0316: could not generate route response(drive time polygon) :  \n"
          + e.getMessage() + "]");
    }

    return response;
  }

  /**
   * Computes the time and distance from the start location to each end
   * location of the batch request.
   */
  @Override
  public BatchRouteResponse batchRoute(BatchRouteRequest request) throws RouteServerException
  {
    // Each end location gets its own route from the shared start. Results stay in request order
    // unless they are cut off or sorted.
    BatchRouteResponse response = new BatchRouteResponse();
    log.debug(request.toString());
    response.id = request.id;
    response.distanceUnit = request.distanceUnit;
    response.timeUnit = request.timeUnit;

    LinkCostCalculator linkCostCalc;
    HeuristicCostFunction heuristic;

    // Batches support only fastest or, for any other preference, shortest. They use the shared
    // calculators, ignoring traffic and per-request border modifiers.
    if (request.routePreference != null && request.routePreference.equalsIgnoreCase("fastest"))
    {
      if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
        linkCostCalc = fastestLinkCostCalculatorLocal;
      else
        linkCostCalc = fastestLinkCostCalculatorHighway;
      heuristic = fastestRouteHeuristicFunction;
    }
    else
    {
      if (request.roadPreference != null && request.roadPreference.equalsIgnoreCase("local"))
        linkCostCalc = shortestLinkCostCalculatorLocal;
      else
        linkCostCalc = shortestLinkCostCalculatorHighway;
      heuristic = shortestRouteHeuristicFunction;
    }

    // The single-argument builder adds no TimeoutConstraint.
    LODNetworkConstraint constraint = buildConstraints(request);
    // The static MBR mirrors are also refreshed from this batch request.
    setRequestParametersForMbrRecomputation(request);

    // the start location followed by the end locations without errors
    ArrayList<GeocoderAddress> geocResults = new ArrayList<GeocoderAddress>();
    geocResults.add(request.startLocation);
    // Ends that already carry an error code are skipped, so locus row k+1 no longer matches end k.
    // lociIndex below keeps the two aligned.
    for (int i = 0; i < request.endLocations.length; i++)
    {
      if (request.errorCodeArray[i] == NO_ERROR)
        geocResults.add(request.endLocations[i]);
    }

    // Wall-clock timing for the debug log; the value has no effect on the results.
    long lociStart = System.currentTimeMillis();
    PointOnNet[][] loci = network.computeLoci(geocResults, drivingSide);
    if (request.vehicleType.equalsIgnoreCase("truck"))
      network.validateLoci(loci, constraint, linkCostCalc, geocResults);
    long lociTime = System.currentTimeMillis() - lociStart;
    log.debug("Time to computeLoci(): " + lociTime + "ms for " + geocResults.size() + " locations. ");
    log.debug("AVG Time to computeLoci() per location: " + (double) lociTime / geocResults.size());

    // Consistency checks: one loci row per submitted location, and the source row must be present.
    if (loci == null)
    {
      throw new RouteServerException("[RSE-0301: loci could not be calculated]");
    }
    if (loci.length != geocResults.size())
    {
      throw new RouteServerException("[RSE-0302: number of loci returned does not equal number of locations submitted to getLoci]");
    }
    if (loci[0] == null)
    {
      throw new RouteServerException("[RSE-0303: Source locus is null!!!]");
    }

    // There is one result per requested end, including the skipped ones, which keep their error
    // code and get -1 for time and distance.
    response.resultArray = new BatchRouteResponse.RouteResult[request.endLocations.length];
    int lociIndex = 1;
    long totalRouteTime = 0;
    for (int i = 0; i < request.endLocations.length; i++)
    {
      response.resultArray[i] = new BatchRouteResponse.RouteResult();
      // A null end location gets id -1.
      response.resultArray[i].id = request.endLocations[i] != null ? request.endLocations[i].getId() : -1L;
      response.resultArray[i].errorCode = request.errorCodeArray[i];
      if (request.errorCodeArray[i] != NO_ERROR)
      {
        response.resultArray[i].time = -1;
        response.resultArray[i].distance = -1;
      }
      else
      {
        // The next loci row is consumed only for an end without errors. For example, with an error
        // on end 1 of 3, end 0 uses row 1 and end 2 uses row 2.
        PointOnNet[] destLoci = loci[lociIndex++];
        if (destLoci[0] == null)
        {
          // no locus found for this end location
          response.resultArray[i].errorCode = CANNOT_COMPUTE_ROUTE;
          response.resultArray[i].distance = -1;
          response.resultArray[i].time = -1;
        }
        else
        {
          // No route preference is passed, unlike the multi-stop route.
          Route route = new Route(loci[0], destLoci, localRoadThreshold);
          long routeStart = System.currentTimeMillis();
          try
          {
            // A RoutingEngineException is treated as having no path, and the result is marked
            // CANNOT_COMPUTE_ROUTE.
            route.computeRoute(network, constraint, linkCostCalc, heuristic);
          }
          catch (RoutingEngineException e)
          {
            // no path to or from the highway network: no route
          }
          // Time and distance are computed only once a path exists, but both are read from the
          // route either way.
          if (route.getSubPath() == null)
            response.resultArray[i].errorCode = CANNOT_COMPUTE_ROUTE;
          else
            route.computeTimeDistance();
          totalRouteTime += System.currentTimeMillis() - routeStart;
          response.resultArray[i].time = route.getTotalTime();
          response.resultArray[i].distance = route.getTotalDistance();

          // The divisors treat raw distance as meters. For example, 16093 meters becomes 10 miles
          // or 16.093 km; any other unit leaves meters.
          if (request.distanceUnit.equalsIgnoreCase("mile"))
            response.resultArray[i].distance /= 1609.3;
          else if (request.distanceUnit.equalsIgnoreCase("km"))
            response.resultArray[i].distance /= 1000.0;

          // Raw time in seconds: 5400 seconds becomes 90 minutes or 1.5 hours; any other unit
          // leaves seconds.
          if (request.timeUnit.equalsIgnoreCase("minute"))
            response.resultArray[i].time /= 60.0;
          else if (request.timeUnit.equalsIgnoreCase("hour"))
            response.resultArray[i].time /= 3600.0;
        }
      }
    }
    log.debug("Time taken in sum of all computeRoute() calls: " + totalRouteTime);

    // Every loci row must have been used; otherwise the error codes and the location list have
    // fallen out of step.
    if (lociIndex != loci.length)
    {
      throw new RouteServerException("[RSE-0304: Number of loci used does not equal number of loci.]");
    }

    // NaN means no cutoff. Trimming happens before sorting, so only surviving results are ordered.
    if (!Double.isNaN(request.cutoffDistance))
    {
      trimByCutoffDistance(response, request.cutoffDistance);
    }
    if (request.sortByDistance)
    {
      sortByDistance(response);
    }
    return response;
  }

  /**
   * Keeps only the results without errors whose distance does not exceed the
   * cutoff distance.
   */
  private void trimByCutoffDistance(BatchRouteResponse response, double cutoffDistance)
  {
    // Compares against distances that have already been converted to the response's distance unit.
    // For example, a cutoff of 5 keeps 3 and drops 7, and every result with an error is dropped.
    List<BatchRouteResponse.RouteResult> results = new LinkedList<BatchRouteResponse.RouteResult>();
    for (int i = 0; i < response.resultArray.length; i++)
    {
      if (response.resultArray[i].errorCode == NO_ERROR && response.resultArray[i].distance <= cutoffDistance)
        results.add(response.resultArray[i]);
    }
    response.resultArray = results.toArray(new BatchRouteResponse.RouteResult[0]);
  }

  /**
   * Sorts the results by ascending distance, results with errors last.
   */
  private void sortByDistance(BatchRouteResponse response)
  {
    // Arrays.sort on objects is stable, so results with equal distances, and all results with
    // errors, keep their previous relative order.
    Arrays.sort(response.resultArray, new Comparator<BatchRouteResponse.RouteResult>()
    {
      @Override
      public int compare(BatchRouteResponse.RouteResult first, BatchRouteResponse.RouteResult second)
      {
        // Errors sort after every successful result and count as equal to each other.
        if (first.errorCode != NO_ERROR && second.errorCode != NO_ERROR)
          return 0;
        if (first.errorCode != NO_ERROR)
          return 1;
        if (second.errorCode != NO_ERROR)
          return -1;
        // A NaN distance on a successful result matches none of these comparisons and reaches the
        // RuntimeException.
        if (first.distance == second.distance)
          return 0;
        if (first.distance < second.distance)
          return -1;
        if (first.distance > second.distance)
          return 1;
        throw new RuntimeException("Internal sorting error!");
      }
    });
  }

  // Utility methods -------------------------------------------------------


  /**
   * build Array of LODNetworkConstraints to pass into the routing engine.
   * Currently implemented: <br>
   * <ul>
   * <li>prohibited turns
   * <li>avoid ferry links
   * <li>turn restrictions
   * <li>high way rules
   * <li>avoid zones
   * <li>trucking
   * </ul>
   * 
   */
  private LODNetworkConstraint buildConstraints(Request request) throws RouteServerException
  {
    // The single-argument form passes true, so driveTimePolygon and batchRoute get no
    // TimeoutConstraint.
    return buildConstraints(request, true);
  }

  /**
   * ProhibitedTurnConstraint is always added first, so the list is never empty. Further
   * constraints are added according to the request and the tables present.
   */
  private LODNetworkConstraint buildConstraints(Request request, boolean isTsp) throws RouteServerException
  {
    LODNetworkConstraint constraint;
    Vector<LODNetworkConstraint> constraints = new Vector<LODNetworkConstraint>();
    Connection con = null;

    String vehicleType = request.getVehicleType();

    // Exceptions from the table probe or from constraint constructors are only logged, and
    // construction continues with whatever has been added so far.
    try
    {
      constraints.add(new ProhibitedTurnConstraint());
      // TSP requests are computed without a timeout
      if (!isTsp)
        constraints.add(new TimeoutConstraint(this.timeoutPeriod));
      // The table is probed again on every request, not cached.
      if (tableExists("ROUTER_TURN_RESTRICTION_DATA"))
      {
        constraints.add(new TurnRestrictionConstraint(vehicleType, Network.USER_DATA_CATEGORY_TURN_RESTRICTIONS));
      }
      if (restrictHighwayUTurns)
      {
        constraints.add(new HighwayUTurnConstraint());
      }
    }
    catch (Exception e)
    {
      log.error(e.getMessage());
    }

    if (request.avoidFerryEdges())
    {
      constraints.add(new FerryEdgeConstraint(Network.USER_DATA_CATEGORY_FERRY_EDGES));
    }

    // Truck constraints need both a truck request and trucking data loaded at startup. The legal
    // constraint is always added; each dimension is added only when it is positive, so 0 means not
    // given.
    if (vehicleType.equalsIgnoreCase("truck") && truckData)
    {
        constraints.add(new TruckLegalConstraint(request.getTruckType(), request
            .getTruckWeight(), Network.USER_DATA_CATEGORY_TRUCKING));
        if (request.getTruckHeight() > 0)
          constraints.add(new TruckHeightConstraint(request.getTruckHeight(),
              Network.USER_DATA_CATEGORY_TRUCKING));
        if (request.getTruckLength() > 0)
          constraints.add(new TruckLengthConstraint(request.getTruckLength(),
              Network.USER_DATA_CATEGORY_TRUCKING));
        if (request.getTruckPerAxleWeight() > 0)
          constraints.add(new TruckPerAxleWeightConstraint(request
              .getTruckPerAxleWeight(), Network.USER_DATA_CATEGORY_TRUCKING));
        if (request.getTruckWeight() > 0)
          constraints.add(new TruckWeightConstraint(request.getTruckWeight(),
              Network.USER_DATA_CATEGORY_TRUCKING));
        if (request.getTruckWidth() > 0)
          constraints.add(new TruckWidthConstraint(request.getTruckWidth(),
              Network.USER_DATA_CATEGORY_TRUCKING));
    }

    // parse avoid zones in request
    try
    {
      // More than five avoid zones are rejected with RSE-0168. The connection taken here is handed
      // to AvoidZonesConstraint and is not closed in this method.
      if (request.getAvoidZones() != null && request.getAvoidZones().length > 0)
      {
        if (request.getAvoidZones().length > 5)
        {
          throw new RouteServerException("[RSE-0168: Number of Avoid Zones exceeds the maximum (5) allowed ");
        }
        con = rds.getConnection();
        constraints.add(new AvoidZonesConstraint(con, request.getAvoidZones(), routeLoci));
      }
    }
    catch (Exception e)
    {
      log.debug("Error in constructing avoid zones constraint");
      // A RouteServerException passes through unchanged; any other failure becomes RSE-0169 with
      // its message.
      throw e instanceof RouteServerException ? (RouteServerException) e
          : new RouteServerException("[RSE-0169: Error in constructing avoid zones constraint: " + e.getMessage() + "]");
    }
    // A lone constraint is returned as is. Otherwise ConstraintOperator.and joins them all, so a
    // link must satisfy every one.
    if (constraints.size() == 1)
    {
      constraint = constraints.get(0);
    }
    else
    {
      constraint = oracle.spatial.network.lod.ConstraintOperator
          .and(constraints.toArray(new LODNetworkConstraint[0]));
    }
    return constraint;

  }

  /**
   * Builds only the truck constraints from a batch request, without checking the vehicle type or
   * whether trucking data exists.
   */
  private LODNetworkConstraint buildBatchConstraints(BatchRouteRequest request)
  {
    LODNetworkConstraint constraint;
    Vector<LODNetworkConstraint> constraints = new Vector<LODNetworkConstraint>();

    // The legal constraint is always present, so the list has at least one entry.
    constraints.add(new TruckLegalConstraint(request.getTruckType(), request.getTruckWeight(),
        Network.USER_DATA_CATEGORY_TRUCKING));
    if (request.getTruckHeight() > 0)
      constraints.add(new TruckHeightConstraint(request.getTruckHeight(), Network.USER_DATA_CATEGORY_TRUCKING));
    if (request.getTruckLength() > 0)
      constraints.add(new TruckLengthConstraint(request.getTruckLength(), Network.USER_DATA_CATEGORY_TRUCKING));
    if (request.getTruckPerAxleWeight() > 0)
      constraints.add(new TruckPerAxleWeightConstraint(request.getTruckPerAxleWeight(), Network.USER_DATA_CATEGORY_TRUCKING));
    if (request.getTruckWeight() > 0)
      constraints.add(new TruckWeightConstraint(request.getTruckWeight(), Network.USER_DATA_CATEGORY_TRUCKING));
    if (request.getTruckWidth() > 0)
      constraints.add(new TruckWidthConstraint(request.getTruckWidth(), Network.USER_DATA_CATEGORY_TRUCKING));
    if (constraints.size() == 1)
    {
      constraint = constraints.get(0);
    }
    else
    {
      constraint = oracle.spatial.network.lod.ConstraintOperator
          .and(constraints.toArray(new LODNetworkConstraint[0]));
    }
    return constraint;
  }

  /**
   * build Array of LODNetworkConstraints to pass into the routing engine. Uses
   * two-link turn checks, for retrying a route computation that failed.
   */
  private LODNetworkConstraint buildSimpleConstraints(Request request)
  {
    LODNetworkConstraint constraint;
    Vector<LODNetworkConstraint> constraints = new Vector<LODNetworkConstraint>();
    String vehicleType = request.getVehicleType();

    try
    {
      // The retry builder uses two-link forms of the turn checks, always adds a timeout whatever
      // the request type, and never adds avoid zones.
      constraints.add(new TwoLinkProhibitedTurnConstraint());
      constraints.add(new TimeoutConstraint(this.timeoutPeriod));
      // As in buildConstraints, a failed probe is only logged, and the list keeps the constraints
      // added so far.
      if (tableExists("ROUTER_TURN_RESTRICTION_DATA"))
      {
        constraints.add(new TwoLinkTurnRestrictionConstraint(vehicleType, Network.USER_DATA_CATEGORY_TURN_RESTRICTIONS));
      }
      if (restrictHighwayUTurns)
      {
        constraints.add(new HighwayUTurnConstraint());
      }
    }
    catch (Exception e)
    {
      log.error(e.getMessage());
    }

    if (request.avoidFerryEdges())
    {
      constraints.add(new FerryEdgeConstraint(Network.USER_DATA_CATEGORY_FERRY_EDGES));
    }

    // Truck constraints follow the same rule as in buildConstraints: legal always, and each
    // dimension only when it is positive.
    if (vehicleType.equalsIgnoreCase("truck") && truckData)
    {
        constraints.add(new TruckLegalConstraint(request.getTruckType(), request
            .getTruckWeight(), Network.USER_DATA_CATEGORY_TRUCKING));
        if (request.getTruckHeight() > 0)
          constraints.add(new TruckHeightConstraint(request.getTruckHeight(),
              Network.USER_DATA_CATEGORY_TRUCKING));
        if (request.getTruckLength() > 0)
          constraints.add(new TruckLengthConstraint(request.getTruckLength(),
              Network.USER_DATA_CATEGORY_TRUCKING));
        if (request.getTruckPerAxleWeight() > 0)
          constraints.add(new TruckPerAxleWeightConstraint(request
              .getTruckPerAxleWeight(), Network.USER_DATA_CATEGORY_TRUCKING));
        if (request.getTruckWeight() > 0)
          constraints.add(new TruckWeightConstraint(request.getTruckWeight(),
              Network.USER_DATA_CATEGORY_TRUCKING));
        if (request.getTruckWidth() > 0)
          constraints.add(new TruckWidthConstraint(request.getTruckWidth(),
              Network.USER_DATA_CATEGORY_TRUCKING));
    }

    if (constraints.size() == 1)
    {
      constraint = constraints.get(0);
    }
    else
    {
      constraint = oracle.spatial.network.lod.ConstraintOperator
          .and(constraints.toArray(new LODNetworkConstraint[0]));
    }
    return constraint;

  }
  /**
   * build Array of LODNetworkConstraints to pass into the routing engine, using
   * two-link turn checks and the parameters of the last route request, for
   * MBR recomputation.
   */
  public static LODNetworkConstraint buildRelaxedConstraintForMbr()
  {
    // Reads only the static mirrors, so the result reflects the last request passed to
    // setRequestParametersForMbrRecomputation by any instance.
    LODNetworkConstraint constraint;
    Vector<LODNetworkConstraint> constraints = new Vector<LODNetworkConstraint>();
    String vehicleType = vehicleTypeInRequest;
    
    try
    {
      constraints.add(new TwoLinkProhibitedTurnConstraint());
      constraints.add(new TimeoutConstraint(timeoutForMbr));
      // Uses the cached flag instead of probing the table, since a static method has no data
      // source.
      if (turnRestrictionDataExists)
      {
        constraints.add(new TwoLinkTurnRestrictionConstraint(vehicleType, Network.USER_DATA_CATEGORY_TURN_RESTRICTIONS));
      }
      if (avoidHighwayUTurns)
      {
        constraints.add(new HighwayUTurnConstraint());
      }
    }
    catch (Exception e)
    {
      log.error(e.getMessage());
    }

    // Truck constraints need both a truck vehicle type and the static trucking flag set at
    // startup.
    if (vehicleType.equalsIgnoreCase("truck") && truckDataExists)
    {
        constraints.add(new TruckLegalConstraint(truckTypeInRequest, truckWeightInRequest,
            Network.USER_DATA_CATEGORY_TRUCKING));
        if (truckHeightInRequest > 0)
          constraints.add(new TruckHeightConstraint(truckHeightInRequest, Network.USER_DATA_CATEGORY_TRUCKING));
        if (truckLengthInRequest > 0)
          constraints.add(new TruckLengthConstraint(truckLengthInRequest, Network.USER_DATA_CATEGORY_TRUCKING));
        if (truckPerAxleWeightInRequest > 0)
          constraints.add(new TruckPerAxleWeightConstraint(truckPerAxleWeightInRequest, Network.USER_DATA_CATEGORY_TRUCKING));
        if (truckWeightInRequest > 0)
          constraints.add(new TruckWeightConstraint(truckWeightInRequest, Network.USER_DATA_CATEGORY_TRUCKING));
        if (truckWidthInRequest > 0)
          constraints.add(new TruckWidthConstraint(truckWidthInRequest, Network.USER_DATA_CATEGORY_TRUCKING));
    }

    if (constraints.size() == 1)
    {
      constraint = constraints.get(0);
    }
    else
    {
      constraint = oracle.spatial.network.lod.ConstraintOperator
          .and(constraints.toArray(new LODNetworkConstraint[0]));
    }
    return constraint;

  }

  /**
   * Counts rows in ALL_PROCEDURES for the upper-cased owner, package and procedure name. Any
   * error, including one while getting a connection, becomes RSE-0311.
   */
  private boolean procedureExists(String schema, String packageName, String procName) throws RouteServerException
  {
    Connection con = null;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    boolean p_exists = false;
    try
    {
      String query = "SELECT COUNT(*) " + "FROM ALL_PROCEDURES " + "WHERE OWNER = ? "
          + " AND OBJECT_NAME = ? " + " AND PROCEDURE_NAME = ? ";

      con = rds.getConnection();

      pstmt = con.prepareStatement(query);
      // Names are upper-cased because the dictionary stores unquoted identifiers in upper case.
      pstmt.setString(1, schema.toUpperCase());
      pstmt.setString(2, packageName.toUpperCase());
      pstmt.setString(3, procName.toUpperCase());
      rs = pstmt.executeQuery();
      if (rs.next())
      {
        int nProcs = rs.getInt(1);

        if (nProcs != 0)
          p_exists = true;
      }
      // Resources are closed here on success and again through the RouterUtility helpers in
      // finally.
      rs.close();
      pstmt.close();
      con.close();
    }
    catch (Exception e)
    {
      throw new RouteServerException("[RSE-0311: could not query for procedure existence]");
    }
    finally
    {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(pstmt);
      RouterUtility.closeConnection(con);
    }
    return p_exists;
  }

  /**
   * determine if the passed in table exists
   * 
   * 
   */
  private boolean tableExists(String tableName) throws RouteServerException
  {
    Connection con = null;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    boolean t_exists = false;
    try
    {
      // Checks TAB for the upper-cased name, so only names listed in that view for the connected
      // user count. Any error becomes RSE-0308.
      String query = "SELECT COUNT(*) " + "FROM TAB " + "WHERE TNAME = ? ";
      con = rds.getConnection();
      pstmt = con.prepareStatement(query);
      pstmt.setString(1, tableName.toUpperCase());
      rs = pstmt.executeQuery();
      if (rs.next())
      {
        int nTables = rs.getInt(1);

        if (nTables != 0)
          t_exists = true;
      }
    }
    catch (Exception e)
    {
      throw new RouteServerException("[RSE-0308: could not query for table existence]");
    }
    finally
    {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(pstmt);
      RouterUtility.closeConnection(con);
    }

    return t_exists;
  }
  
  /**
   * Requires the three traffic tables and then at least one metadata row for the upper-cased
   * network name. Table probe failures also surface as RSE-0315.
   */
  private boolean trafficNetworkExists(String networkName) throws RouteServerException
  {
    Connection con = null;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    boolean exists = false;

    try
    {
      if (tableExists("TP_USER_DATA") && tableExists("NDM_TRAFFIC_METADATA") && tableExists("NDM_TRAFFIC_DATA_VERSION"))
      {

      String query = "SELECT COUNT(*) " + "FROM ndm_traffic_metadata "
          + "WHERE network_name = ? ";
      con = rds.getConnection();

      pstmt = con.prepareStatement(query);
        pstmt.setString(1, networkName.toUpperCase());
      rs = pstmt.executeQuery();
      if (rs.next())
      {
        int rows = rs.getInt(1);

          if (rows != 0)
            exists = true;
      }
      }
    }
    catch (Exception e)
    {
      throw new RouteServerException("[RSE-0315: could not query for traffic metadata");
    }
    finally
    {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(pstmt);
      RouterUtility.closeConnection(con);
    }

    return exists;
  }

  /**
   * Fetch all the user data categories used in the database
   */
  private int[] getUserDataCatagories() throws RouteServerException
  {

    // Builds the category list that the highway partition read loads. With every table present the
    // order is 0, trucking, turn restrictions, timezone, temporal, country borders.
    Vector<Integer> userDataCatagories = new Vector<Integer>();

    boolean gotTableZones = false;

    // category 0 is always loaded
    userDataCatagories.add(0);

    // Trucking doesn't depend on zones, so we can load this if the table exists
    if (tableExists("ROUTER_TRUCKING_DATA") || tableExists("TRUCKING_USER_DATA"))
    {
      // Sets both the instance flag, which routing reads, and the static flag, which
      // buildRelaxedConstraintForMbr reads.
      truckData = true;
      truckDataExists = true;
      userDataCatagories.add(Network.USER_DATA_CATEGORY_TRUCKING);
    }
    else
    {
      log.info("No trucking user data found");
    }

		if (tableExists("ROUTER_TURN_RESTRICTION_DATA"))
    {
			userDataCatagories.add(Network.USER_DATA_CATEGORY_TURN_RESTRICTIONS);
    }
    else
    {
			log.warn("Missing user data: turn restriction user data");
    }
		
		// Timezone data needs both the data table and the mapping table. Only then is
		// gotTableZones set.
		if (tableExists("ROUTER_TIMEZONE_DATA"))
		{
			if(tableExists("ROUTER_TIMEZONES"))
			{
				gotTableZones = true;
				userDataCatagories.add(Network.USER_DATA_CATEGORY_TIMEZONE_DATA);
			}
			else
			{
				log.warn("Missing user data: timezone mapping data");
			}
		}
		else
		{
			log.warn("Missing user data: timezone user data");
		}
		
		// Temporal traffic data is loaded only when traffic metadata exists and timezone data was
		// found above, which is why trafficNetworkExists must run first.
		if (trafficPatternData)
    {
			if(gotTableZones)
		{ 
				userDataCatagories.add(Network.USER_DATA_CATEGORY_TEMPORAL);
		}
		else
			log.warn("Failed loading traffic patterns user data: missing timezone user data");
		}
		else
    {
			log.info("No traffic patterns user data found");
    }
		
    if (tableExists("ROUTER_BORDER_DATA"))
    {
      userDataCatagories.add(Network.USER_DATA_CATEGORY_COUNTRY_BORDERS);
    }
    else
    {
      log.warn("Missing user data: country border user data");
    }

		// Copies the Integer list into a primitive array in the same order.
		int numberOfDataCatagories = userDataCatagories.size();
		int[] returnValue = new int[numberOfDataCatagories];
		for (int i = 0; i < numberOfDataCatagories; i++)
      {
			returnValue[i] = userDataCatagories.elementAt(i);
      }
		return returnValue;
  }

  /**
   * Reads the number of time intervals for the network and sampling id, falling back to the
   * Network default when no row exists. Errors become RSE-0312.
   */
  private int getTrafficIntervals(short samplingId) throws RouteServerException
  {
    Connection con = null;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    int intervals = Network.TRAFFIC_SAMPLING_INTERVAL_DEFAULT;

    String query = "SELECT num_time_intervals " + "FROM NDM_TRAFFIC_METADATA "
        + " WHERE upper(network_name)=? AND   " + " sampling_id = ?";
    try
    {
      con = rds.getConnection();

      pstmt = con.prepareStatement(query);
      pstmt.setString(1, network.getNetworkName().toUpperCase());
      pstmt.setInt(2, samplingId);

      rs = pstmt.executeQuery();
      if (rs.next())
      {
        intervals = rs.getInt(1);
      }
    }
    catch (Exception e)
    {
      throw new RouteServerException("[RSE-0312: error getting traffic intervals: " + e.getMessage() + "]");
    }

    finally
    {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(pstmt);
      RouterUtility.closeConnection(con);
    }

    return intervals;

  }

  /**
   * Reads the traffic attribute unit for the network and sampling id and maps it to a fixed
   * factor. With no row, or an unrecognized unit, the Network default is kept.
   */
  private float getTrafficConversionFactor(int samplingId) throws RouteServerException
  {
    Connection con = null;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    float conversionFactor = Network.TRAFFIC_CONVERSION_FACTOR_DEFAULT;
    String unit;
    String query = "SELECT traf_attr_unit " + "FROM NDM_TRAFFIC_METADATA "
        + " WHERE upper(network_name)=? AND " + " sampling_id = ?";
    try
    {
      con = rds.getConnection();
      pstmt = con.prepareStatement(query);
      pstmt.setString(1, network.getNetworkName().toUpperCase());
      pstmt.setInt(2, samplingId);

      rs = pstmt.executeQuery();
      if (rs.next())
      {
        unit = rs.getString(1);
        // Unit matching ignores case. A null unit throws inside the try and surfaces as RSE-0313.
        if (unit.equalsIgnoreCase("kmph") || unit.equalsIgnoreCase("km/h"))
          conversionFactor = 0.2777778f;
        else if (unit.equalsIgnoreCase("mph") || unit.equalsIgnoreCase("mi/h"))
          conversionFactor = 0.44444445f;
        else if (unit.equalsIgnoreCase("s") || unit.equalsIgnoreCase("mps"))
          conversionFactor = 1;
        else
          log.info("Invalid traffic attribute unit found [" + unit + "] using default");
      }

    }
    catch (Exception e)
    {
      throw new RouteServerException("[RSE-0313: error getting traffic conversion facor: " + e.getMessage() + "]");
    }

    finally
    {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(pstmt);
      RouterUtility.closeConnection(con);
    }
    return conversionFactor;

  }

  /**
   * Shortcut that builds a format with no time zone, used for the server defaults.
   */
  private SimpleDateFormat createFormat(String pattern)
  {

    return createFormat(pattern, null);
  }

  private SimpleDateFormat createFormat(String pattern, TimeZone tz)
  {
    SimpleDateFormat returnValue = null;
    try
    {
      // Uses the server locale. A malformed pattern raises RoutingEngineException, which is
      // unchecked because this method declares no throws.
      returnValue = new SimpleDateFormat(pattern, locale);
      if (tz != null)
        returnValue.setTimeZone(tz);
    }
    catch (IllegalArgumentException e)
    {
      throw new RoutingEngineException("[RSE-9999: illegal format string" + pattern + " ]");
    }
    return returnValue;
  }

  /**
   * Creates and returns a line string geometry joining the geometries of the
   * subroute responses.
   * 
   * @param ordinateCount -
   *            the number of ordinates after the first vertex
   * @param requestedEachSubRouteGeometry -
   *            if false, the subroute geometries are removed
   * @param routeResponses -
   *            the subroute responses whose geometries are joined
   */
  private JSDOGeometry buildMergedGeometry(int ordinateCount, boolean requestedEachSubRouteGeometry,
      RouteResponse[] routeResponses)
  {
    // Create the geometry for this route
    double[] ordinates = new double[ordinateCount + 2];
    // Write position in the merged array: the first vertex takes ordinates 0 and 1, and each
    // subroute is appended after it.
    int startIndex = 2;
    int i = 2;
    int nextIndex = 0;
    System.arraycopy(routeResponses[0].getRouteGeometry().getOrdinatesArray(), 0, ordinates, 0, 2);

    // Each subroute's first vertex is skipped. For example, ordinates a,b,c,d and c,d,e,f give an
    // ordinateCount of 4 and a merged array of a,b,c,d,e,f.
    for (i = 0; i < routeResponses.length; i++)
    {
      nextIndex = routeResponses[i].getRouteGeometry().getOrdinatesArray().length - 2;
      System.arraycopy(routeResponses[i].getRouteGeometry().getOrdinatesArray(), 2, ordinates, startIndex, nextIndex);
      startIndex += nextIndex;
      // Subroute geometries are cleared only after they have been copied.
      if (!requestedEachSubRouteGeometry)
        routeResponses[i].setRouteGeometry(null);
    }

    return JSDOGeometry.createLinearLineString(ordinates, 2, 0);
  }

  /**
   * Assumes edge ids joined by ", ". It returns the text to append, leaving out the first new id
   * when it equals the last id already collected.
   */
  private String trimEdgeIds(String newIds, StringBuffer cumulativeEdgeIDString)
  {

    // Without a comma the whole new string is one id, so firstIndexOfNewIDs becomes its length.
    int firstIndexOfNewIDs = newIds.indexOf(",");
    int lastindexOfOldIDs = cumulativeEdgeIDString.lastIndexOf(",");

    if (firstIndexOfNewIDs < 0)
      firstIndexOfNewIDs = newIds.length();

    // Skipping the comma and the following space gives the start of the last collected id. With no
    // comma, the whole buffer is one id.
    if (lastindexOfOldIDs > 0)
    {
      lastindexOfOldIDs += 2;
    }
    else
      lastindexOfOldIDs = 0;

    String lastSegOfOldString = (cumulativeEdgeIDString.substring(lastindexOfOldIDs));
    String firstSegOfNewString = newIds.substring(0, firstIndexOfNewIDs);
    // drop the first new id when it repeats the last id already collected
    if (lastSegOfOldString.equalsIgnoreCase(firstSegOfNewString))
    {
      // For example, a buffer "1, 2, 3" and new ids "3, 4" give ", 4", so the result is "1, 2, 3,
      // 4". A new single id "3" gives an empty string.
      return (newIds.substring(firstIndexOfNewIDs));
    }
    // With no overlap, the full new list is appended after a separator.
    return ", " + (newIds);

  }

  /**
   * Returns new PointOnNet objects for non-node loci, with the second argument set to 1 for
   * positive link ids and 0 otherwise. Node loci pass through, and the shared loci rows are not
   * changed.
   */
  private PointOnNet[] advanceSourceLocus(PointOnNet[] sourceLoci)
  {
    PointOnNet[] newSourceLoci = new PointOnNet[sourceLoci.length];

    for (int i = 0; i < sourceLoci.length; i++)
    {
      if (!sourceLoci[i].isNode())
      {
        if (sourceLoci[i].getLinkId() > 0)
        {
          newSourceLoci[i] = new PointOnNet(sourceLoci[i].getLinkId(), 1, sourceLoci[i].getUserData());
        }
        else
        {
          newSourceLoci[i] = new PointOnNet(sourceLoci[i].getLinkId(), 0, sourceLoci[i].getUserData());
        }
      }
      else
        newSourceLoci[i] = sourceLoci[i];
    }
    return newSourceLoci;
  }

  /**
   * The reverse of advanceSourceLocus: 0 for positive link ids and 1 otherwise. Node loci are
   * kept, and a fresh array is returned.
   */
  private PointOnNet[] moveDestinationLocus(PointOnNet[] destLoci)
  {
    PointOnNet[] newDestLoci = new PointOnNet[destLoci.length];

    for (int i = 0; i < destLoci.length; i++)
    {
      if (!destLoci[i].isNode())
      {
        if (destLoci[i].getLinkId() > 0)
        {
          newDestLoci[i] = new PointOnNet(destLoci[i].getLinkId(), 0, destLoci[i].getUserData());
        }
        else
        {
          newDestLoci[i] = new PointOnNet(destLoci[i].getLinkId(), 1, destLoci[i].getUserData());
        }
      }
      else
        newDestLoci[i] = destLoci[i];
    }
    return newDestLoci;
  }

  /**
   * Negates the link id of each non-node locus to select the opposite direction of the link. An id
   * missing from the data leads to an exception, which the private route method catches.
   */
  private PointOnNet[] flipDestinationToOtherSide(PointOnNet[] destLoci)
  {
    PointOnNet[] newDestLoci = new PointOnNet[destLoci.length];

    for (int i = 0; i < destLoci.length; i++)
    {
      if (!destLoci[i].isNode())
      {
        newDestLoci[i] = new PointOnNet(-destLoci[i].getLinkId(), 1, destLoci[i].getUserData());

      }
      else
        newDestLoci[i] = destLoci[i];
    }
    return newDestLoci;
  }
  /**
   * Copies the request's truck settings, the timeout and the U-turn setting into the shared static
   * fields. A failed table probe is only logged, and the flag keeps its earlier value.
   */
  private void setRequestParametersForMbrRecomputation(Request req) {
    timeoutForMbr = this.timeoutPeriod;
    vehicleTypeInRequest = req.getVehicleType();
    truckHeightInRequest = req.getTruckHeight();
    truckLengthInRequest =   req.getTruckLength();
    truckPerAxleWeightInRequest = req.getTruckPerAxleWeight();
    truckTypeInRequest = req.getTruckType();
    truckWeightInRequest = req.getTruckWeight();
    truckWidthInRequest = req.getTruckWidth();
    avoidHighwayUTurns = restrictHighwayUTurns;
    try
    {
    // The flag can only become true here, so once set it stays set for every later request and
    // instance.
    if (tableExists("ROUTER_TURN_RESTRICTION_DATA"))
      turnRestrictionDataExists =  true;
  }
    catch (Exception e)
    {
      log.error(e.getMessage());
    }
	}

  public Network getNetwork()
  {
    return network;
  }
}
