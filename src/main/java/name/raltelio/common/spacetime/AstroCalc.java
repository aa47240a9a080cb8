/*
 * Computes Sun and Moon positions from mean orbital elements, finds rise, set, twilight and
 * transit times at a site, and predicts lunar eclipses. BodyPosition.setDays turns a day count
 * into elements, solves for the eccentric anomaly, and hands the true anomaly to each subclass's
 * computeDerived, which writes ecliptic and rectangular equatorial coordinates; setTimeAndLocation
 * then adds site angles and, for the Moon, parallax. Hour angles use the sidereal angle of the
 * centralBody: a SunCalc is its own, while a MoonCalc owns a separate SunCalc that its setDays
 * advances to the same day count. Results live in mutable fields, so the time and location must be
 * set before the altitude and hour-angle methods are read. RiseSetEvent runs findEvent or
 * findTransitTime on a fresh body, and LunarEclipse screens a full moon by its offset from the
 * shadow before applying a series for timing and magnitudes.
 */
package name.raltelio.common.spacetime;

import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.khronos.opengles.GL10;

import name.raltelio.common.BaseApp;
import name.raltelio.common.DebugFlags;

import static name.raltelio.common.Utility.F_DAY_IN_MILLIS;
import static name.raltelio.common.Utility.normalizeDegrees;
import static name.raltelio.common.Utility.normalizeDegrees180;
import static name.raltelio.common.Utility.normalizeRadians;
import static name.raltelio.common.Utility.normalizeRadiansPi;

/**
 * Sun and Moon position calculations.
 */
public class AstroCalc {

    /**
     * Read once at class load; when its enabled flag is set, findEvent logs each whole-day shift
     * of its search.
     */
    private static final DebugFlags.DebugConfig config = DebugFlags.config;

    /** Position of a body in the sky for a given time, and optionally a site. */
    public static abstract class BodyPosition {
        /**
         * Derived from timeMillis in setDays; it drives the obliquity polynomial and MoonCalc's
         * node longitude.
         */
        protected double julianCenturies;  // since J2000
        public long timeMillis = 0;  // UTC time
        public double distance;  // in Earth radii for The Moon, AU for Sol
        /**
         * Supplies sidereal time and, for the Moon, perturbation arguments. A SunCalc points this
         * at itself, which stops the setDays recursion there; a MoonCalc owns a separate SunCalc.
         */
        public SunCalc centralBody;
        /** Converts hour angle to clock time. */
        protected double timeScale = 1.0;
        /**
         * Each subclass's setDays writes the time-dependent elements before BodyPosition.setDays
         * reads them; inclination and semi-major axis are fixed by the constructors.
         */
        public OrbitalElements elements;
        public double obliquity;
        protected double meanLongitude;
        /**
         * Set in setDays from mean anomaly plus node plus perigee plus 180°. Only the
         * centralBody's copy feeds the hour angles, so for a MoonCalc these come from its Sun.
         */
        protected double siderealTimeRad, siderealTimeDeg;
        /** Equatorial coordinates. */
        public double declination, rightAscension;
        public float declinationFloat;
        /**
         * Right ascension minus the Sun's sidereal angle at this day fraction, wrapped to ±π; the
         * site longitude is not included.
         */
        public float hourAngleFloat;
        public double sinDeclination;
        public double cosDeclination;
        /**
         * Fractional part of the day count; for example, 9000.25 gives 0.25, which adds a quarter
         * turn to the sidereal angle.
         */
        protected double dayFraction;
        /**
         * When true, hourAngleToMillis wraps the degree offset with normalizeDegrees before
         * converting it to time; when false, a negative offset yields a time before the midnight
         * passed in.
         */
        public boolean normalizeHourAngle = true;
        /**
         * Set only in setTimeAndLocation with a non-null location and not wrapped; the sign of its
         * sine picks which half of the circle hourAngleForAltitude returns.
         */
        protected double localHourAngleRad;
        /**
         * In radians. The base class sets a fixed angle divided by distance, and MoonCalc replaces
         * it with asin(1/distance). setTimeAndLocation applies it only to a body that is not its
         * own centralBody.
         */
        protected double horizontalParallax;
        /**
         * These stay at their previous values, initially zero, until a non-null location is passed
         * to setTimeAndLocation; the altitude methods read them.
         */
        protected double latitudeRad, longitudeRad;

        /** Rectangular equatorial coordinates. */
        protected double eqX, eqY, eqZ;
        /** Ecliptic coordinates. */
        protected double eclipticLongitude;
        protected double eclipticLatitude;

        /**
         * MoonCalc sets this, so setDays refines the eccentric anomaly with Newton steps; SunCalc
         * keeps the one-step approximation.
         */
        protected boolean useKepler = false;
        /**
         * Caps the passes in findEvent when it is not searching a whole year; MoonCalc raises it
         * to 5.
         */
        protected int searchDays = 2;
        /**
         * A copy taken by setTimeAndLocation. hourAngleToMillis reads its longitude, so a call
         * with a non-null location has to come first.
         */
        protected Location siteLocation;

        /**
         * timeMillis is stored after setDays so it holds exactly t and not the round trip through
         * millisToDays and daysToMillis, which passes through a double and a truncating cast.
         */
        public void setTimeMillis(long t) {
            setDays(millisToDays(t));
            timeMillis = t;
        }

