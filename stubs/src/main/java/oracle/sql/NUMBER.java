// Stand-in for Oracle's oracle.sql.NUMBER: an Oracle NUMBER value, held as a BigDecimal.
package oracle.sql;

import java.math.BigDecimal;

public class NUMBER extends Datum {
    private final BigDecimal value;

    public NUMBER(long value) {
        this.value = BigDecimal.valueOf(value);
    }

    public NUMBER(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal bigDecimalValue() {
        return value;
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    public float floatValue() {
        return value.floatValue();
    }

    public long longValue() {
        return value.longValue();
    }
}
