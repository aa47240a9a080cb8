/*
 * Static helpers decide which providers the user's preferences allow and which fix should replace
 * another. They also decide when two coordinates count as equal and format coordinates and
 * azimuths as text. NamedLocation extends the platform Address with a private copy of a Location,
 * and its setters keep the Address latitude and longitude in step with that copy. Its name comes
 * from an explicit place name, else from locality, admin area and country. fetchName fills a
 * missing name by reverse geocoding on a worker thread, and onNameFound applies it on the main
 * thread only if isSameLocation shows the place has not moved meanwhile.
 */
package name.raltelio.common.spacetime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import dev.raltelio.geo.Geocoder;
import settings.LocationDefaults;

/**
 * Places on the earth: locations and the helpers that make and compare them.
 */
public class Geo {

  /** Format of an altitude in degrees, with sign, then the degree sign. */
  public static final String FORMAT_ALTITUDE = "%+.1f%c";
  /** Format of an angle in degrees, then the degree sign. */
  public static final String FORMAT_DEGREES = "%.1f%c";

  /** Coordinates closer than this (degrees) are one location: half the last digit shown. */
  private static final double SAME_LOCATION_DEGREES = 0.0005;

  /** Gets the name looked up for a place's coordinates. */
  public interface ReverseGeocodeListener {
    void onReverseGeocodeCompletion(Context context, String placeName);
  }

  /** Gets the result of looking up a place name: the address (null when none), then its name. */
  public interface GeocodeListener {
    void onAddress(Context context, Address address);

    void onPlaceName(String placeName);
  }

  /**
   * Only the coordinates and the provider are set on the new fix.
   */
  public static Location createLocation(double latitude, double longitude, String provider) {
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    return location;
  }

  /**
   * Whether the user lets this provider give the place. The screen stores one choice:
   * "location_auto" for every automatic provider (network also off with "location_gps_only"), and
   * "location_manual" for the typed place, which also serves whenever auto is off.
   */
  public static boolean isProviderEnabled(String provider, SharedPreferences prefs, Resources resources) {
    // A null provider is never enabled. Defaults come from resources and are overridden by stored
    // preferences; without preferences gps_only counts as off.
    if (provider == null) return false;
    boolean auto = resources.getBoolean(R.bool.location_auto_default);
    boolean manual = resources.getBoolean(R.bool.location_manual_default);
    boolean gpsOnly = false;
    if (prefs != null) {
      auto = prefs.getBoolean("location_auto", auto);
      manual = prefs.getBoolean("location_manual", manual);
      gpsOnly = prefs.getBoolean("location_gps_only", false);
    }
    // With auto off, "manual" is allowed whatever the manual flag says, so turning auto off always
    // leaves the typed place. With auto on and manual off, it is refused.
    if (provider.equals("manual")) return manual || !auto;
    // With auto and gps_only both on, network is refused, while gps and other providers still pass
    // on the next line.
    if (provider.equals(LocationManager.NETWORK_PROVIDER)) return auto && !gpsOnly;
    return auto;
  }

