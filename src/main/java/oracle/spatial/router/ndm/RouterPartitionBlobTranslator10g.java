package oracle.spatial.router.ndm;

import oracle.spatial.router.engine.Network;

/**
 * Translator of router partition BLOBs in the 10g format (no turn restriction lists).
 */
public class RouterPartitionBlobTranslator10g extends RouterPartitionBlobTranslator {
  /**
   * Passes the 10g format version and the network's user data category count to the base
   * translator.
   */
  public RouterPartitionBlobTranslator10g() {
    super(Version.ROUTER_10G, Network.USER_DATA_CATEGORY_COUNT);
  }
}
