package oracle.spatial.network.ds;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Source of database connections for the NDM library: either a
 * javax.sql.DataSource (a new connection each time; callers close it) or one
 * cached connection owned by the caller (callers must not close it).
 */
public class DbDataSource
{
  private DataSource dataSource;
  private Connection connection;

  public DbDataSource(DataSource dataSource)
  {
    this.dataSource = dataSource;
  }

  public DbDataSource(Connection connection)
  {
    this.connection = connection;
  }

  public DbConnection getConnection() throws DataSourceException
  {
    // A cached connection takes precedence. Every call wraps that same connection in a new
    // DbConnection.
    if (connection != null)
      return new DbConnection(connection);
    try
    {
      // After close() both fields are null, so this must not be called then.
      return new DbConnection(dataSource.getConnection());
    }
    catch (SQLException e)
    {
      throw new DataSourceException(e);
    }
  }

  public boolean isConnectionCached()
  {
    return connection != null;
  }

  /** Drops the data source; a cached connection stays open, it is the caller's. */
  public void close()
  {
    dataSource = null;
    connection = null;
  }
}
