package oracle.spatial.network.lod;

/**
 * NetworkIO that keeps the partitions it has read, as its caching policy allows.
 */
public interface CachedNetworkIO extends NetworkIO {
}
