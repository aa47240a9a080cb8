/*
 * Checks MoonPhase, PhaseEvent and AstroCalc on phases, apsides, a lunar eclipse, blue moon and
 * supermoon, libration and solar rise and transit, plus one duration format. Every expected time
 * goes through utc, which reads a minute-precision string as UTC. assertNear compares against a
 * tolerance and reports the miss in whole minutes. Phase maps from getPhases are keyed by the
 * yyyyMMdd integer of the day, read here in UTC.
 */
package name.raltelio.common.spacetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.util.SparseArray;

import com.alrovik.moon.pro.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import name.raltelio.common.Utility;

/** The engine against published times, each within the accuracy of AstroCalc's series. */
@RunWith(RobolectricTestRunner.class)
public class MoonPhaseTest {

  private static final long MINUTE = 60000L;
  private final Context context = RuntimeEnvironment.getApplication();

  /** UTC millis of "yyyy-MM-dd HH:mm". */
  private static long utc(String time) {
    // A new format on every call, with its zone set to UTC, so the string is read as UTC whatever
    // the default zone.
    java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return format.parse(time).getTime();
    } catch (java.text.ParseException e) {
      // Wraps the checked ParseException, so utc can be used inline in asserts.
      throw new IllegalArgumentException(e);
    }
  }

  private static void assertNear(String expected, long actual, long tolerance) {
    // delta / MINUTE truncates toward zero, so a 90 s miss is reported as 1 min.
    long delta = actual - utc(expected);
    assertTrue(expected + " off by " + delta / MINUTE + " min", Math.abs(delta) <= tolerance);
  }

  @Test
  public void phasesOfJanuary2024AreKeyedByTheirDay() {
    SparseArray<Long> phases = MoonPhase.getPhases(context, utc("2024-01-01 00:00"),
        utc("2024-02-01 00:00"), TimeZone.getTimeZone("UTC"), 1);
    // The January range in UTC holds the four principal phases, one each.
    assertEquals(4, phases.size());
    assertNear("2024-01-04 03:30", phases.get(20240104), 6 * MINUTE);  // last quarter
    assertNear("2024-01-11 11:57", phases.get(20240111), 6 * MINUTE);  // new moon
    assertNear("2024-01-18 03:52", phases.get(20240118), 6 * MINUTE);  // first quarter
    assertNear("2024-01-25 17:54", phases.get(20240125), 6 * MINUTE);  // full moon
  }

  @Test
  public void aRangeBetweenPhasesHoldsNone() {
    // The 19th to the 24th lies between the first quarter of the 18th and the full moon of the
    // 25th, so the map is empty.
    assertEquals(0, MoonPhase.getPhases(context, utc("2024-01-19 00:00"),
        utc("2024-01-24 00:00"), TimeZone.getTimeZone("UTC"), 1).size());
  }

  @Test
  public void nextPhaseFromAPhaseIsTheFollowingOne() {
    // From 2024-01-20 the next phase is the full moon of the 25th.
    PhaseEvent full = new PhaseEvent(context, new MoonPhase(utc("2024-01-20 00:00")), 1);
    assertEquals(R.string.full_moon, full.nameRes());
    // Started exactly at a phase time, direction 1 moves on to the last quarter and -1 back to the
    // first quarter, so a phase does not find itself.
    PhaseEvent next = new PhaseEvent(context, new MoonPhase(full.time), 1);
    PhaseEvent previous = new PhaseEvent(context, new MoonPhase(full.time), -1);
    assertEquals(R.string.last_quarter, next.nameRes());
    assertNear("2024-02-02 23:18", next.time, 6 * MINUTE);
    assertEquals(R.string.first_quarter, previous.nameRes());
    assertEquals(0f, full.magnitude, 0f);  // no eclipse at this full moon
  }

  @Test
  public void apsidesWithinThreeHours() {
    // asked as the data sheet of 2024-01-26 asks, over half an anomalistic month from each perigee
    long perigee = MoonPhase.findApsis(MoonPhase.Apsis.PERIGEE, utc("2024-01-26 17:54"));
    // Each result lies after the asked instant: from 2024-01-13 00:00 the perigee is found about
    // ten and a half hours later.
    assertNear("2024-02-10 18:51", perigee, 180 * MINUTE);
    assertNear("2024-01-13 10:35", MoonPhase.findApsis(MoonPhase.Apsis.PERIGEE, utc("2024-01-13 00:00")), 180 * MINUTE);
    // Meeus, example 50.a: 20:30 TD
    assertNear("1988-10-07 20:29", MoonPhase.findApsis(MoonPhase.Apsis.APOGEE, utc("1988-10-07 00:00")), 180 * MINUTE);
  }

  @Test
  public void totalEclipseOf2022November8() {
    AstroCalc.LunarEclipse eclipse = AstroCalc.LunarEclipse.find(utc("2022-11-08 10:00"), false);
    // The peak must be within 2 minutes, tighter than the other checks.
    assertNear("2022-11-08 10:59", eclipse.getPeakTime(), 2 * MINUTE);
    assertTrue(eclipse.isTotal());
    assertEquals(1.359, eclipse.umbralMagnitude(), 0.01);
    // totalRadius is half of totality in ms, so 2 × totalRadius ≈ 85 min, about 42.5 min on each
    // side of the peak.
    assertEquals(85 * MINUTE, 2 * eclipse.totalRadius, 2 * MINUTE);
    // 10:00 is about an hour before the peak and already in the partial phase.
    assertTrue(eclipse.isPartial(utc("2022-11-08 10:00")));
    // the Moon at the node of that year (mean node 43°), so its orbit's 5.1° tilt turns the shadow
    assertEquals(-27.54, eclipse.moonElevation, 0.05);
  }

  @Test
  public void aFullMoonWithoutEclipseFindsNone() {
    // The full moon of 2024-01-25 gives null: no eclipse is found there.
    assertNull(AstroCalc.LunarEclipse.find(utc("2024-01-25 17:54"), true));
  }

  @Test
  public void secondFullMoonOfAugust2023IsABlueSupermoon() {
    // asked at the phase time itself, as the calendar does
    long fullMoon = MoonPhase.phaseTime(0.5f, utc("2023-08-30 12:00"));
    // getEvents at the second full moon of August 2023 reports both events, and events.event.time
    // is that full moon, 01:36 UTC on the 31st.
    MoonPhase.EventList events = new MoonPhase(fullMoon).getEvents(context, 2);
    assertTrue(events.contains(R.string.blue_moon));
    assertTrue(events.contains(R.string.supermoon));
    assertNear("2023-08-31 01:36", events.event.time, 6 * MINUTE);
    // The January phases above hold only one full moon, so it is no blue moon.
    assertFalse(new MoonPhase(utc("2024-01-25 17:54")).getEvents(context, 2).contains(R.string.blue_moon));
  }

  @Test
  public void librationOfMeeusExample53a() {
    // 1992 April 12, 0h TD: l = -1.206, b = +4.194 degrees
    PointF libration = new AstroCalc.MoonCalc(utc("1992-04-11 23:59")).libration();
    // x holds l and y holds b, in degrees, each to within 0.05.
    assertEquals(-1.206, libration.x, 0.05);
    assertEquals(4.194, libration.y, 0.05);
  }

  @Test
  public void londonSunriseAndTransitOnTheSolstice() {
    Location london = Geo.createLocation(51.5, -0.13, "manual");
    AstroCalc.RiseSetEvent rise = new AstroCalc.RiseSetEvent(AstroCalc.SunCalc.class,
        AstroCalc.sunriseAltitude, utc("2024-06-21 12:00"), london, 2);
    // Sunrise at sunriseAltitude comes at 03:43 UTC in London, and its azimuth of about 49.5
    // degrees lies north-east.
    assertNear("2024-06-21 03:43", rise.getTime(), 3 * MINUTE);
    assertEquals(49.5, Math.toDegrees(rise.azimuth()), 1);
    AstroCalc.RiseSetEvent transit = new AstroCalc.RiseSetEvent(AstroCalc.SunCalc.class,
        Math.PI / 2, utc("2024-06-21 12:00"), london, 0);
    // At transit the Sun's altitude is 90 − latitude + declination: 90 − 51.5 + 23.44 = 61.94
    // degrees on the solstice.
    assertEquals(90 - 51.5 + 23.44, Math.toDegrees(transit.altitude()), 0.1);
  }

  @Test
  public void moonAgeKeepsItsMinutes() {
    // 26 h 5 min is 1 day, 2 hours, 5 minutes; the overload with true keeps the minutes, and the
    // shorter one drops them.
    long span = (26 * 60 + 5) * MINUTE;
    assertEquals("1\u00a0day, 2\u00a0hours, 5\u00a0minutes", Utility.formatDuration(span,
        context.getResources(), Utility.AbbreviationType.ABBREV_NONE, true));
    assertEquals("1\u00a0day, 2\u00a0hours", Utility.formatDuration(span,
        context.getResources(), Utility.AbbreviationType.ABBREV_NONE));
  }
}
