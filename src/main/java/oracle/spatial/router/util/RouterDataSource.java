package oracle.spatial.router.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.spatial.router.engine.RoutingEngineException;

/**
 Thin wrapper around a DataSource looked up by JNDI name.
 */
public class RouterDataSource
{
  /**
   * Login timeout in seconds, applied to every data source found by JNDI name.
   */
  public final static int LOGIN_TIMEOUT = 30;

  private DataSource ds = null;

  /**
   Creating a data source from a JDBC URL is not supported; always throws.
  */
  public RouterDataSource( String jdbcurl, String user, String password,
    int timeout, int poolSize) throws Exception
  {
    throw new RoutingEngineException("[REE-0141: unsupported DataSource: OracleDataSource");
  }
  public RouterDataSource( String jndiName) throws Exception
  {
    // Uses the default initial context environment; a name that is not bound makes lookup throw a
    // NamingException out of this constructor.
    Context ctx = new InitialContext();
    ds = (DataSource)ctx.lookup(jndiName);

    ds.setLoginTimeout( LOGIN_TIMEOUT);
  }
  public Connection getConnection() throws SQLException
  {
    if (ds == null)
    {
      throw new RoutingEngineException("[REE-0142: no DataSource found");
    }
    return ds.getConnection();
  }
  public DataSource getDataSource()
  {
    return ds;
  }
}
