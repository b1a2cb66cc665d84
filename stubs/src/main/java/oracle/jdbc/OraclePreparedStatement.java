// Stand-in for Oracle's oracle.jdbc.OraclePreparedStatement: Oracle update batching
// (executeUpdate queues rows until the batch value is reached or sendBatch is called),
// implemented by oracle.jdbc.driver.H2Wrapper with JDBC addBatch/executeBatch.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {
    void setExecuteBatch(int batchValue) throws SQLException;

    int sendBatch() throws SQLException;
}
