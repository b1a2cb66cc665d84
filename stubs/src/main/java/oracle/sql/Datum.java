// Stand-in for Oracle's oracle.sql.Datum: the element type of ARRAY.getOracleArray().
package oracle.sql;

public abstract class Datum {
}
