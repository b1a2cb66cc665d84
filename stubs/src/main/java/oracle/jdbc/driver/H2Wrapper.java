// Stand-in for Oracle's JDBC driver objects: wraps H2's Connection, Statement, PreparedStatement,
// CallableStatement, ResultSet and Blob (java.lang.reflect.Proxy) so the project's Oracle SQL runs on
// H2 in Oracle mode. Oracle-only syntax rewritten before H2 sees a statement (rewrite()):
//  - NOLOGGING dropped; DROP TABLE t PURGE -> DROP TABLE t
//  - LOB storage clauses  LOB(c) STORE AS [SECUREFILE] (...)  dropped
//  - UNIQUE(x) in a SELECT -> DISTINCT x
//  - FROM t SAMPLE(p) a -> FROM (SELECT * FROM t WHERE RAND() * 100 < p) a
//  - SELECT MAX(COUNT(e)) FROM .. GROUP BY g -> SELECT MAX(C) FROM (SELECT COUNT(e) C FROM .. GROUP BY g)
//  - table(:varray) / table(?) -> UNNEST(CAST(? AS NUMERIC ARRAY)) COLLECTION_TABLE(COLUMN_VALUE)
//  - g.sdo_point.x / .y / .z -> SDO_POINT_ORD(g, 'X' / 'Y' / 'Z')
//  - FROM t a WHERE sdo_nn(a.c, g, 'sdo_num_res=n distance=d unit=u')='TRUE'
//      -> FROM (SELECT a.*, SDO_NN_DISTANCE(a.c, g, '..') SDO_NN_DIST FROM t a) a
//         WHERE SDO_NN_DIST IS NOT NULL ORDER BY SDO_NN_DIST FETCH FIRST n ROWS ONLY
// Other Oracle behaviour:
//  - BLOB writes through  SELECT c FROM t WHERE .. FOR UPDATE  + getBlob + setBinaryStream (H2 throws
//    "Feature not supported"): the stream is kept in memory and written back with
//    UPDATE t SET c = ? WHERE ..  (same parameters) when it is closed.
//  - DDL run through executeQuery is executed and gives an empty result set.
//  - oracle.sql.ARRAY parameters are bound as H2 arrays; collection columns and values read back
//    as oracle.sql.ARRAY (numbers as BigDecimal[]).
//  - OraclePreparedStatement.setExecuteBatch/sendBatch (Oracle update batching) via addBatch/executeBatch.
//  - {? = call PKG.F(?, ..)} with OUT parameters: answered in Java by the handler in PROCEDURES.
//  - close() of the jdbc:default:connection: connection does nothing (H2 fails when it is closed).
//  - jdbc:default:connection: stays open for the whole Java stored procedure: H2 clears it when a Java
//    function called by one of its statements (EMPTY_BLOB(), ...) returns; the wrapper sets it back.
package oracle.jdbc.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;

public final class H2Wrapper implements InvocationHandler {
    /** A PL/SQL subprogram answered in Java. p[i] is JDBC parameter i of the call: IN values as set by
     *  the caller; the handler stores the OUT values (p[1] is the result of {? = call ..}). */
    public interface Procedure {
        void call(Connection conn, Object[] p) throws SQLException;
    }

    /** Handlers by upper-case name as called, e.g. "SDO_ROUTER_PARTITION.GET_EDGE_INFO". */
    private static final Map<String, Procedure> PROCEDURES = Map.of(
            "SDO_ROUTER_PARTITION.GET_GEOMETRY_INFO", SdoRouterPartition::getGeometryInfo,
            "SDO_ROUTER_PARTITION.GET_GEOMETRY_INFO_LINK_LVL", SdoRouterPartition::getGeometryInfoLinkLvl,
            "SDO_ROUTER_PARTITION.GET_EDGE_INFO", SdoRouterPartition::getEdgeInfo);

    private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern LOB = Pattern.compile(
            "\\bLOB\\s*\\(\\s*\\w+\\s*\\)\\s*STORE\\s+AS\\s*(SECUREFILE\\s*)?\\((?:[^()]|\\([^()]*\\))*\\)", F);
    private static final Pattern NOLOGGING = Pattern.compile("\\bNOLOGGING\\b", F);
    private static final Pattern PURGE = Pattern.compile("^(\\s*DROP\\s+TABLE\\s+\\S+)\\s+PURGE\\s*$", F);
    private static final Pattern UNIQUE = Pattern.compile("\\bUNIQUE\\s*\\(\\s*([\\w.]+)\\s*\\)", F);
    private static final Pattern SAMPLE = Pattern.compile("\\bFROM\\s+(\\S+)\\s+SAMPLE\\s*\\(\\s*([\\d.Ee+-]+)\\s*\\)", F);
    private static final Pattern MAX_COUNT = Pattern.compile(
            "^\\s*SELECT\\s+MAX\\s*\\(\\s*COUNT\\s*\\(([^()]*)\\)\\s*\\)\\s+FROM\\s+(.+?)\\s+GROUP\\s+BY\\s+(.+)$", F);
    private static final Pattern TABLE = Pattern.compile("\\btable\\s*\\(\\s*(?::\\w+|\\?)\\s*\\)", F);
    private static final Pattern SDO_POINT = Pattern.compile("((?:\\w+\\.)?\\w+)\\.sdo_point\\.([xyz])\\b", F);
    private static final Pattern SDO_NN = Pattern.compile(
            "\\bFROM\\s+(\\S+)\\s+(\\w+)\\s+WHERE\\s+sdo_nn\\s*\\(\\s*([\\w.]+)\\s*,(.*),\\s*'([^']*)'\\s*\\)\\s*=\\s*'TRUE'", F);
    private static final Pattern NUM_RES = Pattern.compile("sdo_num_res\\s*=\\s*(\\d+)", F);
    private static final Pattern FOR_UPDATE = Pattern.compile(
            "^\\s*SELECT\\s+(\\w+)\\s+FROM\\s+(\\S+)\\s+(WHERE\\s.*?)\\s*FOR\\s+UPDATE\\s*$", F);
    private static final Pattern CALL = Pattern.compile("^\\s*\\{\\s*(?:\\?\\s*=\\s*)?call\\s+([\\w.$]+)", F);

