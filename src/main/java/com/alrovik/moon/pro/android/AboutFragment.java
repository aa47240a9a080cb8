/*
 * Extends the shared about screen with this app's own entries. Once the activity exists, it builds
 * a build id from the package version code and build tag and shows it on the "build_id" entry. It
 * also adds a maximum-texture entry to the system-info category. On each start, the same texture
 * description is appended to the base class's systemInfo text. Clicks on "facebook" and
 * "permissions" open a URL view or the help activity, and every other click goes to the base
 * class.
 */
package com.alrovik.moon.pro.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import name.raltelio.common.DebugFlags;
import name.raltelio.common.ui.HelpActivity;

/**
 * About this app
 */
public class AboutFragment
    extends name.raltelio.common.ui.BaseAboutFragment
{
  static final private DebugFlags.DebugConfig debugFlags = MoonApp.debugConfig;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (debugFlags.enabled) Log.d("AboutFragment", "onActivityCreated");
    // With version code 42 and tag "abc" this gives "42/abc/release".
    buildId = String.valueOf(packageInfo.versionCode) + '/' + buildTag + "/release";

    PreferenceCategory sys_info_cat = (PreferenceCategory) findPreference("system_info");
    Preference max_texture_pref = new Preference(getActivity());
    max_texture_pref.setTitle(R.string.pref_max_texture_title);
    max_texture_pref.setSummary(MoonRenderer.describeMaxTextureSize());
    // Order 101 sorts the added entry after any entry in the category with a lower order.
    max_texture_pref.setOrder(101);
    sys_info_cat.addPreference(max_texture_pref);

    findPreference("build_id").setSummary(buildId);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Puts the texture limit into the base class's systemInfo builder, as well as into the entry
    // shown on screen.
    systemInfo.append("Max texture:\t\t").append(MoonRenderer.describeMaxTextureSize()).append("\n");
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    // For any other key, launchIntent stays null, so the click falls through to the base class
    // below.
    Intent launchIntent = null;
    if ("facebook".equals(preference.getKey())) {
      launchIntent = new Intent(Intent.ACTION_VIEW);
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      launchIntent.setData(Uri.parse(getString(R.string.facebook_url)));
    }
    else if ("permissions".equals(preference.getKey())) {
      launchIntent = new Intent(getActivity(), HelpActivity.class);
      // Devices below KitKat get the plain permissions page; API 19 and up get the -v19 page.
      if (DebugFlags.sdkLevel < Build.VERSION_CODES.KITKAT) launchIntent.putExtra("url", "file:///android_asset/permissions.html");
      else                   launchIntent.putExtra("url", "file:///android_asset/permissions-v19.html");
    }

    if (launchIntent != null) {
      try {
        // If no activity handles the intent, a long toast built from action_na and the preference
        // title appears instead. The click still counts as handled.
        startActivity(launchIntent);
      } catch (ActivityNotFoundException e) {
        ToastCompat.makeText(getActivity(), getString(R.string.action_na, preference.getTitle()), Toast.LENGTH_LONG).show();
      }
      return true;
    }
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }

}
