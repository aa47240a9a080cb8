/*
 * Opens SettingsActivity and finds its PreferenceFragment by the tag moon_settings, then checks
 * which keys exist and what clicking two of them starts. onPreferenceTreeClick is called directly,
 * and shadowOf(activity).getNextStartedActivity() returns the intent the click started. That
 * intent is LocationSettings with FROM_MAIN_SETTINGS set true, or the system channel page for
 * notif_channel_phase.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  private static PreferenceFragment start(SettingsActivity activity) {
    // Returns null if no fragment carries the tag, and the callers would then fail on their first
    // findPreference.
    return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("moon_settings");
  }

  @Test
  public void showsItsPreferencesAndOpensLocationSettings() {
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    PreferenceFragment settings = start(activity);

    assertNotNull(settings.findPreference("show_eclipses"));
    assertNull(settings.findPreference("notify"));      // O+: the channel page instead
    Preference location = settings.findPreference("location");

    // A true result means the fragment's own click handling consumed the click.
    assertTrue(settings.onPreferenceTreeClick(settings.getPreferenceScreen(), location));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(LocationSettings.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getBooleanExtra("com.alrovik.moon.pro.android.FROM_MAIN_SETTINGS", false));
  }

  @Test
  public void notificationEntryOpensThePhaseChannelPage() {
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    PreferenceFragment settings = start(activity);

    settings.onPreferenceTreeClick(settings.getPreferenceScreen(),
        settings.findPreference("notif_settings"));
    // getNextStartedActivity yields null if the click started nothing, which fails on getAction
    // below.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
    // This is the same channel id the phase notification is posted on in NotifyReceiverTest.
    assertEquals("notif_channel_phase", started.getStringExtra(Settings.EXTRA_CHANNEL_ID));
  }
}
