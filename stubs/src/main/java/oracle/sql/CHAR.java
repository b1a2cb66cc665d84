// Stand-in for Oracle's oracle.sql.CHAR: a character value (VARCHAR2 collection element).
package oracle.sql;

public class CHAR extends Datum {
    private final String value;

    public CHAR(String value) {
        this.value = value;
    }

    public String stringValue() {
        return value;
    }
}
