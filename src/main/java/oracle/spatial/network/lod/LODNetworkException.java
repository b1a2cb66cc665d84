package oracle.spatial.network.lod;

/** Failure in the LOD network library (analysis, IO or geometry processing). */
public class LODNetworkException extends Exception
{
  public LODNetworkException(String msg)
  {
    super(msg);
  }

  /** errorCode is not kept: nothing reads it. */
  public LODNetworkException(String msg, int errorCode)
  {
    super(msg);
  }

  /**
   * The message becomes the cause's toString, as Exception(Throwable) sets it.
   */
  public LODNetworkException(Throwable cause)
  {
    super(cause);
  }
}
