/*
 * Wraps the lunar eclipse found for a moon position, together with whether it is total at that
 * position's time. compute returns null when no eclipse is found, so callers test for null and not
 * for a flag.
 */
package ephemeris;

import name.raltelio.common.spacetime.AstroCalc;
import name.raltelio.common.spacetime.MoonPhase;

/**
 * What the live wallpaper's globe shows beyond phase and tilt: the lunar eclipse in progress.
 * compute() gives null outside an eclipse (or with "show_eclipses" off), and the wallpaper then
 * redraws half-hourly instead of every minute.
 */
public class MoonModel {

    public final AstroCalc.LunarEclipse eclipse;
    public final boolean total;

    private MoonModel(AstroCalc.LunarEclipse eclipse, boolean total) {
        this.eclipse = eclipse;
        this.total = total;
    }

    /** The eclipse at the position's time, or with nearest, that of the nearest full moon. */
    public static MoonModel compute(MoonPhase position, boolean nearest) {
        AstroCalc.LunarEclipse eclipse = AstroCalc.LunarEclipse.find(position, nearest);
        // total is judged at the position's queryMillis, not at any fixed moment of the eclipse.
        return eclipse == null ? null : new MoonModel(eclipse, eclipse.isTotal(position.queryMillis));
    }
}
