/*
 * Turns logical subpaths on a network into Route objects made of legs and steps with instructions,
 * distances, times and optional geometry. The single-path and batch entry points all end in the
 * array form, which gets one database connection from the NetworkIO data source and reads the
 * heavy paths for every subpath in one call. For each subpath, that form builds edge segments and
 * passes them to RouteResponseGenerator, which computes instruction segments and, when asked,
 * geometry. Instructions are translated for non-English locales. The segments are then converted
 * into one Leg per subpath, and the connection is closed afterwards unless the data source caches
 * connections.
 */
package oracle.spatial.network.apps.router;

import java.util.Locale;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.LogicalHeavyPath;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.router.engine.EdgeSegment;
import oracle.spatial.router.engine.RouteResponseGenerator;
import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.router.server.RouteSegment;
import oracle.spatial.router.util.JSDOGeometry;
import oracle.spatial.router.util.RouteTranslator;
import oracle.spatial.util.Logger;
import oracle.sql.ArrayDescriptor;

public class RouterDirectionsGenerator {

  private static Logger log = Logger.getLogger("oracle.spatial.network.apps.router");

  /**
   * Wraps the path and mode in one-element arrays, so the returned Route always has exactly one
   * leg.
   */
  public static Route generateDirections(LogicalSubPath path,
                                         Leg.Mode mode,
                                         boolean geometries,
                                         boolean detail,
                                         Route.DetailLevel detailLevel,
                                         Route.DistanceUnit distanceUnit,
                                         Route.TimeUnit timeUnit,
                                         Locale language,
                                         NetworkIO networkIO)
    throws RouterUtilException, Exception, RoutingEngineException {

    return generateDirections(new LogicalSubPath[] {path}, new Leg.Mode[] {mode}, geometries, detail,
                              detailLevel, distanceUnit, timeUnit, language, networkIO);
  }

  /**
   * paths and modes are parallel arrays, and modes must be at least as long as paths because
   * routeSegmentsToRoute reads modes[i] for every index. A null path still yields a leg, but with
   * no steps.
   */
  public static Route generateDirections(LogicalSubPath[] paths,
                                         Leg.Mode[] modes,
                                         boolean geometries,
                                         boolean detail,
                                         Route.DetailLevel detailLevel,
                                         Route.DistanceUnit distanceUnit,
                                         Route.TimeUnit timeUnit,
                                         Locale language,
                                         NetworkIO networkIO)
    throws RouterUtilException, Exception, RoutingEngineException {

    // The cast throws ClassCastException unless the NetworkIO is backed by a DbDataSource; a
    // failure to get a connection is rethrown as RouterUtilException.
    DbDataSource dbDs = (DbDataSource)networkIO.getDataSource();
    DbConnection dbConn = null;
    try {
      dbConn = dbDs.getConnection();
    } catch (DataSourceException e) { throw new RouterUtilException(e); }

    try {
    // Heavy paths are read once for all subpaths before the loop, and lhp is indexed in step with
    // paths.
    LogicalHeavyPath[] lhp = getHeavyPaths(paths, networkIO);
    RouteSegment[][] routeSegments;

    String strDetailLevel = null, strDistUnit = null, strTimeUnit = null;
    ArrayDescriptor sdoArray = null;
    EdgeSegment[] edgeSegments;

    try {
      // The SDO_LIST_TYPE descriptor is created once on the unwrapped connection and reused for
      // every subpath; any failure here is wrapped.
      sdoArray = ArrayDescriptor.createDescriptor("SDO_LIST_TYPE", dbConn.getUnwrappedConnection());
    } catch (Throwable e) { throw new RouterUtilException(e); }

    // Null or unrecognised enum values fall back to "medium", "meter" and "second".
    strDetailLevel = detailLevelToString(detailLevel);
    strDistUnit = distanceUnitToString(distanceUnit);
    strTimeUnit = timeUnitToString(timeUnit);

    routeSegments = new RouteSegment[paths.length][];
    JSDOGeometry[] geoms = null;
    // The geometry array exists only when geometries are requested; otherwise it stays null.
    if (geometries)
      geoms = new JSDOGeometry[paths.length];
    
    for (int i=0; i<paths.length; i++) {
      // A null subpath leaves routeSegments[i] null, which later becomes an empty leg.
      if (paths[i] == null) continue;
      edgeSegments = getEdgeSegments(paths[i], lhp[i]);

      // Create route response generator

      RouteResponseGenerator rrg = new RouteResponseGenerator(paths[i], edgeSegments, 0f, 0f);

      if (geometries)
        geoms[i] = rrg.computeDetailedGeometry(dbConn.getUnwrappedConnection(), sdoArray);

      routeSegments[i] = rrg.computeRouteSegments(dbConn.getUnwrappedConnection(), false,
                                                  detail, strDetailLevel,
                                                  sdoArray, strDistUnit, strTimeUnit);

      // Translation is skipped only when the locale's language code is "en", ignoring case; for
      // example, Locale.FRENCH ("fr") rewrites each instruction in place, while en_US leaves them
      // unchanged. language must not be null.
      if (routeSegments[i] != null && language.getLanguage().compareToIgnoreCase("en") != 0) {
        RouteSegment[] segments = routeSegments[i];
        for (int j=0; j<segments.length; j++) {
          segments[j].instruction = RouteTranslator.translate(segments[j].instruction, language);
        }
      }

    }
    return routeSegmentsToRoute(routeSegments, modes, geoms, geometries);
    } finally {
      // Runs even when an exception escapes. The connection is closed only if the data source
      // reports that it does not cache connections.
      if (!dbDs.isConnectionCached())
        closeConnection(dbConn);
    }
  }

