package com.alrovik.moon.pro.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * The status lines of a settings screen: summaries that tell what is in use now. update() runs
 * from the fragment's onStart, so changes made elsewhere show on return.
 */
public class SettingsStatus
{
  private final PreferenceFragment fragment;

  public SettingsStatus(PreferenceFragment fragment) {
    this.fragment = fragment;
  }

  public void update() {
    Context context = fragment.getActivity();

    // How many of this app's widgets are on the home screen.
    Preference widgets = fragment.findPreference("widget_settings");
    if (widgets != null) {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      int count = 0;
      if (manager != null) {
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
          if (info.provider.getPackageName().equals(context.getPackageName()))
            count += manager.getAppWidgetIds(info.provider).length;
        }
      }
      widgets.setSummary(context.getResources().getQuantityString(R.plurals.widgets_placed, count, count));
    }

    // The chosen moon style.
    Preference style = fragment.findPreference("style");
    if (style instanceof ListPreference) {
      style.setSummary(((ListPreference) style).getEntry());
    }
  }
}
