/*
 * Keeps an in-memory network: its name, hierarchy level count, direction flag and metadata, plus
 * maps of nodes, links and paths keyed on id. The add methods fill the maps, and the adders for
 * nodes and links also point each element back at this network. The getters iterate the maps in
 * the order ids were first added. The spatial and geometry queries defer to the metadata.
 */
package oracle.spatial.network;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An NDM network held in memory: its metadata and its nodes, links and
 * paths, keyed on id in the order they were added. Made by NetworkFactory.
 */
public class Network
{
  /**
   * Shared by every Network, so each new instance takes the next id, starting at 1, even when
   * created on several threads.
   */
  private static final AtomicInteger lastNetworkID = new AtomicInteger();

  private final int networkID = lastNetworkID.incrementAndGet();
  private final String name;
  private final int noOfHierarchyLevels;
  private final boolean directed;
  private final NetworkMetadata metadata;
  /**
   * A LinkedHashMap keeps insertion order; adding an element with an id already present replaces
   * it but keeps the old place.
   */
  private final Map<Integer, Node> nodes = new LinkedHashMap<>();
  private final Map<Integer, Link> links = new LinkedHashMap<>();
  private final Map<Integer, Path> paths = new LinkedHashMap<>();

  Network(String name, int noOfHierarchyLevels, boolean directed, NetworkMetadata metadata)
  {
    this.name = name;
    this.noOfHierarchyLevels = noOfHierarchyLevels;
    this.directed = directed;
    this.metadata = metadata;
  }

  public void addNodes(Node[] add)
  {
    for (Node n : add)
    {
      // A node added to a second network is pointed at that one but stays in this network's map.
      n.network = this;
      nodes.put(n.getID(), n);
    }
  }

  public void addLinks(Link[] add)
  {
    for (Link l : add)
    {
      l.network = this;
      links.put(l.getID(), l);
    }
  }

  public void addPaths(Path[] add)
  {
    // Paths get no back-reference, unlike nodes and links.
    for (Path p : add)
      paths.put(p.getID(), p);
  }

  public Iterator<Node> getNodes() { return nodes.values().iterator(); }
  public Iterator<Link> getLinks() { return links.values().iterator(); }
  public Iterator<Path> getPaths() { return paths.values().iterator(); }
  public int getNoOfNodes() { return nodes.size(); }
  public int getNoOfLinks() { return links.size(); }
  public int getNoOfPaths() { return paths.size(); }

  public NetworkMetadata getMetadata() { return metadata; }
  public int getNetworkID() { return networkID; }
  public String getName() { return name; }
  public boolean isDirected() { return directed; }
  public boolean isSpatial() { return metadata.getGeometryType() != null; }
  public boolean isSDOGeometry() { return metadata.isSDOGeometry(); }
  /**
   * The literal comes first, so a null geometry type gives false rather than an exception.
   */
  public boolean isLRSGeometry() { return "LRS_GEOMETRY".equals(metadata.getGeometryType()); }
  public int getNoOfHierarchyLevels() { return noOfHierarchyLevels; }
  public boolean isHierarchical() { return noOfHierarchyLevels > 1; }
}
