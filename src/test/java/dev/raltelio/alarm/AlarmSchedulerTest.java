/*
 * Tests alarm storage and scheduling against a fixed Joda clock in America/Chicago. setUp pins the
 * current time and the default zone; tearDown restores the system clock and the previous zone.
 * Alarms are saved with Alarm.save, read back by row id, deleted through AlarmProvider's content
 * URI, and rescheduled by a boot broadcast. Firing is done by sending the PendingIntent the shadow
 * AlarmManager holds, then idling the main looper and checking the next scheduled alarm. The
 * moonset test also sets and clears device coordinates.
 */
package dev.raltelio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import app.dravaza.notif.EventNotification;
import dev.raltelio.geo.GeozoneStore;
import name.raltelio.common.DeviceLocation;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarm store, the firing of an event notification and the reschedule after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

  /**
   * Every DateTime in these tests is built in this zone, so trigger times are compared as local
   * wall-clock times.
   */
  private static final DateTimeZone ZONE = DateTimeZone.forID("America/Chicago");
  private DateTimeZone defaultZone;
  private Context context;
  private ShadowAlarmManager alarms;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    defaultZone = DateTimeZone.getDefault();
    DateTimeZone.setDefault(ZONE);
    // The clock is fixed at 06:00 local, so an alarm for 07:00 is due one hour later the same day.
    DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 1, 7, 6, 0, ZONE).getMillis());
  }

  @After
  public void tearDown() {
    DateTimeUtils.setCurrentMillisSystem();
    DateTimeZone.setDefault(defaultZone);
  }

  /**
   * Saves an alarm for the given hour, on the hour, in geozone 0; all other fields keep Alarm's
   * defaults. Callers rely on the rowId the save leaves on the alarm.
   */
  private Alarm stored(int hour, boolean enabled) {
    Alarm alarm = new Alarm(GeozoneStore.Companion.get(context, 0));
    alarm.hour = hour;
    alarm.minute = 0;
    alarm.enabled = enabled;
    alarm.save(context);
    return alarm;
  }

  @Test
  public void aStoredAlarmReadsBackWithEveryColumn() {
    Alarm alarm = new Alarm(GeozoneStore.Companion.get(context, 0));
    alarm.type = "mp";
    alarm.alarmOffset = -3600000L;
    alarm.hour = 21;
    alarm.minute = 5;
    alarm.daysOfWeek = new DaysOfWeek(0b1010101);
    alarm.vibrate = false;
    alarm.label = "Full";
    alarm.sound = "content://media/internal/audio/media/7";
    alarm.alertType = 2;
    alarm.eventParams = "500|0";
    alarm.expectedDate = new LocalDate(2024, 3, 25);
    alarm.save(context);

    // The Alarm(context, rowId) constructor loads the stored row. enabled was never set above and
    // must still read back true.
    Alarm read = new Alarm(context, alarm.rowId);
    assertEquals(alarm.rowId, read.rowId);
    assertEquals(true, read.enabled);
    assertEquals("mp", read.type);
    assertEquals(-3600000L, read.alarmOffset);
    assertEquals(Integer.valueOf(21), read.hour);
    assertEquals(Integer.valueOf(5), read.minute);
    assertEquals(0b1010101, read.daysOfWeek.toBits());
    assertEquals(false, read.vibrate);
    assertEquals("Full", read.label);
    assertEquals(alarm.sound, read.sound);
    assertEquals(Integer.valueOf(0), read.geozone.getId());
    assertEquals(2, read.alertType);
    assertEquals("500|0", read.eventParams);
    assertEquals(new LocalDate(2024, 3, 25), read.expectedDate);
  }

  @Test
  public void aDeletedAlarmLoadsAsANewOne() {
    Alarm gone = stored(7, true);
    context.getContentResolver().delete(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, gone.rowId), null, null);

    // A row that no longer exists loads with rowId -1 rather than throwing.
    assertEquals(-1, new Alarm(context, gone.rowId).rowId);
  }

  @Test
  public void bootSchedulesTheEnabledAlarmsAgain() {
    Alarm on = stored(7, true);
    stored(8, false);
    // the phase notification, on by default, would set its own alarm at boot
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notify", false).commit();

    context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();

    List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
    // Only the enabled alarm is scheduled: one entry at 07:00 local, one hour after the fixed now,
    // with its row id in EXTRA_ALARM_ID.
    assertEquals(1, scheduled.size());
    assertEquals(new DateTime(2024, 1, 7, 7, 0, ZONE).getMillis(), scheduled.get(0).getTriggerAtMs());
    assertEquals(on.rowId, shadowOf(scheduled.get(0).operation).getSavedIntent()
        .getIntExtra(AlarmScheduler.EXTRA_ALARM_ID, -1));
  }

  @Test
  public void aFiredEventIsPostedOnItsChannelAndTheNextOneScheduled() throws Exception {
    EventNotification event = new EventNotification(context, -1);
    event.hour = 7;
    event.minute = 30;
    event.save(context);
    // Saving the event is enough to schedule it; its first trigger is 07:30 local, half an hour
    // after the fixed now.
    ShadowAlarmManager.ScheduledAlarm due = alarms.getNextScheduledAlarm();
    assertEquals(new DateTime(2024, 1, 7, 7, 30, ZONE).getMillis(), due.getTriggerAtMs());

    // The clock moves to the trigger time before the send, so the event is due at the moment it
    // fires.
    DateTimeUtils.setCurrentMillisFixed(due.getTriggerAtMs());
    due.operation.send();
    shadowOf(Looper.getMainLooper()).idle();

    Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(event.rowId);
    assertNotNull(posted);
    // The event's rowId serves both as the notification id and as the suffix of its own channel
    // id.
    assertEquals("notif_channel_recurring_" + event.rowId, posted.getChannelId());
    // peekNextScheduledAlarm reads the next alarm, which must be one day later at the same 07:30.
    assertEquals(new DateTime(2024, 1, 8, 7, 30, ZONE).getMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void aFiredMoonsetEventIsFollowedByTheNextDaysMoonset() throws Exception {
    // The place is set here and cleared in finally, so even a failed assertion leaves no
    // coordinates behind.
    DeviceLocation.getInstance(context).setCoordinates(52.52, 13.40);
    try {
      Alarm moonset = new Alarm(GeozoneStore.Companion.get(context, 0));
      moonset.type = "mc";
      moonset.eventParams = "set";
      moonset.daysOfWeek = new DaysOfWeek(0x7f);
      moonset.save(context);
      // a moonset that a search from the time it comes finds again, seconds later
      long due = Alarm.CREATOR.calculateForEvent("mc", moonset.splitEventParams(), 0L, moonset.daysOfWeek,
          moonset.geozone, new DateTime(2024, 1, 7, 6, 10, DateTimeZone.UTC)).getTime().getMillis();
      // The alarm is registered by hand at due, so the test controls which moonset fires.
      AlarmScheduler.scheduleNext(context, moonset.rowId, due);

      DateTimeUtils.setCurrentMillisFixed(due);
      alarms.getNextScheduledAlarm().operation.send();
      shadowOf(Looper.getMainLooper()).idle();

      // 20 × 3600000 ms is 20 hours. A larger gap means the search after firing found the next
      // day's moonset, not the same one seconds later.
      assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() - due > 20 * 3600000L);
    } finally {
      DeviceLocation.getInstance(context).clearLocation();
    }
  }
}
