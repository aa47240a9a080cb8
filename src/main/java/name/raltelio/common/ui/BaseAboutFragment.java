/*
 * Builds the About screen from the about XML. onCreate reads the package version;
 * onActivityCreated sets the version summary and adds one row per key of preferenceKeys to the
 * system_info category; onStart refills infoBuilder with the same titles and values as text.
 * titleOf and valueOf map each key to its label and system value, so a key added to the list must
 * also be handled there, or it shows as its own key with an empty value.
 */
package name.raltelio.common.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * About screen: the app version and a "system_info" category with one row per key in
 * preferenceKeys. Subclasses may add keys in onCreate, after super.onCreate. infoBuilder holds the
 * same rows as text ("title:\t\tvalue\n"), rebuilt in onStart; subclasses append their own lines.
 */
public class BaseAboutFragment extends PreferenceFragment {

  /**
   * Its order is the order of the rows and of the text lines; a key must be added before
   * onActivityCreated to get a row.
   */
  protected List<String> preferenceKeys =
      new ArrayList<>(Arrays.asList("system_version", "system_device"));
  protected String buildId;
  protected PackageInfo packageInfo;
  protected String versionName;
  protected StringBuilder infoBuilder = new StringBuilder();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.about);
    try {
      packageInfo = getActivity().getPackageManager()
          .getPackageInfo(getActivity().getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      // Without package info, versionName and so the version summary are null.
      packageInfo = new PackageInfo();
    }
    versionName = packageInfo.versionName;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    findPreference("version").setSummary(versionName);
    PreferenceCategory infoCategory = (PreferenceCategory) findPreference("system_info");
    for (String key : preferenceKeys) {
      Preference row = new Preference(getActivity());
      row.setKey(key);
      row.setTitle(titleOf(key));
      row.setSummary(valueOf(key));
      infoCategory.addPreference(row);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Cleared first so that each onStart rebuilds the text instead of appending to the previous
    // one.
    infoBuilder.setLength(0);
    for (String key : preferenceKeys) {
      infoBuilder.append(titleOf(key)).append(":\t\t").append(valueOf(key)).append("\n");
    }
  }

  private String titleOf(String key) {
    switch (key) {
      case "system_version": return getString(R.string.pref_system_version_title);
      case "system_device": return getString(R.string.pref_system_device_title);
      case "system_tz": return getString(R.string.pref_system_tz_title);
      case "system_tz_version": return getString(R.string.pref_system_tz_version_title);
      default: return key;
    }
  }

  private static String valueOf(String key) {
    switch (key) {
      case "system_version": return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
      case "system_device": return Build.MANUFACTURER + " " + Build.MODEL;
      case "system_tz": return TimeZone.getDefault().getID();
      case "system_tz_version":
        // The time zone data version is read through android.icu only from API 24 (N); older
        // systems show an empty value.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? android.icu.util.TimeZone.getTZDataVersion() : "";
      default: return "";
    }
  }
}
