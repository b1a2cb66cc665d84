package oracle.spatial.network.lod;

/** Failure in the LOD network library (analysis, IO or geometry processing). */
public class LODNetworkException extends Exception
{
  private int errorCode;

  public LODNetworkException(String msg)
  {
    super(msg);
  }

  public LODNetworkException(String msg, int errorCode)
  {
    super(msg);
    this.errorCode = errorCode;
  }

  public LODNetworkException(Throwable cause)
  {
    super(cause);
  }
}
