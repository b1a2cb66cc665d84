// Stand-in for Oracle's oracle.spatial.geocoder.common.LBSException: the checked exception
// of Oracle's location based services (geocoder); the router only declares it.
package oracle.spatial.geocoder.common;

public class LBSException extends Exception {
  static final long serialVersionUID = 1L;
}
