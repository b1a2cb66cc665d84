// Stand-in for Oracle's geocoder server (the eLocation geocoder servlet, /geocoder/gcserver), which
// the router calls over HTTP: answers a geocode_request (parameter xml_request) from the router's own
// EDGE table (EDGE_ID, NAME, GEOMETRY) of the JNDI data source container_ds. An input_location with
// longitude and latitude matches the nearest edge (the point's percent along it and the side it lies
// on); an address matches the first edge named as its street (house number dropped), at its middle.
// Edge ids are the geocoder's (positive): a router edge -id is edge id reversed.
// A location without a match gets a geocode element without match.
package oracle.spatial.geocoder.server;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.jdbc.driver.OracleFunctions;
import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.linearref.LengthIndexedLine;
import org.locationtech.jts.linearref.LocationIndexedLine;
import org.w3c.dom.NodeList;

public class GeocoderServlet extends HttpServlet {
  private static final String NEAREST = "SELECT edge_id, geometry, name FROM edge e WHERE sdo_nn(e.geometry, "
      + "sdo_geometry(2001, 8307, sdo_point_type(?, ?, NULL), NULL, NULL), 'sdo_num_res=1')='TRUE'";
  private static final String NAMED = "SELECT edge_id, geometry, name FROM edge WHERE UPPER(name) = ? ORDER BY ABS(edge_id)";

  private DataSource dataSource;

  public void init() throws ServletException {
    try {
      dataSource = (DataSource) new InitialContext().lookup(getInitParameter("container_ds"));
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geocode_response>\n");
    try (Connection c = dataSource.getConnection()) {
      DOMParser parser = new DOMParser();
      parser.parse(new StringReader(request.getParameter("xml_request")));
      NodeList locations = parser.getDocument().selectNodes("/geocode_request/address_list/input_location");
      for (int i = 0; i < locations.getLength(); i++)
        out.append(geocode(c, (XMLElement) locations.item(i)));
    } catch (Exception e) {
      throw new ServletException(e);
    }
    response.setContentType("text/xml; charset=UTF-8");
    response.getWriter().print(out.append("</geocode_response>\n"));
  }

  private static String geocode(Connection c, XMLElement location) throws Exception {
    GeocoderAddress address = XMLHelper4Geocoder.createGCAddrFromLocationNode(location).toClientGeocoderAddress();
    double[] xy = address.getCoordinates();
    String street = address.getStreet() == null ? "" : address.getStreet().replaceFirst("^\\d+\\s+", "");
    String geocode = "<geocode id=\"" + address.getId() + "\"";
    try (PreparedStatement s = c.prepareStatement(xy != null ? NEAREST : NAMED)) {
      if (xy != null) {
        s.setDouble(1, xy[0]);
        s.setDouble(2, xy[1]);
      } else {
        s.setString(1, street.toUpperCase());
      }
      ResultSet rs = s.executeQuery();
      if (!rs.next())
        return geocode + " match_count=\"0\"/>\n";
      LineString edge = (LineString) OracleFunctions.read(rs.getString(2));
      LengthIndexedLine line = new LengthIndexedLine(edge);
      double at = edge.getLength() / 2;
      char side = 'R';
      if (xy != null) {
        Coordinate point = new Coordinate(xy[0], xy[1]);
        at = line.project(point);
        side = new LocationIndexedLine(edge).project(point).getSegment(edge).orientationIndex(point) > 0 ? 'L' : 'R';
      }
      Coordinate p = line.extractPoint(at);
      String name = rs.getString(3) == null ? "" : rs.getString(3);
      double percent = edge.getLength() == 0 ? 0 : at / edge.getLength();
      long id = rs.getLong(1);
      if (id < 0) { // the geocoder's edge is the positive one: the router's -id is it reversed
        id = -id;
        percent = 1 - percent;
        side = side == 'L' ? 'R' : 'L';
      }
      // The match code is always 1 in this stub, unlike Oracle's geocoder, which grades each match
      // with one of several codes.
      return geocode + " match_count=\"1\">\n  <match sequence=\"0\" longitude=\"" + p.x + "\" latitude=\"" + p.y
          + "\" match_code=\"1\">\n    <output_address street=\""
          + name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
          + "\" country=\"" + (address.getCountry() == null ? "" : address.getCountry())
          + "\" edge_id=\"" + id + "\" percent=\"" + percent + "\" side=\"" + side
          + "\"/>\n  </match>\n</geocode>\n";
    }
  }
}