        protected void setDays(double days) {
            // Set first because julianCenturies below is derived from it.
            timeMillis = daysToMillis(days);
            // The Sun is moved to the same day count before this body's coordinates are built, so
            // a MoonCalc's perturbations and hour angles see a matching Sun. A SunCalc is its own
            // centralBody and skips this step, which would otherwise recurse.
            if (centralBody != this) {
                centralBody.setDays(days);
            }
            // 3.15576E12 ms is 36525 days of 86,400,000 ms, so this value counts Julian centuries
            // from the j2000Calendar instant.
            julianCenturies = (timeMillis - j2000Calendar.getTimeInMillis()) / 3.15576E12;
            // In degrees; every reader converts it with Math.toRadians.
            obliquity =
                    23.43927944
                            - 0.01300417 * julianCenturies
                            - 5.08611111E-08 * Math.pow(julianCenturies, 2)
                            + 5.565E-07 * Math.pow(julianCenturies, 3)
                            - 1.6E-10 * Math.pow(julianCenturies, 4)
                            - 1.20555556E-11 * Math.pow(julianCenturies, 5);
            siderealTimeDeg = normalizeDegrees(
                    elements.meanAnomaly + elements.ascendingNode + elements.argumentOfPerigee + 180);
            siderealTimeRad = Math.toRadians(siderealTimeDeg);

            double E, M;
            double e;

            dayFraction = fractionalPart(days);
            e = elements.eccentricity;
            M = elements.meanAnomaly;
            // First-order eccentric anomaly in degrees. The factor 57.2957… equals 180/π and
            // scales the radian-sized e·sin M term to degrees. For the Sun, with e ≈ 0.0167 and M
            // = 90°, this gives E ≈ 90.96°.
            E = M + 57.29577951308232 * e * Math.sin(Math.toRadians(M)) * (1 + e * Math.cos(Math.toRadians(M)));

            if (useKepler) {
                // refine the eccentric anomaly by iterating Kepler's equation
                double delta = 1;
                // Newton iteration on E − (180/π)·e·sin E = M, which stops once a step changes E
                // by 0.005° or less; the loop has no pass limit.
                while (delta > 0.005) {
                    double revised_E =
                            E - (E - 57.29577951308232 * e * Math.sin(Math.toRadians(E)) - M) /
                                    (1 - e * Math.cos(Math.toRadians(E)));
                    delta = Math.abs(revised_E - E);
                    E = revised_E;
                }
            }

            // Position in the orbit plane with perigee on the x axis, in semiMajorAxis units: 1
            // for the Sun, about 60.34 for the Moon.
            double xv = elements.semiMajorAxis * (Math.cos(Math.toRadians(E)) - elements.eccentricity);
            double yv =
                    elements.semiMajorAxis * Math.sqrt(1 - (elements.eccentricity * elements.eccentricity)) *
                            Math.sin(Math.toRadians(E));
            // True anomaly in radians, passed to computeDerived.
            double v = Math.atan2(yv, xv);
            distance = Math.hypot(xv, yv);

            computeDerived(v);

            // Right ascension is wrapped by normalizeRadians. Declination comes from atan2 with a
            // non-negative second argument, so it stays within −π/2..π/2.
            rightAscension = normalizeRadians(Math.atan2(eqY, eqX));
            declination = Math.atan2(eqZ, Math.hypot(eqX, eqY));
            sinDeclination = Math.sin(declination);
            cosDeclination = Math.cos(declination);
            declinationFloat = (float) declination;
            // Uses the centralBody's sidereal angle plus the day's rotation fraction, so a Moon
            // and its Sun share one reference.
            hourAngleFloat = (float) normalizeRadiansPi(
                    rightAscension - (centralBody.siderealTimeRad + dayFraction * (float) (2 * Math.PI)));
        }

        /**
         * Sets the time first so the coordinates are current, then stores the site angles and
         * applies parallax. With a null location, the site fields keep the values from the
         * previous call.
         */
        public void setTimeAndLocation(Long time, Location location) {
            setTimeMillis(time);
            if (location != null) {
                siteLocation = new Location(location);
                latitudeRad = Math.toRadians(location.getLatitude());
                longitudeRad = Math.toRadians(location.getLongitude());
                // Sidereal degrees plus the day rotation plus east longitude, minus right
                // ascension; the result is in radians and is not wrapped.
                localHourAngleRad = Math.toRadians(
                        centralBody.siderealTimeDeg + dayFraction * 360 +
                                location.getLongitude()) - rightAscension;
                // Only a body with a separate centralBody, such as the Moon, gets the topocentric
                // correction; SunCalc skips it.
                if (centralBody != this) {
                    // account for lunar parallax
                    double theta_0 = Math.toRadians(0.1924);
                    // Latitude reduced by 0.1924°·sin 2φ; rho scales with latitude, from 1.0 at
                    // the equator (0.99833 + 0.00167) to 0.99666 at the poles.
                    double phi = latitudeRad - theta_0 * Math.sin(2 * latitudeRad);
                    double u = Math.atan(Math.tan(phi) / Math.cos(localHourAngleRad));
                    double rho = 0.99833 + 0.00167 * Math.cos(2 * latitudeRad);
                    rightAscension =
                            normalizeRadians(rightAscension - horizontalParallax * rho * Math.cos(phi) *
                                    Math.sin(localHourAngleRad) / Math.cos(declination));

                    // Near u = 0, dividing by sin u would blow up, so a form without that division
                    // is used within 0.001 rad.
                    if (Math.abs(u) > 0.001) {
                        declination -=
                                horizontalParallax * rho * Math.sin(phi) * Math.sin(u - declination) /
                                        (Math.sin(u));
                    } else {
                        declination -=
                                horizontalParallax * rho * Math.sin(-declination) *
                                        Math.cos(localHourAngleRad);
                    }
                    // Recomputed because the altitude and hour-angle methods read these cached
                    // values rather than declination.
                    sinDeclination = Math.sin(declination);
                    cosDeclination = Math.cos(declination);
                }
            }
        }

        /**
         * Runs after the subclass coordinates are built. It sets meanLongitude in degrees from
         * node plus perigee plus mean anomaly, and a parallax inversely proportional to distance;
         * MoonCalc overwrites that parallax afterwards.
         */
        protected void computeDerived(double v) {
            meanLongitude =
                    normalizeDegrees(elements.ascendingNode + elements.argumentOfPerigee + elements.meanAnomaly);
            horizontalParallax = Math.toRadians(0.002442777777777778) / distance;
        }

        /**
         * Hour angle at the body's current altitude; it needs a prior setTimeAndLocation with a
         * location.
         */
        public double getRiseHourAngle() {
            return hourAngleForAltitude(getAltitude());
        }

        /** Azimuth in radians from north through east, for the site last set. */
        public double getAzimuth() {
            return getRiseHourAngle();
        }

        /**
         * Solves cos H = (sin δ − sin φ sin h)/(cos φ cos h). Values beyond ±1 are clamped, so
         * acos returns 0 or π instead of NaN; for example, cosH = 1.2 gives H = 0. When the sine
         * of the local hour angle is positive, the result is mirrored to 2π − H.
         */
        public double hourAngleForAltitude(double altitude) {
            double cosH = (sinDeclination - (Math.sin(latitudeRad) * Math.sin(altitude))) /
                    (Math.cos(latitudeRad) * Math.cos(altitude));
            double H = Math.acos(Math.abs(cosH) > 1 ? Math.signum(cosH) : cosH);
            return Math.sin(localHourAngleRad) > 0 ? (float) (2 * Math.PI) - H : H;
        }

        /**
         * sin h = sin φ sin δ + cos φ cos δ cos(longitudeRad − hourAngleFloat); asin keeps the
         * result within −π/2..π/2.
         */
        public double getAltitude() {
            return Math.asin(
                    Math.sin(latitudeRad) * sinDeclination +
                            Math.cos(latitudeRad) * cosDeclination * Math.cos(longitudeRad - hourAngleFloat));
        }

        /**
         * Start of the UTC calendar day that holds timeMillis; 15:30 UTC maps to 00:00 UTC of the
         * same day. Each call builds a new Calendar.
         */
        public long utcMidnightMillis() {
            Calendar calendarInstance =
                    Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendarInstance.setTimeInMillis(timeMillis);
            calendarInstance.set(Calendar.HOUR_OF_DAY, 0);
            calendarInstance.set(Calendar.MINUTE, 0);
            calendarInstance.set(Calendar.SECOND, 0);
            calendarInstance.set(Calendar.MILLISECOND, 0);
            return calendarInstance.getTimeInMillis();
        }

