/*
 * Computes the Moon's phase at one instant and the searches built on it. The cycle fraction is the
 * normalized difference between the Moon's ecliptic longitude and that of its centralBody, both
 * taken from one AstroCalc.MoonCalc. solve repeats MoonCalc to find when a given fraction is
 * reached, and the constructor, PhaseEvent, getEvents and getPhases all locate their phases
 * through it. getEvents joins the nearest principal phase with eclipse, supermoon and
 * second-in-month checks, and findApsis searches the distance for its extremes. The drawing and
 * tilt methods pass the fraction and the parallactic angle on for display, and prefs lets callers
 * pass a null context.
 */
package name.raltelio.common.spacetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.alrovik.moon.pro.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import name.raltelio.common.BaseApp;
import name.raltelio.common.ShadowGraphics;
import name.raltelio.common.Utility;

/**
 * The Moon's phase at a time, computed from AstroCalc's Sun and Moon longitudes, and the searches
 * for phases, apsides and special full and new moons around it.
 */
public class MoonPhase {

  /** Mean synodic month, in ms. */
  public static final long SYNODIC_MONTH = 2551442877L;
  /** Mean anomalistic month, in ms. */
  static final long ANOMALISTIC_MONTH = 2380713120L;
  /** A new or full moon nearer than this, in Earth radii (about 361,900 km), is a supermoon. */
  static final double SUPERMOON_DISTANCE = 56.74;
  /**
   * Handed unchanged to ShadowGraphics.drawSphericalShadow as its last argument in drawPhase.
   */
  static final int NIGHT_OPACITY = 224;

  /**
   * Indexed by PhaseEvent.quarter through nameRes, so the order must stay new, first quarter,
   * full, last quarter to match quarters 0 to 3.
   */
  static final int[] PRINCIPAL_NAMES = {
      R.string.new_moon, R.string.first_quarter, R.string.full_moon, R.string.last_quarter};
  /**
   * Indexed in format by round(fraction * 8) % 8, so each name covers an eighth of the cycle
   * centred on its own multiple of 1/8. For example, fraction .3 gives round(2.4) = 2, first
   * quarter, and .95 gives 8 % 8 = 0, new moon.
   */
  static final int[] PHASE_NAMES = {
      R.string.new_moon, R.string.waxing_crescent, R.string.first_quarter, R.string.waxing_gibbous,
      R.string.full_moon, R.string.waning_gibbous, R.string.last_quarter, R.string.waning_crescent};

  /**
   * Chooses what format returns: the lit percentage with one decimal, or the phase name.
   */
  public enum Format { PRECISE_PERCENTAGE, TEXT_ONLY }

  /**
   * In findApsis, PERIGEE searches for the least distance and APOGEE, through a sign of -1, for
   * the greatest.
   */
  public enum Apsis { APOGEE, PERIGEE }

  /** String ids of the special events at a principal phase, with that phase and its eclipse. */
  public static class EventList extends ArrayList<Integer> {
    /**
     * Null when getEvents finds no eclipse for the time it checked.
     */
    public AstroCalc.LunarEclipse eclipse;
    /**
     * Null when the nearest principal phase lies more than withinDays from queryMillis; getEvents
     * then looks only for an eclipse at queryMillis itself.
     */
    public PhaseEvent event;
  }

  /**
   * Epoch milliseconds this phase was computed for; the lunation search, getEvents and getTilt all
   * start from it.
   */
  public long queryMillis;
  /** AstroCalc's day count of queryMillis. */
  public double days;
  /** Part of the cycle: 0 new, .25 first quarter, .5 full, .75 last quarter. */
  public double fraction;
  /** Sun-Moon-Earth angle in radians: 0 full, π new. */
  public double phaseAngle;
  /** Length of this lunation, in ms. */
  public long period;
  /** The new moon that began this lunation. */
  public long newMoonTime;
  /**
   * String resource ids from PRINCIPAL_NAMES. Like lastTime and nextTime, they stay 0 unless the
   * names constructor fills them.
   */
  public int lastNameID, nextNameID;
  public long lastTime, nextTime;
  /**
   * Null when no place was given; then getTilt() returns -90 and getRotation falls back to the
   * hemisphere setting.
   */
  private final Location location;

  public MoonPhase(long time) {
    this(time, null);
  }

