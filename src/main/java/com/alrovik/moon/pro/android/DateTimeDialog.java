/*
 * Hosts the date/time preference fragment inside the dialog layout. onCreate reuses a fragment
 * already registered under "date_time_fragment", such as one restored after recreation, or creates
 * a new one, and then places it in the content container. On every state save, the nested fragment
 * adds a save_tabs flag set to true.
 */
package com.alrovik.moon.pro.android;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import name.raltelio.common.DebugFlags;
import app.widgets.DateTimePreferenceFragment;

/**
 * Date/Time selector popup
 */
public class DateTimeDialog
    extends AppCompatActivity
{
  static final private DebugFlags.DebugConfig debugFlags = MoonApp.debugConfig;

  static public class DateTimeFragment
      extends DateTimePreferenceFragment
  {
    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Written after the parent class saves its own state, so the flag sits alongside it in the
      // same bundle.
      outState.putBoolean("com.alrovik.moon.pro.android.save_tabs", true);
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (debugFlags.enabled) Log.d("DateTimeDialog", "onCreate");

    // Looking the fragment up by tag first keeps a restored instance instead of placing a second
    // copy.
    Fragment dateTimeFragment =
        getSupportFragmentManager().findFragmentByTag("date_time_fragment");
    if (dateTimeFragment == null) {
      dateTimeFragment = new DateTimeFragment();
    }
    setContentView(R.layout.preference_fragment_dialog);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.content, dateTimeFragment, "date_time_fragment")
        .commit();
  }

}
