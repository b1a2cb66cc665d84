package oracle.spatial.network;

/** Invalid or missing network data or metadata. */
public class NetworkDataException extends Exception
{
  /**
   * The message is the only detail carried; no cause is attached.
   */
  public NetworkDataException(String msg)
  {
    super(msg);
  }
}
