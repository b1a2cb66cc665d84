/*
 * Declares the two-way conversion between a partition BLOB stream and a LogicalPartition for a
 * given network, partition and link level, with or without user data.
 */
package oracle.spatial.network.lod;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts between a partition BLOB and a logical partition.
 */
public interface PartitionBlobTranslator {
  LogicalPartition blobToPartition(String networkName, int partitionId, int linkLevel,
                                   InputStream in, boolean includeUserData) throws LODNetworkException;

  boolean partitionToBlob(LogicalPartition partition, OutputStream out,
                          boolean includeUserData) throws LODNetworkException;
}
