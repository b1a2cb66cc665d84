package oracle.spatial.network.lod;

/**
 * User data of a network element, one UserData per category.
 */
public interface CategorizedUserData {
  /** Returns the user data of the category, or null. */
  UserData getUserData(int category);

  /**
   * Stores the user data of the category, replacing any held before.
   */
  void setUserData(int category, UserData userData);
}