    private final Object target;          // the H2 object; null for a call answered by a Procedure
    private final Connection raw;         // the H2 connection
    private Connection conn;              // the wrapped connection
    private Object self, stmt;            // this handler's proxy; the statement proxy of a result set
    private boolean isDefault;            // of the jdbc:default:connection: connection
    private String sql;                   // statement text of a prepared statement
    private final Map<Integer, Object> params = new TreeMap<>();
    private String lobUpdate;             // UPDATE writing back a BLOB selected FOR UPDATE
    private Object[] lobParams;
    private int batchValue, pending;      // Oracle update batching
    private Procedure procedure;
    private Object[] p;
    private Object last;

    private H2Wrapper(Object target, Connection raw) {
        this.target = target;
        this.raw = raw;
    }

    /** Wraps an H2 connection; isDefault for the jdbc:default:connection: one. */
    public static OracleConnection wrap(Connection c, boolean isDefault) {
        H2Wrapper h = new H2Wrapper(c, c);
        h.isDefault = isDefault;
        h.conn = (Connection) h.proxy(OracleConnection.class);
        return (OracleConnection) h.conn;
    }

    private H2Wrapper child(Object target) {
        H2Wrapper h = new H2Wrapper(target, raw);
        h.conn = conn;
        h.isDefault = isDefault;
        return h;
    }

    private Object proxy(Class<?>... types) {
        return self = Proxy.newProxyInstance(H2Wrapper.class.getClassLoader(), types, this);
    }

