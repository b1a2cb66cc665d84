// Stand-in for Oracle's oracle.sql.ARRAY: a SQL collection value. Numeric elements are held
// as BigDecimal (getArray() returns BigDecimal[], as the callers cast it), text as String;
// getOracleArray() gives them as NUMBER / CHAR datums. The H2 wrapper binds it as an H2 ARRAY.
package oracle.sql;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

public class ARRAY implements java.sql.Array {
    private final Object[] elements;

    /** elements: a primitive or object array (long[], NUMBER[], BigDecimal[], Object[] of numbers or strings, ...). */
    public ARRAY(ArrayDescriptor descriptor, java.sql.Connection conn, Object elements) throws SQLException {
        // This stub ignores the descriptor and connection and infers the element type from the
        // values, whereas Oracle's ARRAY takes its collection type from the descriptor.
        int n = Array.getLength(elements);
        Object[] values = new Object[n];
        Class<?> type = null;
        for (int i = 0; i < n; i++) {
            Object v = Array.get(elements, i);
            if (v instanceof NUMBER) v = ((NUMBER) v).bigDecimalValue();
            else if (v instanceof CHAR) v = ((CHAR) v).stringValue();
            else if (v instanceof Number) v = new BigDecimal(v.toString());
            if (v != null) type = type == null || type == v.getClass() ? v.getClass() : Object.class;
            values[i] = v;
        }
        this.elements = Arrays.copyOf(values, n, type == BigDecimal.class || type == null ? BigDecimal[].class
                : type == String.class ? String[].class : Object[].class);
    }

    public Datum[] getOracleArray() throws SQLException {
        Datum[] d = new Datum[elements.length];
        for (int i = 0; i < d.length; i++) {
            Object v = elements[i];
            d[i] = v == null ? null : v instanceof BigDecimal ? new NUMBER((BigDecimal) v) : new CHAR(v.toString());
        }
        return d;
    }

    public Object getArray() throws SQLException {
        return elements;
    }

    public String getBaseTypeName() throws SQLException {
        return elements instanceof BigDecimal[] ? "NUMBER" : "VARCHAR2";
    }

    public int getBaseType() throws SQLException {
        return elements instanceof BigDecimal[] ? Types.NUMERIC : Types.VARCHAR;
    }

    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        return elements;
    }

    public Object getArray(long index, int count) throws SQLException {
        return Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count);
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getArray(index, count);
    }

    /**
     * This stub always throws, whereas Oracle's driver, like the JDBC Array contract, returns a
     * result set with one row per element, holding its index and its value.
     */
    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void free() {
    }
}
