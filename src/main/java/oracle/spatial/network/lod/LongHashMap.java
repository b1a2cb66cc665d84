package oracle.spatial.network.lod;

import java.util.HashMap;

/**
 * Hash map with long keys (get, put, containsKey, remove take a long).
 */
public class LongHashMap<V> extends HashMap<Long, V> {
  /**
   * A long passed to get, put, containsKey or remove is boxed to Long, the key type stored.
   */
  public LongHashMap(int initialCapacity) {
    super(initialCapacity);
  }

  public LongHashMap(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }
}
