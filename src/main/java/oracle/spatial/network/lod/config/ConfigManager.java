package oracle.spatial.network.lod.config;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import oracle.spatial.network.lod.util.XMLUtility;

/**
 * Holds the LOD configuration of each network, loaded from LODConfigs XML:
 * <pre>
 * &lt;LODConfigs&gt;
 *   &lt;defaultLODConfig&gt;&lt;LODConfig&gt;..&lt;/LODConfig&gt;&lt;/defaultLODConfig&gt;
 *   &lt;networkLODConfig&gt;&lt;networkName&gt;NET&lt;/networkName&gt;&lt;LODConfig&gt;..&lt;/LODConfig&gt;&lt;/networkLODConfig&gt;
 * &lt;/LODConfigs&gt;
 * </pre>
 * A network without its own configuration gets a copy of the default one.
 */
public class ConfigManager {
  /**
   * There is one instance per class loader; loadConfig(Element) and getConfig synchronize on it.
   */
  private static ConfigManager instance = new ConfigManager();

  private Element defaultConfig;
  private Map<String, LODConfig> configs = new HashMap<String, LODConfig>();

  public static ConfigManager getConfigManager() {
    return instance;
  }

  /** Loads the configuration; a null stream leaves the defaults. */
  public void loadConfig(InputStream in) throws Exception {
    if (in != null)
      loadConfig(XMLUtility.streamToDocument(in).getDocumentElement());
  }

  /** Replaces the configuration with the LODConfigs element's. */
  public synchronized void loadConfig(Element root) {
    // Drops every earlier per-network configuration, including default copies made by getConfig.
    configs.clear();
    Element dflt = XMLUtility.getFirstChildElement(root, null, "defaultLODConfig");
    defaultConfig = XMLUtility.getFirstChildElement(dflt, null, "LODConfig");
    for (Element e : XMLUtility.getChildElements(root, null, "networkLODConfig"))
      configs.put(XMLUtility.getFirstChildElementValue(e, null, "networkName").toUpperCase(),
                  new LODConfig(XMLUtility.getFirstChildElement(e, null, "LODConfig")));
  }

  public synchronized LODConfig getConfig(String networkName) {
    LODConfig config = configs.get(networkName.toUpperCase());
    if (config == null) {
      // A network without its own entry gets a new LODConfig built from the default element, and
      // it is kept for later calls.
      config = new LODConfig(defaultConfig);
      configs.put(networkName.toUpperCase(), config);
    }
    return config;
  }
}
