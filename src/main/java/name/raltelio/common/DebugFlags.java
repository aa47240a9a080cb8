/*
 * Extends BaseApp start-up: after BaseApp's setup, it compares the installed version code with the
 * one stored in the default preferences, counts each change and reports it through onUpgrade. More
 * static aliases of the shared flag object and a few plain switches live here. Helpers check
 * whether the app sits on external storage and ask the user to re-enable blocked notifications.
 */
package name.raltelio.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

/**
 * Debug switches, and the version check that calls {@link #onUpgrade} when the app was updated.
 */
public class DebugFlags extends BaseApp {

  public static class DebugConfig extends name.raltelio.common.DebugConfig.Flags {}

  public static final int sdkLevel = PLATFORM_VERSION;
  public static final DebugConfig DEBUG = FLAGS;
  public static final DebugConfig config = FLAGS;
  public static final DebugConfig debugConfig = FLAGS;

  public static boolean skipEclipseDim;
  public static boolean suppressUpNavigation;
  public static boolean forceNotificationRefresh;

  private static final String VERSION_KEY = "version_code";
  private static final String COUNT_KEY = "upgrade_count";

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      SharedPreferences prefs = getSharedPrefs(this);
      int versionCode = info.versionCode;
      // Example: the first launch finds no stored version, so -1 differs and count becomes 1. A
      // later update raises it to 2, and a relaunch with the same version skips the block.
      if (prefs.getInt(VERSION_KEY, -1) != versionCode) {
        int count = prefs.getInt(COUNT_KEY, 0) + 1;
        // The new version and count are saved before onUpgrade runs; apply writes them to disk in
        // the background.
        prefs.edit().putInt(VERSION_KEY, versionCode).putInt(COUNT_KEY, count).apply();
        onUpgrade(count, versionCode);
      }
    } catch (PackageManager.NameNotFoundException e) {
      // not installed as a package: nothing to upgrade
    }
  }

  /** Runs once after each install or update; count is the number of versions seen so far. */
  protected void onUpgrade(int count, int currentVersion) {
  }

  public boolean isLiteVersion() {
    return false;
  }

  public static boolean isOnSdCard(Activity activity) {
    // Tests the application's external-storage flag bit.
    return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
  }

  /**
   * When the system blocks this app's notifications, asks the user to allow them; the answer goes
   * to the listener (BUTTON_POSITIVE opens the system page first).
   */
  public static void promptForNotifications(Activity activity, int theme, boolean cancelable,
      DialogInterface.OnClickListener listener) {
    // Nothing is shown, and the listener is not called, when notifications are already allowed.
    if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) return;
    new AlertDialog.Builder(activity, theme)
        .setMessage(com.alrovik.moon.pro.android.R.string.notifications_blocked)
        .setCancelable(cancelable)
        .setPositiveButton(android.R.string.ok, (dialog, button) -> {
          activity.startActivity(new android.content.Intent(
              android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
          // The listener gets the positive answer after the settings page has been started; cancel
          // goes to it directly.
          listener.onClick(dialog, button);
        })
        .setNegativeButton(android.R.string.cancel, listener)
        .show();
  }
}
