// Stand-in for Oracle's oracle.spatial.geocoder.common.XMLHelper4Geocoder: reads an
// <input_location> element of a geocoder/route request (id, country, longitude and
// latitude attributes, or an <input_address> in one of the documented address forms).
package oracle.spatial.geocoder.common;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLHelper4Geocoder {

  public static GCAddress createGCAddrFromLocationNode(XMLElement location) {
    GCAddress addr = new GCAddress();
    addr.id = Long.parseLong(location.getAttribute("id").trim());
    addr.country = value(location, "country");
    String lon = value(location, "longitude"), lat = value(location, "latitude");
    if (lon != null && lat != null)
      addr.coordinates = new double[] {Double.parseDouble(lon), Double.parseDouble(lat)};
    NodeList forms = location.getElementsByTagName("input_address");
    if (forms.getLength() == 0)
      return addr;
    // the first element inside input_address is the address form
    for (Node n = forms.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element))
        continue;
      Element form = (Element) n;
      addr.street = value(form, "street");
      addr.city = first(value(form, "city"), value(form, "builtup_area"));
      addr.region = first(value(form, "state"), first(value(form, "region"), value(form, "order1_area")));
      addr.postalCode = first(value(form, "zipcode"), value(form, "postal_code"));
      addr.country = first(value(form, "country"), addr.country);
      NodeList lines = form.getElementsByTagName("address_line");
      if (addr.street == null && lines.getLength() > 0)
        addr.street = value((Element) lines.item(0), "value");
      break;
    }
    return addr;
  }

  // an attribute's value, null when absent or empty
  private static String value(Element e, String name) {
    String v = e.getAttribute(name).trim();
    return v.length() == 0 ? null : v;
  }

  private static String first(String a, String b) {
    return a != null ? a : b;
  }
}