        /**
         * Compute hour angle from rising/setting altitude.
         *
         * @param rise_sinA sine of the event altitude
         * @param sinSiteLatitude sine of the site latitude
         * @param cosSiteLatitude cosine of the site latitude
         * @return hour angle, or infinite if body never reaches that altitude
         */
        public double hourAngleAt(double rise_sinA, double sinSiteLatitude, double cosSiteLatitude) {
            // Above +1, the body's highest point stays below the altitude, giving positive
            // infinity; below −1, its lowest point stays above it, giving negative infinity. For
            // example, φ = 60°, δ = 23.4° and h = −0.833° give arg ≈ −0.3584/0.4589 ≈ −0.781, so H
            // ≈ 141.4°.
            double arg =
                    (rise_sinA - sinSiteLatitude * sinDeclination) /
                            (cosSiteLatitude * cosDeclination);
            if (arg > 1) return Double.POSITIVE_INFINITY;
            if (arg < -1) return Double.NEGATIVE_INFINITY;
            return Math.acos(arg);
        }

        /**
         * Takes the meridian crossing reckoned from UTC midnight and moves it by the hour angle
         * converted to clock time, earlier for rise or dawn and later otherwise. Each estimate is
         * written into eventType, and the body is recomputed there. The search ends when a finite
         * estimate moves by 5 minutes or less, or when the pass limit runs out.
         */
        public long findEvent(
                RiseSetEvent eventType, Location location, long theMillis, boolean aYear) {
            setTimeAndLocation(theMillis, location);
            // The location is read directly here, so it must be non-null in this method.
            double sinSiteLatitude = Math.sin(Math.toRadians(location.getLatitude()));
            double cosSiteLatitude = Math.cos(Math.toRadians(location.getLatitude()));

            double riseHourAngle;
            riseHourAngle = hourAngleAt(eventType.sinAltitude, sinSiteLatitude, cosSiteLatitude);
            long midnightMillis = utcMidnightMillis();
            // Clock time at which the body crosses the site meridian, reckoned from this UTC
            // midnight.
            long midnightEventMillis = hourAngleToMillis(midnightMillis);
            // keep the first guess within half a day of the requested time
            long clockMillis = midnightEventMillis - theMillis;
            if (clockMillis < -43200000L) {
                if (config.enabled) Log.v("AstroCalc", "Pre-moving transition forward");
                midnightMillis += (24 * 60 * 60 * 1000L);
                midnightEventMillis = hourAngleToMillis(midnightMillis);
            } else if (clockMillis > 43200000L) {
                if (config.enabled) Log.v("AstroCalc", "Pre-moving transition backward");
                midnightMillis -= (24 * 60 * 60 * 1000L);
                midnightEventMillis = hourAngleToMillis(midnightMillis);
            }
            int direction = eventType.direction;
            if (riseHourAngle != Double.NEGATIVE_INFINITY && riseHourAngle != Double.POSITIVE_INFINITY) {
                // H/2π is the fraction of a day, scaled by F_DAY_IN_MILLIS and timeScale; H = π/2
                // gives a quarter of that day length.
                long offsetMillis = Math.round(riseHourAngle / (float) (2 * Math.PI) * F_DAY_IN_MILLIS * timeScale);
                eventType.setTime(eventType.direction * offsetMillis + midnightEventMillis);
            } else {
                // With no crossing, the estimate is the meridian time itself; if the body stays
                // below the altitude (positive infinity), the stepping direction is reversed.
                eventType.setTime(midnightEventMillis);
                if (Math.signum(riseHourAngle) > 0) direction = -eventType.direction;
            }

            // A year's search allows up to 365 passes; otherwise the limit is searchDays (2 for
            // the Sun, 5 for the Moon).
            int iterations = aYear ? 365 : searchDays;
            boolean another = true;
            long previousMillis = midnightEventMillis;
            int sign = 0;
            while (iterations != 0) {
                // The estimate is kept when the hour angle is finite and either a day shift has
                // already happened or the meridian time moved by at most 7.776E07 ms (21.6 h)
                // since the last pass; otherwise the search shifts by a whole day.
                if ((sign != 0 || !(Math.abs(midnightEventMillis - previousMillis) > 7.776E07))
                        && (riseHourAngle != Double.NEGATIVE_INFINITY
                        && riseHourAngle != Double.POSITIVE_INFINITY)) {
                    previousMillis = midnightEventMillis;
                } else {
                    // shift the search by a whole day
                    if (riseHourAngle != Double.NEGATIVE_INFINITY && riseHourAngle != Double.POSITIVE_INFINITY) {
                        // sign is +1 when the crossing lies after the request, so the event and
                        // midnight move back one day, toward the requested time.
                        sign = (int) Math.signum(midnightEventMillis - theMillis);
                    } else {
                        sign = -direction;
                    }
                    if (config.enabled) Log.v("AstroCalc", "Moving transition, direction = " + -sign);
                    long stepMillis = sign * (24 * 60 * 60 * 1000L);
                    eventType.setTime(eventType.getTime() - stepMillis);
                    // Shifted by the same day so the next comparison measures change within the
                    // new day.
                    previousMillis = midnightEventMillis - stepMillis;
                    midnightMillis -= stepMillis;
                }
                iterations--;
                // Recomputes the body at the current estimate, then the meridian time from the
                // possibly shifted midnight and the hour angle for the new declination.
                setTimeAndLocation(eventType.getTime(), location);
                midnightEventMillis = hourAngleToMillis(midnightMillis);
                riseHourAngle = hourAngleAt(eventType.sinAltitude, sinSiteLatitude, cosSiteLatitude);
                if (riseHourAngle != Double.NEGATIVE_INFINITY && riseHourAngle != Double.POSITIVE_INFINITY) {
                    long offsetMillis = Math.round(riseHourAngle / (float) (2 * Math.PI) * F_DAY_IN_MILLIS * timeScale);
                    long previousEventMillis = eventType.getTime();
                    eventType.setTime(midnightEventMillis + eventType.direction * offsetMillis);
                    // Another pass is needed only while an estimate still moves by more than
                    // 300,000 ms (5 minutes).
                    another = (Math.abs(previousEventMillis - eventType.getTime()) > 300000L);
                }
                if (!another) {
                    break;
                }
            }
            return eventType.getTime();
        }

