/*
 * Mutable holder of one network node's properties: only the id is fixed at construction, and
 * everything else is set through setters.
 */
package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/** A node of an in-memory network (see NetworkFactory.createNode). */
public class Node
{
  private final int id;
  /**
   * Package-private and assigned neither by the constructor nor by any setter here, so getNetwork
   * returns null until code in this package sets it.
   */
  Network network;
  private String name, type;
  private double cost;
  /**
   * New nodes are active; setState is the only way to change this.
   */
  private boolean active = true;
  /**
   * Nodes start at hierarchy level 1; setHierarchyLevel accepts any int.
   */
  private int hierarchyLevel = 1;
  private Node parentNode;
  /**
   * These stay 0 until set, as do cost and measure.
   */
  private int componentNo, partitionID, geomID;
  private double measure;
  private JGeometry geometry;

  /**
   * Package-private, so code outside the package creates nodes through NetworkFactory.createNode.
   */
  Node(int id)
  {
    this.id = id;
  }

  public int getID() { return id; }
  public Network getNetwork() { return network; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public double getCost() { return cost; }
  public void setCost(double cost) { this.cost = cost; }
  public boolean isActive() { return active; }
  public void setState(boolean active) { this.active = active; }
  public int getHierarchyLevel() { return hierarchyLevel; }
  public void setHierarchyLevel(int level) { hierarchyLevel = level; }
  public Node getParentNode() { return parentNode; }
  public void setParentNode(Node parent) { parentNode = parent; }
  public int getComponentNo() { return componentNo; }
  public void setComponentNo(int no) { componentNo = no; }
  public int getPartitionID() { return partitionID; }
  public void setPartitionID(int id) { partitionID = id; }
  public int getGeomID() { return geomID; }
  public void setGeomID(int id) { geomID = id; }
  public double getMeasure() { return measure; }
  public void setMeasure(double measure) { this.measure = measure; }
  public JGeometry getGeometry() { return geometry; }
  public void setGeometry(JGeometry geometry) { this.geometry = geometry; }

  /** The node's coordinates apart from a geometry; a node built in memory has none. */
  public MDPoint getMDPoint() { return null; }
}
