package oracle.spatial.router.engine;

/**
 * This class implements a minimal bounding rectangle that can be extended by
 * new coordinates.
 */
public class MBR {

  private float min_x;

  private float max_x;

  private float min_y;

  private float max_y;

  /**
   * Arguments go min_x, max_x, min_y, max_y, and nothing checks that a minimum is not above its
   * maximum.
   */
  public MBR(float min_x, float max_x, float min_y, float max_y) {
    this.min_x = min_x;
    this.max_x = max_x;
    this.min_y = min_y;
    this.max_y = max_y;
  }

  public float getMinX() {
    return min_x;
  }

  public float getMaxX() {
    return max_x;
  }

  public float getMinY() {
    return min_y;
  }

  public float getMaxY() {
    return max_y;
  }

  /** 
   * Extends this MBR to the spatial data given by the coordinates.
   */
  public void extend(float x, float y) {
    this.min_x = Math.min(this.min_x, x);
    this.max_x = Math.max(this.max_x, x);
    this.min_y = Math.min(this.min_y, y);
    this.max_y = Math.max(this.max_y, y);
  }

  /** 
   * Zooms this MBR around its center. A factor > 1 enlarges it, a factor
   * between 0 and 1 shrinks it; non-positive factors are ignored.
   */
  public void zoom(float factor) {
    if (factor <= 0) {
      return;
    }
    // Both sizes are taken before any bound moves. Example: width 10 and factor 3 give extra 1.0,
    // so each side moves out by 10 and the width becomes 30; factor 0.5 moves each side in by 2.5.
    double size_x = this.max_x - this.min_x;
    double size_y = this.max_y - this.min_y;
    double extra_x = (factor - 1.0f) / 2.0f;
    double extra_y = (factor - 1.0f) / 2.0f;
    this.min_x -= (float) (size_x * extra_x);
    this.max_x += (float) (size_x * extra_x);
    this.min_y -= (float) (size_y * extra_y);
    this.max_y += (float) (size_y * extra_y);
  }

  /** 
   * Returns whether the given coordinates are contained in this MBR or not
   */
  public boolean containsPoint(float x, float y) {
    return this.min_x <= x && x <= this.max_x && this.min_y <= y
      && y <= this.max_y;
  }

  @Override
  public String toString() {
    return "MBR(" + "min_x=" + min_x + ", " + "max_x=" + max_x + ", "
        + "min_y=" + min_y + ", " + "max_y=" + max_y + ")";
  }
}