        /**
         * Finds the meridian crossing nearest the midpoint of the window, moving it a day either
         * way if it falls more than 12 h from the midpoint. The body is left set to the returned
         * time, so its position there can be read afterwards. One pass uses the coordinates at the
         * midpoint; MoonCalc repeats the pass from its own result.
         */
        public long findTransitTime(long startTime, long endTime, Location location) {
            long midpointMillis = startTime + ((endTime - startTime) / 2);
            setTimeAndLocation(midpointMillis, location);
            long midnightEventMillis = hourAngleToMillis(utcMidnightMillis());
            long gap_t = midnightEventMillis - midpointMillis;
            if (gap_t < -43200000L) {
                midnightEventMillis = hourAngleToMillis(utcMidnightMillis() + DateUtils.DAY_IN_MILLIS);
            } else if (gap_t > 43200000L) {
                midnightEventMillis = hourAngleToMillis(utcMidnightMillis() - DateUtils.DAY_IN_MILLIS);
            }
            setTimeAndLocation(midnightEventMillis, location);
            return midnightEventMillis;
        }

        /**
         * Degrees between right ascension and the Sun's sidereal angle plus site longitude, at 15°
         * per hour; for example, 45° gives 10,800,000 ms (3 h) after midnight. Zero means this
         * body's own UTC midnight is used. A siteLocation must already be set.
         */
        public long hourAngleToMillis(long midnightMillis) {
            if (midnightMillis == 0) {
                midnightMillis = utcMidnightMillis();
            }
            double deg = Math.toDegrees(rightAscension) -
                    centralBody.siderealTimeDeg - siteLocation.getLongitude();
            return midnightMillis +
                    Math.round(
                            ((normalizeHourAngle ? normalizeDegrees(deg) : deg) / 15.0) * 60 * 60 *
                                    1000.0);
        }
    }

    /**
     * Treats the Sun as a body on an orbit with semi-major axis 1 and zero node and inclination;
     * it serves as its own centralBody.
     */
    public static class SunCalc extends BodyPosition {
        public SunCalc(long timeMillis, Location location) {
            this();
            setTimeAndLocation(timeMillis, location);
        }

        public SunCalc() {
            elements = new OrbitalElements();
            elements.ascendingNode = 0;
            elements.inclination = 0;
            elements.semiMajorAxis = 1;
            centralBody = this;
            // Scales hour-angle fractions to clock time in findEvent; MoonCalc keeps 1.0.
            timeScale = 0.9972695756288857;
        }

        /**
         * Element rates are linear in the day count t; at t = 0, perigee is 282.9404° and mean
         * anomaly 356.047°. They must be written before super.setDays reads them.
         */
        @Override
        public void setDays(double t) {
            double w_dot, e_dot, M_dot;
            w_dot = 4.70935E-05 * t;
            elements.argumentOfPerigee = normalizeDegrees(282.9404 + w_dot);
            e_dot = -1.151E-09 * t;
            elements.eccentricity = normalizeDegrees(0.01671123 + e_dot);
            M_dot =
                    0.9856002585 * t
            ;
            elements.meanAnomaly =
                    normalizeDegrees(M_dot + 356.047);
            super.setDays(t);
        }

        /**
         * The Sun stays on the ecliptic. Its longitude is perigee plus true anomaly, and a
         * rotation about x by the obliquity gives equatorial coordinates; at longitude 90°, the
         * result is y = distance·cos ε and z = distance·sin ε.
         */
        @Override
        protected void computeDerived(double v) {
            eclipticLatitude = 0;
            eclipticLongitude = normalizeRadians(Math.toRadians(elements.argumentOfPerigee) + v);
            double x_deq = distance * Math.cos(eclipticLongitude);
            double y_deq = distance * Math.sin(eclipticLongitude);
            eqX = x_deq;
            eqY = y_deq * Math.cos(Math.toRadians(obliquity));
            eqZ = y_deq * Math.sin(Math.toRadians(obliquity));
            super.computeDerived(v);
        }
    }

    /**
     * Models the Moon from mean elements with Kepler iteration, solar perturbation terms and, at a
     * site, parallax; it owns a private SunCalc as centralBody.
     */
    public static class MoonCalc extends BodyPosition {
        private double lunarNodeLongitude;

        /**
         * this() runs first so the elements and centralBody exist before any time is set.
         */
        public MoonCalc(long timeMillis) {
            this();
            setTimeMillis(timeMillis);
        }

        public MoonCalc(long timeMillis, Location location) {
            this();
            setTimeAndLocation(timeMillis, location);
        }

        public MoonCalc() {
            elements = new OrbitalElements();
            elements.inclination = 5.1454;
            elements.semiMajorAxis = 60.3366813659668;  // in Earth radii
            elements.eccentricity = 0.0549;

            useKepler = true;
            // A separate Sun, advanced by BodyPosition.setDays, supplies sidereal time and
            // perturbation arguments.
            centralBody = new SunCalc();
            searchDays = 5;
        }

        @Override
        public void setDays(double t) {
            double w_dot, M_dot;
            // Rates per day: perigee advances and the node regresses; t = 1 advances the mean
            // anomaly by 13.065°.
            w_dot = (0.1643573223) * t;
            elements.argumentOfPerigee = normalizeDegrees(318.0634 + w_dot);
            M_dot = (13.0649929509) * t;
            elements.meanAnomaly =
                    normalizeDegrees(M_dot + 115.3654);
            elements.ascendingNode =
                    normalizeDegrees(
                            125.1228 + (-0.0529538083) * t);

            // super.setDays reads the elements set above, so it has to run after them, and it
            // sets the julianCenturies that the node longitude reads.
            super.setDays(t);
            // Polynomial in Julian centuries giving degrees, not wrapped to 0..360; LunarEclipse
            // reads it for moonElevation.
            lunarNodeLongitude =
                    125.0445479 - julianCenturies * 1934.1362891 + Math.pow(julianCenturies, 2) * 0.0020754 +
                            Math.pow(julianCenturies, 3) / 467441 -
                            Math.pow(julianCenturies, 4) / 60616000;
        }

        /**
         * Searches the window 12 h either side of the given time.
         */
        public long findNearestTransit(long currentTimeMillis, Location location) {
            return findTransitTime(
                    currentTimeMillis - 43200000L,
                    currentTimeMillis + 43200000L,
                    location);
        }

        /**
         * Find transit, with extra iterations for maximum precision.
         */
        @Override
        public long findTransitTime(long start, long end, Location location) {
            // Each extra pass restarts from the previous result with a zero-width window, so the
            // midpoint is that result and the Moon's coordinates are rebuilt there.
            long time = super.findTransitTime(start, end, location);
            time = super.findTransitTime(time, time, location);
            return super.findTransitTime(time, time, location);
        }

        /** Distance as a fraction of the mean distance, 60.3367 Earth radii. */
        public double relativeDistance() {
            // For example, 57.0 Earth radii gives about 0.945.
            return distance / 60.3367;
        }

