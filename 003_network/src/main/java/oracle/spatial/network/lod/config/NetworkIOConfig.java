package oracle.spatial.network.lod.config;

import org.w3c.dom.Element;

import oracle.spatial.network.lod.util.XMLUtility;

/**
 * Network IO configuration: whether partitions are read from the partition
 * BLOB table, and with which PartitionBlobTranslator class.
 * XML: networkIO with readPartitionFromBlob, partitionBlobTranslator.
 */
public class NetworkIOConfig {
  private boolean readFromBlob;
  private String partitionBlobTranslator;

  /** elem may be null (all defaults). */
  public NetworkIOConfig(Element elem) {
    readFromBlob = "true".equalsIgnoreCase(XMLUtility.getFirstChildElementValue(elem, null, "readPartitionFromBlob"));
    partitionBlobTranslator = XMLUtility.getFirstChildElementValue(elem, null, "partitionBlobTranslator");
  }

  public boolean isReadFromBlob() { return readFromBlob; }

  public String getPartitionBlobTranslator() { return partitionBlobTranslator; }

  /** cachingPolicy elements (XML text): not needed, each IO keeps every partition it reads. */
  public void setCachingPolicies(String cachingPolicies) { }
}
