/*
 * Exercises the LocationSettings screen and its GeoSettingsFragment: typed coordinates, a typed
 * place name, the automatic-location permission flow and cleanup of location listeners, each
 * checked through the shared DeviceLocation. Every test opens the screen through open, which first
 * clears the cached location and rebuilds DeviceLocation from preferences, so neither an earlier
 * test's fix nor preferences written just before are missed. Preference edits go through
 * callChangeListener, the path an edit dialog takes on OK. Name lookups answer asynchronously, so
 * waitFor polls until the expected place appears, and every test closes its controller at the end.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.preference.EditTextPreference;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import dev.raltelio.PermissionRequestor;
import dev.raltelio.geo.GeoSettingsFragment;
import dev.raltelio.geo.LocationDelegate;
import dev.raltelio.preference.CoordinatePreference;
import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.spacetime.Geo;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsTest {

  /** The platform geocoder, answering every lookup with Paris. */
  @Implements(Geocoder.class)
  public static class ParisGeocoder {
    /**
     * Builds one French address with Paris's locality, country code and coordinates; both lookups
     * below return this same list.
     */
    static List<Address> paris() {
      Address address = new Address(Locale.FRANCE);
      address.setLocality("Paris");
      address.setCountryCode("FR");
      address.setLatitude(48.8566);
      address.setLongitude(2.3522);
      return Collections.singletonList(address);
    }

    /**
     * Answers the listener-based name lookup at once, on the calling thread, with the single
     * address, whatever name or limit is given.
     */
    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
      listener.onGeocode(paris());
    }

    /**
     * Any reverse lookup from coordinates also names the place Paris.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
      return paris();
    }
  }

  /**
   * JUnit makes a new instance for each test, so this field holds the application Robolectric
   * built for that test.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  private GeoSettingsFragment open(ActivityController<LocationSettings> controller) {
    // The cached location lives in a companion object that outlives one test, so it is cleared
    // before each screen opens.
    LocationDelegate.Companion.setCachedLocation(null);
    // Rebuilds DeviceLocation from whatever preferences the test wrote before opening.
    DeviceLocation.reset(app);
    controller.setup();
    // Work posted during setup, such as fragment transactions, runs before the fragment is looked
    // up by its tag.
    ShadowLooper.idleMainLooper();
    return (GeoSettingsFragment) controller.get().getSupportFragmentManager().findFragmentByTag("location_fragment");
  }

  @Test
  public void typedCoordinatesBecomeTheManualPlaceAndAreBroadcast() {
    // Both permissions and a fresh last-known network fix are in place, so the screen can read a
    // device place; the typed value must still win over it.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    Location berlin = Geo.createLocation(52.52, 13.405, LocationManager.NETWORK_PROVIDER);
    berlin.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, berlin);
    ActivityController<LocationSettings> controller = Robolectric.buildActivity(LocationSettings.class);
    GeoSettingsFragment fragment = open(controller);
    // Drops broadcasts sent while the screen opened, so the check below sees only what the edit
    // caused.
    shadowOf(app).clearBroadcastIntents();

    // as the edit dialog does on OK; a latitude past 90 is clamped, and the fix keeps out
    ((CoordinatePreference) fragment.findPreference("latitude")).callChangeListener("95");

    DeviceLocation place = DeviceLocation.getInstance(app);
    assertEquals("manual", place.getProvider());
    assertEquals(90.0, place.getLatitude(), 1e-6);
    // The longitude still comes from the last-known fix, so the edit changed only the latitude.
    assertEquals(13.405, place.getLongitude(), 1e-3);
    // The edit must send the on-demand update action, the same action that makes the live
    // wallpaper redraw.
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
        i -> "com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND".equals(i.getAction())));
    controller.close();
  }

  @Test
  @Config(shadows = ParisGeocoder.class)
  public void aTypedPlaceNameIsGeocodedIntoThePlace() throws InterruptedException {
    ActivityController<LocationSettings> controller = Robolectric.buildActivity(LocationSettings.class);
    GeoSettingsFragment fragment = open(controller);

    ((EditTextPreference) fragment.findPreference("placename")).callChangeListener("Paris");

    // The place arrives after the change listener returns, so the test waits until the latitude
    // matches Paris's 48.8566 to within 0.001.
    waitFor(() -> Math.abs(DeviceLocation.getInstance(app).getLatitude() - 48.857) < 1e-3);
    DeviceLocation place = DeviceLocation.getInstance(app);
    assertEquals(2.352, place.getLongitude(), 1e-3);
    // The shown name joins the locality and the country code with a comma.
    assertEquals("Paris, FR", place.getName());
    assertEquals("manual", place.getProvider());
    controller.close();
  }

  @Test
  public void aGrantFromThisScreenPutsTheDevicesFixIntoDeviceLocation() {
    // The device's fix is set before the screen opens, but no permission is held yet, so it can
    // reach DeviceLocation only after the grant.
    Location reykjavik = Geo.createLocation(64.147, -21.943, LocationManager.NETWORK_PROVIDER);
    reykjavik.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, reykjavik);
    ActivityController<LocationSettings> controller = Robolectric.buildActivity(LocationSettings.class);
    GeoSettingsFragment fragment = open(controller);

    // Automatic asks for the permission, which is granted; the screen then comes back
    fragment.findPreference("location_auto").performClick();
    // The grant is made before the PermissionRequestor activity started by the click is run, so
    // that activity finds the permission already held.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    Robolectric.buildActivity(PermissionRequestor.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
    // The pause and resume are the return to this screen, and the test expects the device's fix to
    // be read at that point.
    controller.pause().resume();

    assertEquals(64.147, DeviceLocation.getInstance(app).getLatitude(), 1e-6);
    controller.close();
  }

  @Test
  public void aGeocodedNameShowsInThePlaceNameField() {
    ActivityController<LocationSettings> controller = Robolectric.buildActivity(LocationSettings.class);
    GeoSettingsFragment fragment = open(controller);

    fragment.onPlaceName("Paris, FR"); // as the geocoder gives it after the address

    assertEquals("Paris, FR", ((EditTextPreference) fragment.findPreference("placename")).getText());
    controller.close();
  }

  @Test
  public void aGrantFromSettingsLeavesNoUpdatesRunningOnceTheScreenStops() {
    ActivityController<LocationSettings> controller = Robolectric.buildActivity(LocationSettings.class);
    open(controller);

    // the user grants the permission in the system's settings and comes back, then leaves
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    // The restart and resume after the grant may start location updates, and the final pause and
    // stop must remove every listener again.
    controller.pause().stop().restart().resume().pause().stop();

    assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .getLocationUpdateListeners().isEmpty());
    controller.close();
  }

  @Test
  public void typedCoordinatesAfterANamedFixCarryNoOldName() {
    // the fix and the name DeviceLocation saved for it
    BaseApp.getPrefs(app).edit().putString("provider", "network").putString("latitude", "64.147")
        .putString("longitude", "-21.943").putString("locality", "Reykjavik").putString("countryCode", "IS").apply();
    ActivityController<LocationSettings> controller = Robolectric.buildActivity(LocationSettings.class);
    GeoSettingsFragment fragment = open(controller);

    ((CoordinatePreference) fragment.findPreference("latitude")).callChangeListener("33.87");

    // A typed latitude makes a new manual place, so the stored locality and country code must not
    // name it.
    assertNull(DeviceLocation.getInstance(app).getName());
    controller.close();
  }

  @Test
  public void anUnknownPlaceNameLeavesNoNaNPlace() throws InterruptedException {
    // A stored place exists beforehand, so the failed lookup below must not leave part of a place
    // behind.
    BaseApp.getPrefs(app).edit().putString("latitude", "64.147").putString("longitude", "-21.943").apply();
    ActivityController<LocationSettings> controller = Robolectric.buildActivity(LocationSettings.class);
    GeoSettingsFragment fragment = open(controller);
    CoordinatePreference latitude = fragment.findPreference("latitude");

    ((EditTextPreference) fragment.findPreference("placename")).callChangeListener("Atlantis");
    // This test installs no Paris geocoder, so the lookup finds nothing, and the test waits until
    // the latitude field shows NaN.
    waitFor(() -> Float.isNaN(latitude.getCoordinate()));
    DeviceLocation.reset(app); // as the next start reads the stored place

    // After reloading from preferences, no place must be reported rather than one built from NaN.
    assertFalse(DeviceLocation.getInstance(app).hasLocation());
    controller.close();
  }

  /** Runs the main looper until the condition holds (the geocoder answers on other threads). */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 250 times at 20 ms, about 5 seconds, then asserts once more so a condition never
    // met fails the test.
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }
}