  /**
   * Each request is a single-path route. All per-request arrays are indexed in parallel with
   * paths, a null path leaves a null Route in that slot, and each call to generateDirections gets
   * its own connection.
   */
  public static Route[] batchGenerateDirections(LogicalSubPath[] paths,
                                                Leg.Mode[] modes,
                                                boolean[] geometries,
                                                boolean[] detail,
                                                Route.DetailLevel[] detailLevel,
                                                Route.DistanceUnit[] distanceUnit,
                                                Route.TimeUnit[] timeUnit,
                                                Locale[] language,
                                                NetworkIO networkIO)
    throws RouterUtilException, Exception, RoutingEngineException {

    Route[] routes = new Route[paths.length];
    for (int i = 0; i < paths.length; i++) {
      if (paths[i] == null) continue;
      routes[i] = generateDirections(paths[i], modes[i], geometries[i], detail[i], detailLevel[i],
                                     distanceUnit[i], timeUnit[i], language[i], networkIO);
    }
    return routes;
  }

  /**
   * In this method, paths is an n x k array, where n is the number of requests.
   *  Each row of paths is turned into one route, with one leg per path.
   */
  public static Route[] batchGenerateDirections(LogicalSubPath[][] paths,
                                                Leg.Mode[][] modes,
                                                boolean[] geometries,
                                                boolean[] detail,
                                                Route.DetailLevel[] detailLevel,
                                                Route.DistanceUnit[] distanceUnit,
                                                Route.TimeUnit[] timeUnit,
                                                Locale[] language,
                                                NetworkIO networkIO)
    throws RouterUtilException, Exception, RoutingEngineException {

    // A null row leaves routes[i] null, and every non-null row gets its own connection through
    // generateDirections.
    Route[] routes = new Route[paths.length];
    for (int i = 0; i < paths.length; i++) {
      if (paths[i] == null) continue;
      routes[i] = generateDirections(paths[i], modes[i], geometries[i], detail[i], detailLevel[i],
                                     distanceUnit[i], timeUnit[i], language[i], networkIO);
    }
    return routes;
  }

  /**
   * Keeps one slot per subpath, null where the subpath is null, so the heavy paths that come back
   * line up with the input indices. Any read failure is wrapped in RouterUtilException.
   */
  private static LogicalHeavyPath[] getHeavyPaths(LogicalSubPath[] logicalSubPaths,
                                                  NetworkIO networkIO) throws RouterUtilException {
    LogicalPath[] refPaths = new LogicalPath[logicalSubPaths.length];
    for (int i=0; i<logicalSubPaths.length; i++) {
      if (logicalSubPaths[i] == null) continue;
      refPaths[i] = logicalSubPaths[i].getReferencePath();
    }
    try {
      return networkIO.readLogicalHeavyPaths(refPaths, new int[] {0});
    } catch (Throwable e) { throw new RouterUtilException(e); }
  }

