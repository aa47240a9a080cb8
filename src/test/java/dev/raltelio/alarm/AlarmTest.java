/*
 * Checks Alarm's next trigger time with Joda's clock and default zone pinned, so wall-clock times
 * in Berlin give fixed millis on any host. Two cases pair a time of day with DaysOfWeek bits. A
 * third takes a moonrise from AstroCalc at a stored device place and checks the notification
 * offset against it. setUp and tearDown swap the default zone and clock in and out, so each test
 * starts from the same state and later tests see the system clock again.
 */
package dev.raltelio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;

import dev.raltelio.geo.GeozoneStore;
import dev.raltelio.geo.Geozone;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.spacetime.AstroCalc;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Next times of event notifications in the user's zone (geozone 0). */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

  private static final DateTimeZone ZONE = DateTimeZone.forID("Europe/Berlin");
  private DateTimeZone defaultZone;
  private Context context;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    defaultZone = DateTimeZone.getDefault();
    DateTimeZone.setDefault(ZONE);
  }

  @After
  public void tearDown() {
    DateTimeUtils.setCurrentMillisSystem();
    DateTimeZone.setDefault(defaultZone);
  }

  /**
   * Builds an alarm for geozone 0; days goes to DaysOfWeek as is, where 1 gives Mondays in the
   * first test and 0 gives no day.
   */
  private Alarm at(int hour, int minute, int days) {
    Alarm alarm = new Alarm(GeozoneStore.Companion.get(context, 0));
    alarm.hour = hour;
    alarm.minute = minute;
    alarm.daysOfWeek = new DaysOfWeek(days);
    return alarm;
  }

  @Test
  public void mondaysAt0730SeenEarlyOnSundayComeMonday() {
    DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 1, 7, 6, 0, ZONE).getMillis()); // Sunday
    // From Sunday 06:00 the next Monday at 07:30 lies 25.5 hours ahead.
    assertEquals(new DateTime(2024, 1, 8, 7, 30, ZONE).getMillis(), at(7, 30, 1).nextTriggerMillis());
  }

  @Test
  public void noDayAndTimePassedTodayComesTomorrow() {
    DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 1, 7, 10, 0, ZONE).getMillis());
    // At 10:00, today's 07:30 has passed, so with no day set the answer is 07:30 on the following
    // day.
    assertEquals(new DateTime(2024, 1, 8, 7, 30, ZONE).getMillis(), at(7, 30, 0).nextTriggerMillis());
  }

  @Test
  public void moonriseLessHalfAnHourIsTheEnginesMoonriseHereLessHalfAnHour() {
    DeviceLocation.getInstance(context).setCoordinates(52.52, 13.40);
    try {
      Geozone here = GeozoneStore.Companion.get(context, 0);
      long now = new DateTime(2024, 1, 20, 9, 0, ZONE).getMillis();
      long moonrise = new AstroCalc.RiseSetEvent(AstroCalc.MoonCalc.class, -0.0145444099, now,
          here.getLocation(), 2).getTime();
      // Moonrise less 30 minutes must still lie after 09:00, so the event found below is this same
      // moonrise and not a later one.
      assertTrue(moonrise - 1800000L > now);

      // An offset of -1800000 ms puts the notification 30 minutes before the rise, with an empty
      // DaysOfWeek.
      Alarm.AlarmCreator.AlarmTime next = Alarm.CREATOR.calculateForEvent("mc",
          Collections.singletonList("rise"), -1800000L, new DaysOfWeek(), here, new DateTime(now, ZONE));
      assertEquals(moonrise - 1800000L, next.getTime().getMillis());
    } finally {
      // Clears the coordinates set above, so the DeviceLocation instance carries no place into
      // other tests.
      DeviceLocation.getInstance(context).clearLocation();
    }
  }
}
