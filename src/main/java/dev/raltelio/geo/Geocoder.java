/*
 * Runs geocoder lookups. Forward lookups run in the background and hand their result to a listener
 * on the main thread, while reverse lookups by coordinates block. From API 33 the platform's
 * callback form is used; before it, a new thread calls the blocking method. One Task is shared
 * between the lookup and deliver: a cancel or a delivery sets done, and after that no result
 * reaches the listener.
 */
package dev.raltelio.geo;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

import dev.raltelio.Utils;
import name.raltelio.common.spacetime.Geo;

/**
 * Place names to addresses and back, through the platform geocoder.
 */
public class Geocoder {

  /** A forward lookup under way; its result is given on the main thread unless cancelled. */
  public static class Task {
    public Activity host;
    /**
     * Volatile so that a cancel made on another thread is seen by deliver on the main thread.
     */
    private volatile boolean done;

    public void cancel(boolean mayInterrupt) {
      // mayInterrupt has no effect: the lookup keeps running, and only its delivery is dropped.
      done = true;
    }

    public boolean isDone() {
      return done;
    }
  }

  /**
   * Looks the place name up in the background. The listener gets the first address (null when
   * none) while the task is still pending, then its name when it has one.
   */
  public static Task start(Activity host, String placeName, Geo.GeocodeListener listener) {
    final Task task = new Task();
    task.host = host;
    // Without a host, the context stored by Utils.init is used, so init must have run first.
    final Context appContext = host != null ? host.getApplicationContext() : Utils.appContext;
    final Handler handler = new Handler(Looper.getMainLooper());
    android.location.Geocoder geocoder = new android.location.Geocoder(appContext);
    if (Build.VERSION.SDK_INT >= 33) {
      geocoder.getFromLocationName(placeName, 1, new android.location.Geocoder.GeocodeListener() {
        @Override
        public void onGeocode(List<Address> addresses) {
          // Posting moves the result from the geocoder's thread to the main thread. An empty list
          // counts as no address.
          handler.post(() -> deliver(task, appContext, listener, addresses.isEmpty() ? null : addresses.get(0)));
        }

        @Override
        public void onError(String errorMessage) {
          // An error is delivered as a null address, the same as no match.
          handler.post(() -> deliver(task, appContext, listener, null));
        }
      });
    } else {
      new Thread(() -> {
        Address address = null;
        try {
          List<Address> addresses = geocoder.getFromLocationName(placeName, 1);
          if (addresses != null && !addresses.isEmpty()) address = addresses.get(0);
        } catch (IOException e) {
          // no geocoder service or no network: no address
        }
        Address found = address;
        // found is a final copy, because the lambda cannot capture address, which is reassigned.
        handler.post(() -> deliver(task, appContext, listener, found));
      }).start();
    }
    return task;
  }

  private static void deliver(Task task, Context context, Geo.GeocodeListener listener, Address address) {
    // This runs on the main thread just before delivery, so a cancel made earlier on that thread
    // always drops the result.
    if (task.isDone()) return;
    listener.onAddress(context, address);
    String name = Geo.NamedLocation.nameFor(address);
    if (name != null) listener.onPlaceName(name);
    task.done = true;
  }

  /** The address at these coordinates, or null; blocks, so call it off the main thread. */
  public static Address lookup(Context context, double latitude, double longitude) {
    if (context == null) return null;
    try {
      List<Address> addresses = new android.location.Geocoder(context).getFromLocation(latitude, longitude, 1);
      return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
    } catch (IOException e) {
      return null;
    }
  }
}