    /** Rewrites the Oracle-only syntax listed at the top of this file into H2's. */
    public static String rewrite(String s) {
        s = LOB.matcher(s).replaceAll("");
        s = NOLOGGING.matcher(s).replaceAll("");
        s = PURGE.matcher(s).replaceAll("$1");
        if (s.trim().regionMatches(true, 0, "SELECT", 0, 6)) s = UNIQUE.matcher(s).replaceAll("DISTINCT $1");
        s = SAMPLE.matcher(s).replaceAll("FROM (SELECT * FROM $1 WHERE RAND() * 100 < $2)");
        s = MAX_COUNT.matcher(s).replaceAll("SELECT MAX(C) FROM (SELECT COUNT($1) C FROM $2 GROUP BY $3)");
        s = TABLE.matcher(s).replaceAll("UNNEST(CAST(? AS NUMERIC ARRAY)) COLLECTION_TABLE(COLUMN_VALUE)");
        s = SDO_POINT.matcher(s).replaceAll("SDO_POINT_ORD($1, '$2')");
        Matcher m = SDO_NN.matcher(s);
        if (m.find()) {
            String a = m.group(2);
            Matcher n = NUM_RES.matcher(m.group(5));
            s = s.substring(0, m.start()) + "FROM (SELECT " + a + ".*, SDO_NN_DISTANCE(" + m.group(3) + "," + m.group(4)
                    + ", '" + m.group(5) + "') SDO_NN_DIST FROM " + m.group(1) + " " + a + ") " + a
                    + " WHERE SDO_NN_DIST IS NOT NULL ORDER BY SDO_NN_DIST"
                    + (n.find() ? " FETCH FIRST " + n.group(1) + " ROWS ONLY" : "") + s.substring(m.end());
        }
        return s;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        if ((name.equals("unwrap") || name.equals("isWrapperFor")) && ((Class<?>) args[0]).isInstance(proxy))
            return name.equals("unwrap") ? proxy : Boolean.TRUE;
        if (target == null) return call(m, args);
        if (target instanceof Connection) {
            switch (name) {
                case "createStatement":
                    return child(invoke(m, args)).proxy(Statement.class);
                case "prepareStatement":
                    args[0] = rewrite((String) args[0]);
                    H2Wrapper ps = child(invoke(m, args));
                    ps.sql = (String) args[0];
                    return ps.proxy(OraclePreparedStatement.class);
                case "prepareCall":
                    Matcher c = CALL.matcher((String) args[0]);
                    Procedure proc = c.find() ? PROCEDURES.get(c.group(1).toUpperCase()) : null;
                    if (proc == null) {
                        args[0] = rewrite((String) args[0]);
                        return child(invoke(m, args)).proxy(CallableStatement.class, OraclePreparedStatement.class);
                    }
                    H2Wrapper cs = child(null);
                    cs.procedure = proc;
                    cs.p = new Object[((String) args[0]).replaceAll("[^?]", "").length() + 1];
                    return cs.proxy(CallableStatement.class, OraclePreparedStatement.class);
                case "close":
                    if (isDefault) return null;
            }
        } else if (target instanceof Statement) {
            if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("execute") || name.equals("addBatch")))
                args[0] = rewrite((String) args[0]);
            if (args != null && args.length == 2 && args[0] instanceof Integer && name.startsWith("set")) {
                if (args[1] instanceof ARRAY) {
                    args[1] = ((ARRAY) args[1]).getArray();
                    m = PreparedStatement.class.getMethod("setObject", int.class, Object.class);
                }
                params.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
            }
            switch (name) {
                case "setExecuteBatch":
                    batchValue = (Integer) args[0];
                    return null;
                case "sendBatch":
                    return sendBatch();
                case "close":
                    sendBatch();
                    break;
                case "executeUpdate":
                    if (args == null && batchValue > 1) {
                        ((PreparedStatement) target).addBatch();
                        if (++pending >= batchValue) sendBatch();
                        return 0;
                    }
                    break;
                case "getConnection":
                    return conn;
                case "executeQuery":
                case "getResultSet":
                    Object rs;
                    try {
                        rs = invoke(m, args);
                    } catch (SQLException e) {
                        if (e.getErrorCode() != 90002 || !name.equals("executeQuery")) throw e;
                        invoke(target.getClass().getMethod("execute", m.getParameterTypes()), args);
                        return new org.h2.tools.SimpleResultSet();
                    }
                    if (rs == null) return null;
                    H2Wrapper r = child(rs);
                    r.stmt = self;
                    Matcher fu = FOR_UPDATE.matcher(args != null ? (String) args[0] : sql == null ? "" : sql);
                    if (fu.matches()) {
                        r.lobUpdate = "UPDATE " + fu.group(2) + " SET " + fu.group(1) + " = ? " + fu.group(3);
                        r.lobParams = params.values().toArray();
                    }
                    return r.proxy(ResultSet.class);
            }
        } else if (target instanceof ResultSet) {
            if (name.equals("getStatement")) return stmt;
            if (name.equals("getBlob") && lobUpdate != null) {
                H2Wrapper b = child(invoke(m, args));
                b.lobUpdate = lobUpdate;
                b.lobParams = lobParams;
                return b.proxy(Blob.class);
            }
        } else if (target instanceof Blob && name.equals("setBinaryStream")) {
            return new LobStream();
        }
        Object r = invoke(m, args);
        return r instanceof java.sql.Array && !(r instanceof ARRAY) ? new ARRAY(null, conn, ((java.sql.Array) r).getArray()) : r;
    }

    private Object invoke(Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            if (isDefault) org.h2.Driver.setDefaultConnection(raw);
        }
    }

    private int sendBatch() throws SQLException {
        int n = 0;
        if (pending > 0)
            for (int c : ((PreparedStatement) target).executeBatch()) n += Math.max(c, 0);
        pending = 0;
        return n;
    }

    /** A call answered by a Procedure: parameters are kept in p. */
    private Object call(Method m, Object[] args) throws SQLException {
        String name = m.getName();
        Class<?> t = m.getReturnType();
        if (name.equals("getConnection")) return conn;
        if (name.equals("wasNull")) return last == null;
        if (args != null && args.length >= 2 && args[0] instanceof Integer && name.startsWith("set")) {
            p[(Integer) args[0]] = name.equals("setNull") ? null : args[1];
        } else if (name.startsWith("execute")) {
            procedure.call(conn, p);
        } else if (args != null && args.length == 1 && args[0] instanceof Integer && name.startsWith("get")) {
            Object v = last = p[(Integer) args[0]];
            if (t == String.class) return v == null ? null : v.toString();
            if (t == BigDecimal.class) return v == null ? null : new BigDecimal(v.toString());
            if (!t.isPrimitive()) return v;
            Number n = v == null ? 0 : (Number) v;
            return t == int.class ? n.intValue() : t == long.class ? n.longValue() : t == double.class ? n.doubleValue()
                    : t == float.class ? n.floatValue() : t == short.class ? n.shortValue() : (Object) n.byteValue();
        }
        return t == boolean.class ? Boolean.FALSE : t == int.class ? 0 : null;
    }

    /** setBinaryStream of a BLOB selected FOR UPDATE: written back when closed. */
    private final class LobStream extends ByteArrayOutputStream {
        private boolean closed;

        public void close() throws IOException {
            if (closed) return;
            closed = true;
            try (PreparedStatement u = raw.prepareStatement(lobUpdate)) {
                u.setBytes(1, toByteArray());
                for (int i = 0; i < lobParams.length; i++) u.setObject(i + 2, lobParams[i]);
                u.executeUpdate();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }
}
