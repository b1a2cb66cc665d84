/*
 * Checks the split, clip, point, join and hull helpers of the geometry utility against
 * hand-computed coordinates. Split, clip and point lookup take fractions of the total line length.
 * Concatenation and link-path building join or reverse pieces by their end points within a
 * tolerance, and throw when the pieces don't meet. The hull tests go through a data source over an
 * H2 in-memory database.
 */
package oracle.spatial.network.lod.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.LODNetworkException;

import org.junit.jupiter.api.Test;

class JGeometryUtilityTest
{
  private static JGeometry line(double... ords)
  {
    // Two-dimensional line strings with SRID 8307.
    return JGeometry.createLinearLineString(ords, 2, 8307);
  }

  private static JGeometry pt(double x, double y)
  {
    return JGeometry.createPoint(new double[] {x, y}, 2, 8307);
  }

  @Test
  void splitClipAndConcatenate() throws Exception
  {
    JGeometry l = line(0, 0, 10, 0, 10, 10);
    // The line is 20 long, so 0.25 falls 5 along, at (5, 0).
    JGeometry[] parts = JGeometryUtility.splitGeometry(l, 0.25);
    assertArrayEquals(new double[] {0, 0, 5, 0}, parts[0].getOrdinatesArray(), 1e-9);
    assertArrayEquals(new double[] {5, 0, 10, 0, 10, 10}, parts[1].getOrdinatesArray(), 1e-9);
    // The clip runs from 5 to 15 along, taking in the corner at (10, 0).
    assertArrayEquals(new double[] {5, 0, 10, 0, 10, 5},
                      JGeometryUtility.clipGeometry(l, 0.25, 0.75).getOrdinatesArray(), 1e-9);
    // Fifteen along is 5 up the second leg.
    assertArrayEquals(new double[] {10, 5}, JGeometryUtility.getPointOnLineString(l, 0.75), 1e-9);
    JGeometry l3d = JGeometry.createLinearLineString(new double[] {0, 0, 0, 6, 0, 8}, 3, 0);
    // The 3D line is 10 long, so its midpoint (3, 0, 4) keeps the interpolated Z.
    assertArrayEquals(new double[] {3, 0, 4, 6, 0, 8},
                      JGeometryUtility.clipGeometry(l3d, 0.5, 1).getOrdinatesArray(), 1e-9);
    // a split on a vertex keeps the vertex once in each part
    parts = JGeometryUtility.splitGeometry(line(0, 0, 0, 4, 12, 4), 0.25);
    assertArrayEquals(new double[] {0, 0, 0, 4}, parts[0].getOrdinatesArray(), 1e-9);
    assertArrayEquals(new double[] {0, 4, 12, 4}, parts[1].getOrdinatesArray(), 1e-9);

    // the second line is reversed to join the end of the first
    assertArrayEquals(new double[] {0, 0, 1, 0, 2, 0},
      JGeometryUtility.concatenateGeometry(line(0, 0, 1, 0), line(2, 0, 1, 0), 0.001).getOrdinatesArray());
    assertArrayEquals(new double[] {0, 0, 1, 0, 5, 5},
      JGeometryUtility.concatenateGeometry(line(0, 0, 1, 0), pt(5, 5), 0.001).getOrdinatesArray());
    // The second line touches neither end of the first.
    assertThrows(LODNetworkException.class,
      () -> JGeometryUtility.concatenateGeometry(line(0, 0, 1, 0), line(3, 0, 2, 0), 0.001));
    // The second line meets the first line's start, not its end, and the first line is not
    // reversed.
    assertThrows(LODNetworkException.class,
      () -> JGeometryUtility.concatenateGeometry(line(1, 0, 0, 0), line(1, 0, 2, 0), 0.001));
  }