  private static EdgeSegment[] getEdgeSegments(LogicalSubPath logicalPath,
                                               LogicalHeavyPath heavyPath)
    throws RouterUtilException {
    // This is the engine's Route class, not this package's Route; it combines the subpath with its
    // heavy path to produce the edge segments.
    oracle.spatial.router.engine.Route routeObj = new oracle.spatial.router.engine.Route(logicalPath, heavyPath);
    try {
      return routeObj.getEdgeSegments();
    } catch (Throwable e) { throw new RouterUtilException(e); }
  }

  private static final boolean HIERARCHICAL_DIRECTIONS = false;

  /**
   * HIGH maps to "high" and LOW to "low"; anything else, including null, maps to "medium".
   */
  private static String detailLevelToString(Route.DetailLevel detailLevel) {
    String strDetailLevel;
    if (detailLevel == Route.DetailLevel.HIGH)
      strDetailLevel = "high";
    else if (detailLevel == Route.DetailLevel.LOW)
      strDetailLevel = "low";
    else
      strDetailLevel = "medium";
    return strDetailLevel;
  }

  /**
   * KM maps to "km" and MILE to "mile"; any other value, including null, maps to "meter".
   */
  private static String distanceUnitToString(Route.DistanceUnit distanceUnit) {
    String strDistanceUnit;
    if (distanceUnit == Route.DistanceUnit.KM)
          strDistanceUnit = "km";
        else if (distanceUnit == Route.DistanceUnit.MILE)
          strDistanceUnit = "mile";
        else
          strDistanceUnit = "meter";
    return strDistanceUnit;
  }

  /**
   * MINUTE maps to "minute" and HOUR to "hour"; any other value, including null, maps to "second".
   */
  private static String timeUnitToString(Route.TimeUnit timeUnit) {
    String strTimeUnit;
    if (timeUnit == Route.TimeUnit.MINUTE)
      strTimeUnit = "minute";
    else if (timeUnit == Route.TimeUnit.HOUR)
      strTimeUnit = "hour";
    else
      strTimeUnit = "second";
    return strTimeUnit;
  }

  /**
   * Builds one Leg with a step for each segment, in segment order; a null segments array gives a
   * leg with no steps.
   */
  private static Leg routeSegmentsToLeg(RouteSegment[] segments,
                                        Leg.Mode mode,
                                        boolean createGeometry) throws RouterUtilException {

    Leg leg = new Leg(mode);
    JGeometry geometry;
    JSDOGeometry sdoGeom;

    for (int i=0; segments != null && i<segments.length; i++) {

      sdoGeom = null;
      geometry = null;

      // A step gets geometry only when geometry is requested and the segment carries one;
      // otherwise its geometry is null.
      if (createGeometry) {
        sdoGeom = segments[i].getGeometry();
        if (sdoGeom != null)
          geometry = JGeometry.createLinearLineString(sdoGeom.getOrdinatesArray(),
                                                      sdoGeom.getDimensions(),
                                                      sdoGeom.getSRID());
      }

      leg.addStep(new Step(segments[i].getInstruction(), segments[i].getDistance(),
                           segments[i].getTime(), geometry,
                           parseEdgeIds(segments[i].edgeIDs)));
    }

    return leg;
  }

  /**
   * Adds one leg per row of segments, in order, pairing row i with modes[i].
   */
  private static Route routeSegmentsToRoute(RouteSegment[][] segments,
                                            Leg.Mode[] modes,
                                            JSDOGeometry[] geometries,
                                            boolean createGeometries) throws RouterUtilException {
    Route routeObj = new Route();
    for (int i=0; i<segments.length; i++) {
      routeObj.addLeg(routeSegmentsToLeg(segments[i], modes[i], createGeometries));
    }
    return routeObj;
  }

  /**
   * For example, "101, 102" becomes {101, 102}, and null or empty input returns null. IDs must be
   * separated by exactly a comma and a space, because any other text left in a piece makes
   * Long.parseLong throw NumberFormatException.
   */
  private static long[] parseEdgeIds(String str) {
    if (str == null || str.length() == 0)
      return null;

    // ids are separated by ", "

    String s[] = str.split(", ");
    long[] l = new long[s.length];
    for (int i=0; i<l.length; i++)
      l[i] = Long.parseLong(s[i]);

    return l;
  }

  /**
   * Errors from close are swallowed, so they cannot replace the method's return value or an
   * exception already leaving the try block.
   */
  private static void closeConnection(DbConnection conn) {
    if (conn == null)
      return;

    try {
      conn.close();
    } catch (Exception e) { };
  }

}