  public MoonPhase(long time, Location location) {
    queryMillis = time;
    days = AstroCalc.millisToDays(time);
    this.location = location;
    // One MoonCalc at the time serves both the fraction and the latitude used for phaseAngle.
    AstroCalc.MoonCalc moon = new AstroCalc.MoonCalc(time);
    // With zero latitude, phaseAngle reduces to π minus the elongation. At fraction .5 the cosine
    // product is -1, acos gives π, and phaseAngle is 0, a full moon; at fraction 0 it is π.
    fraction = fractionAt(moon);
    // elongation from the longitudes and the Moon's latitude
    phaseAngle = Math.PI - Math.acos(Math.cos(moon.eclipticLatitude) * Math.cos(fraction * Utility.TWO_PI));
    // solve returns the new moon nearest the time, which can lie ahead of it. Solving again one
    // synodic month before that future new moon lands on the new moon before it, which began this
    // lunation. For a time three days before a new moon, the first call returns that new moon and
    // the second returns the one about 29.5 days earlier.
    newMoonTime = solve(0, time);
    if (newMoonTime > time) newMoonTime = solve(0, newMoonTime - SYNODIC_MONTH);
    // Solving near one mean month after newMoonTime finds the following new moon, so period is
    // this lunation's actual length, which varies around SYNODIC_MONTH.
    period = solve(0, newMoonTime + SYNODIC_MONTH) - newMoonTime;
  }

  /** With names, also fills lastNameID, lastTime, nextNameID and nextTime. */
  public MoonPhase(Context context, Calendar when, boolean names) {
    this(when.getTimeInMillis());
    if (names) {
      // The public PhaseEvent constructor also looks up an eclipse whenever the phase is a full
      // moon, so asking for names costs those searches as well.
      PhaseEvent last = new PhaseEvent(context, this, -1), next = new PhaseEvent(context, this, 1);
      lastNameID = last.nameRes();
      lastTime = last.time;
      nextNameID = next.nameRes();
      nextTime = next.time;
    }
  }

  /**
   * The Moon's longitude minus its centralBody's, normalized by Utility.normalizeRadians and
   * divided by a full turn. Equal longitudes give 0, new moon, and opposite ones give .5, full.
   */
  static double fractionAt(AstroCalc.MoonCalc moon) {
    return Utility.normalizeRadians(moon.eclipticLongitude - moon.centralBody.eclipticLongitude)
        / Utility.TWO_PI;
  }

  /** The time nearest near at which the cycle reaches the fraction (0 new ... .5 full). */
  static long solve(double target, long near) {
    long time = near;
    // Each pass measures how far the cycle still is from target and jumps that part of a mean
    // month, taking the shorter way round the cycle. The real Moon runs faster or slower than the
    // mean, so the jumps shrink over the passes until one is under a second or 30 passes are
    // spent. A target of 1.0 therefore behaves like 0.
    for (int i = 0; i < 30; i++) {
      double behind = target - fractionAt(new AstroCalc.MoonCalc(time));
      // the step in (-.5, .5] of a cycle, at the mean rate
      long step = Math.round((behind - Math.floor(behind + 0.5)) * SYNODIC_MONTH);
      // Example: target 0 with the fraction at .9 gives behind = -.9, and -.9 - floor(-.4) = .1.
      // Time moves forward .1 of a month, about 2.95 days, toward the new moon ahead, rather than
      // back .9 of a month.
      time += step;
      if (Math.abs(step) < 1000) break;
    }
    // After 30 passes, the last estimate is returned even if its final step was still a second or
    // more.
    return time;
  }

  /** The time nearest near at which the cycle reaches the fraction. */
  public static long phaseTime(float fraction, long near) {
    // Takes the fraction as a float, so targets such as .25 or .5 are exact while others carry
    // float rounding.
    return solve(fraction, near);
  }

  /** Lit part of the disc, 0 to 1, for a cycle fraction. */
  public static double getPercent(double fraction) {
    // Uses the longitude fraction only, so it can differ slightly from format's percentage, which
    // also counts the Moon's latitude through phaseAngle. Fraction .25 gives (1 - cos(π/2)) / 2 =
    // .5, and .5 gives 1.
    return (1 - Math.cos(fraction * Utility.TWO_PI)) / 2;
  }

  /** The value's part of a whole cycle, 0 to 1. */
  public static float fractionOfCycle(double cycles) {
    // Subtracting the floor wraps negative values too: -.25 gives .75, and 2.3 gives .3.
    return (float) (cycles - Math.floor(cycles));
  }

  public CharSequence format(Context context, Format format) {
    if (format == Format.PRECISE_PERCENTAGE) {
      // 50 * (1 + cos(phaseAngle)) maps phaseAngle 0 to 100.0% and π to 0.0%; the default locale
      // picks the decimal separator.
      return String.format(Locale.getDefault(), "%.1f%%", 50 * (1 + Math.cos(phaseAngle)));
    }
    return context.getString(PHASE_NAMES[(int) Math.round(fraction * 8) % 8]);
  }

