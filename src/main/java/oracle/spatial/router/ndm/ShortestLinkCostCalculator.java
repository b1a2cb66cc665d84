/*
 * Prices the step onto the next link: the link's cost, multiplied for level-2 links when the
 * highway factor exceeds 1. A fixed border penalty is then added when the current link appears in
 * the next link's country-border user data. getUserDataCategories tells the caller which user data
 * category to load; it is null unless a positive border modifier was given.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.UserData;

/**
 * Link cost calculator based on the link cost, with optional highway and
 * country border cost modifiers.
 */
public class 
ShortestLinkCostCalculator
  implements LinkCostCalculator 
{
  private static final int HIGHWAY_LINK_LEVEL = 2;
  private static final int LOCAL_LINK_LEVEL = 1;
  private static final int COUNTRY_BORDER_USER_DATA = 5;
  private int[] userDataCategories = null;
  private double borderCostModifier = 0;
  private double highwayCostModifier = 1.0;

  public 
  ShortestLinkCostCalculator()
  {}
    
  public 
  ShortestLinkCostCalculator(double borderCostModifier)
  {
    // A zero or negative value leaves border pricing off and requests no user data category.
    if(borderCostModifier > 0)
    {
      this.borderCostModifier = borderCostModifier ;
      this.userDataCategories = new int[]{COUNTRY_BORDER_USER_DATA};
    }
  }
  
  public
  ShortestLinkCostCalculator(double highwayCostModifier, double borderCostModifier)
  {
    this(borderCostModifier);
    // Values of 1 or less are stored but change nothing in getLinkCost.
    this.highwayCostModifier = highwayCostModifier;
  }
    
  public double 
  getLinkCost(LODAnalysisInfo analysisInfo) 
  {
      
    LogicalLink currLink = analysisInfo.getCurrentLink();
    LogicalLink nextLink = analysisInfo.getNextLink();

    double linkCost = nextLink.getCost();
    
    // Cost 100 with modifier 1.5 becomes 150.
    if(nextLink.getLevel() == HIGHWAY_LINK_LEVEL && highwayCostModifier > 1)
    {
      linkCost = linkCost * highwayCostModifier;
    }
      
    // With no current link there is nothing to match, so no border penalty applies.
    if (currLink != null && borderCostModifier > 0)
    {
      UserData userData = (nextLink.getCategorizedUserData()).getUserData(
                                                                COUNTRY_BORDER_USER_DATA);
      
      if (userData != null)
      {
	long currentLinkID = currLink.getId();
	// Element 0 must be a long array of link ids; the loop stops at the first match, so the
	// penalty is added once. For example, 150 plus a 50 modifier gives 200.
	long exitCountryLinks[] = (long [])userData.get(0);
	
	for (int i = 0; i < exitCountryLinks.length; i++)
        {
	  if (exitCountryLinks[i] == currentLinkID)
          {
	    linkCost = linkCost + borderCostModifier;
	    break;
	  }
	}
      }
    }

    return linkCost;
  }
  
  public int[] 
  getUserDataCategories()
  {
    return userDataCategories;
  }

  public double 
  getborderCostModifier()
  {
    return borderCostModifier;
  }

  public double 
  getHighwayCostModifier()
  {
    return highwayCostModifier;
  }
}
