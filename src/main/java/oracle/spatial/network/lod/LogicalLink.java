/*
 * Read-only view of a link's id, end nodes, cost, level, flags and user data, without geometry.
 */
package oracle.spatial.network.lod;

/**
 * A network link without geometry.
 */
public interface LogicalLink {
  long getId();

  long getStartNodeId();

  long getEndNodeId();

  double getCost();

  int getLevel();

  boolean isActive();

  boolean isBidirected();

  CategorizedUserData getCategorizedUserData();
}