  /**
   * The special events of the principal phase nearest this time, when it is at most the given
   * number of days away; otherwise only the eclipse in progress.
   */
  public EventList getEvents(Context context, int withinDays) {
    EventList events = new EventList();
    // Finds the nearest quarter by rounding. Fraction .9 gives round(3.6) = 4, which is quarter 0,
    // and its target 4 / 4.0 = 1.0 is treated by solve like 0, so solve finds the new moon ahead.
    int quarter = (int) Math.round(fraction * 4);
    PhaseEvent event = new PhaseEvent(quarter % 4, solve(quarter / 4.0, queryMillis));
    SharedPreferences prefs = prefs(context);
    // A withinDays of 0 keeps the event only if it falls exactly at queryMillis; a negative one
    // never keeps it.
    if (Math.abs(event.time - queryMillis) <= withinDays * DateUtils.DAY_IN_MILLIS) {
      events.event = event;
      if (event.quarter == 2) {
        // Only full moons are checked for an eclipse, using a MoonPhase made at the full moon's
        // own time.
        events.eclipse = AstroCalc.LunarEclipse.create(prefs, new MoonPhase(event.time));
      }
    } else {
      // With no phase close enough, the eclipse check runs at queryMillis itself.
      events.eclipse = AstroCalc.LunarEclipse.create(prefs, this);
    }
    if (events.eclipse != null) {
      // The eclipse name comes first in the list, ahead of supermoon and blue or black moon.
      events.add(eclipseName(events.eclipse));
      event.magnitude = (float) events.eclipse.penumbralMagnitude;
    }
    // Supermoon and second-in-month apply only to new and full moons, quarters 0 and 2, and only
    // to an event kept within range.
    if (events.event != null && event.quarter % 2 == 0) {
      if (new AstroCalc.MoonCalc(event.time).distance < SUPERMOON_DISTANCE) {
        events.add(R.string.supermoon);
      }
      // the second full (new) moon of a calendar month
      Calendar now = Calendar.getInstance(), before = Calendar.getInstance();
      now.setTimeInMillis(event.time);
      // The same phase one mean month back is found by solving near event.time - SYNODIC_MONTH. If
      // both fall in one calendar month of the default time zone, this event is that month's
      // second. For example, full moons on the 1st and the 30th make the later one a blue moon;
      // the same for new moons makes a black moon.
      before.setTimeInMillis(solve(event.phaseValue(), event.time - SYNODIC_MONTH));
      if (now.get(Calendar.MONTH) == before.get(Calendar.MONTH)) {
        events.add(event.quarter == 2 ? R.string.blue_moon : R.string.black_moon);
      }
    }
    return events;
  }

  /** Only the eclipse of getEvents. */
  public EventList getEclipses(Context context, int withinDays) {
    // The list is cleared after getEvents, so the full event search still runs and events.event
    // stays set; only the eclipse name is added back.
    EventList events = getEvents(context, withinDays);
    events.clear();
    if (events.eclipse != null) events.add(eclipseName(events.eclipse));
    return events;
  }

  static int eclipseName(AstroCalc.LunarEclipse eclipse) {
    // Tested in order: total first, then partial, and anything else is penumbral.
    return eclipse.isTotal() ? R.string.total_lunar_eclipse
        : eclipse.isPartial() ? R.string.partial_lunar_eclipse : R.string.penumbral_eclipse;
  }

  /**
   * The principal phases from start to end, keyed by the Utility.numericDate of their day in the
   * zone. The flags are not read: every principal phase is listed.
   */
  public static SparseArray<Long> getPhases(Context context, long start, long end, TimeZone zone,
                                            int flags) {
    SparseArray<Long> phases = new SparseArray<>();
    Calendar day = Calendar.getInstance(zone);
    // Starts one millisecond before start. Events are made without eclipse lookups, since only
    // their times are kept.
    PhaseEvent event = new PhaseEvent(context, new MoonPhase(start - 1), 1, false);
    // Each next phase is searched from a MoonPhase at the previous phase's time. PhaseEvent's
    // one-minute rule moves past the phase found at that very time, so the loop advances one
    // quarter per pass until a phase reaches end.
    while (event.time < end) {
      day.setTimeInMillis(event.time);
      // Principal phases are about a week apart, so no two share a day key; a phase at end itself
      // is not listed.
      phases.put(Utility.numericDate(day), event.time);
      event = new PhaseEvent(context, new MoonPhase(event.time), 1, false);
    }
    return phases;
  }

