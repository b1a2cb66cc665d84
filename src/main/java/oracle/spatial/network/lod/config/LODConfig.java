package oracle.spatial.network.lod.config;

import org.w3c.dom.Element;

import oracle.spatial.network.lod.util.XMLUtility;

/**
 * Load-on-demand configuration of a network (XML: LODConfig with a networkIO child).
 */
public class LODConfig {
  private NetworkIOConfig networkIOConfig;

  /** elem may be null (all defaults). */
  public LODConfig(Element elem) {
    // Only the networkIO child is read here.
    networkIOConfig = new NetworkIOConfig(XMLUtility.getFirstChildElement(elem, null, "networkIO"));
  }

  public NetworkIOConfig getNetworkIOConfig() { return networkIOConfig; }
}