  /** Whether the platform provider is switched on. */
  public static boolean isProviderEnabled(Context context, String provider) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return locationManager.isProviderEnabled(provider);
  }

  /** Whether the device can give the place from this source ("auto", "manual" or a provider). */
  public static boolean isProviderSupported(Context context, String source) {
    // The typed place needs no hardware. "auto" needs network or gps among the device's providers,
    // and any other name must be listed itself.
    if ("manual".equals(source)) return true;
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    List<String> providers = locationManager.getAllProviders();
    if ("auto".equals(source)) {
      return providers.contains(LocationManager.NETWORK_PROVIDER) || providers.contains(LocationManager.GPS_PROVIDER);
    }
    return providers.contains(source);
  }

  /** Whether a fix from this provider belongs to the source: "manual" or automatic ("auto"). */
  public static boolean sourceMatches(String source, String provider) {
    if (provider == null) return false;
    // Compares only whether each side is manual. Source "auto" with provider "gps" gives false ==
    // false, a match; source "manual" with "gps" gives true == false, no match.
    return "manual".equals(source) == "manual".equals(provider);
  }

  /** Whether the fix lies within the distance that counts as not having moved. */
  public static boolean isSamePlace(NamedLocation place, Location location) {
    if (location == null || !place.hasLocation()) return false;
    // Strictly less than MIN_DISTANCE metres. A place without a location, or a null fix, never
    // counts as the same.
    return place.getLocation().distanceTo(location) < LocationDefaults.MIN_DISTANCE;
  }

  public static boolean isSameProvider(String provider1, String provider2) {
    // Null-safe equality: two null providers are equal.
    return provider1 == null ? provider2 == null : provider1.equals(provider2);
  }

  /**
   * Same coordinates, to the digits the screen shows. A location without coordinates (null, or
   * NaN) is missing, and two missing locations are the same.
   */
  public static boolean isSameLocation(Location location1, Location location2) {
    // Example: latitudes 48.8561 and 48.8565 differ by 0.0004, under the 0.0005 limit, so with
    // equal longitudes the locations are the same. A null location and a NaN one also count as the
    // same.
    boolean missing1 = isMissing(location1), missing2 = isMissing(location2);
    if (missing1 || missing2) return missing1 == missing2;
    return Math.abs(location1.getLatitude() - location2.getLatitude()) < SAME_LOCATION_DEGREES
        && Math.abs(location1.getLongitude() - location2.getLongitude()) < SAME_LOCATION_DEGREES;
  }

  private static boolean isMissing(Location location) {
    return location == null || Double.isNaN(location.getLatitude()) || Double.isNaN(location.getLongitude());
  }

  /**
   * Whether the candidate fix should replace the current one: newer by more than the window (2
   * minutes when short, else 15), or not much older and more accurate, newer and not less
   * accurate, or newer, at most 200 m less accurate and from the same provider.
   */
  public static boolean isBetterLocation(Location current, Location candidate, boolean shortWindow) {
    // A null candidate never wins, and any candidate beats a null current fix.
    if (candidate == null) return false;
    if (current == null) return true;

    // Example with the short window: a candidate 5 minutes newer has timeDelta 300000 > 120000 and
    // wins at once. One 5 minutes older loses at once, before accuracy is looked at.
    long timeInterval = shortWindow ? 120 * 1000 : 900 * 1000;
    long timeDelta = candidate.getTime() - current.getTime();
    if (timeDelta > timeInterval) return true;
    if (timeDelta < -timeInterval) return false;
    boolean isNewer = timeDelta > 0;

    // Accuracy is a radius in metres, so a larger value is worse. The difference is truncated to
    // whole metres, so candidates less than 1 m apart count as equally accurate.
    int accuracyDelta = (int) (candidate.getAccuracy() - current.getAccuracy());
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
    boolean isFromSameProvider = isSameProvider(candidate.getProvider(), current.getProvider());

    // && binds before ||. Example: current 50 m, candidate 30 m and a minute older gives
    // accuracyDelta -20, so the candidate wins. A newer candidate from the same provider that is
    // 250 m worse loses, since 250 > 200.
    return isMoreAccurate || isNewer && !isLessAccurate
        || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
  }

  /** Latitude and longitude as "12.34°N, 5.67°W" with the given decimals. */
  public static String formatCoordinates(Resources resources, float latitude, float longitude, int decimals) {
    // Signs are replaced by hemisphere abbreviations, and zero counts as north or east. Example:
    // latitude -33.9 and longitude 18.4 with 2 decimals give 33.90° with the south abbreviation,
    // then 18.40° with the east one.
    String format = "%." + decimals + "f°%s, %." + decimals + "f°%s";
    return String.format(format,
        Math.abs(latitude), resources.getString(latitude < 0 ? R.string.south_abbrev : R.string.north_abbrev),
        Math.abs(longitude), resources.getString(longitude < 0 ? R.string.west_abbrev : R.string.east_abbrev));
  }

  /** An azimuth in radians (from north, clockwise) as degrees and one of eight compass points. */
  public static String formatAzimuth(Context context, double azimuth) {
    String n = context.getString(R.string.north_abbrev), e = context.getString(R.string.east_abbrev);
    String s = context.getString(R.string.south_abbrev), w = context.getString(R.string.west_abbrev);
    String[] points = {n, n + e, e, s + e, s, s + w, w, n + w};
    // Java's % keeps the dividend's sign, so adding 360 and taking % again maps -30° to 330°.
    double degrees = (Math.toDegrees(azimuth) % 360 + 360) % 360;
    // Each point covers 45° centred on its direction. 350° rounds to index 8, which % 8 wraps back
    // to north; 100° rounds to 2, east.
    return String.format("%.0f° %s", degrees, points[(int) Math.round(degrees / 45) % 8]);
  }

  /**
   * A place: an address with a location, the provider it came from and a name, which is looked
   * up from the coordinates when missing and then given to the name listener.
   */
  @SuppressLint("ParcelCreator")
  public static class NamedLocation extends Address {
    /**
     * A private copy: assign clones incoming fixes rather than keeping the caller's object.
     */
    private Location location;
    private String provider;
    private ReverseGeocodeListener nameListener;
    /** Set when a name that was looked up belongs to coordinates the place no longer has. */
    protected boolean staleName;
    /**
     * Explicit name; when set, getName uses it before the address parts.
     */
    protected String placeName;

    public NamedLocation() {
      super(Locale.getDefault());
    }

    public NamedLocation(String provider) {
      this();
      this.provider = provider;
    }

    public NamedLocation(Location location) {
      this();
      assign(location);
    }

    public NamedLocation(String name, Location location) {
      this(location);
      placeName = name;
    }

    public NamedLocation(String provider, Address address) {
      // Takes the other address's locale and name parts. Coordinates are copied only when both are
      // present; otherwise the place has no location.
      super(address.getLocale());
      this.provider = provider;
      copyName(address);
      if (address.hasLatitude() && address.hasLongitude()) {
        assignCoordinates(address.getLatitude(), address.getLongitude());
      }
    }

    public NamedLocation(NamedLocation other) {
      // provider is set after assign, which would otherwise take it from the other's Location. The
      // name listener and staleName are not copied.
      super(other.getLocale());
      copyName(other);
      placeName = other.placeName;
      assign(other.location);
      provider = other.provider;
    }

    /** The name of an address: locality, admin area, country code (or name), as far as known. */
    public static String nameFor(Address address) {
      // Example: locality "Springfield", no admin area and country code "US" give "Springfield,
      // US". Empty parts are skipped, and with no parts at all the result is null rather than an
      // empty string.
      if (address == null) return null;
      StringBuilder name = new StringBuilder();
      String country = address.getCountryCode() != null ? address.getCountryCode() : address.getCountryName();
      for (String part : new String[] {address.getLocality(), address.getAdminArea(), country}) {
        if (TextUtils.isEmpty(part)) continue;
        if (name.length() > 0) name.append(", ");
        name.append(part);
      }
      return name.length() > 0 ? name.toString() : null;
    }

    private void copyName(Address address) {
      setLocality(address.getLocality());
      setAdminArea(address.getAdminArea());
      setCountryCode(address.getCountryCode());
      setCountryName(address.getCountryName());
    }

    private void assign(Location newLocation) {
      // Clearing removes the Location and the Address coordinates together, so hasLocation and
      // hasLatitude agree afterwards; the provider is kept.
      if (newLocation == null) {
        location = null;
        clearLatitude();
        clearLongitude();
        return;
      }
      location = new Location(newLocation);
      // A full fix also replaces the provider, unlike assignCoordinates, which keeps the current
      // one.
      provider = newLocation.getProvider();
      super.setLatitude(newLocation.getLatitude());
      super.setLongitude(newLocation.getLongitude());
    }

    private void assignCoordinates(double latitude, double longitude) {
      if (location == null) {
        // Without a location, a new one is made with the current provider; otherwise only the
        // coordinates change, and the fix keeps its time and accuracy.
        location = createLocation(latitude, longitude, provider);
      } else {
        location.setLatitude(latitude);
        location.setLongitude(longitude);
      }
      super.setLatitude(latitude);
      super.setLongitude(longitude);
    }

    public boolean hasLocation() {
      return location != null;
    }

    public Location getLocation() {
      return location;
    }

    public NamedLocation setLocation(Location newLocation) {
      assign(newLocation);
      return this;
    }

    public void clearLocation() {
      assign(null);
    }

    public void setCoordinates(double latitude, double longitude) {
      assignCoordinates(latitude, longitude);
    }

    @Override
    public double getLatitude() {
      // Address itself throws when a coordinate is unset. Returning NaN lets isSameLocation and
      // isValid treat the coordinate as missing.
      return hasLatitude() ? super.getLatitude() : Double.NaN;
    }

    @Override
    public double getLongitude() {
      return hasLongitude() ? super.getLongitude() : Double.NaN;
    }

    public String getProvider() {
      return provider;
    }

    public void setProvider(String provider) {
      this.provider = provider;
      // The stored fix's provider changes too, so getProvider and getLocation().getProvider()
      // agree.
      if (location != null) location.setProvider(provider);
    }

    public NamedLocation setNameListener(ReverseGeocodeListener listener) {
      nameListener = listener;
      return this;
    }

    public String getName() {
      return placeName != null ? placeName : nameFor(this);
    }

    /** The name, or else the coordinates as text; null without both (or without a context). */
    public String getName(Context context) {
      if (hasName() || context == null || !hasLocation()) return getName();
      // Falls back to the coordinates at 2 decimals, narrowed from double to float for
      // formatCoordinates.
      return formatCoordinates(context.getResources(), (float) getLatitude(), (float) getLongitude(), 2);
    }

    public boolean hasName() {
      return !TextUtils.isEmpty(getName());
    }

    public void clearName() {
      placeName = null;
      setLocality(null);
      setAdminArea(null);
      setCountryCode(null);
      setCountryName(null);
    }

    /**
     * Returns the name. Without one, and given a context, it looks the coordinates up in the
     * background; the name found goes to the name listener on the main thread.
     */
    public String fetchName(Context context) {
      // A lookup starts only with a context, coordinates and no name. The current name, which may
      // be null, is returned at once either way.
      if (context != null && hasLocation() && !hasName()) {
        final Context appContext = context.getApplicationContext();
        // Captured now, so the result can be checked against where the place is when the lookup
        // returns.
        final double latitude = getLatitude(), longitude = getLongitude();
        // The handler moves the result to the main thread, where onNameFound changes this object.
        // A null address ends the lookup without calling the listener.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
          Address address = Geocoder.lookup(appContext, latitude, longitude);
          if (address != null) handler.post(() -> onNameFound(appContext, latitude, longitude, address));
        }).start();
      }
      return getName();
    }

    private void onNameFound(Context context, double latitude, double longitude, Address address) {
      // If the place has moved or lost its location meanwhile, the found name is not applied,
      // staleName is set and the listener gets the unchanged name.
      staleName = !isSameLocation(location, createLocation(latitude, longitude, null));
      if (!staleName) {
        // The explicit name is cleared so that the new address parts become the name.
        placeName = null;
        copyName(address);
      }
      if (nameListener != null) nameListener.onReverseGeocodeCompletion(context, getName());
    }

    public boolean isValid() {
      // A NaN coordinate fails both range tests, so it makes the place invalid.
      return hasLocation() && Math.abs(getLatitude()) <= 90 && Math.abs(getLongitude()) <= 180;
    }

    /** Metres to the other place; Float.MAX_VALUE when either has no location. */
    public float distanceTo(NamedLocation other) {
      if (!hasLocation() || other == null || !other.hasLocation()) return Float.MAX_VALUE;
      return location.distanceTo(other.getLocation());
    }

    public boolean isSameAs(NamedLocation other) {
      // Coordinates are compared as in isSameLocation and names as text, with two null names
      // equal.
      return other != null && isSameLocation(getLocation(), other.getLocation())
          && TextUtils.equals(getName(), other.getName());
    }
  }
}