  @Test
  void pathGeometryFromLinksAndNodes() throws Exception
  {
    Map<Long, JGeometry> links = new HashMap<>();
    links.put(1L, line(0, 0, 1, 0));
    links.put(2L, line(1, 1, 1, 0)); // stored against the path direction
    links.put(3L, line(1, 1, 2, 2));
    // Starting at (0, 0) orients link 1. Link 2 is then reversed to continue from (1, 0).
    JGeometry path = JGeometryUtility.computePathGeometryFromLinks(new long[] {1, 2, 3}, links, pt(0, 0), 0.001);
    assertArrayEquals(new double[] {0, 0, 1, 0, 1, 1, 2, 2}, path.getOrdinatesArray());
    // The stored geometry of link 2 is left as it was.
    assertArrayEquals(new double[] {1, 0, 1, 1}, links.get(2L).getOrdinatesArray());
    // Link 1 ends at (1, 0) and link 3 starts at (1, 1).
    assertThrows(LODNetworkException.class,
      () -> JGeometryUtility.computePathGeometryFromLinks(new long[] {1, 3}, links, pt(0, 0), 0.001));

    Map<Long, JGeometry> nodes = Map.of(7L, pt(0, 0), 8L, pt(3, 4), 9L, pt(6, 0));
    JGeometry byNodes = JGeometryUtility.computePathGeometryFromNodes(new long[] {7, 8, 9}, nodes);
    assertArrayEquals(new double[] {0, 0, 3, 4, 6, 0}, byNodes.getOrdinatesArray());
    // The SRID comes from the node points.
    assertEquals(8307, byNodes.getSRID());
  }

  @Test
  void convexAndConcaveHullsThroughTheDatabase() throws Exception
  {
    OracleDataSource ods = new OracleDataSource();
    ods.setURL("jdbc:h2:mem:hulls;DB_CLOSE_DELAY=-1");
    DbDataSource ds = new DbDataSource(ods);
    // a U of points: the square 0..10 with its top middle cut away
    double[][] u = {{0, 0}, {5, 0}, {10, 0}, {10, 5}, {10, 10}, {8, 10}, {8, 5}, {8, 2}, {5, 2},
                    {2, 2}, {2, 5}, {2, 10}, {0, 10}, {0, 5}};
    JGeometry points = JGeometry.createMultiPoint(u, 2, 8307);

    JGeometry convex = JGeometryUtility.convexHull(points, 0.001, false, ds);
    assertEquals(JGeometry.GTYPE_POLYGON, convex.getType());
    // The convex hull is the full 10 by 10 square.
    assertEquals(100, convex.toJTS().getArea(), 1e-9);
    assertEquals(8307, convex.getSRID());

    JGeometry concave = JGeometryUtility.concaveHull(points, 0.001, false, ds);
    assertEquals(JGeometry.GTYPE_POLYGON, concave.getType());
    assertTrue(concave.toJTS().getArea() < 100);
    // The concave hull cuts into the notch yet still covers every input point.
    assertTrue(concave.toJTS().covers(points.toJTS()));

    JGeometry fromNodes = JGeometryUtility.concaveHull(u, new double[] {5, 5}, 2, 8307, 0.001, ds);
    assertTrue(fromNodes.toJTS().getArea() < 100);

    // 20000 nodes, sampled: 100 rays of 200 nodes, one far out in the middle of each ray's sector
    double[][] star = new double[20000][];
    for (int i = 0; i < star.length; i++)
    {
      // Ray i/200 (0 to 99) lies at 3 degrees per ray plus 0.1, with a tiny angle step per node.
      // Node 101 of each ray sits at distance 10, the rest between 1 and 1.995.
      double a = Math.toRadians(3 * (i / 200) + 0.1) + i % 200 * 1e-5, d = i % 200 == 101 ? 10 : 1 + i % 200 * 0.005;
      star[i] = new double[] {d * Math.cos(a), d * Math.sin(a)};
    }
    JGeometry starHull = JGeometryUtility.concaveHull(star, new double[] {0, 0}, 2, 0, true, 0.001, ds);
    // Nodes 101, 301 and so on are the far ones, and each must touch the hull within the
    // tolerance.
    for (int i = 101; i < star.length; i += 200)
      assertTrue(starHull.toJTS().isWithinDistance(JGeometry.createPoint(star[i], 2, 0).toJTS(), 0.001), "node " + i);
  }
}
