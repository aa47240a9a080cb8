/*
 * Holds process-wide statics: the shared settings flags, the application context and a tablet
 * flag, both set by init, plus toast helpers that go through ToastCompat instead of Toast.
 */
package dev.raltelio;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;
import name.raltelio.common.BaseApp;
import name.raltelio.common.DebugFlags;

/**
 * Statics of the newer shared code: settings flags, the app context, toasts.
 */
public class Utils {

  public static class AppSettings extends DebugFlags.DebugConfig {}

  public static final AppSettings settings = BaseApp.FLAGS;
  public static Context appContext;
  public static boolean flingDisabled;
  public static final boolean isDebug = com.alrovik.moon.pro.android.BuildConfig.DEBUG;
  public static boolean isTablet;

  public static Toast makeToast(Context context, CharSequence text, int duration) {
    return ToastCompat.makeText(context, text, duration);
  }

  public static Toast makeToast(Context context, int resId, int duration) {
    return ToastCompat.makeText(context, resId, duration);
  }

  /**
   * Must run before appContext or isTablet is read; until then appContext is null and isTablet
   * false. Geocoder.start falls back to appContext when it has no activity.
   */
  public static void init(Context context) {
    appContext = context;
    // smallestScreenWidthDp does not change with orientation. So a 600dp or wider device counts as
    // a tablet either way, and a 411dp phone stays false even in landscape.
    isTablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }
}
