/*
 * Holds process-wide facts as static fields. Device checks are fixed at class load from Build,
 * while the context, isChromeOs and hasGms are filled in onCreate, which subclasses extend by
 * calling super first. FLAGS, DOLOG and LOG are one App.AppSettings object seen through its
 * ancestor types, so a change made through one name shows through all of them. Preferences always
 * come from the default shared preferences of the given context.
 */
package name.raltelio.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import dev.raltelio.App;
import dev.raltelio.Utils;

/**
 * Application base: platform facts, the app context and the shared preferences.
 */
public class BaseApp extends Application {

  /** Root of the log/debug flag holders; one instance, {@link #FLAGS}, serves every name. */
  public static class LogFlag {
    public boolean value, enabled, debug, verbose, logEnabled;

    public void set(boolean on) {
      // Chained assignment: one call turns all five switches on or off together.
      value = enabled = debug = verbose = logEnabled = on;
    }
  }

  public static class LogSettings extends LogFlag {}

  public static final App.AppSettings FLAGS = new App.AppSettings();
  public static final LogFlag DOLOG = FLAGS;
  public static final LogSettings LOG = FLAGS;
  public static final boolean DEBUG = false;

  public static final int PLATFORM_VERSION;
  static {
    PLATFORM_VERSION = Build.VERSION.SDK_INT;
  }

  public static final boolean IS_KINDLE = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
  /**
   * String.valueOf turns a null model or fingerprint into "null" instead of throwing. Manufacturer
   * and brand tests ignore case, but the model and fingerprint prefix tests do not.
   */
  public static final boolean IS_KINDLE_HD = IS_KINDLE && String.valueOf(Build.MODEL).startsWith("KF");
  public static final boolean IS_NOOK = "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER)
      || "B&N".equalsIgnoreCase(Build.BRAND);
  public static final boolean IS_BB = "RIM".equalsIgnoreCase(Build.MANUFACTURER)
      || "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
  public static final boolean IS_EMULATOR = String.valueOf(Build.FINGERPRINT).startsWith("generic");

  public static boolean hasGms;
  public static boolean allowActiveLocation;
  public static Context appContext;

  @Override
  public void onCreate() {
    super.onCreate();
    // Set first, so the static appContext is ready before Utils.init and the checks below run.
    appContext = getApplicationContext();
    Utils.init(appContext);
    AppConfig.isChromeOs = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    try {
      // Any RuntimeException from the availability check leaves hasGms false rather than failing
      // start-up.
      hasGms = com.google.android.gms.common.GoogleApiAvailability.getInstance()
          .isGooglePlayServicesAvailable(this) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    } catch (RuntimeException e) {
      hasGms = false;
    }
  }

  public static SharedPreferences getSharedPrefs(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Same default preferences as getSharedPrefs; the two names return one file.
   */
  public static SharedPreferences getPrefs(Context context) {
    return getSharedPrefs(context);
  }
}
