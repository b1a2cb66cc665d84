package oracle.spatial.router.ndm;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.router.util.AvoidZone;
import oracle.spatial.router.util.RouterUtility;

/**
 * Avoids the zones of a request: the links of an edge zone (either direction)
 * and the links leading to a node inside a rectangle zone (node coordinates
 * of user data category 0). The links of the route's locations stay usable,
 * so that a location inside a zone can still be left or reached.
 */
public class AvoidZonesConstraint implements LODNetworkConstraint {
  private static final int USER_DATA_CATEGORY_DEFAULT = 0;
  private static final int USER_DATA_INDEX_X = 0;
  private static final int USER_DATA_INDEX_Y = 1;

  private AvoidZone[] zones;
  private Set<Long> avoidedLinks = new HashSet<Long>();
  private Set<Long> locusLinks = new HashSet<Long>();

  /**
   * @param connection not needed by the zones read here; it is closed
   */
  public AvoidZonesConstraint(Connection connection, AvoidZone[] zones, PointOnNet[][] routeLoci) {
    // The connection is closed here, so the caller must not use it afterwards.
    RouterUtility.closeConnection(connection);
    this.zones = zones;
    // Link ids are signed by direction. Storing Math.abs makes an edge zone block both directions.
    for (AvoidZone zone : zones)
      if (zone.getEdgeIds() != null)
        for (long id : zone.getEdgeIds())
          avoidedLinks.add(Math.abs(id));
    // Null loci and null entries are skipped. Only points lying on a link exempt that link.
    if (routeLoci != null)
      for (PointOnNet[] locus : routeLoci)
        if (locus != null)
          for (PointOnNet point : locus)
            if (point != null && point.isPointOnLink())
              locusLinks.add(Math.abs(point.getLinkId()));
  }

  public boolean isSatisfied(LODAnalysisInfo info) {
    // Without a next link there is nothing to test.
    if (info.getNextLink() == null)
      return true;
    long linkId = Math.abs(info.getNextLink().getId());
    // Checked before avoidedLinks, so a location's own link stays usable even inside an edge zone.
    if (locusLinks.contains(linkId))
      return true;
    if (avoidedLinks.contains(linkId))
      return false;
    CategorizedUserData cud = info.getNextNode() == null ? null : info.getNextNode().getCategorizedUserData();
    UserData ud = cud == null ? null : cud.getUserData(USER_DATA_CATEGORY_DEFAULT);
    // Nodes without category 0 data pass, so a rectangle zone blocks only nodes whose coordinates
    // are loaded.
    if (ud == null)
      return true;
    // Indexes 0 and 1 must hold Double values, or the cast throws ClassCastException.
    double x = (Double) ud.get(USER_DATA_INDEX_X), y = (Double) ud.get(USER_DATA_INDEX_Y);
    for (AvoidZone zone : zones)
      if (zone.contains(x, y))
        return false;
    return true;
  }

  public int getNumberOfUserObjects() {
    return 0;
  }

  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
    return false;
  }

  public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) {
    return false;
  }

  public int[] getUserDataCategories() {
    // Makes the loader read category 0, so that next nodes carry their coordinates.
    return new int[] {USER_DATA_CATEGORY_DEFAULT};
  }

  public void reset() {
  }

  public void setNetworkAnalyst(NetworkAnalyst analyst) {
  }
}
