/*
 * Shows the location preference fragment in one of two ways. It is full screen when the starting
 * intent carries FROM_MAIN_SETTINGS set to true, and a dialog otherwise. The theme is chosen
 * before super.onCreate, then the matching layout is set, and the fragment is reused by tag or
 * created. The nested fragment points its base class at the location preferences XML. When the
 * location changes, it invalidates and refreshes the moon displays.
 */
package com.alrovik.moon.pro.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import dev.raltelio.geo.GeoSettingsFragment;
import name.raltelio.common.DebugFlags;
import name.raltelio.common.spacetime.Geo;

/** Location preferences, shown as a dialog,
 * or full screen when opened from the main app settings page.
 */
public class LocationSettings
  extends AppCompatActivity
{
  static private String logTag;
  static private final DebugFlags.DebugConfig debugFlags = MoonApp.debugConfig;

  public LocationSettings() {
    // logTag is static, so every construction overwrites it with the simple class name; the nested
    // fragment logs with the same value.
    logTag = getClass().getSimpleName();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (debugFlags.enabled) Log.d(logTag, "onCreate");

    boolean fullScreen = false;
    Intent startIntent = getIntent();
    if (startIntent != null) fullScreen = startIntent.getBooleanExtra("com.alrovik.moon.pro.android.FROM_MAIN_SETTINGS", false);
    // setTheme runs before super.onCreate so the chosen theme applies when the activity is
    // created.
    setTheme(fullScreen ? R.style.MoonBase : R.style.CompatDialog);

    super.onCreate(savedInstanceState);
    if (fullScreen) {
      setContentView(R.layout.activity_settings);
      setTitle(R.string.my_location);
      SettingsActivity.configureToolbar(this);
    }
    else {
      setContentView(R.layout.preference_fragment_dialog);
      TextView positiveButton = (TextView)findViewById(R.id.positive_label);
      // The dialog layout's positive label is relabelled Close, and its negative button is hidden.
      positiveButton.setText(R.string.close);
      // Closing just finishes the activity; this screen commits nothing itself.
      findViewById(R.id.positive_button).setOnClickListener(v -> finish());
      findViewById(R.id.negative_button).setVisibility(View.GONE);
    }

    Fragment locationFragment =
        getSupportFragmentManager().findFragmentByTag("location_fragment");
    if (locationFragment == null) {
      locationFragment = new LocationFragment();
    }

    getSupportFragmentManager().beginTransaction()
        .replace(R.id.content, locationFragment, "location_fragment")
        .commit();
  }

  public static class LocationFragment
      extends GeoSettingsFragment
  {
    @Override
    protected void onLocationChanged(Geo.NamedLocation namedLocation) {
      // Images are invalidated first, so the refresh that follows draws them for the new location.
      MoonActivity.invalidateImages(getActivity());
      MoonActivity.refreshDisplays(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      if (debugFlags.enabled) Log.d(logTag, "Fragment.onCreate");
      // Selects the location preferences XML through the base fragment's preferencesResId field,
      // which is assigned before super.onCreate is called.
      preferencesResId = R.xml.settings_location;
      super.onCreate(savedInstanceState);
    }
  }

}
