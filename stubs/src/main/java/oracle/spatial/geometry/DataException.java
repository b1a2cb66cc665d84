// Stand-in for Oracle's oracle.spatial.geometry.DataException: invalid geometry data.
package oracle.spatial.geometry;

public class DataException extends Exception
{
  public DataException(String msg)
  {
    super(msg);
  }
}
