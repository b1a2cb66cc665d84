/*
 * Stores one UserData per category index in an array that grows on demand.
 */
package oracle.spatial.network.lod;

/**
 * Categorized user data held in an array indexed by category.
 */
public class CategorizedUserDataImpl implements CategorizedUserData {
  private UserData[] userData;

  public CategorizedUserDataImpl(int numberOfCategories) {
    userData = new UserData[numberOfCategories];
  }

  public UserData getUserData(int category) {
    // Categories out of range, negative ones included, read as null instead of failing.
    return category >= 0 && category < userData.length ? userData[category] : null;
  }

  public void setUserData(int category, UserData data) {
    // Grows the array to category + 1 slots and keeps existing entries: with length 2, setting
    // category 5 gives length 6.
    if (category >= userData.length)
      userData = java.util.Arrays.copyOf(userData, category + 1);
    userData[category] = data;
  }
}
