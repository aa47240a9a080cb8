/*
 * Plain holder of public fields for one eclipse, with no behaviour and no checks on the values.
 */
package name.raltelio.common.astro;

/**
 * One cached lunar eclipse: a row of table LunarEclipse in the eclipse cache database.
 */
public class LunarEclipse {
    /** Time of maximum eclipse, UTC millis. */
    public long peakTime;
    public double slope;
    public double penumbralMag;
    public double umbralMag;
    /** Half-durations of the penumbral, partial and total stages, in millis (0 when absent). */
    public long penumbralSemiduration;
    public long partialitySemiduration;
    public long totalitySemiduration;
    /** Radii in degrees. */
    public double moonRadius;
    public double umbraRadius;
    public double penumbraRadius;
    public int id;
    /**
     * Boxed, unlike the other fields, so they can be null.
     */
    public Double x;
    public Double y;
}