        /**
         * Optical libration in degrees: x the longitude, y the latitude of the point of the
         * surface at the centre of the disc (nutation left out).
         */
        public PointF libration() {
            // Rotates the Moon's ecliptic direction, measured from the node, by the 1.54242° tilt.
            // x is the rotated longitude minus the argument of latitude, wrapped to ±180°. It uses
            // eclipticLongitude, eclipticLatitude and meanLongitude from the last setDays.
            double inclination = Math.toRadians(1.54242);  // lunar equator to ecliptic
            double node = Math.toRadians(elements.ascendingNode);
            double w = eclipticLongitude - node;
            double argumentOfLatitude = Math.toRadians(meanLongitude) - node;
            double cosB = Math.cos(eclipticLatitude), sinB = Math.sin(eclipticLatitude);
            double a = Math.atan2(Math.sin(w) * cosB * Math.cos(inclination) - sinB * Math.sin(inclination),
                    Math.cos(w) * cosB);
            return new PointF((float) normalizeDegrees180(Math.toDegrees(a - argumentOfLatitude)),
                    (float) Math.toDegrees(Math.asin(-Math.sin(w) * cosB * Math.sin(inclination)
                            - sinB * Math.cos(inclination))));
        }

        /**
         * Returns 0 until a location has been set. At positive latitudes it uses sin of the rise
         * hour angle times (latitude − 90); at zero or negative latitudes the hour angle is
         * shifted by π, the latitude is negated and 180° is added. annualTerm(d) + 90 is
         * subtracted in both cases.
         */
        public float getParallacticAngle(double d) {
            if (siteLocation == null) {
                return 0;
            }
            return (float) normalizeDegrees(
                    siteLocation.getLatitude() > 0 ?
                            Math.sin(getRiseHourAngle()) * (siteLocation.getLatitude() - 90) -
                                    (annualTerm(d) + 90) :
                            Math.sin(getRiseHourAngle() - Math.PI) * (-siteLocation.getLatitude() - 90) +
                                    180 - (annualTerm(d) + 90));
        }

        /**
         * Obliquity (in degrees) times the sine of a yearly phase: d − 0.5 plus (day count mod
         * 365.2504, plus 10) over 365.2504. Dividing the long by a float constant makes the day
         * count a float.
         */
        private double annualTerm(double d) {
            double dayCount = timeMillis / 8.64E07f;
            return obliquity * Math.sin((d - 0.5 + (dayCount % 365.2504 + 10.0) / 365.2504) *
                    (float) (2 * Math.PI));
        }

        /**
         * super runs first so meanLongitude, which the perturbations read, matches this step's
         * elements. The orbit direction is rotated by perigee, inclination and node into ecliptic
         * coordinates, corrected by solar terms, and rotated by the obliquity into equatorial
         * coordinates.
         */
        @Override
        protected void computeDerived(double v) {
            super.computeDerived(v);
            // Overwrites the base parallax using the distance before the perturbation correction;
            // 60 Earth radii gives asin(1/60) ≈ 0.955°.
            horizontalParallax = Math.asin(1d / distance);
            double O = Math.toRadians(elements.ascendingNode);
            double w = Math.toRadians(elements.argumentOfPerigee);
            double k = v + w;
            double i = Math.toRadians(elements.inclination);
            double e = Math.toRadians(obliquity);
            double x = distance * (Math.cos(O) * Math.cos(k) -
                    Math.sin(O) * Math.sin(k) * Math.cos(i));
            double y = distance * (Math.sin(O) * Math.cos(k) +
                    Math.cos(O) * Math.sin(k) * Math.cos(i));
            double z = distance * (Math.sin(k) * Math.sin(i));
            this.eclipticLongitude = normalizeRadians(Math.atan2(y, x));
            this.eclipticLatitude = Math.atan2(z, Math.sqrt(x * x + y * y));

            // D is the Moon–Sun mean elongation and F the Moon's mean longitude measured from its
            // node; both use the Sun set to the same day count.
            if (centralBody != null) {
                // perturbations by the Sun
                double M = Math.toRadians(meanLongitude);
                double S = Math.toRadians(centralBody.meanLongitude);
                double m = Math.toRadians(elements.meanAnomaly);
                double s = Math.toRadians(centralBody.elements.meanAnomaly);
                double D = M - S;
                double F = M - Math.toRadians(elements.ascendingNode);
                double l = this.eclipticLongitude;
                this.eclipticLongitude = l + Math.toRadians(
                        -1.2739 * Math.sin(m - (2 * D)) +
                                0.6583 * Math.sin(2 * D) +
                                -0.1858 * Math.sin(s) +
                                -0.059 * Math.sin((2 * m) - (2 * D)) +
                                -0.057 * Math.sin(m - (2 * D) + s) +
                                0.053 * Math.sin(m + (2 * D)) +
                                0.046 * Math.sin((2 * D) - s) +
                                0.041 * Math.sin(m - s) +
                                -0.035 * Math.sin(D) +
                                -0.031 * Math.sin(s + m) +
                                -0.015 * Math.sin((2 * F) - (2 * D)) +
                                0.011 * Math.sin(m - (4 * D)));

                double b = this.eclipticLatitude;
                this.eclipticLatitude = b + Math.toRadians(
                        (
                                (-0.1730 * Math.sin(F - 2 * D) +
                                        -0.0550 * Math.sin(m - F - 2 * D) +
                                        -0.0460 * Math.sin(m + F - 2 * D) +
                                        0.0330 * Math.sin(F + 2 * D) +
                                        0.0170 * Math.sin(2 * m + F))));
                // Correction in Earth radii; x, y and z are then rebuilt from the corrected
                // longitude, latitude and distance.
                distance += ((-0.58 * Math.cos(m - 2 * D) +
                        -0.46 * Math.cos(2 * D) +
                        0.0386 * Math.cos(2 * D - 2 * m) + -0.0321 * Math.cos(2 * D - s) +
                        -0.0268 * Math.cos(2 * D + m) + -0.0239 * Math.cos(2 * D - s - m) +
                        -0.0203 * Math.cos(s - m) + 0.0170 * Math.cos(D)));
                x = distance * Math.cos(this.eclipticLongitude) * Math.cos(this.eclipticLatitude);
                y = distance * Math.sin(this.eclipticLongitude) * Math.cos(this.eclipticLatitude);
                z = distance * Math.sin(this.eclipticLatitude);
            }
            // Rotation about x by the obliquity, from ecliptic to equatorial coordinates.
            eqX = x;
            eqY = y * Math.cos(e) - z * Math.sin(e);
            eqZ = y * Math.sin(e) + z * Math.cos(e);
        }
    }

    /** A sphere as a GL mesh: subclasses fill the buffers and draw them. */
    public static abstract class Polyhedron {
        protected boolean mapped = true;
        protected FloatBuffer textureBuffer;
        /** Texture steps per grid step. */
        protected float textureScaleX = 1, textureScaleY = 1;
        /**
         * Front-face winding passed to GL, counter-clockwise unless a subclass changes it.
         */
        protected int winding = GL10.GL_CCW;
        protected final float bitmapToTexelOffsetX;

