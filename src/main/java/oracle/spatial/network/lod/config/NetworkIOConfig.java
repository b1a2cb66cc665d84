package oracle.spatial.network.lod.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import oracle.spatial.network.lod.util.XMLUtility;

/**
 * Network IO configuration: whether partitions are read from the partition
 * BLOB table, and with which PartitionBlobTranslator class; the caching policy
 * of each link level.
 * XML: networkIO with readPartitionFromBlob, partitionBlobTranslator.
 */
public class NetworkIOConfig {
  private boolean readFromBlob;
  private String partitionBlobTranslator;
  private Map<Integer, Long> maxNodes = new HashMap<Integer, Long>();
  private Map<Integer, Set<Integer>> residentPartitions = new HashMap<Integer, Set<Integer>>();

  /** elem may be null (all defaults). */
  public NetworkIOConfig(Element elem) {
    // Only the text true, in any case, turns BLOB reading on; anything else, or no element, leaves
    // it off.
    readFromBlob = "true".equalsIgnoreCase(XMLUtility.getFirstChildElementValue(elem, null, "readPartitionFromBlob"));
    partitionBlobTranslator = XMLUtility.getFirstChildElementValue(elem, null, "partitionBlobTranslator");
  }

  public boolean isReadFromBlob() { return readFromBlob; }

  public String getPartitionBlobTranslator() { return partitionBlobTranslator; }

  /**
   * Sets the caching policies from cachingPolicy elements (XML text), each
   * with the attribute linkLevel and the children maxNodes (the most nodes of
   * the cached partitions of the level, each counting its own nodes),
   * residentPartitions (partition ids that stay cached) and flushRule; the
   * partitions are let go least recently used first (LRUCachingHandler).
   */
  public void setCachingPolicies(String cachingPolicies) throws IOException {
    // The policies are sibling elements, so they are wrapped in a networkIO root to parse as one
    // document.
    Element root = XMLUtility.streamToDocument(new ByteArrayInputStream(
      ("<networkIO>" + cachingPolicies + "</networkIO>").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    for (Element policy : XMLUtility.getChildElements(root, null, "cachingPolicy")) {
      // A missing or non-numeric linkLevel attribute throws NumberFormatException.
      int level = Integer.parseInt(policy.getAttribute("linkLevel"));
      // maxNodes is required; if it is absent, parseLong throws NumberFormatException.
      maxNodes.put(level, Long.parseLong(XMLUtility.getFirstChildElementValue(policy, null, "maxNodes")));
      Set<Integer> ids = new HashSet<Integer>();
      String resident = XMLUtility.getFirstChildElementValue(policy, null, "residentPartitions");
      // Ids may be separated by commas and/or whitespace: " 1, 2  5" gives {1, 2, 5}. The empty
      // leading token is skipped.
      for (String id : (resident == null ? "" : resident).split("[\\s,]+"))
        if (!id.isEmpty())
          ids.add(Integer.parseInt(id));
      // A later policy for the same level replaces the earlier one.
      residentPartitions.put(level, ids);
    }
  }

  /** The most nodes the cached partitions of the link level may have. */
  public long getMaxNodes(int linkLevel) {
    // A level without a policy has no node limit.
    return maxNodes.getOrDefault(linkLevel, Long.MAX_VALUE);
  }

  public boolean isResidentPartition(int linkLevel, int partitionId) {
    // A level without a policy has no resident partitions.
    return residentPartitions.getOrDefault(linkLevel, Set.of()).contains(partitionId);
  }
}
