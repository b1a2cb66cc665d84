package oracle.spatial.network.lod;

/**
 * User data of a network element: values addressed by index.
 */
public interface UserData extends Cloneable {
  Object get(int index);

  void set(int index, Object data);

  int getNumberOfUserData();

  /**
   * Returns a copy whose slots can be set without touching the original.
   */
  Object clone();
}
