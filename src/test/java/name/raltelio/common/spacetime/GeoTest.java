/*
 * Checks two static helpers of Geo on the app's default preferences and resources: which location
 * providers count as enabled under the location_gps_only and location_auto switches, and when a
 * new fix replaces the current one.
 */
package name.raltelio.common.spacetime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import name.raltelio.common.BaseApp;

@RunWith(RobolectricTestRunner.class)
public class GeoTest {

  @Test
  public void theScreensSourceChoiceSwitchesTheProviders() {
    SharedPreferences prefs = BaseApp.getPrefs(RuntimeEnvironment.getApplication());
    Resources res = RuntimeEnvironment.getApplication().getResources();
    // untouched: the device gives the place
    assertTrue(Geo.isProviderEnabled("network", prefs, res));
    assertTrue(Geo.isProviderEnabled("fused", prefs, res));
    assertFalse(Geo.isProviderEnabled("manual", prefs, res));

    // With location_gps_only on, gps stays among the device providers and network drops out.
    prefs.edit().putBoolean("location_gps_only", true).apply();
    assertFalse(Geo.isProviderEnabled("network", prefs, res));
    assertTrue(Geo.isProviderEnabled("gps", prefs, res));

    // With location_auto off, gps is disabled too and the manual place takes over.
    prefs.edit().putBoolean("location_auto", false).apply();
    assertFalse(Geo.isProviderEnabled("gps", prefs, res));
    assertTrue(Geo.isProviderEnabled("manual", prefs, res));
  }

  @Test
  public void aNewerFixWinsUnlessMuchLessAccurateOrFromAnotherProvider() {
    // The current fix: network provider, base time, 50 m accuracy.
    Location current = fix("network", 0, 50);
    // Thirty seconds newer at 180 m wins from the same provider but loses from gps, and 300 m
    // loses, so the allowed loss of accuracy lies between 130 and 250 m.
    assertTrue(Geo.isBetterLocation(current, fix("network", 30_000, 180), false));
    assertFalse(Geo.isBetterLocation(current, fix("gps", 30_000, 180), false));
    assertFalse(Geo.isBetterLocation(current, fix("network", 30_000, 300), false));
    // past the window any newer fix wins, and the short window is 2 minutes
    assertTrue(Geo.isBetterLocation(current, fix("gps", 180_000, 5000), true));
    assertFalse(Geo.isBetterLocation(current, fix("gps", 180_000, 5000), false));
  }

  /**
   * Every fix shares one place and one base time, so only provider, age and accuracy differ.
   */
  private static Location fix(String provider, long time, float accuracy) {
    Location location = Geo.createLocation(52.52, 13.40, provider);
    location.setTime(1_700_000_000_000L + time);
    location.setAccuracy(accuracy);
    return location;
  }
}
