// Stand-in for Oracle's oracle.jdbc.pool.OracleDataSource: connections to an embedded H2 database in
// Oracle mode. The URL is an H2 one (e.g. jdbc:h2:mem:NAME;DB_CLOSE_DELAY=-1 or jdbc:h2:file:PATH);
// getConnection appends what it does not already set: ;MODE=Oracle ;DEFAULT_CONNECTION=TRUE and
// ;INIT=RUNSCRIPT FROM 'classpath:/oracle/jdbc/driver/catalog.sql' (Oracle's dictionary views, NDM
// metadata table and functions), and wraps the H2 connection (oracle.jdbc.driver.H2Wrapper).
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.driver.H2Wrapper;
import oracle.jdbc.driver.OracleDriver;

public class OracleDataSource implements DataSource {
    static {
        new OracleDriver(); // registers jdbc:default:connection: for the Java functions
    }

    private String url;
    private String user;
    private String password;
    private int loginTimeout;
    private PrintWriter logWriter;

    public OracleDataSource() throws SQLException {
    }

    public void setURL(String url) throws SQLException {
        this.url = url;
    }

    public void setUser(String user) throws SQLException {
        this.user = user;
    }

    public void setPassword(String password) throws SQLException {
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    public Connection getConnection(String user, String password) throws SQLException {
        String u = url, upper = url.toUpperCase();
        if (!upper.contains(";MODE=")) u += ";MODE=Oracle";
        if (!upper.contains(";DEFAULT_CONNECTION=")) u += ";DEFAULT_CONNECTION=TRUE";
        if (!upper.contains(";INIT=")) u += ";INIT=RUNSCRIPT FROM 'classpath:/oracle/jdbc/driver/catalog.sql'";
        Properties info = new Properties();
        if (user != null) info.setProperty("user", user);
        if (password != null) info.setProperty("password", password);
        Connection c = org.h2.Driver.load().connect(u, info);
        if (c == null) throw new SQLException("not an H2 database URL: " + url);
        return H2Wrapper.wrap(c, false);
    }

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out) {
        logWriter = out;
    }

    public void setLoginTimeout(int seconds) {
        loginTimeout = seconds;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException("not a wrapper for " + iface);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
