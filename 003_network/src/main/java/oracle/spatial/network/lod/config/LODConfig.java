package oracle.spatial.network.lod.config;

import org.w3c.dom.Element;

import oracle.spatial.network.lod.util.XMLUtility;

/**
 * Load-on-demand configuration of a network (XML: LODConfig with a networkIO child).
 */
public class LODConfig {
  private NetworkIOConfig networkIOConfig;

  public LODConfig() {
    networkIOConfig = new NetworkIOConfig();
  }

  public LODConfig(Element elem) {
    Element io = XMLUtility.getFirstChildElement(elem, null, "networkIO");
    networkIOConfig = io == null ? new NetworkIOConfig() : new NetworkIOConfig(io);
  }

  public NetworkIOConfig getNetworkIOConfig() { return networkIOConfig; }
}
