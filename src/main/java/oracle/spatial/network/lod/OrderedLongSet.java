package oracle.spatial.network.lod;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set of ids (node ids) kept in the order they were added.
 */
public class OrderedLongSet {
  private LinkedHashSet<Long> ids = new LinkedHashSet<Long>();

  public boolean add(long id) {
    // Returns false for an id that is already present, and its position does not change.
    return ids.add(id);
  }

  public Iterator<Long> iterator() {
    return ids.iterator();
  }
}
