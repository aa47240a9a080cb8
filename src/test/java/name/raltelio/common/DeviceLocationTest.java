/*
 * Drives DeviceLocation through Robolectric's shadows of permissions, LocationManager, broadcasts
 * and AlarmManager. The first test follows one fix to a listener and to a receiver class. The
 * second shows that a missing permission schedules a PermissionRequestor alarm while the stored
 * place stays. The third checks what a later grant does after a manual address. Each test calls
 * DeviceLocation.reset before registering and stopUpdates with the same pairs at the end, so no
 * listener or fix reaches the next test. The listener field fills changes, so its size counts the
 * change notifications.
 */
package name.raltelio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dev.raltelio.PermissionRequestor;
import name.raltelio.common.spacetime.Geo;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {

  /** A receiver class that asks DeviceLocation for its place, as the widgets do. */
  public static class PlaceReceiver extends BroadcastReceiver {
    /**
     * Empty: the tests read the broadcast from the shadow's list of sent intents, not from its
     * delivery.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Geo.NamedLocation> changes = new ArrayList<>();
  /**
   * Adds each notified place to changes, so the asserts can count notifications and compare the
   * places.
   */
  private final DeviceLocation.ChangeListener listener = changes::add;

  @Test
  public void aFixFromLocationManagerReachesListenersAndReceivers() {
    // Granted and enabled before reset, so the fresh instance starts with both in place.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    DeviceLocation.reset(app);
    DeviceLocation.startUpdates(app, listener, 1);
    DeviceLocation.startUpdates(app, PlaceReceiver.class, 0);

    shadowOf(locationManager).simulateLocation(fix(-33.87, 151.21));
    // Runs the queued main-looper work, so the simulated fix is delivered before the asserts.
    ShadowLooper.idleMainLooper();

    assertEquals(-33.87, DeviceLocation.getInstance(app).getLatitude(), 1e-6);
    assertEquals(1, changes.size());
    assertEquals(151.21, changes.get(0).getLongitude(), 1e-6);
    // Takes the first broadcast addressed to PlaceReceiver among all the app sent, skipping
    // intents that name no component.
    Intent sent = shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> i.getComponent() != null && PlaceReceiver.class.getName().equals(i.getComponent().getClassName()))
        .findFirst().get();
    // The action is the package name plus a fixed suffix, and the fix rides in the "location"
    // extra.
    assertEquals(app.getPackageName() + ".action.GEO_LOCATION_CHANGE", sent.getAction());
    assertEquals(-33.87, ((Location) sent.getParcelableExtra("location")).getLatitude(), 1e-6);

    // two minutes later, the next fix reaches the receiver with its own place
    Location melbourne = fix(-37.81, 144.96);
    // Both the wall time and the elapsed-realtime stamp move two minutes ahead, so the second fix
    // is newer by either clock.
    melbourne.setTime(melbourne.getTime() + 120000);
    melbourne.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(2));
    shadowOf(locationManager).simulateLocation(melbourne);
    ShadowLooper.idleMainLooper();
    // reduce keeps the last match, which is the broadcast made for the newest fix.
    Intent latest = shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> i.getComponent() != null && PlaceReceiver.class.getName().equals(i.getComponent().getClassName()))
        .reduce((earlier, later) -> later).get();
    assertEquals(-37.81, ((Location) latest.getParcelableExtra("location")).getLatitude(), 1e-6);
    DeviceLocation.stopUpdates(app, listener, 1);
    DeviceLocation.stopUpdates(app, PlaceReceiver.class, 0);
  }

  @Test
  public void withoutPermissionItAsksAndKeepsTheStoredPlace() {
    // Stores 10, 20 as strings in the app preferences; the instance must keep this place while it
    // may not use the device's fixes.
    BaseApp.getPrefs(app).edit().putString("latitude", "10.0").putString("longitude", "20.0").apply();
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    DeviceLocation.reset(app);
    DeviceLocation.startUpdates(app, listener, 2);

    // No permission was granted in this test, so this fix must not change the place or notify the
    // listener.
    shadowOf(locationManager).simulateLocation(fix(-33.87, 151.21));
    ShadowLooper.idleMainLooper();

    assertEquals(10.0, DeviceLocation.getInstance(app).getLatitude(), 1e-6);
    assertTrue(changes.isEmpty());
    AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // The permission prompt is a scheduled alarm, and the saved intent of its PendingIntent names
    // PermissionRequestor.
    Intent prompt = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
    assertEquals(PermissionRequestor.class.getName(), prompt.getComponent().getClassName());
    DeviceLocation.stopUpdates(app, listener, 2);
  }

  @Test
  public void aManualAddressRetiresTheInstanceWaitingForTheGrant() {
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    DeviceLocation.reset(app);
    DeviceLocation.startUpdates(app, listener, 1);
    Address london = new Address(Locale.UK);
    london.setLatitude(51.5);
    london.setLongitude(-0.13);
    // The manual address notifies the listener too; clearing changes next leaves only the grant's
    // effect to count.
    DeviceLocation.setManualAddress(app, BaseApp.getPrefs(app), london);
    changes.clear();

    // the user grants the permission, and the device knows a fix
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // A last-known fix that the instance could read once the permission is granted.
    shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(-33.87, 151.21));
    EventBus.getDefault().post(new PermissionRequestor.PermissionResult(
        Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED));

    // The grant is posted on the default EventBus and checked at once, with no looper idling.
    assertEquals(1, changes.size());
    // The one change after the grant is the instance that getInstance now returns.
    assertSame(DeviceLocation.getInstance(app), changes.get(0));
    DeviceLocation.stopUpdates(app, listener, 1);
  }

  /**
   * A network-provider fix stamped with the current time and 30 m accuracy; a test moves the time
   * itself when it needs a later fix.
   */
  private static Location fix(double latitude, double longitude) {
    Location location = Geo.createLocation(latitude, longitude, LocationManager.NETWORK_PROVIDER);
    location.setTime(System.currentTimeMillis());
    location.setAccuracy(30);
    return location;
  }
}
