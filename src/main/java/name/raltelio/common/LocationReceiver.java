/*
 * Broadcast receiver that pulls one fix out of an incoming intent and passes it to the
 * DeviceLocation singleton.
 */
package name.raltelio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationResult;

/**
 * Gets the fixes DeviceLocation asked for (from LocationManager, or the fused provider) and hands
 * them to it.
 */
public class LocationReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
    // The platform extra is tried first. A fused LocationResult is used only when that extra is
    // absent, and an intent with neither is ignored.
    if (location == null && LocationResult.hasResult(intent)) {
      location = LocationResult.extractResult(intent).getLastLocation();
    }
    if (location != null) {
      DeviceLocation.getInstance(context).receiveLocation(location);
    }
  }
}
