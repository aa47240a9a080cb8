/*
 * Sends the refresh action to NotifyReceiver at chosen clock times around one full moon and checks
 * notification 1001. The checks cover its channel, the tap intent that reopens MoonActivity at the
 * phase time, the custom view's text and image, and the alarm left for the next refresh. setUp
 * forces UTC, a 24-hour clock and the notify preference on; tearDown restores the previous zone.
 * refreshAt sets SystemClock's wall time before each broadcast and idles the main looper, so the
 * receiver has run when the checks start.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Phase notification 1001 around the full moon of 2024-04-23 23:49 UTC (no eclipse). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alrovik.moon.pro.android")  // its System.currentTimeMillis() follows SystemClock
public class NotifyReceiverTest {

  /**
   * Both constants are in milliseconds; every test time is an offset from FULL_MOON.
   */
  private static final long DAY = 86400000L, HOUR = 3600000L;
  private static final long FULL_MOON = Instant.parse("2024-04-23T23:49:00Z").toEpochMilli();

  private Application app;
  private NotificationManager nm;
  private TimeZone zone;

  @Before
  public void setUp() {
    zone = TimeZone.getDefault();
    // UTC fixes the hour printed in the notification text. The previous default is kept in zone
    // for tearDown, because the default zone is shared by the whole JVM.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    app = RuntimeEnvironment.getApplication();
    nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify", true).commit();
    // With the 24-hour setting, the expected text can be built with %tH:%<tM.
    Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(zone);
  }

  private void refreshAt(long now) {
    SystemClock.setCurrentTimeMillis(now);
    app.sendBroadcast(new Intent(app, NotifyReceiver.class)
        .setAction("com.alrovik.moon.pro.android.REFRESH_NOTIFICATION"));
    // Idling the main looper delivers the queued broadcast, so onReceive has finished before the
    // caller looks at notifications or alarms.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ShadowAlarmManager.ScheduledAlarm refreshAlarm() {
    // Returns the earliest alarm the shadow AlarmManager holds, which here is the receiver's next
    // refresh.
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
  }

  @Test
  public void hoursBeforeTheFullMoonPostsItWithTheMoonImageAndRearms() {
    refreshAt(FULL_MOON - 6 * HOUR);

    Notification n = shadowOf(nm).getNotification(1001);
    assertEquals("notif_channel_phase", n.getChannelId());
    // a tap opens the main screen at the phase time
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    long phaseTime = tap.getLongExtra("name.raltelio.common.date_time_value", 0);
    // The phase time is accepted within ten minutes of FULL_MOON, so the receiver's own phase
    // search may differ slightly from the given instant.
    assertEquals(FULL_MOON, phaseTime, 10 * 60000L);
    MoonActivity main = Robolectric.buildActivity(MoonActivity.class, tap).setup().get();
    assertEquals(phaseTime, main.getDisplayedTime());

    View shown = n.contentView.apply(app, null);
    String text = ((TextView) shown.findViewById(R.id.phase_text)).getText().toString();
    assertTrue(text, text.matches("Full moon at\\s+" + String.format("%tH:%<tM", phaseTime) + ", Apr\u00A023"));
    assertNotNull(((ImageView) shown.findViewById(R.id.moon_image)).getDrawable());

    // the next check comes a day after the phase
    assertEquals(phaseTime + DAY, refreshAlarm().triggerAtTime);
  }

  @Test
  public void aDismissedPhaseIsNotPostedAgain() throws Exception {
    // Refreshing at both times means the receiver has shown an earlier phase before the full moon
    // is posted.
    refreshAt(FULL_MOON - 8 * DAY - 6 * HOUR);  // the first quarter of Apr 15 is shown before it
    refreshAt(FULL_MOON - 6 * HOUR);
    // Sending deleteIntent acts as the user's swipe; idling delivers it. cancelAll then empties
    // the shadow, so the later lookup sees only new posts.
    shadowOf(nm).getNotification(1001).deleteIntent.send();  // swiped away
    shadowOf(Looper.getMainLooper()).idle();
    nm.cancelAll();

    refreshAt(FULL_MOON - 5 * HOUR);
    // One hour later the same phase is still the next one, and after the dismissal it must stay
    // unposted.
    assertNull(shadowOf(nm).getNotification(1001));
  }

  @Test
  public void fromOreoItIsOnByDefaultSoTheBootPostsIt() {
    // Removing the key, rather than writing false, leaves the preference's default in effect; the
    // test expects that default to be on.
    PreferenceManager.getDefaultSharedPreferences(app).edit().remove("notify").commit();
    SystemClock.setCurrentTimeMillis(FULL_MOON - 6 * HOUR);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();

    assertNotNull(shadowOf(nm).getNotification(1001));
  }

  @Test
  public void aPhaseMoreThanADayAwayIsOnlyScheduledADayAhead() {
    refreshAt(FULL_MOON - 3 * DAY);

    assertNull(shadowOf(nm).getNotification(1001));
    // Three days out nothing is posted, and the next refresh is set about one DAY before
    // FULL_MOON, within ten minutes.
    assertEquals(FULL_MOON - DAY, refreshAlarm().triggerAtTime, 10 * 60000L);
  }
}
