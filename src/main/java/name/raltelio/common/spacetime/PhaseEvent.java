/*
 * Finds the principal phase after or before a MoonPhase's time. The next quarter index comes from
 * the phase's cycle fraction, and MoonPhase.solve finds when that quarter is reached near the same
 * time. Full moons made with eclipses also carry the eclipse's penumbral magnitude. MoonPhase uses
 * these events for its names, getEvents and getPhases.
 */
package name.raltelio.common.spacetime;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * The next or the previous principal phase (new, first quarter, full, last quarter) from a time.
 */
public class PhaseEvent {

  public long time;
  /** Penumbral magnitude of the eclipse at this full moon; 0 when there is none. */
  public float magnitude;
  /** 0 new, 1 first quarter, 2 full, 3 last quarter. */
  final int quarter;

  /** @param direction 1 for the next phase, -1 for the previous one */
  public PhaseEvent(Context context, MoonPhase from, int direction) {
    this(context, from, direction, true);
  }

  PhaseEvent(Context context, MoonPhase from, int direction, boolean withEclipse) {
    // Fraction .3 (1.2 quarters) gives q = 2, full, going forward and q = 1, first quarter, going
    // back. q may reach -1 or 4, which the modulo wraps to 3 and 0.
    int q = direction > 0 ? (int) Math.floor(from.fraction * 4) + 1 : (int) Math.ceil(from.fraction * 4) - 1;
    time = MoonPhase.solve(((q % 4) + 4) % 4 / 4.0, from.queryMillis);
    // a phase at the time itself (within the search's accuracy) is neither next nor previous
    if ((time - from.queryMillis) * direction < DateUtils.MINUTE_IN_MILLIS) {
      q += direction;
      time = MoonPhase.solve(((q % 4) + 4) % 4 / 4.0, from.queryMillis);
    }
    quarter = ((q % 4) + 4) % 4;
    if (withEclipse && quarter == 2) {
      AstroCalc.LunarEclipse eclipse =
          AstroCalc.LunarEclipse.create(MoonPhase.prefs(context), new MoonPhase(time));
      if (eclipse != null) magnitude = (float) eclipse.penumbralMagnitude;
    }
  }

  PhaseEvent(int quarter, long time) {
    this.quarter = quarter;
    this.time = time;
  }

  public long time() {
    return time;
  }

  /** 0 new, .25 first quarter, .5 full, .75 last quarter. */
  public float phaseValue() {
    return quarter / 4f;
  }

  public int nameRes() {
    return MoonPhase.PRINCIPAL_NAMES[quarter];
  }
}