        public Polyhedron(float bitmapToTexelOffsetX) {
            this.bitmapToTexelOffsetX = bitmapToTexelOffsetX;
        }

        public abstract void draw(GL10 gl);
    }

    /**
     * Angles in degrees; semiMajorAxis is in the body's distance unit. Each body's setDays
     * rewrites the time-dependent values before BodyPosition.setDays reads them.
     */
    private static class OrbitalElements {
        double ascendingNode;
        double inclination;
        double argumentOfPerigee;
        double semiMajorAxis;
        double eccentricity;
        double meanAnomaly;
    }

    /**
     * Event altitudes in radians, negative below the horizon; RiseSetEvent stores their sines for
     * hourAngleAt.
     */
    public static final double sunCenterAltitude = Math.toRadians(-0.333);
    public static final double sunUpperLimbAltitude = Math.toRadians(-0.833);
    public static final double civilTwilightAltitude = Math.toRadians(-6.0);
    public static final double nauticalTwilightAltitude = Math.toRadians(-12.0);
    public static final double intermediateTwilightAltitude = Math.toRadians(-15.0);
    public static final double astronomicalTwilightAltitude = Math.toRadians(-18.0);

    public static final double tinyAltitudeOffset = Math.toRadians(0.125);
    public static final double moonRiseAltitude = Math.toRadians(-0.8);

    public static final double sunriseAltitude = sunUpperLimbAltitude;
    public static final double civilTwilightLimit = civilTwilightAltitude;
    public static final double moonRiseLimit = moonRiseAltitude;

    /**
     * A rise, set or twilight event.
     */
    public static class RiseSetEvent extends Date {
        public String eventType;
        public double altitude;
        public double sinAltitude;
        protected int direction;
        /**
         * Constructor captures the sine.
         *
         * @param eventType text description
         * @param radians local horizon altitude of this event
         */
        public RiseSetEvent(String eventType, double radians) {
            this.eventType = eventType;
            this.altitude = radians;
            this.sinAltitude = Math.sin(altitude);
            // "rise" and "dawn" get −1, so findEvent subtracts the hour angle from the meridian
            // time; any other text gets +1 and adds it.
            if (!this.eventType.equals("rise") &&
                    !this.eventType.equals("dawn")) {
                direction = 1;
            } else {
                direction = -1;
            }
        }

        /**
         * Searches the body's event near the given time: kind 2 rising, 3 setting through the
         * altitude; an altitude of π/2 or −π/2 asks for the upper or the lower transit.
         *
         * @param body MoonCalc.class or SunCalc.class
         */
        public RiseSetEvent(Class<? extends BodyPosition> body, double radians, long near,
                            Location location, int kind) {
            // Kind 2 gives "rise"; every other kind gives "set".
            this(kind == 2 ? "rise" : "set", radians);
            // SunCalc or any subclass of it gets a SunCalc; every other class gets a MoonCalc.
            position = SunCalc.class.isAssignableFrom(body) ? new SunCalc() : new MoonCalc();
            // Only exact equality with ±π/2 selects a transit; every other altitude runs
            // findEvent.
            if (Math.abs(radians) == Math.PI / 2) {
                // the lower transit is the upper transit seen from the opposite meridian
                Location meridian = new Location(location);
                // Longitude 10° becomes 190° before normalizeDegrees180 wraps it.
                if (radians < 0) meridian.setLongitude(normalizeDegrees180(location.getLongitude() + 180));
                setTime(position.findTransitTime(near - 43200000L, near + 43200000L, meridian));
            } else {
                position.findEvent(this, location, near, false);
            }
            // Resets the body at the final time and the real site so azimuth() and altitude()
            // describe the event; for a lower transit, this replaces the opposite meridian.
            position.setTimeAndLocation(getTime(), location);
        }

        /**
         * Transient, so it is not serialized with the Date and is null after deserialization.
         */
        private transient BodyPosition position;

        /** Azimuth of the body at the event, in radians. */
        public double azimuth() {
            return position.getAzimuth();
        }

        /** Altitude of the body at the event, in radians. */
        public double altitude() {
            return position.getAltitude();
        }
    }

    /**
     * Fractional days from j2000Millis with a fixed 68,700 ms adjustment; it inverts daysToMillis
     * up to that method's truncating cast.
     */
    public static double millisToDays(long millis) {
        return ((millis - j2000Millis + 68700) / F_DAY_IN_MILLIS);
    }

    /**
     * The cast truncates toward zero.
     */
    public static long daysToMillis(double days) {
        return j2000Millis + (long) (days * F_DAY_IN_MILLIS) - 68700;
    }

    /**
     * Day count zero corresponds to Julian date 2451543.5.
     */
    public static long julianDateToMillis(double julianDay) {
        return daysToMillis(julianDay - 2451543.5);
    }

    /**
     * For finite input the result lies in [0, 1), negatives included: −0.25 gives 0.75.
     */
    public static double fractionalPart(double x) {
        return x - Math.floor(x);
    }

    /**
     * Base of the day count. The lenient Calendar resolves day 0 of the first month to the last
     * day of the previous month, at midnight UTC.
     */
    public static final long j2000Millis;

    public static final TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * Used only for julianCenturies in setDays; it is a different instant from j2000Millis.
     */
    public static final Calendar j2000Calendar;

    static {
        // Runs at class load; both calendars use UTC, so the epochs do not depend on the device's
        // time zone.
        Calendar dayCalendar = Calendar.getInstance(utcZone);
        dayCalendar.set(2000, 0, 0, 0, 0, 0);
        dayCalendar.set(Calendar.MILLISECOND, 0);
        j2000Millis = dayCalendar.getTimeInMillis();
        j2000Calendar = Calendar.getInstance(utcZone);
        j2000Calendar.set(2000, 0, 1, 11, 58, 55);
        j2000Calendar.set(Calendar.MILLISECOND, 816);
    }

