/*
 * Implements LinkLevelSelector with one fixed level set at construction and returned for every
 * transition; the other methods do nothing, report no analysis info needed, and return no
 * categories.
 */
package oracle.spatial.network.lod;

/**
 * Always selects the same link level.
 */
public class DummyLinkLevelSelector implements LinkLevelSelector {
  private int linkLevel;

  public DummyLinkLevelSelector(int linkLevel) {
    this.linkLevel = linkLevel;
  }

  public void reset(HeavyPointOnNet[][] startAndEndPoints) {
  }

  public int getLinkLevelToExpand(LODAnalysisInfo info) {
    return linkLevel;
  }

  public boolean requiresAnalysisInfo() {
    return false;
  }

  public int[] getUserDataCategories() {
    return null;
  }

  public void setNetworkAnalyst(NetworkAnalyst analyst) {
  }
}
