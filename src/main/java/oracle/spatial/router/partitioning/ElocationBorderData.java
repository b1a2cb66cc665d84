package oracle.spatial.router.partitioning;

import java.util.Vector;

/**
 * The eLocation border data holder class.
 */
class ElocationBorderData
{
/**
 * This class is a holder for the BorderEdge instances, each belonging to
 * this elocation.
 * The BorderEdge instances themeselves hold the edge id of the border edge,
 * and the country code of the area the edge is sourced from.
 */
  private Vector bd_borderEdges = null;

/**
 * Clss constructor.
 * @param edgeId Border edge id.
 * @param countryCode Country code of the area the border edge belongs to.
 */
  public ElocationBorderData(long edgeId, String countryCode)
  {
    // The constructor always stores one entry, so the holder is never empty.
    bd_borderEdges = new Vector();
    bd_borderEdges.add(new BorderEdge(edgeId, countryCode));
  }

/**
 * Adds another border edge data entry.
 * @param edgeId Border edge id.
 * @param countryCode Country code of the area the border edge belongs to.
 */
  public void addBorder(long edgeId, String countryCode)
  {
    // Duplicates are not checked; adding the same edge again adds another entry and another
    // crossing.
    bd_borderEdges.add(new BorderEdge(edgeId, countryCode));
  }

/**
 * Returns all border data entries pertaining to this elocation.
 * @return Vector of all border data entries pertaining to this edge.
 */
  public Vector getBorderEdges()
  {
    // Returns the internal Vector itself, so changes made through it alter this holder.
    return bd_borderEdges;
  }

/**
 * Returns the number of border data entries pertaining to this edge.
 * @return The number of border data entries pertaining to this edge.
 */
  public int getBorderEdgeCount()
  {
    return bd_borderEdges.size();
  }

/**
 * Returns the number of crossings for the elocation this border data
 * holder represents. The number of crossings is one less than the
 * number of border edge entries in the holder.
 * @return Number of crossings for elocation.
 */
  public int getCrossingCount()
  {
    // For example, three entries give two crossings; it is never negative because the constructor
    // always adds one entry.
    return bd_borderEdges.size() - 1;
  }

/**
 * Returns the edge id for the idx'th entry in the border data holder.
 * @param idx Border data entry index.
 * @return Edge id for the idx'th entry in the border data holder.
 */
  public long getEdgeId(int idx)
  {
    // Entries keep insertion order, with index 0 the constructor's entry; an index outside 0 to
    // count minus one makes Vector.get throw.
    return ((BorderEdge)bd_borderEdges.get(idx)).getEdgeId();
  }

/**
 * Returns the country code for the idx'th entry in the border data holder.
 * @param idx Border data entry index.
 * @return Country code for the idx'th entry in the border data holder.
 */
  public String getCountryCode(int idx)
  {
    return ((BorderEdge)bd_borderEdges.get(idx)).getCountryCode();
  }

/**
 * The border edge holder class.
 */
  class BorderEdge
  {
/**
 * Edge id for this border edge.
 */
    private long be_edgeId;

/**
 * Country code indicating the area this edge is in.
 */
    private String be_countryCode;

/**
 * Class constructor.
 * @param be_edgeId Border edge id.
 * @param be_countryCode Two-character country code; any other length is
 * stored as two blanks.
 */
    private BorderEdge(long be_edgeId, String be_countryCode)
    {
      this.be_edgeId = be_edgeId;

      // A null code throws NullPointerException here; every stored code is exactly two characters.
      if (be_countryCode.length() == 2) this.be_countryCode = be_countryCode;
      else this.be_countryCode = "  ";
    }

/**
 * Returns the edge id for this border data entry.
 * @return The edge id for this border data entry.
 */
    public long getEdgeId()
    {
      return be_edgeId;
    }

/**
 * Returns the country code for this border data entry.
 * @return The country code for this border data entry.
 */
    public String getCountryCode()
    {
      return be_countryCode;
    }
  }
}
