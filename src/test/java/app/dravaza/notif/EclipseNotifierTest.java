/*
 * Drives the eclipse notifier receiver with a controlled clock. refreshAt() sets SystemClock,
 * sends the receiver a refresh broadcast (as a location change carrying a place, if one is given)
 * and idles the main looper. The tests then read notification 1003 and the next wake-up alarm
 * aimed at the receiver. setUp() gives each test a fresh in-memory WorkManager, allows exact
 * alarms and turns on the eclipse notification preference.
 */
package app.dravaza.notif;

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
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.alrovik.moon.pro.android.MoonActivity;

import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Eclipse notification 1003 around the total lunar eclipse of 2022-11-08 (maximum 10:59 UTC). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.dravaza.notif")  // its System.currentTimeMillis() follows SystemClock
public class EclipseNotifierTest {

  private static final long MAXIMUM = Instant.parse("2022-11-08T10:59:00Z").toEpochMilli();
  private static final long MINUTE = 60000L;

  private Application app;
  private NotificationManager nm;

  /** A fresh WorkManager on an in-memory database (the app's start-up provider does not run here). */
  static void startWorkManager(Context context) {
    WorkManagerImpl previous = WorkManagerImpl.getInstance();
    if (previous != null) previous.getWorkDatabase().close();
    WorkManagerImpl.setDelegate(new WorkManagerImpl(context, new Configuration.Builder().build(),
        new WorkManagerTaskExecutor(Runnable::run), true));
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    startWorkManager(app);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // commit() writes synchronously, so the receiver sees the setting on its first run.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify_eclipse", true).commit();
  }

  private void refreshAt(long now, Location place) {
    SystemClock.setCurrentTimeMillis(now);
    Intent refresh = new Intent(app, EclipseNotifier.class);
    if (place != null) {
      // With a place, the broadcast carries it as the location extra under the location-change
      // action; without one, it is a plain refresh.
      refresh.setAction(app.getPackageName() + ".action.GEO_LOCATION_CHANGE").putExtra("location", place);
    }
    app.sendBroadcast(refresh);
    // Delivers the broadcast and runs whatever the receiver posts to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private long nextRefresh() {
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // Returns the trigger time of the first alarm whose PendingIntent targets EclipseNotifier, or
    // 0 if no such alarm is scheduled.
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
      if (alarm.operation != null && EclipseNotifier.class.getName().equals(
          shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
        return alarm.triggerAtTime;
      }
    }
    return 0;
  }

  private static Location place(double lat, double lon) {
    Location place = new Location("manual");
    place.setLatitude(lat);
    place.setLongitude(lon);
    return place;
  }

  @Test
  public void duringTheEclipsePostsItAndUpdatesEveryMinute() {
    refreshAt(MAXIMUM - 30 * MINUTE, null);

    Notification n = shadowOf(nm).getNotification(1003);
    assertEquals("notif_channel_eclipse", n.getChannelId());
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MoonActivity.class.getName(), tap.getComponent().getClassName());
    // The tap intent carries the peak time, close to the maximum, in the same extra that the
    // eclipse screen reads.
    assertEquals(MAXIMUM, tap.getLongExtra("com.alrovik.moon.pro.android.eclipse_peak_time", 0), 3 * MINUTE);
    // Thirty minutes before the maximum, the next refresh is one minute later: MAXIMUM - 30 + 1 =
    // MAXIMUM - 29 minutes.
    assertEquals(MAXIMUM - 29 * MINUTE, nextRefresh());
    // re-posted by each refresh, it sounds only the first time
    assertTrue((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
  }

  @Test
  public void afterAnEclipsePostsNothingAndWaitsForTheNextOne() {
    // Four hours after the maximum is 14:59 UTC, past the end of the penumbral phase.
    refreshAt(MAXIMUM + 240 * MINUTE, null);

    assertNull(shadowOf(nm).getNotification(1003));
    // five full moons without one, then the penumbral eclipse of 2023-05-05, maximum 17:23 UTC
    long next = nextRefresh();
    // The wake-up falls on that day some time before the maximum, between 14:00 and 17:23 UTC.
    assertTrue(next > Instant.parse("2023-05-05T14:00:00Z").toEpochMilli());
    assertTrue(next < Instant.parse("2023-05-05T17:23:00Z").toEpochMilli());
  }

  @Test
  public void bootSetsTheWakeUpAgain() {
    SystemClock.setCurrentTimeMillis(MAXIMUM - 30 * MINUTE);
    // A boot broadcast alone, with the clock in mid-eclipse, schedules the same one-minute
    // refresh.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(MAXIMUM - 29 * MINUTE, nextRefresh());
  }

  @Test
  public void onlyVisibleEclipsesSkipsOneBelowTheHorizon() {
    // With this setting on, the place carried by the refresh decides whether anything is posted.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notif_visible_eclipses", true).commit();

    refreshAt(MAXIMUM - 30 * MINUTE, place(48.85, 2.35));  // Paris: the Moon is down at noon
    assertNull(shadowOf(nm).getNotification(1003));

    // One minute later, with a place where the Moon is up, the notification is posted.
    refreshAt(MAXIMUM - 29 * MINUTE, place(34.05, -118.25));  // Los Angeles: the Moon is high
    assertNotNull(shadowOf(nm).getNotification(1003));
  }
}
