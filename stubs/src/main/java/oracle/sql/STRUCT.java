// Stand-in for Oracle's oracle.sql.STRUCT, here only an SDO_GEOMETRY value: the geometry's
// text as the database stand-in stores it ("SRID=n;" + JTS WKT, no prefix = SRID 0).
// JGeometry.load/loadJS parse it.
package oracle.sql;

public class STRUCT extends Datum
{
  private final String text;

  public STRUCT(String text)
  {
    this.text = text;
  }

  public String getText()
  {
    return text;
  }
}