    /**
     * The Moon's offset from the shadow centre in degrees; radius is fixed at construction even if
     * x or y later change.
     */
    public static abstract class EclipseCoords extends PointF {
        public EclipseCoords(float x, float y) {
            super(x, y);
            radius = (float) Math.hypot(x, y);
        }
        public final float radius;
        public long eventTime;
        public long maxTime;
    }
    public static class LunarEclipse extends EclipseCoords {
        private LunarEclipse(float x, float y) {
            super(x, y);
        }
        /**
         * Returns null when eclipses are switched off, when the Moon's offset in either axis
         * exceeds 1.9272 + 0.25, or when the queried time falls outside the penumbral stage around
         * the computed maximum. Otherwise it fills in timing, magnitudes and display geometry.
         */
        public static LunarEclipse create(SharedPreferences prefs, MoonPhase phase) {
            if (!prefs.getBoolean("show_eclipses", true)) return null;
            AstroCalc.MoonCalc moonCalc = new AstroCalc.MoonCalc(phase.queryMillis);
            // The shadow centre lies opposite the Sun at declination −δsun, so the sum of the two
            // declinations is the Moon's north–south offset from it.
            float y = (float) Math.toDegrees(moonCalc.centralBody.declination + moonCalc.declination);
            if (Math.abs(y) > combinedRadius(1.9272001f, 0.25f)) return null;

            // East–west offset from the point opposite the Sun, wrapped to ±180°.
            float x = (float) normalizeDegrees180(
                    Math.toDegrees(moonCalc.centralBody.rightAscension - moonCalc.rightAscension) - 180.0);
            if (Math.abs(x) > combinedRadius(1.9272001f, 0.25f)) return null;

            // series for the nearest full moon (k), in synodic months since the epoch
            double syzygy = Math.floor((moonCalc.timeMillis - j2000Millis) / 2.5514428768992E09) + 0.5;
            double T, T2, T3, T4, E, M, M1, F, A;
            double Ω;

            // 1236.85 lunations of 29.530588861 days make 36525 days, so T is in Julian centuries.
            T = syzygy / 1236.85;
            T2 = T * T;
            T3 = T2 * T;
            T4 = T3 * T;
            // Multiplies every term that depends on the Sun's anomaly M.
            E = 1 - 0.002516 * T - 0.000074 * T2;

            // Sun anomaly (M), Moon anomaly (M'), argument of latitude (F), node (Ω)
            M = Math.toRadians(29.1053567 * syzygy + 2.5534 - 0.0000014 * T2 - 0.00000011 * T3);
            M1 = Math.toRadians(385.81693528 * syzygy + 201.5643 + 0.0107582 * T2 + 0.00001238 * T3
                    - 0.000000058 * T4);
            Ω = Math.toRadians(124.7746 - 1.56375588 * syzygy + 0.0020672 * T2 + 0.00000215 * T3);
            F = Math.toRadians(390.67050284 * syzygy + 160.7108 - 0.0016118 * T2 - 0.00000227 * T3
                    + 0.000000011 * T4 - 0.02665 * Math.sin(Ω));
            A = Math.toRadians(0.107408 * syzygy + 299.77 - 0.009173 * T2);

            double P = 0.207 * E * Math.sin(M)
                + 0.0024 * E * Math.sin(2 * M)
                - 0.0392 * Math.sin(M1)
                + 0.0116 * Math.sin(2 * M1)
                - 0.0073 * E * Math.sin(M1 + M)
                + 0.0067 * E * Math.sin(M1 - M)
                + 0.0118 * Math.sin(2 * F);
            double Q = 5.2207
                - 0.0048 * E * Math.cos(M)
                + 0.0020 * E * Math.cos(2 * M)
                - 0.3299 * Math.cos(M1)
                - 0.0060 * E * Math.cos(M1 + M)
                + 0.0041 * E * Math.cos(M1 - M);
            // least distance of the Moon's centre from the shadow axis, in Earth radii
            double gamma = (P * Math.cos(F) + Q * Math.sin(F)) * (1 - 0.0048 * Math.abs(Math.cos(F)));
            // u narrows the umbral limits and widens the penumbral one below.
            double u = 0.0046 * E * Math.cos(M)
                + 0.0059
                - 0.0182 * Math.cos(M1)
                + 0.0004 * Math.cos(2 * M1)
                - 0.0005 * Math.cos(M1 + M);
            // correction to the time of maximum, in days
            double correction = -0.4065 * Math.sin(M1)
                + 0.1727 * E * Math.sin(M)
                + 0.0161 * Math.sin(2 * M1)
                - 0.0097 * Math.sin(2 * F)
                + 0.0073 * E * Math.sin(M1 - M)
                - 0.0050 * E * Math.sin(M1 + M)
                - 0.0023 * Math.sin(M1 - 2 * F)
                + 0.0021 * E * Math.sin(2 * M)
                + 0.0012 * Math.sin(M1 + 2 * F)
                + 0.0006 * E * Math.sin(2 * M1 + M)
                - 0.0004 * Math.sin(3 * M1)
                - 0.0003 * E * Math.sin(M + 2 * F)
                + 0.0003 * Math.sin(A)
                - 0.0002 * E * Math.sin(M - 2 * F)
                - 0.0002 * E * Math.sin(2 * M1 - M)
                - 0.0002 * Math.sin(Ω);

            LunarEclipse eclipse = new LunarEclipse(x, y);
            eclipse.eventTime = moonCalc.timeMillis;
            // Mean full-moon Julian date for the index, plus century terms and the correction,
            // converted through julianDateToMillis.
            eclipse.maxTime = julianDateToMillis(
                syzygy * 29.530588861 + 2451550.09766 + T2 * 0.00015437 -
                    T3 * 0.00000015 + T4 * 0.00000000073 + correction);

            double umbraLimit = 1.0128 - u;
            double totalLimit = 0.4678 - u;
            // n is motion per hour in the same units as gamma, so millisPerUnit is 3,600,000/n; n
            // = 0.5458 gives about 6,595,823 ms.
            double n = 0.04 * Math.cos(M1) + 0.5458;
            double penumbraLimit = u + 1.5573;
            double millisPerUnit = 3.6E06 / n;
            double gammaSquared = gamma * gamma;
            // half-durations of each phase, in ms
            eclipse.penumbraRadius = (long) (Math.sqrt(penumbraLimit * penumbraLimit - gammaSquared) * millisPerUnit);
            eclipse.partialRadius = (long) (Math.sqrt(umbraLimit * umbraLimit - gammaSquared) * millisPerUnit);
            eclipse.totalRadius = (long) (millisPerUnit * Math.sqrt(totalLimit * totalLimit - gammaSquared));
            // With a zero penumbraRadius, every time except exactly maxTime is rejected.
            if (Math.abs(eclipse.eventTime - eclipse.maxTime) > eclipse.penumbraRadius) return null;

            // Replaces the default 0.25 margin with a value inversely proportional to the Moon's
            // distance.
            eclipse.radiusMargin = (float) (3.584734E08 / (moonCalc.distance * 6378.14)) / 3600;
            // Both start from their field defaults: the penumbra half-width grows by u and the
            // umbra half-width shrinks by u.
            eclipse.penumbraHalfWidth = (float) (eclipse.penumbraHalfWidth + u);
            eclipse.umbraHalfWidth = (float) (eclipse.umbraHalfWidth - u);
            // annualTerm minus the inclination scaled by the cosine of the Moon's mean longitude
            // from the node, in degrees.
            eclipse.moonElevation = (float)
                    (moonCalc.annualTerm(phase.days)
                            - Math.cos(Math.toRadians(moonCalc.meanLongitude
                                    - moonCalc.lunarNodeLongitude)) * moonCalc.elements.inclination);
            // Depth inside each limit divided by 0.545; the value is negative when |gamma| lies
            // outside that limit.
            eclipse.penumbralMagnitude = (penumbraLimit - Math.abs(gamma)) / 0.545;
            eclipse.umbralMagnitude = (umbraLimit - Math.abs(gamma)) / 0.545;

            return eclipse;
        }

