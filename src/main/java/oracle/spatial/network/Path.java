/*
 * A fixed sequence of links from a start node to an end node, with a mutable name, type and
 * geometry. Its cost is not stored but computed from the links on each call.
 */
package oracle.spatial.network;

import java.util.Arrays;
import java.util.Iterator;

import oracle.spatial.geometry.JGeometry;

/** A path of an in-memory network: links from a start node to an end node. */
public class Path
{
  private final int id;
  private final Node startNode, endNode;
  /**
   * The array passed in is kept as is, so a later change to that array changes this path's links
   * and cost.
   */
  private final Link[] links;
  private final boolean simple;
  private String name, type;
  private JGeometry geometry;

  Path(int id, Node startNode, Node endNode, Link[] links, boolean simple)
  {
    this.id = id;
    this.startNode = startNode;
    this.endNode = endNode;
    this.links = links;
    this.simple = simple;
  }

  public int getID() { return id; }
  public Node getStartNode() { return startNode; }
  public Node getEndNode() { return endNode; }
  public boolean isSimple() { return simple; }
  /**
   * A null links array makes this, getLinks and getCost throw NullPointerException.
   */
  public int getNoOfLinks() { return links.length; }
  /**
   * Arrays.asList wraps the array, so remove on the returned iterator throws
   * UnsupportedOperationException.
   */
  public Iterator<Link> getLinks() { return Arrays.asList(links).iterator(); }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public JGeometry getGeometry() { return geometry; }
  public void setGeometry(JGeometry geometry) { this.geometry = geometry; }

  /** The sum of the link costs. */
  public double getCost()
  {
    // Computed on every call. No links gives 0; link costs 1.5 and 2.5 give 4.0.
    double cost = 0;
    for (Link l : links)
      cost += l.getCost();
    return cost;
  }
}
