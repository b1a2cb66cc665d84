package oracle.spatial.router.engine;

/**
 * One edge of a computed route: its id, distance (m), time (s), end points,
 * link level (from the functional class), the end vectors of its geometry
 * used for turn angles, and the coordinates that make up its geometry.
 */
public class EdgeSegment {
  /**
   * Levels 2 and 1 match the highway and local link levels used by Network; function classes below
   * 3, including 0 and negatives, map to the highway level.
   */
  private static final int HIGHWAY_LINK_LEVEL = 2;
  private static final int LOCAL_LINK_LEVEL = 1;

  private long edgeID;
  private float distance;
  private float time;
  private float startX, startY, endX, endY;
  private int level;
  // first and last vector of the edge geometry
  private float startX1, startY1, startX2, startY2;
  private float endX1, endY1, endX2, endY2;
  private double[] coordsList = null;

  public EdgeSegment(long edgeID, float distance, float time, float startX, float startY,
                     float endX, float endY, int funcClass) {
    this.edgeID = edgeID;
    this.distance = distance;
    this.time = time;
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
    // same rule as RouterPartitionBlobTranslator.functionClassToLinkLevel
    this.level = funcClass < 3 ? HIGHWAY_LINK_LEVEL : LOCAL_LINK_LEVEL;
    // until the segment vectors are known, the edge is its straight line
    setSegmentCoords(startX, startY, endX, endY, startX, startY, endX, endY);
  }

  public long getEdgeID() { return edgeID; }
  public float getDistance() { return distance; }
  public float getTime() { return time; }
  public float getStartX() { return startX; }
  public float getStartY() { return startY; }
  public float getEndX() { return endX; }
  public float getEndY() { return endY; }
  public int getLevel() { return level; }

  public float getStartX1() { return startX1; }
  public float getStartY1() { return startY1; }
  public float getStartX2() { return startX2; }
  public float getStartY2() { return startY2; }
  public float getEndX1() { return endX1; }
  public float getEndY1() { return endY1; }
  public float getEndX2() { return endX2; }
  public float getEndY2() { return endY2; }

  /**
   * Sets the first (start) and last (end) vectors of the edge geometry,
   * in the order of get_edge_info: startx1, starty1, startx2, starty2,
   * endx1, endy1, endx2, endy2.
   */
  public void setSegmentCoords(float startX1, float startY1, float startX2, float startY2,
                               float endX1, float endY1, float endX2, float endY2) {
    this.startX1 = startX1;
    this.startY1 = startY1;
    this.startX2 = startX2;
    this.startY2 = startY2;
    this.endX1 = endX1;
    this.endY1 = endY1;
    this.endX2 = endX2;
    this.endY2 = endY2;
  }

  /**
   * Keeps the given array itself as x, y pairs; a later append builds a new array instead of
   * writing into this one.
   */
  public void setCoordsList(double[] coordsList) {
    this.coordsList = coordsList;
  }

  /** Appends the point (x, y) to the coordinate list. */
  public void setCoordsList(double x, double y) {
    // Each call copies the whole list, so adding n points one by one costs O(n²) copying. From
    // null, appending (1, 2) and then (3, 4) gives [1, 2, 3, 4].
    int n = coordsList == null ? 0 : coordsList.length;
    double[] coords = new double[n + 2];
    if (n > 0)
      System.arraycopy(coordsList, 0, coords, 0, n);
    coords[n] = x;
    coords[n + 1] = y;
    coordsList = coords;
  }

  /**
   * Null until a list is set or a point appended, since the constructor never fills it.
   */
  public double[] getCoordsList() { return coordsList; }
}
