package oracle.spatial.router.ndm;

import oracle.spatial.router.engine.Network;

/**
 * Translator of router partition BLOBs of 11gR2 and later (with turn restriction lists).
 */
public class RouterPartitionBlobTranslator11gR2 extends RouterPartitionBlobTranslator {
  /**
   * Uses the same category count as the 10g translator; only the format version passed up differs.
   */
  public RouterPartitionBlobTranslator11gR2() {
    super(Version.ROUTER_11G, Network.USER_DATA_CATEGORY_COUNT);
  }
}
