// Stand-in for Oracle's oracle.spatial.util.GML: reads a GML 2 geometry element into a
// JGeometry (parsed by JTS; the SRID is the number at the end of srsName).
package oracle.spatial.util;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.XMLElement;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.gml2.GMLReader;

public class GML
{
  public static JGeometry fromNodeToGeometry(XMLElement elem) throws Exception
  {
    StringWriter sw = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(elem), new StreamResult(sw));
    String srs = elem.getAttribute("srsName");
    int srid = srs.isEmpty() ? 0 : Integer.parseInt(srs.replaceAll(".*[^0-9]", ""));
    return JGeometry.fromJTS(new GMLReader().read(sw.toString(), new GeometryFactory()), srid);
  }
}
