// Stand-in for the address object of Oracle's geocoder that
// XMLHelper4Geocoder.createGCAddrFromLocationNode returns (its class name is not
// visible in the router; GCAddress is invented): the parts of an input location.
package oracle.spatial.geocoder.common;

import oracle.spatial.geocoder.client.GeocoderAddress;

public class GCAddress {
  long id;
  String country, street, city, region, postalCode;
  double[] coordinates;

  public GeocoderAddress toClientGeocoderAddress() {
    GeocoderAddress addr = new GeocoderAddress();
    addr.setId(id);
    addr.setCountry(country);
    addr.setStreet(street);
    addr.setMunicipality(city);
    addr.setOrder1(region);
    addr.setPostalCode(postalCode);
    if (coordinates != null)
      addr.setCoordinates(coordinates[0], coordinates[1]);
    return addr;
  }
}