  /** The apogee or perigee nearest the time. */
  public static long findApsis(Apsis apsis, long near) {
    // Multiplying distances by sign turns the apogee search into the same minimum search, since
    // the least of -distance is the greatest distance.
    int sign = apsis == Apsis.PERIGEE ? 1 : -1;
    long step = 6 * DateUtils.HOUR_IN_MILLIS;
    // the extreme of the distance within half an anomalistic month either side, sampled
    long best = near;
    double bestDistance = Double.MAX_VALUE;
    // Samples every 6 hours over 13.78 days on each side of near, about 111 MoonCalcs, so the
    // window spans one mean anomalistic month.
    for (long t = near - ANOMALISTIC_MONTH / 2; t <= near + ANOMALISTIC_MONTH / 2; t += step) {
      double distance = sign * new AstroCalc.MoonCalc(t).distance;
      if (distance < bestDistance) {
        bestDistance = distance;
        best = t;
      }
    }
    // a best sample at the edge of that span lies on the way to an apsis beyond it
    if (Math.abs(best - near) > ANOMALISTIC_MONTH / 2 - step) return findApsis(apsis, best);
    // then narrowed to the minute
    long low = best - step, high = best + step;
    // Ternary search over the 12 hours around the best sample, which assumes a single extreme
    // there. Each pass keeps two thirds of the span, so 720 minutes shrink below one minute in
    // about 17 passes of two MoonCalcs each.
    while (high - low > DateUtils.MINUTE_IN_MILLIS) {
      long a = low + (high - low) / 3, b = high - (high - low) / 3;
      // When a is nearer the extreme than b, the extreme cannot lie past b, so the upper end moves
      // to b; otherwise the lower end moves to a.
      if (sign * new AstroCalc.MoonCalc(a).distance < sign * new AstroCalc.MoonCalc(b).distance) {
        high = b;
      } else {
        low = a;
      }
    }
    // The midpoint of the final span, which is under a minute wide.
    return (low + high) / 2;
  }

  public static long findApsis(Apsis apsis, Calendar near) {
    return findApsis(apsis, near.getTimeInMillis());
  }

  /**
   * The phase drawn on the face: with useImage, shaded onto the face image, else on a plain disc.
   *
   * @param angle rotation in degrees, as the tilt: 0 is north on the right, lit below while
   *     waxing; the callers turn the drawn disc by the tilt
   * @param radius radius of the disc in px; 0 for half the face's width
   */
  public Bitmap drawPhase(Bitmap face, boolean useImage, int angle, float radius) {
    // A radius of 0 or less falls back to half the face bitmap's width; the cycle fraction goes in
    // as a float, along with NIGHT_OPACITY.
    return ShadowGraphics.drawSphericalShadow(face, radius > 0 ? radius : face.getWidth() / 2f,
        ShadowGraphics.ShadowGradientType.LIGHT_SIDE,
        useImage ? ShadowGraphics.ShadowBitmapStyle.FINAL : ShadowGraphics.ShadowBitmapStyle.DISC,
        angle, (float) fraction, NIGHT_OPACITY);
  }

  /**
   * Tilt of the Moon's disc at the place: the degrees by which the disc drawn with north on the
   * right is turned clockwise; -90, north up, without a place.
   */
  public float getTilt(Context context, Location where) {
    // Without a place, the disc is turned -90 degrees, north up. With one, the angle comes from a
    // MoonCalc made for queryMillis at that place and evaluated at days.
    if (where == null) return -90;
    return new AstroCalc.MoonCalc(queryMillis, where).getParallacticAngle(days);
  }

  /** Tilt at the place this phase was made for. */
  public float getTilt() {
    // Passes a null context; with no stored location the answer is -90.
    return getTilt(null, location);
  }

  /**
   * The rotation to draw the disc with, as the tilt: the tilt where the place is known, else north
   * up, or upside down for the southern hemisphere setting.
   */
  public float getRotation(Context context, float tilt) {
    if (location != null) return tilt;
    // Only a setting that starts with south turns the disc to 90 degrees, a half turn from the
    // north-up -90; a missing setting counts as north.
    return prefs(context).getString("hemisphere", "north").startsWith("south") ? 90 : -90;
  }

  static SharedPreferences prefs(Context context) {
    // A null context falls back to BaseApp.appContext, so PhaseEvent and other callers can reach
    // the settings without one.
    return BaseApp.getSharedPrefs(context != null ? context : BaseApp.appContext);
  }
}
