/*
 * Rejects a transition when the next link's id is in the incoming link's prohibited-turn list, and
 * records per node which outgoing links have been accepted. A node with prohibitions stays in the
 * partial map until all its out links are recorded or more than 1024 unproductive attempts occur
 * in a row. It then moves to the fully expanded set, and from then on its transitions are accepted
 * without checking. The analyst reads the partial state through the two partially-expanded
 * queries; reset clears both collections.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LongHashMap;
import oracle.spatial.network.lod.LongHashSet;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

public class ProhibitedTurnConstraint implements LODNetworkConstraint {

  /**
   * The user data index of the prohibited turn.
   */
  private static final int USER_DATA_INDEX_PTURN = 2; 
  
  /**
   * The user data category.
   */
  private static final int USER_DATA_CATEGORY_DEFAULT = 0;
  
  private static final int[] userDataCategories = { USER_DATA_CATEGORY_DEFAULT };

  /**
   * Number of unproductive expansions after which a node is abandoned.
   */
  private static final int MAX_UNPRODUCTIVE_EXPANDS = 1024;

  /**
   * Fully expanded nodes and per-node visit records are kept apart, so a node id is in at most one
   * of them.
   */
  private LongHashSet fullyExpandedNodes = new LongHashSet(1024);
  private LongHashMap<VisitedLinks> partiallyExpandedNodes = new LongHashMap(1024); 

  private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.ProhibitedTurnConstraint");
  
  private static class VisitedLinks
  {
    private int numLinksToVisit = 0;
    private int unproductiveCount = 0;
    private int highWaterMark= 0;
    private LongHashSet visitedLinkSet = null; 
    
    public VisitedLinks(int numChildren)
    {
      this.numLinksToVisit = numChildren;
      // Capacity keeps numChildren entries below a 0.75 load factor: 4 children give (int)(4 /
      // 0.75) + 1 = 6.
      this.visitedLinkSet = new LongHashSet((int)(numChildren / 0.75f) + 1);
    }
    
    public void add(long linkId)
    {
      // A new link id ends the current unproductive streak and records its length if it is the
      // longest so far. A repeated id extends the streak.
      if (visitedLinkSet.add(linkId))
      {
        if (unproductiveCount > highWaterMark)
          highWaterMark = unproductiveCount;
        unproductiveCount = 0;
      }
      else
        this.unproductive();
    }
    
    public boolean completed()
    {
      // Complete when every out link has been accepted once, or after a streak of 1025
      // unproductive attempts.
      return (numLinksToVisit == visitedLinkSet.size()) || unproductiveCount > ProhibitedTurnConstraint.MAX_UNPRODUCTIVE_EXPANDS;
    }

    public void unproductive()
    {
      unproductiveCount++;
    }
  }

  public ProhibitedTurnConstraint()
  {
  }
    
  public void reset()
  {
    this.partiallyExpandedNodes.clear();
    this.fullyExpandedNodes.clear();
  }
  
  /**
   * Nothing to do with this interface
   */
  public void setNetworkAnalyst(NetworkAnalyst networkAnalyst)
  {
  }

  /**
   * Linear scan of the list; any match with the next link rejects the turn.
   */
  private boolean isTurnValid(long[] prohibitedTurns, long nextToLinkId)
  {
    for (int i = 0; i < prohibitedTurns.length; i++)
      if (prohibitedTurns[i] == nextToLinkId)
        return false;

    return true;
  }
  
  /**
   * Check link transition based on  LODAnalysisInfo object. 
   * user can use the getter methods of LODAnalysisInfo to get current node,
   * current link, next link, direction, current cost and min cost 
   *
   * @param networkAnalystInfo Current link state info   
   */
  public boolean isSatisfied(LODAnalysisInfo networkAnalystInfo)
  {
    LogicalNetNode currentNode = networkAnalystInfo.getCurrentNode();
    LogicalNetLink fromLink = networkAnalystInfo.getCurrentLink();
    LogicalNetLink toLink = networkAnalystInfo.getNextLink();
    // With no current link the search is at its start node, so there is no turn to check.
    if (fromLink == null)
      return true; // start node
    
    // A node whose out-link array is null rejects every transition.
    if (currentNode.getOutLinks(false) == null)
      return false;
    
    
    // In a backward search the links arrive in reverse order. Swapping them makes fromLink the
    // link entering the node, whose prohibited list applies.
    if (networkAnalystInfo.getDirection() == NetworkExplorer.DIRECTION_BACKWARD)
    {
      // backward search: swap
      LogicalNetLink temp = fromLink;
      fromLink = toLink;
      toLink = temp;
    }
    long currentNodeId = currentNode.getId();
    
    // get prohibited turn-list
    boolean constraintSatisfied = true;
    long[] prohibitedLinks = null;
    UserData ud;
    // The prohibited list is a long[] at index 2 of the incoming link's default user data. With no
    // user data, no list is found and the turn is allowed.
    CategorizedUserData cud = fromLink.getCategorizedUserData();
    if (cud != null)
    {
      ud = cud.getUserData(USER_DATA_CATEGORY_DEFAULT); 
      if (ud != null)
        prohibitedLinks = (long[])ud.get(USER_DATA_INDEX_PTURN);
    }
    
    // Incoming links without prohibitions remove any partial record for this node, so it is no
    // longer reported as partially expanded.
    if (prohibitedLinks != null && prohibitedLinks.length > 0)
    {
      // Nodes already fully expanded skip both the check and the tracking, so the result stays
      // true.
      if (!fullyExpandedNodes.contains(currentNodeId))
      {
        VisitedLinks node = partiallyExpandedNodes.get(currentNodeId);
        
        if (node == null)
        {
          // Created on first use and sized by the node's out-link count, which sets when the node
          // counts as complete.
          node = new VisitedLinks(currentNode.getNumberOfOutLinks());         
          partiallyExpandedNodes.put(currentNodeId, node);
        }
        
        // Accepted links are recorded as visits, while rejected ones only extend the unproductive
        // streak.
        constraintSatisfied = this.isTurnValid(prohibitedLinks, toLink.getId());
        if (constraintSatisfied)
          // only successful explorations are recorded
          node.add(toLink.getId());
        else
          node.unproductive();
        if (node.completed())
        {
          // remove node from partial and mark full 
          partiallyExpandedNodes.remove(currentNode.getId());
          fullyExpandedNodes.add(currentNodeId);
          if (node.unproductiveCount > MAX_UNPRODUCTIVE_EXPANDS)
            log.debug("Node " + currentNodeId + " ABANDONED");
        }
      }
    }
    else
    {
      // no prohibited turns here, nothing to track
      this.partiallyExpandedNodes.remove(currentNodeId);
    }

    return constraintSatisfied;
  }
  
  public int getNumberOfUserObjects()
  {
    return 0;
  }
  
  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo networkAnalystInfo)
  {
    // True only while the node has a visit record that is not yet complete.
    long currentNodeId = networkAnalystInfo.getCurrentNode().getId();
    return this.partiallyExpandedNodes.containsKey(currentNodeId); 
  }
  
  public boolean isNextNodePartiallyExpanded(LODAnalysisInfo networkAnalystInfo)
  {
    long nextToNodeId = networkAnalystInfo.getNextNode().getId();
    return this.partiallyExpandedNodes.containsKey(nextToNodeId); 
  }
    
  public int[] getUserDataCategories()
  {
    return ProhibitedTurnConstraint.userDataCategories;
  }
 
}