        // parameters scaled to degrees
        private float umbraHalfWidth = 0.7403f;
        private float penumbraHalfWidth = 1.2848f;

        /**
         * Radial margin around the shadow edges, in degrees.
         */
        public float radiusMargin = 0.25f;
        public float moonElevation;
        public double penumbralMagnitude;
        public double umbralMagnitude;
        public long penumbraRadius;
        public long partialRadius;
        public long totalRadius;

        public float getUmbraHalfWidth() {
            return umbraHalfWidth;
        }

        public float getPenumbraHalfWidth() {
            return combinedRadius(penumbraHalfWidth, radiusMargin);
        }

        private static float combinedRadius(float base, float margin) {
            return base + margin;
        }

        public float getUmbraOuterEdge() {
            return umbraHalfWidth + radiusMargin;
        }

        public float getUmbraInnerEdge() {
            return umbraHalfWidth - radiusMargin;
        }

        /**
         * Returns 1 inside the inner edge, 0 beyond the outer edge, and a linear ramp between. For
         * example, half-width 0.74, margin 0.25 and radius 0.74 give 1 − 0.25/0.5 = 0.5.
         */
        public float getVisibleFraction() {
            if (radius > getUmbraOuterEdge()) return 0.0f;
            if (radius > getUmbraInnerEdge()) {
                return 1.0f - ((radius - getUmbraInnerEdge()) /
                        (getUmbraOuterEdge() -
                                getUmbraInnerEdge()));
            } else return 1.0f;
        }

        /**
         * 0.70 + 0.30·cos(π(P − r)/P), where P is the widened penumbra half-width: 1.0 at r = P
         * and 0.40 at r = 0.
         */
        public float getBrightnessFactor() {
            return 0.70f + 0.30f * (float) Math.cos(Math.PI * (getPenumbraHalfWidth() - radius) / getPenumbraHalfWidth());
        }

        /**
         * The eclipse in progress at the time, or with nearest, the eclipse of the full moon
         * nearest the time; null when there is none.
         */
        public static LunarEclipse find(long time, boolean nearest) {
            // With nearest, the time first snaps to the full moon (phase 0.5) near it.
            if (nearest) time = MoonPhase.phaseTime(0.5f, time);
            return create(BaseApp.getSharedPrefs(BaseApp.appContext), new MoonPhase(time));
        }

        /**
         * Without nearest, the given phase is tested as it is.
         */
        public static LunarEclipse find(MoonPhase phase, boolean nearest) {
            return nearest ? find(phase.queryMillis, true)
                    : create(BaseApp.getSharedPrefs(BaseApp.appContext), phase);
        }

        /**
         * The eclipse of the first full moon at or after the time that has one; null when a year
         * of full moons has none (eclipses are off).
         */
        public static LunarEclipse findAfter(long time, boolean nearest) {
            long fullMoon = MoonPhase.phaseTime(0.5f, time);
            // phaseTime may return the full moon before the time; in that case the next one is
            // taken.
            if (fullMoon < time) fullMoon = MoonPhase.phaseTime(0.5f, fullMoon + MoonPhase.SYNODIC_MONTH);
            LunarEclipse eclipse;
            // find runs before the i < 12 check, so up to 13 successive full moons are tested.
            for (int i = 0; (eclipse = find(fullMoon, nearest)) == null && i < 12; i++)
                fullMoon = MoonPhase.phaseTime(0.5f, fullMoon + MoonPhase.SYNODIC_MONTH);
            return eclipse;
        }

        public long getPeakTime() {
            return maxTime;
        }

        /** The day of the maximum, counted from 1970: one number per eclipse. */
        public int id() {
            // Integer day count from the Unix epoch in UTC, so two maxima on the same UTC day
            // share an id.
            return (int) (maxTime / DateUtils.DAY_IN_MILLIS);
        }

        public int getId() {
            return id();
        }

        public double umbralMagnitude() {
            return umbralMagnitude;
        }

        public double penumbralMagnitude() {
            return penumbralMagnitude;
        }

        /**
         * These classifications rest on the zero durations that create produces when a limit is
         * not reached.
         */
        public boolean isTotal() {
            return totalRadius > 0;
        }

        public boolean isPartial() {
            return totalRadius <= 0 && partialRadius > 0;
        }

        public boolean isPenumbral() {
            return partialRadius <= 0;
        }

        /** In totality at the time. */
        public boolean isTotal(long time) {
            // The comparisons are strict, so a time exactly one radius from maxTime counts as
            // outside.
            return Math.abs(time - maxTime) < totalRadius;
        }

        /** In the umbra but not in totality at the time. */
        public boolean isPartial(long time) {
            return isInUmbra(time) && !isTotal(time);
        }

        /** In the penumbra only at the time. */
        public boolean isPenumbral(long time) {
            return isInPenumbra(time) && !isInUmbra(time);
        }

        public boolean isInUmbra(long time) {
            return Math.abs(time - maxTime) < partialRadius;
        }

        public boolean isInPenumbra(long time) {
            return Math.abs(time - maxTime) < penumbraRadius;
        }

        public long start() {
            return maxTime - penumbraRadius;
        }

        public long end() {
            return maxTime + penumbraRadius;
        }

        /** Start of the umbral stage, or of the penumbral one when the Moon misses the umbra. */
        public long getVisibleStart() {
            // Falls back to the penumbral stage when partialRadius is zero.
            return maxTime - (partialRadius > 0 ? partialRadius : penumbraRadius);
        }

        public long getVisibleEnd() {
            return maxTime + (partialRadius > 0 ? partialRadius : penumbraRadius);
        }

        /** The Moon's altitude at the maximum, in radians. */
        public double altitudeAt(Location location) {
            // A fresh MoonCalc at the maximum, with parallax applied for the site.
            return new MoonCalc(maxTime, location).getAltitude();
        }

        /** The altitude, in radians, at which the Moon rises or sets at the site. */
        public double altitudeLimit(Location location) {
            // The same value for every site; the location is not read.
            return moonRiseAltitude;
        }

        /**
         * (w − r)/w clamped to 0..0.80; for example, w = 0.74 and r = 0.37 give 0.5, and a radius
         * beyond w gives 0.
         */
        public float getFadeAmount() {
            return Math.max(0, Math.min(0.80f, (umbraHalfWidth - radius) / umbraHalfWidth));
        }
    }
}
