/*
 * Rejects a move onto any link that holds user data in the ferry category, so a search using this
 * constraint never takes a ferry link. A step passes when there is no next link, or when that link
 * has no categorized user data.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.NetworkAnalyst;

/**
 * Avoids ferry links: the links that have ferry user data in the given category.
 */
public class FerryEdgeConstraint implements LODNetworkConstraint {
  private int[] userDataCategories = null;
  private int ferryUserDataCategory = -1;

  public FerryEdgeConstraint(int ferryUserDataCategory) {
    this.ferryUserDataCategory = ferryUserDataCategory;
    // This single category is the one the analyst must load for isSatisfied to see ferry data, and
    // getUserDataCategories returns it as is.
    userDataCategories = new int[] {ferryUserDataCategory};
  }

  public boolean isSatisfied(LODAnalysisInfo info) {
    // Only the presence of data in the ferry category matters, not its content.
    return info.getNextLink() == null || info.getNextLink().getCategorizedUserData() == null
      || info.getNextLink().getCategorizedUserData().getUserData(ferryUserDataCategory) == null;
  }

  public int getNumberOfUserObjects() {
    return 1;
  }

  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
    return false;
  }

  public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) {
    return false;
  }

  public int[] getUserDataCategories() {
    return userDataCategories;
  }

  public void reset() {
  }

  public void setNetworkAnalyst(NetworkAnalyst analyst) {
  }
}
