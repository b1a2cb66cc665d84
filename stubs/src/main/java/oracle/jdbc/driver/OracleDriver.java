// Stand-in for Oracle's server-side internal JDBC driver: inside a Java stored procedure,
// DriverManager.getConnection("jdbc:default:connection:") gives the caller's connection. Here that is
// the H2 connection of the session calling the Java function (H2's "jdbc:default:connection", given
// when the URL has DEFAULT_CONNECTION=TRUE), wrapped by H2Wrapper.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Connection c = org.h2.Driver.load().connect("jdbc:default:connection", info);
        if (c == null) throw new SQLException("jdbc:default:connection: is only open inside a Java function called from SQL");
        return H2Wrapper.wrap(c, true);
    }

    public boolean acceptsURL(String url) {
        return "jdbc:default:connection:".equals(url);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
