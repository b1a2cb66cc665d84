// Stand-in for Oracle's oracle.spatial.geocoder.client.GeocoderAddress: a geocoded
// address (match code, address parts, coordinates and its place on the road network:
// edge id, percent along the edge and side), as the router reads and fills it.
package oracle.spatial.geocoder.client;

import java.io.Serializable;

public class GeocoderAddress implements Serializable {
  static final long serialVersionUID = 1L;

  private long id;
  private int matchCode;
  private String houseNumber, street, settlement, order1, postalCode, country;
  private double[] coordinates;
  private long edgeId;
  private double percent;
  private char side;

  public GeocoderAddress() {
  }

  public GeocoderAddress(String country, double longitude, double latitude) {
    this.country = country;
    setCoordinates(longitude, latitude);
  }

  public long getId() { return id; }
  public void setId(long id) { this.id = id; }
  public void setMatchCode(int matchCode) { this.matchCode = matchCode; }
  public String getHouseNumber() { return houseNumber; }
  public String getStreet() { return street; }
  public void setStreet(String street) { this.street = street; }
  public String getSettlement() { return settlement; }
  public void setMunicipality(String municipality) { this.settlement = municipality; }
  public String getOrder1() { return order1; }
  public void setOrder1(String order1) { this.order1 = order1; }
  public String getPostalCode() { return postalCode; }
  public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
  public String getCountry() { return country; }
  public void setCountry(String country) { this.country = country; }

  /** {longitude, latitude}, or null when unknown. */
  public double[] getCoordinates() { return coordinates; }
  public void setCoordinates(double longitude, double latitude) {
    coordinates = new double[] {longitude, latitude};
  }

  public long getEdgeId() { return edgeId; }
  public void setEdgeId(long edgeId) { this.edgeId = edgeId; }
  public double getPercent() { return percent; }
  public void setPercent(double percent) { this.percent = percent; }
  public char getSide() { return side; }
  public void setSide(char side) { this.side = side; }

  public String toString() {
    return "id " + id + (street != null ? ", " + street : "") + (settlement != null ? ", " + settlement : "")
      + (country != null ? ", " + country : "")
      + (coordinates != null ? " (" + coordinates[0] + ", " + coordinates[1] + ")" : "")
      + ", edge " + edgeId + " at " + percent + (side != 0 ? " side " + side : "");
  }
}
