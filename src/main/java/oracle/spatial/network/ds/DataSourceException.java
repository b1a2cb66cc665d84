package oracle.spatial.network.ds;

/** Failure to obtain a database connection from a DbDataSource. */
public class DataSourceException extends Exception
{
  public DataSourceException(String msg)
  {
    super(msg);
  }

  /**
   * Wraps the SQLException from DataSource.getConnection.
   */
  public DataSourceException(Throwable cause)
  {
    super(cause);
  }
}
