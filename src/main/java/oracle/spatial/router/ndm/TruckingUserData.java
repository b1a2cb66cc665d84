package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.UserData;

/**
 * Trucking (category 1) user data of a link: the physical limits (height,
 * length, width in metres, weights in tons; Float.MAX_VALUE where there is
 * none) and the legal weight limits and exceptions by truck type (-1 where
 * not specified), as folded by the trucking user data reader.
 */
public class TruckingUserData implements UserData {
  /**
   * Physical limits use Float.MAX_VALUE for none, and the legal values by truck type use -1 for
   * unspecified.
   */
  private float delivery, height, length, perAxleWeight, publicTruck, resident, trailer, truck, weight, width;

  public TruckingUserData(float delivery, float height, float length, float perAxleWeight, float publicTruck,
                          float resident, float trailer, float truck, float weight, float width) {
    this.delivery = delivery;
    this.height = height;
    this.length = length;
    this.perAxleWeight = perAxleWeight;
    this.publicTruck = publicTruck;
    this.resident = resident;
    this.trailer = trailer;
    this.truck = truck;
    this.weight = weight;
    this.width = width;
  }

  /**
   * The object is its own single element, and the index is ignored; the constraints read it
   * through get(0).
   */
  public Object get(int index) {
    return this;
  }

  /**
   * Writes are ignored, so the values set in the constructor never change.
   */
  public void set(int index, Object object) {
  }

  public int getNumberOfUserData() {
    return 1;
  }

  /**
   * Returns a new instance carrying the same ten values.
   */
  public Object clone() {
    return new TruckingUserData(delivery, height, length, perAxleWeight, publicTruck, resident, trailer, truck,
                                weight, width);
  }

  public float getDelivery() { return delivery; }
  public float getHeight() { return height; }
  public float getLength() { return length; }
  public float getPerAxleWeight() { return perAxleWeight; }
  public float getPublicTruck() { return publicTruck; }
  public float getResident() { return resident; }
  public float getTrailer() { return trailer; }
  public float getTruck() { return truck; }
  public float getWeight() { return weight; }
  public float getWidth() { return width; }
}
