/*
 * Resolves a list of geocoded addresses to points on the network by calling Network.computeLoci
 * with the network name and a connection from the NetworkIO data source, and returns the resulting
 * points.
 */
package oracle.spatial.network.apps.router;

import java.util.ArrayList;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.router.engine.Network;

public class RouterUtil {

  public static PointOnNet[][] addressToPointOnNet(ArrayList<GeocoderAddress> addressList,
                                                   char addrCallFlag,
                                                   NetworkIO networkIO)
    throws RouterUtilException {

    DbDataSource dbDs = (DbDataSource)networkIO.getDataSource();
    DbConnection dbConn = null;
    try {
      dbConn = dbDs.getConnection();
      // Any failure, including failing to get the connection or cast the data source, is wrapped
      // in RouterUtilException.
      return Network.computeLoci(addressList, addrCallFlag, dbConn.getUnwrappedConnection(), networkIO.getNetworkName());
    } catch (Throwable th) { throw new RouterUtilException(th); }
    finally {
      // The connection is closed only when the data source does not cache connections; close
      // errors are ignored.
      if (!dbDs.isConnectionCached())
        closeConnection(dbConn);
    } 
  }

  private static void closeConnection(DbConnection conn) {
    if (conn == null)
      return;

    try {
      conn.close();
    } catch (Exception e) { };
  }

}
