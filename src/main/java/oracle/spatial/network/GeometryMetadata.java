package oracle.spatial.network;

/** Where a network element's geometries are stored: owner, table, column, SRID and dimensions. */
public class GeometryMetadata
{
  /**
   * All fields are set only in the constructor. The class has no setters.
   */
  private String user;
  private String tableName;
  private String columnName;
  private int srid;
  private int noOfDims;

  public GeometryMetadata(String user, String tableName, String columnName,
                          int srid, int noOfDims)
  {
    this.user = user;
    this.tableName = tableName;
    this.columnName = columnName;
    this.srid = srid;
    this.noOfDims = noOfDims;
  }

  /** The table name, prefixed with the owner when withUser is set and the owner is known. */
  public String getTableName(boolean withUser)
  {
    // When withUser is false, a null owner is passed and only the table name is wanted.
    return NetworkMetadata.qualify(withUser ? user : null, tableName);
  }

  public String getColumnName()
  {
    return columnName;
  }

  public int getSrid()
  {
    return srid;
  }

  public int getNoOfDims()
  {
    return noOfDims;
  }
}
