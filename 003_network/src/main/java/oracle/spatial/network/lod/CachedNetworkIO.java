package oracle.spatial.network.lod;

/**
 * NetworkIO that keeps the partitions it has read.
 */
public interface CachedNetworkIO extends NetworkIO {
}
