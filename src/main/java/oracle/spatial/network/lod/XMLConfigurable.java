package oracle.spatial.network.lod;

import org.w3c.dom.Element;

/**
 * An object configured from an XML element (see XMLUtility.initializeXMLConfigurable).
 */
public interface XMLConfigurable {
  /** Returns the XML schema of the configuration element, or null. */
  String getXMLSchema();

  void init(Element parameters);
}
