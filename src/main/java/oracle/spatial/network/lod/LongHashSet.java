package oracle.spatial.network.lod;

import java.util.HashSet;

/**
 * Hash set of longs (add and contains take a long).
 */
public class LongHashSet extends HashSet<Long> {
  /**
   * A long passed to add or contains is boxed to Long, the element type stored.
   */
  public LongHashSet(int initialCapacity) {
    super(initialCapacity);
  }
}
