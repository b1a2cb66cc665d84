// Stand-in for Oracle's oracle.jdbc.OracleConnection: the type of the connections the
// stand-in OracleDataSource hands out (H2 connections wrapped by oracle.jdbc.driver.H2Wrapper).
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
