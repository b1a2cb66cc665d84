/*
 * Rejects a path step when the entered link appears in a long array of prohibited link ids stored
 * at index 2 of the departing link's default-category user data. The constraint keeps no state:
 * reset and setNetworkAnalyst are empty, and both partial-expansion queries return false.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

/*******************************************************************************
* Class TwoLinkProhibitedTurnConstraint
*   Enforces the prohibited turns encoded in the Pturns user data category
*/
public class TwoLinkProhibitedTurnConstraint implements LODNetworkConstraint
{
  /**
   * Position within the link's UserData of the long array of next-link ids that may not follow
   * this link.
   */
  private final static int USER_DATA_INDEX_PTURN = 2;
  private final static int USER_DATA_CATEGORY_DEFAULT = 0;
  private final static int[] userDataCategories = 
  {
    USER_DATA_CATEGORY_DEFAULT
  };

  /** Logger */
  private static Logger log = Logger.getLogger(
    "oracle.spatial.router.ndm.TwoLinkProhibitedTurnConstraint");

  @Override
  public void reset() {
  }

  public void setNetworkAnalyst(NetworkAnalyst analyst) {
  }


  /**
   * Linear scan that returns false as soon as nextLinkId is found; for example turn {101, 205}
   * rejects 205 and accepts 300.
   */
  private boolean isTurnValid(final long[] turn, final long nextLinkId)
  {
    for( int h=0; h<turn.length; h++)
    {
      if( turn[h] == nextLinkId)
      {
        return false;
      }
    }
    return true;
  }

  public boolean isSatisfied(LODAnalysisInfo pathSoFar)
  {
    LogicalNetNode currentNode = pathSoFar.getCurrentNode();
    LogicalNetLink currentLink = pathSoFar.getCurrentLink();
    LogicalNetLink nextLink = pathSoFar.getNextLink();

    if(currentLink == null)
    {
      return true;   // OK for start of path
    }

    // A node whose out-link list is null rejects every extension through it.
    if(currentNode.getOutLinks(false) == null)
    {
      return false;
    }

    // Determine link to extend from based on the path's direction
    if(pathSoFar.getDirection() == NetworkExplorer.DIRECTION_BACKWARD)
    {
      LogicalNetLink tempLink = currentLink;
      currentLink = nextLink;
      nextLink = tempLink;
    }

    long currentNodeId = currentNode.getId();
    boolean isValid = true;
    long[] linksToSkip = null;

    CategorizedUserData catUserData = currentLink.getCategorizedUserData();

    // Links without a user data container, or without default-category data, have no prohibitions,
    // so the step stays valid.
    if(catUserData != null)
    {
      // For now just process prohobited turn data within the default 
      // user data category
      UserData userData = catUserData.getUserData(
        USER_DATA_CATEGORY_DEFAULT);

      if(userData != null)
      {
        linksToSkip = (long [])userData.get(USER_DATA_INDEX_PTURN);
      }
    }

    if((linksToSkip != null) && (linksToSkip.length > 0))
    {
      isValid = isTurnValid(linksToSkip, nextLink.getId());
    }

    return isValid;
  }

  public int getNumberOfUserObjects()
  {
    return 0;
  }

  public boolean isCurrentNodePartiallyExpanded( LODAnalysisInfo pathSoFar)
  {
    return false;
  }

  public boolean isNextNodePartiallyExpanded(LODAnalysisInfo pathSoFar)
  {
    return false;
  }

  public int[] getUserDataCategories()
  {
    return userDataCategories;
  }
}
