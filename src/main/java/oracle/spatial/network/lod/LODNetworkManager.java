/*
 * Static entry points that hold no state. They open a JDBC connection from a URL and credentials
 * through OracleDataSource, and build a cached network IO set up from the ConfigManager entry for
 * the network name. They also read network metadata into the library's exception type and wrap an
 * IO in a new NetworkAnalyst.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.network.lod.config.NetworkIOConfig;
import oracle.spatial.network.lod.util.XMLUtility;

/**
 * Entry point of the LOD library: network IOs, analysts and the configuration.
 */
public class LODNetworkManager {
  public static Connection getConnection(String url, String user, String password) throws SQLException {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL(url);
    ds.setUser(user);
    ds.setPassword(password);
    // Each call opens a new connection, which the caller owns and must close.
    return ds.getConnection();
  }

  public static ConfigManager getConfigManager() {
    return ConfigManager.getConfigManager();
  }

  /**
   * Returns an IO for the network; metadata is read from the database (the
   * argument is not used). The network's configuration sets whether
   * partitions are read from BLOBs and with which translator, and the
   * caching policy.
   */
  public static CachedNetworkIO getCachedNetworkIO(Connection connection, String networkName,
                                                   String globalNetworkName, NetworkMetadata metadata)
    throws LODNetworkException {
    // Wraps the raw connection in a DbDataSource and delegates, so both overloads share one
    // configuration path.
    return getCachedNetworkIO(new DbDataSource(connection), networkName, globalNetworkName, metadata);
  }

  public static CachedNetworkIO getCachedNetworkIO(DbDataSource dataSource, String networkName,
                                                   String globalNetworkName, NetworkMetadata metadata)
    throws LODNetworkException {
    // Only networkName selects the configuration; globalNetworkName and metadata are not used
    // here.
    NetworkIOConfig config = getConfigManager().getConfig(networkName).getNetworkIOConfig();
    CachedNetworkIO io = new CachedNetworkIOImpl(dataSource, networkName, config);
    io.setReadFromBlob(config.isReadFromBlob());
    // The configured value goes through XMLUtility.newInstance and a cast, so an object that is
    // not a PartitionBlobTranslator fails with ClassCastException; with no value configured the
    // setter is not called.
    if (config.getPartitionBlobTranslator() != null)
      io.setPartitionBlobTranslator((PartitionBlobTranslator)XMLUtility.newInstance(config.getPartitionBlobTranslator()));
    return io;
  }

  public static NetworkMetadata getNetworkMetadata(Connection connection, String networkName,
                                                   String globalNetworkName) throws LODNetworkException {
    try {
      // globalNetworkName is not used; any failure from the read, checked or runtime, is rethrown
      // as LODNetworkException with the original as cause.
      return NetworkManager.readNetworkMetadata(connection, networkName);
    } catch (Exception e) {
      throw new LODNetworkException(e);
    }
  }

  public static NetworkAnalyst getNetworkAnalyst(NetworkIO networkIO) throws LODNetworkException {
    // Each call returns a new analyst over the given IO.
    return new NetworkAnalyst(networkIO);
  }
}
