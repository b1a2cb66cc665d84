/*
 * Holds one link of an in-memory network: its id, end nodes and cost, plus optional name, type,
 * state, hierarchy level and parent, geometry id, measures and geometry. The id and both end nodes
 * are fixed at creation, while every other field can be changed through its setter.
 */
package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/** A link of an in-memory network (see NetworkFactory.createLink). */
public class Link
{
  private final int id;
  private final Node startNode, endNode;
  /**
   * Package-private so that Network.addLinks can point the link at its network; it stays null
   * until the link is added to one.
   */
  Network network;
  private String name, type;
  private double cost;
  /**
   * A new link starts active; setState switches it.
   */
  private boolean active = true;
  /**
   * Level 1 is the default for a link that no hierarchy setting has changed.
   */
  private int linkLevel = 1;
  private Link parentLink;
  private int geomID;
  private double startMeasure, endMeasure;
  private JGeometry geometry;

  Link(int id, Node startNode, Node endNode, double cost)
  {
    this.id = id;
    this.startNode = startNode;
    this.endNode = endNode;
    this.cost = cost;
  }

  public int getID() { return id; }
  public Node getStartNode() { return startNode; }
  public Node getEndNode() { return endNode; }
  public Network getNetwork() { return network; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public double getCost() { return cost; }
  public void setCost(double cost) { this.cost = cost; }
  public boolean isActive() { return active; }
  public void setState(boolean active) { this.active = active; }
  public int getLinkLevel() { return linkLevel; }
  public void setLinkLevel(int level) { linkLevel = level; }
  public Link getParentLink() { return parentLink; }
  public void setParentLink(Link parent) { parentLink = parent; }
  public int getGeomID() { return geomID; }
  public void setGeomID(int id) { geomID = id; }
  public double getStartMeasure() { return startMeasure; }
  public double getEndMeasure() { return endMeasure; }

  /**
   * Both measures are set together; neither can be set alone.
   */
  public void setMeasure(double start, double end)
  {
    startMeasure = start;
    endMeasure = end;
  }

  public JGeometry getGeometry() { return geometry; }
  public void setGeometry(JGeometry geometry) { this.geometry = geometry; }
}
