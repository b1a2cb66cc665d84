// Stand-in for Oracle's oracle.spatial.util.GML2: writes a JGeometry as a GML 2 element
// (gml:Point, gml:LineString, gml:Polygon, ..., written by JTS; srsName "SDO:<srid>").
package oracle.spatial.util;

import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.io.gml2.GMLWriter;

public class GML2
{
  public static String to_GMLGeometry(JGeometry geom)
  {
    GMLWriter writer = new GMLWriter(true);
    if (geom.getSRID() != 0)
      writer.setSrsName("SDO:" + geom.getSRID());
    return writer.write(geom.toJTS());
  }
}
