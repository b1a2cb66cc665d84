/*
 * Wraps one JDBC Connection: getUnwrappedConnection returns it and close closes it.
 */
package oracle.spatial.network.ds;

import java.sql.Connection;
import java.sql.SQLException;

/** A database connection handed out by a DbDataSource. */
public class DbConnection
{
  private final Connection connection;

  public DbConnection(Connection connection)
  {
    this.connection = connection;
  }

  public Connection getUnwrappedConnection()
  {
    return connection;
  }

  public void close() throws SQLException
  {
    // Closes the underlying connection, including one that DbDataSource shares as cached.
    connection.close();
  }
}
