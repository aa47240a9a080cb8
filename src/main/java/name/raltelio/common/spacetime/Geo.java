package name.raltelio.common.spacetime;

import android.location.Location;

/**
 * Places on the earth: locations and the helpers that make and compare them.
 */
public class Geo {

  public static Location createLocation(double latitude, double longitude, String provider) {
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    return location;
  }
}
