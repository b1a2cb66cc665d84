// Stand-in for Oracle's oracle.sql.ArrayDescriptor: the SQL collection type (SDO_NUMBER_ARRAY,
// MDSYS.NUM_ARRAY, SDO_LIST_TYPE, ...) an ARRAY is bound as. H2 arrays are untyped, so it holds nothing.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {
    public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException {
        return new ArrayDescriptor();
    }
}
