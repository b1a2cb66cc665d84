package oracle.jdbc.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.sql.*;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.driver.H2Wrapper;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.NUMBER;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.io.WKTReader;

public class OracleDataSourceTest {
    private static int n;

    static Connection connect() throws SQLException {
        OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:h2:mem:dstest" + (n++) + ";DB_CLOSE_DELAY=-1");
        return ds.getConnection();
    }

    static Object one(Connection c, String sql) throws SQLException {
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    @Test
    void oracleDdlAndQueries() throws Exception {
        Connection c = connect();
        assertTrue(c instanceof OracleConnection);
        Statement s = c.createStatement();
        s.execute("CREATE TABLE node (node_id NUMBER, partition_id NUMBER, geom SDO_GEOMETRY) NOLOGGING");
        s.executeUpdate("CREATE TABLE p (partition_id NUMBER, b BLOB) LOB(b) STORE AS securefile "
                + "(storage (initial 512k next 128k maxextents unlimited) chunk 32768 nocache nologging)");
        for (int i = 0; i < 5; i++)
            s.execute("INSERT /*+append */ INTO node VALUES (" + i + ", " + (i % 2) + ", 'SRID=8307;POINT (" + i + " " + (10 + i) + ")')");
        assertEquals(3, ((Number) one(c, "SELECT MAX(COUNT(node_id)) FROM node GROUP BY partition_id")).intValue());
        assertEquals(2, ((Number) one(c, "SELECT COUNT(UNIQUE(partition_id)) FROM node")).intValue());
        assertEquals(13.0, ((Number) one(c, "SELECT n.geom.sdo_point.y FROM node n WHERE n.node_id = 3")).doubleValue());
        assertEquals(5, ((Number) one(c, "SELECT count(n.geom.sdo_point.x) FROM node SAMPLE (99.99999) n")).intValue());
        assertEquals(1, ((Number) one(c, "SELECT count(*) FROM TAB WHERE TNAME = 'NODE'")).intValue());
        c.prepareStatement("DROP TABLE p PURGE").executeQuery().close();
        assertEquals(0, ((Number) one(c, "SELECT count(*) FROM TAB WHERE TNAME = 'P'")).intValue());

        PreparedStatement nn = c.prepareStatement("SELECT /*+ INDEX(node x) */ node_id FROM node E WHERE sdo_nn"
                + "(E.geom, sdo_geometry(2001, 8307, sdo_point_type(?, ?, NULL), NULL,NULL),"
                + " 'sdo_num_res=1 distance=10 unit=mile')='TRUE'");
        nn.setDouble(1, 2.01);
        nn.setDouble(2, 12.02);
        ResultSet rs = nn.executeQuery();
        assertTrue(rs.next());
        assertEquals(2, rs.getLong(1));
        assertFalse(rs.next());
        nn.setDouble(1, 2.5); // about 38 miles away from the nearest node
        assertFalse(nn.executeQuery().next());

        CallableStatement cs = c.prepareCall("{? = call sdo_geom.sdo_convexhull(?, ?)}");
        cs.registerOutParameter(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        cs.setObject(2, "SRID=8307;MULTIPOINT ((0 0), (2 0), (1 1), (2 2), (0 2))");
        cs.setDouble(3, 0.05);
        cs.execute();
        assertEquals("SRID=8307;POLYGON ((0 0, 0 2, 2 2, 2 0, 0 0))", cs.getObject(1));
        // concave hull on the boundary: the notch at (1 1) is kept
        assertEquals(3.0, new WKTReader().read(((String) one(c, "SELECT SDO_GEOM.SDO_CONCAVEHULL_BOUNDARY('MULTIPOINT ((0 0), (2 0), (1 1), (2 2), (0 2), (0 1))', 0.05) FROM dual"))).getArea(), 1e-9);
    }

    @Test
    void arraysBlobsBatchesAndCalls() throws Exception {
        Connection c = connect();
        Statement s = c.createStatement();
        s.execute("CREATE TABLE edge (edge_id NUMBER, divider VARCHAR2(1), turn_restrictions NUMERIC ARRAY)");
        s.execute("INSERT INTO edge VALUES (1, 'N', NULL), (-1, 'N', NULL), (2, '1', NULL)");

        PreparedStatement q = c.prepareStatement("SELECT edge_id FROM Edge WHERE edge_id IN  (SELECT column_value FROM table(:varray)) ORDER BY 1");
        q.setArray(1, new ARRAY(ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", c), c, new long[] {1, -1, 7}));
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next() && rs.getLong(1) == -1 && rs.next() && rs.getLong(1) == 1 && !rs.next());

        PreparedStatement u = c.prepareStatement("UPDATE edge SET turn_restrictions=? WHERE edge_id=?");
        ((OraclePreparedStatement) u).setExecuteBatch(2);
        c.setAutoCommit(false);
        for (long id : new long[] {1, 2, -1}) {
            u.setArray(1, new ARRAY(null, c, new long[] {id, 5}));
            u.setLong(2, id);
            u.executeUpdate();
        }
        assertEquals(1, ((OraclePreparedStatement) u).sendBatch());
        c.commit();
        rs = s.executeQuery("SELECT turn_restrictions FROM edge WHERE edge_id = -1");
        rs.next();
        assertArrayEquals(new BigDecimal[] {BigDecimal.valueOf(-1), BigDecimal.valueOf(5)}, (BigDecimal[]) rs.getArray(1).getArray());

        s.execute("CREATE TABLE partition (partition_id NUMBER, subnetwork BLOB)");
        PreparedStatement ins = c.prepareStatement("INSERT INTO partition VALUES (?, EMPTY_BLOB())");
        ins.setInt(1, 4);
        ins.executeUpdate();
        PreparedStatement lock = c.prepareStatement("SELECT subnetwork FROM partition WHERE partition_id = ? FOR UPDATE");
        lock.setInt(1, 4);
        rs = lock.executeQuery();
        rs.next();
        Blob b = rs.getBlob(1);
        lock.close();
        DataOutputStream out = new DataOutputStream(b.setBinaryStream(1));
        out.writeInt(4711);
        out.close();
        c.commit();
        assertEquals(4L, ((Number) one(c, "SELECT max(dbms_lob.getlength(subnetwork)) FROM PARTITION")).longValue());

        H2Wrapper.PROCEDURES.put("PKG.TWICE", (conn, p) -> {
            p[1] = ((ARRAY) p[2]).getOracleArray().length;
            p[3] = new ARRAY(null, conn, new NUMBER[] {new NUMBER(2 * ((NUMBER) ((ARRAY) p[2]).getOracleArray()[0]).longValue())});
        });
        CallableStatement cs = c.prepareCall("{ ? = call pkg.twice(?, ?) }");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.registerOutParameter(3, Types.ARRAY, "MDSYS.SDO_LIST_TYPE");
        cs.setObject(2, new ARRAY(null, c, new NUMBER[] {new NUMBER(21)}));
        cs.executeUpdate();
        assertEquals(1, cs.getInt(1));
        assertEquals(42, ((NUMBER) ((ARRAY) cs.getArray(3)).getOracleArray()[0]).longValue());
    }

    public static int defaultConnection(String table) throws SQLException {
        Connection c = DriverManager.getConnection("jdbc:default:connection:");
        c.createStatement().executeQuery("CREATE TABLE " + table + " (x number) NOLOGGING").close();
        c.close();
        return ((Number) one(c, "SELECT COUNT(*) FROM TAB WHERE TNAME = '" + table + "'")).intValue();
    }

    @Test
    void defaultConnectionInJavaFunction() throws Exception {
        Connection c = connect();
        c.createStatement().execute("CREATE ALIAS DC FOR \"oracle.jdbc.pool.OracleDataSourceTest.defaultConnection\"");
        assertEquals(1, ((Number) one(c, "CALL DC('T1')")).intValue());
    }
}
