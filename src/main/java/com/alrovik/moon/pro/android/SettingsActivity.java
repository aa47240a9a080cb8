/*
 * Main settings screen. The activity sets up the toolbar and hosts SettingsFragment under the
 * "moon_settings" tag, reusing a restored instance. The fragment loads settings_main in onCreate.
 * In onActivityCreated it removes entries the device cannot support and keeps the homescreen group
 * and the wallpaper and notify checkboxes. onStart and onResume refresh the status, the wallpaper
 * checkbox and the location summary. onPreferenceTreeClick routes each special entry to system
 * notification settings, notification toggling, the wallpaper picker or a sub-screen.
 * configureToolbar is shared with LocationSettings.
 */
package com.alrovik.moon.pro.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.widgets.MessageDialogBuilder;
import me.drakeet.support.toast.ToastCompat;

import name.raltelio.common.DebugFlags;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.FileOperations;
import name.raltelio.common.compat.VersionedWallpaperManager;

public class SettingsActivity extends AppCompatActivity
{
  static final private DebugFlags.DebugConfig debugFlags = MoonApp.debugConfig;

  public static class SettingsFragment
      extends PreferenceFragment
  {
    private SharedPreferences prefs;
    private PreferenceGroup homescreenGroup;
    /**
     * Set to null when live wallpaper is unsupported; onStart and the click handler both compare
     * against it, so null skips all wallpaper handling.
     */
    private CheckBoxPreference wallpaperPref;
    private CheckBoxPreference notifyPref;
    private SettingsStatus moonStatus;
    /**
     * Stored in onActivityCreated; the click handler and the dialog callbacks all use it.
     */
    private Activity activity;

    @TargetApi(Build.VERSION_CODES.M)
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if (debugFlags.enabled) Log.d("SettingsActivity", "Fragment.onActivityCreated");

      // Must be set before the feature checks below and before any click handling, which all read
      // it.
      this.activity = getActivity();

      moonStatus = new SettingsStatus(this);

      homescreenGroup = (PreferenceGroup) findPreference("homescreen");
      wallpaperPref = (CheckBoxPreference) findPreference("wallpaper");
      notifyPref = (CheckBoxPreference) findPreference("notify");

      // Without app widget support, the widget settings entry is removed if the XML has one.
      if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS)) {
        Preference pref = findPreference("widget_settings");
        if (pref != null) homescreenGroup.removePreference(pref);
      }
      if (!VersionedWallpaperManager.supportsLiveWallpaper(activity)) {
        homescreenGroup.removePreference(findPreference("lwp_settings"));
        homescreenGroup.removePreference(wallpaperPref);
        // Clearing the field makes onStart skip the checkbox sync and stops preference ==
        // wallpaperPref from ever matching.
        wallpaperPref = null; // for onStart state update
      }
      if (notifyPref != null) {
        // When the app is installed on an SD card, the notify box is unchecked and its summary
        // says why.
        if (DebugFlags.isOnSdCard(activity)) {
          notifyPref.setChecked(false);
          notifyPref.setSummary(R.string.sd_disabled_msg);
        }
        else  {
          notifyPref.setSummary(R.string.pref_notify_summary);
        }
      }

      // Below Oreo, the per-channel settings entry is removed. From Oreo on, the notify and sound
      // toggles are removed instead, and ensureChannel runs before the channel settings entry can
      // be clicked.
      if (DebugFlags.sdkLevel < Build.VERSION_CODES.O) {
        homescreenGroup.removePreference(findPreference("notif_settings"));
      }
      else {
        homescreenGroup.removePreference(findPreference("notify"));
        homescreenGroup.removePreference(findPreference("notify_sound"));
        NotifyReceiver.ensureChannel(activity);
      }
    }

    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (debugFlags.enabled) Log.d("SettingsActivity", "Fragment.onCreate");
      addPreferencesFromResource(R.xml.settings_main);
      // prefs is the preference manager's own store, the same one the click handler's edits write
      // to.
      prefs = getPreferenceManager().getSharedPreferences();
    }

    public void onStart() {
      super.onStart();
      if (debugFlags.enabled) Log.d("SettingsActivity", "onStart");
      // moonStatus exists here because the fragment lifecycle runs onActivityCreated before
      // onStart.
      moonStatus.update();
      if (VersionedWallpaperManager.supportsLiveWallpaper(getActivity())) {
        if (wallpaperPref != null)
          wallpaperPref.setChecked(LiveWallpaper.isWallpaperActive(getActivity()));
      }
    }

    @Override
    public void onResume() {
      super.onResume();
      Preference locPref = findPreference("location");
      if (locPref != null) {
        DeviceLocation location = DeviceLocation.getInstance(getActivity());
        // Without a device location, the summary falls back to the default prompt string.
        CharSequence locSummary = location.hasLocation() ? location.getName(getActivity())
          : getString(R.string.pref_location_summary);
        locPref.setSummary(locSummary);
      }

    }

    private void onNotifyDialogResult(DialogInterface dialogInterface, int button) {
      // Only a negative answer unchecks notify; any other button leaves it checked.
      if (button == DialogInterface.BUTTON_NEGATIVE) {
        notifyPref.setChecked(false);
      }
    }

    private static void onCancelClick(DialogInterface dialogInterface, int button) {
      dialogInterface.cancel();
    }

    private void onWallpaperInstallClick(DialogInterface dialogInterface, int button) {
      dialogInterface.cancel();
      startSafely(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
    }

    private void onWallpaperDismissed(DialogInterface dialogInterface) {
      // Runs on any dismissal, including after Install. onStart then rechecks the box if the
      // wallpaper became active.
      wallpaperPref.setChecked(false);
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
      if (debugFlags.enabled) Log.d("SettingsActivity", "onPreferenceTreeClick: " + preference);
      if ("notif_settings".equals(preference.getKey())) {
        // Opens the system settings for this package's "notif_channel_phase" channel in a new
        // task.
        Intent appIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, "notif_channel_phase");
        try {
          startActivity(appIntent);
          // Only when forceNotificationRefresh is set are the dismissed flag cleared and a refresh
          // broadcast sent, and only after the settings screen opened.
          if (DebugFlags.forceNotificationRefresh) {
            prefs.edit().remove("com.alrovik.moon.pro.android.notification_dismissed")
                .apply();
            activity.sendBroadcast(new Intent(activity, NotifyReceiver.class)
                .setAction("com.alrovik.moon.pro.android.REFRESH_NOTIFICATION"));
          }
        } catch (Exception e) {
          // Any failure to open the settings gives a long cant_open_settings toast; the click
          // counts as handled either way.
          ToastCompat.makeText(activity, R.string.cant_open_settings, Toast.LENGTH_LONG).show();
        }
        return true;
      }

      if (preference == notifyPref) {
        // The checkbox has already toggled when this runs, so isChecked is the new state.
        if (notifyPref.isChecked()) {
          // Turning notify on clears the dismissed flag, asks NotifyReceiver to refresh, and then
          // prompts. A negative answer unchecks the box through onNotifyDialogResult.
          prefs.edit().remove("com.alrovik.moon.pro.android.notification_dismissed")
              .apply();
          activity.sendBroadcast(new Intent(activity, NotifyReceiver.class)
              .setAction("com.alrovik.moon.pro.android.REFRESH_NOTIFICATION"));
          DebugFlags.promptForNotifications(activity, R.style.MoonBase, true,
              (dialogInterface, button) -> onNotifyDialogResult(dialogInterface, button));
        }
        else {
          NotifyReceiver.stopNotifying(activity);
        }
        return true;
      }

      if (preference == wallpaperPref) {
        if (wallpaperPref.isChecked()) {
          // Below Jelly Bean there is no ACTION_CHANGE_LIVE_WALLPAPER, so a dialog offers the
          // general chooser instead. Both paths record wallpaper_warning_shown.
          if (DebugFlags.sdkLevel < Build.VERSION_CODES.JELLY_BEAN) {
            showLiveWallpaperDialog();
          }
          else {
            String className = LiveWallpaper.class.getName();
            startSafely(
                new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(activity.getPackageName(), className)));
            prefs.edit().putBoolean("wallpaper_warning_shown", true).apply();
          }
        }
        else {
          try {
            // Unchecking clears the wallpaper; a failure is only logged, and the box stays
            // unchecked.
            activity.clearWallpaper();
          } catch (Exception ex) {
            Log.w("SettingsActivity", "Unable to clear wallpaper", ex);
          }
        }
        return true;
      }

      if ("lwp_settings".equals(preference.getKey())) {
        startActivity(
            new Intent(activity, WallpaperSettings.class)
                .putExtra("com.alrovik.moon.pro.android.FROM_MAIN_SETTINGS", true));
        return true;
      }

      if ("widget_settings".equals(preference.getKey())) {
        startActivity(
            new Intent(activity, WidgetSettings.class));
        return true;
      }

      if ("location".equals(preference.getKey())) {
        // The FROM_MAIN_SETTINGS extra makes LocationSettings open full screen instead of as a
        // dialog.
        startActivity(
            new Intent(activity, LocationSettings.class)
                .putExtra("com.alrovik.moon.pro.android.FROM_MAIN_SETTINGS", true));
        return true;
      }

      if ("show_eclipses".equals(preference.getKey())) {
        // Toggling eclipses clears the cached moon-face and provider images and invalidates and
        // refreshes the displays. It also starts the comm service, so the wearable receives the
        // new show_eclipses value.
        FileOperations fileResolver = new FileOperations(activity, null);
        fileResolver.clearCache("moon_face_", "");
        fileResolver.clearCache("provider_image_", "");
        MoonActivity.invalidateImages(activity);
        MoonActivity.refreshDisplays(activity);
        MoonApp.startCommService(activity);
        return true;
      }

      return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void showLiveWallpaperDialog() {
      if (debugFlags.enabled) Log.d("SettingsActivity", "showLiveWallpaperDialog");
      // Install cancels the dialog and opens the live wallpaper chooser, and Cancel only cancels.
      // The dismiss listener then unchecks the box in both cases.
      AlertDialog.Builder builder = new MessageDialogBuilder(activity)
        .setPositiveButton(R.string.install_lwp_action,
            (dialogInterface, button) -> onWallpaperInstallClick(dialogInterface, button))
        .setNegativeButton(R.string.cancel,
            (dialogInterface, button) -> onCancelClick(dialogInterface, button))
        .setOnDismissListener(dialogInterface -> onWallpaperDismissed(dialogInterface));
      builder.setMessage(R.string.install_lwp_other);
      prefs.edit().putBoolean("wallpaper_warning_shown", true).apply();
      builder.show();
    }

    /**
     * Any exception while starting the intent shows the cant_open_lwp_picker message in a dialog
     * with only a Close button.
     */
    private void startSafely(Intent intent) {
      try {
        startActivity(intent);
      } catch (Exception e) {
        AlertDialog.Builder builder = new MessageDialogBuilder(activity)
          .setMessage(R.string.cant_open_lwp_picker)
          .setNegativeButton(R.string.close, null);
        builder.show();
      }
    }

  }

  /**
   * Installs the layout's toolbar as the action bar when the layout has one. Unless
   * suppressUpNavigation is set, it shows the up arrow. Clicking the arrow first passes the click
   * to the activity when the activity is a View.OnClickListener, then finishes it.
   */
  static void configureToolbar(AppCompatActivity activity) {
    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    if (toolbar != null) {
      activity.setSupportActionBar(toolbar);
      if (!DebugFlags.suppressUpNavigation) {
        ActionBar actionBar = activity.getSupportActionBar();
        // Using the same value as option and mask turns on home-as-up and leaves the other display
        // options unchanged.
        if (actionBar != null) actionBar.setDisplayOptions(
            ActionBar.DISPLAY_HOME_AS_UP,
            ActionBar.DISPLAY_HOME_AS_UP);
        toolbar.setNavigationOnClickListener(
            (v) -> onToolbarNavigate(activity, v)
        );
      }
    }
  }

  private static void onToolbarNavigate(AppCompatActivity activity, View v) {
    if (activity instanceof View.OnClickListener) ((View.OnClickListener)activity).onClick(v);
    activity.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (debugFlags.enabled) Log.d("SettingsActivity", "onCreate");
    setContentView(R.layout.activity_settings);

    configureToolbar(this);

    // Uses the platform fragment manager, because SettingsFragment is an android.app
    // PreferenceFragment rather than a support fragment.
    Fragment settingsFragment =
        getFragmentManager().findFragmentByTag("moon_settings");
    if (settingsFragment == null) {
      settingsFragment = new SettingsFragment();
    }
    getFragmentManager().beginTransaction()
        .replace(R.id.content, settingsFragment, "moon_settings")
        .commit();
  }

}
