package oracle.spatial.network.lod.config;

import org.w3c.dom.Element;

import oracle.spatial.network.lod.util.XMLUtility;

/**
 * Network IO configuration: whether partitions are read from the partition
 * BLOB table, with which PartitionBlobTranslator class, and the caching policies.
 * XML: networkIO with readPartitionFromBlob, partitionBlobTranslator, cachingPolicy.
 */
public class NetworkIOConfig {
  private boolean readFromBlob;
  private String partitionBlobTranslator;
  private String cachingPolicies;

  public NetworkIOConfig() {
  }

  public NetworkIOConfig(Element elem) {
    readFromBlob = "true".equalsIgnoreCase(XMLUtility.getFirstChildElementValue(elem, null, "readPartitionFromBlob"));
    partitionBlobTranslator = XMLUtility.getFirstChildElementValue(elem, null, "partitionBlobTranslator");
  }

  public boolean isReadFromBlob() { return readFromBlob; }

  public String getPartitionBlobTranslator() { return partitionBlobTranslator; }

  /** Sets the cachingPolicy elements (XML text); partitions are kept by each IO. */
  public void setCachingPolicies(String cachingPolicies) { this.cachingPolicies = cachingPolicies; }

  public String getCachingPolicies() { return cachingPolicies; }
}
