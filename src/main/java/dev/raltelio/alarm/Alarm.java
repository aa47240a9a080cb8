package dev.raltelio.alarm;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import dev.raltelio.Utils;

import dev.raltelio.geo.GeozoneStore;

import dev.raltelio.geo.Geozone;

import name.raltelio.common.Utility;
import name.raltelio.common.spacetime.AstroCalc;
import name.raltelio.common.spacetime.MoonPhase;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalInstantException;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Serialized through Parcel and stored through the provider; field order in writeToParcel and
 * Alarm(Parcel) must match exactly.
 */
public class Alarm implements Parcelable {

    public static final AlarmCreator CREATOR = new AlarmCreator();

    private final static Utils.AppSettings debugFlags = Utils.settings;

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Provider row ID, -1 until this alarm has been saved.
     */
    public int rowId = -1;

    /**
     * Whether this alarm will activate.
     */
    public boolean enabled = true;

    /**
     * "at" for an arbitrary time, "sc" for a sun event, "mc" for a moon event,
     * "mp" for a moon phase, "mo" for the moon's perigee or apogee.
     */
    public String type = "at";

    /**
     * Offset in milliseconds, when using one of the celestial reference
     * techniques.
     */
    public long alarmOffset;

    /**
     * The geozone for this alarm, looked up by its ID.
     */
    public Geozone geozone;

    /**
     * Hour to activate, 24 hour format.
     */
    public Integer hour;

    /**
     * Minute to activate.
     */
    public Integer minute;

    /**
     * Days of the week this alarm should activate.
     */
    public DaysOfWeek daysOfWeek = new DaysOfWeek();

    /**
     * When this alarm is scheduled to activate.
     */
    public LocalDate expectedDate;

    /**
     * Whether to vibrate when this alarm activates.
     */
    public boolean vibrate = true;

    /**
     * Message to display when this alarm is activated.
     */
    public String label;

    /**
     * Ringtone to play when alarm is shown.
     */
    public String sound = "default";

    /**
     * What happens when the alarm fires.
     */
    public int alertType = 1;

    /**
     *  The parameters that define when/if the alarm fires, stored in a pipe
     *  separated string.
     */
    public String eventParams = "";


    public Alarm(Geozone geozone) {
        this.geozone = geozone;
    }

    @Override
    public String toString() {

        // Event alarms show the offset in whole minutes, so 1800000 ms prints as "+30 min" and
        // 90000 ms is truncated to "+1 min".
        return "Alarm " + rowId + ", " +
                ("at".equals(type) ?
                String.format("%02d:%02d", hour, minute) :
                String.format("%s +%d min", type, alarmOffset / DateUtils.MINUTE_IN_MILLIS)) +
                " in " + geozone;
    }


    /**
     * Loads an alarm from the provider,
     * @param alarmId Provider's internal row ID
     */
    protected final void load(Context context, int alarmId) {
        Cursor cursor =
                context.getContentResolver().query(
                        ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarmId),
                        AlarmDatabase.Columns.PROJECTION, null, null,
                        null);
        // With a null or empty cursor the alarm keeps its defaults, including rowId -1, so a later
        // save inserts a new row.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) loadFromCursor(context, cursor);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * True only for sun or moon crossings in a geozone that is the user's location, since only
     * those depend on coordinates.
     */
    public final boolean usesGeozoneEvent() {
        return (geozone != null && geozone.isUserLocation() && ("mc".equals(type) || "sc".equals(type)));

    }


    /**
     * Saves this alarm to the provider.
     */
    public void save(Context context) {
        ContentValues values = toContentValues();
        if (rowId == -1) {
            //Adding new
            Uri uri = context.getContentResolver().insert(
                    AlarmProvider.CONTENT_URI, values);
            // If the insert returns no URI, rowId stays -1 and the next save tries another insert.
            if (uri != null) rowId = (int) ContentUris.parseId(uri);
        } else {
            // Updating the provider.
            context.getContentResolver().update(
                    ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, rowId),
                    values, null, null);
        }
    }


    private ContentValues toContentValues() {
        // Capacity 13 matches the number of columns put below.
        ContentValues values = new ContentValues(13);
        values.put("enabled", enabled ? 1 : 0);
        values.put("type", type);
        values.put("alarm_offset", alarmOffset);
        values.put("hour", hour);
        values.put("minute", minute);
        // A disabled alarm stores "" here; loadFromCursor reads this column only for enabled
        // alarms.
        values.put("expected_date", enabled && expectedDate != null ? DATE_FORMATTER.print(expectedDate) : "");
        values.put("days_of_week", daysOfWeek.toBits());
        values.put("vibrate", vibrate);
        values.put("label", label);
        values.put("geozone_id", geozone != null ? geozone.getId() : null);
        values.put("alert_type", alertType);
        values.put("event_parms", eventParams);
        values.put("sound", sound);
        return values;
    }

    public static final class AlarmCreator implements Parcelable.Creator<Alarm> {

        private AlarmCreator() {
        }

        @Override
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }


        /**
         * Returns null when the geozone, its time zone or the type is missing, or a sun or moon
         * crossing has no location. Otherwise it loops until some time in the list qualifies; a
         * bad time throws in debug builds and returns null otherwise.
         */
        public final AlarmTime calculateForEvent(
                String type,
                List<String> times,
                long offsetFromEvent,
                DaysOfWeek daysOfWeek,
                Geozone geozone,
                BaseDateTime base) {

            if (geozone != null && geozone.getTimeZone() != null && type != null) {

                Location l = geozone.getLocation();
                long increment, currentTime;
                MutableDateTime mdt = new MutableDateTime(geozone.getTimeZone());

                //How far to move ahead when no event is found in the current period
                switch (type) {
                    case "sc": //Sun crossing, needs a location
                        if (l == null) return null;
                        // Sun crossings step one day (86400000 ms) per search round.
                        increment = DateUtils.DAY_IN_MILLIS;
                        break;
                    case "mc": //Moon crossing, needs a location
                        if (l == null) return null;
                        // Moon crossings step 25 hours (90000000 ms), a day plus an hour.
                        increment = 90000000L;
                        break;
                    case "mo": //Moon perigee or apogee
                        // Apsides step 29 days (2505600000 ms).
                        increment = 2505600000L;
                        break;
                    case "mp": //Moon phases
                        // Moon phases step 3 days (259200000 ms).
                        increment = 259200000L;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
                }

                // A null base means "search from now".
                long startTime = base != null ? base.getMillis() : System.currentTimeMillis();
                currentTime = startTime;
                Set<Integer> daysToRun = daysOfWeek.getDays();

                //If there any days defined...
                if (!daysToRun.isEmpty()) {
                    //Move to the next occurrence of those days
                    mdt.setMillis(startTime);
                    // Jumps ahead so the search starts on a day the alarm may run. If
                    // daysUntilNext returns 3, the start moves 2 days (172800000 ms). Candidates
                    // are still compared with startTime, not currentTime.
                    currentTime += (daysOfWeek.daysUntilNext(mdt) - 1) * DateUtils.DAY_IN_MILLIS;
                }

                while (true) {

                    AlarmTime alarmTime = null;
                    if (times != null) {
                        for (String s : times) {
                            try {
                                mdt.setMillis(calculateEventMillis(type, s, l, currentTime) + offsetFromEvent);
                            }
                            catch (IllegalArgumentException error){
                                // A bad parameter fails loudly in debug builds; release builds
                                // give up and the caller sees null.
                                if (Utils.isDebug) throw error;
                                else return null;
                            }
                            //If the time of the event is in the future....
                            if (mdt.getMillis() > startTime) {
                                // The candidate must be later than startTime and fall on an
                                // allowed weekday. Among candidates in one round, alarmTime keeps
                                // the one that passes the test below.
                                DateTime bestTime = alarmTime != null ? alarmTime.getTime() : null;
                                //And we do not yet have an alarm or this one is preferred over it
                                if ((bestTime == null || bestTime.isAfter(mdt))
                                        // And it falls on a day when we should run
                                        && (daysToRun.isEmpty()
                                        || daysToRun.contains(mdt.getDayOfWeek())))
                                    //It's the best so far.
                                    alarmTime = new AlarmTime(s, new DateTime(mdt, geozone.getTimeZone()));
                            }
                        }
                    }
                    // Found one!
                    if (alarmTime != null) return alarmTime;

                    //Otherwise, figure out the next one
                    currentTime += increment;
                }
            }
            return null;
        }


        public final DateTime calculateForTime(
                int hour,
                int minute, //24 hour, local time
                DaysOfWeek daysOfWeek,
                Geozone geozone) {
            // Without a geozone time zone, the device's default zone is used.
            MutableDateTime c = geozone == null ||
                    geozone.getTimeZone() == null ?
                    new MutableDateTime(DateTimeZone.getDefault()) :
                    new MutableDateTime(geozone.getTimeZone());

            // Default to this day unless we have already passed it.
            int hourNow = c.getHourOfDay();
            // An alarm set for the current minute counts as passed. At 07:30, an alarm for 07:30
            // moves to tomorrow.
            int minuteNow = c.getMinuteOfHour();

            // The current time is after the alarm time, so set to tomorrow.
            if (hour < hourNow || hour == hourNow &&
                    minute <= minuteNow) {
                c.addDays(1);
            }

            //If this time doesn't 'exist' today (e.g., during a Daylight Saving
            //switchover), setting it throws and we set the hour and minute
            //separately from midnight instead.
            try {
                // Hour and minute are set on the day already chosen, so the result is never
                // earlier than now.
                c.setTime(hour, minute, 0, 0);
            } catch (IllegalInstantException ex1) {
                // Setting midnight, then the hour, then the minute lets each step resolve on its
                // own when the exact local time does not exist.
                c.setTime(0, 0, 0, 0);
                c.setHourOfDay(hour);
                c.setMinuteOfHour(minute);
            }

            // Runs after the time is set, so the weekday check uses the final day.
            final int daysOffset = daysOfWeek.daysUntilNext(c);
            //If we need to advance, go the rest of the time.
            if (daysOffset > 0) c.addDays(daysOffset);

            return new org.joda.time.DateTime(c);
        }


        /**
         * Calculate alarm time with a default starting reference of now.
         *
         * @param offsetFromEvent Number of milliseconds before(-) or after(+) event
         */

        public final AlarmTime calculateForEventOrDefault(
                String type,
                List<String> times,
                long offsetFromEvent,
                DaysOfWeek daysOfWeek,
                Geozone zone) {
            return
                    calculateForEvent(type, times, offsetFromEvent, daysOfWeek, zone, null);
        }


        public final DateTimeFormatter getFormatter() {
            return Alarm.getDateFormatter();
        }


        /**
         * Returns the event time in ms near millis. Every bad input ends in
         * IllegalArgumentException, which calculateForEvent catches.
         */
        public final long calculateEventMillis(String type, String parameters, Location l, long millis) {
            long newTime;

            switch (type) {
                case "mp":
                    //Moon phase
                    try {
                        // The phase parameter is in thousandths: "500" becomes 0.5. Any parse or
                        // calculation failure is rethrown as IllegalArgumentException.
                        newTime = Utility.roundToInterval(MoonPhase.phaseTime(Float.parseFloat(parameters) / 1000.0F, millis), 60L);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
                    }
                    break;
                case "mo":
                    //Apo- and perigee
                    MoonPhase.Apsis apsis = "perigee".equals(parameters) ? MoonPhase.Apsis.PERIGEE :
                            "apogee".equals(parameters) ? MoonPhase.Apsis.APOGEE :
                                    null;
                    // Only "perigee" and "apogee" are accepted.
                    if (apsis == null)
                        throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
                    newTime = Utility.roundToInterval(MoonPhase.findApsis(apsis, millis), 60L);

                    break;
                default:
                    // Moon phase and apsis are global; sun and moon crossings need coordinates.
                    if (l == null)
                        throw new IllegalArgumentException("Null location passed to Alarm.calculateForEvent:" + type);
                    //Everything else must depend on the coordinates
                    switch (type) {
                        case "sc":
                            // A null parameter becomes "", which falls to the default branch and
                            // throws.
                            switch (parameters == null ? "" : parameters) {
                                case "rise":
                                    newTime = new AstroCalc.RiseSetEvent(AstroCalc.SunCalc.class, -0.0145444099, millis, l, 2).getTime();
                                    break;
                                case "zenith":
                                    newTime = new AstroCalc.RiseSetEvent(AstroCalc.SunCalc.class, Math.PI / 2, millis, l, 0).getTime();
                                    break;
                                case "set":
                                    newTime = new AstroCalc.RiseSetEvent(AstroCalc.SunCalc.class, -0.0145444099, millis, l, 3).getTime();
                                    break;
                                case "nadir":
                                    newTime = new AstroCalc.RiseSetEvent(AstroCalc.SunCalc.class, (Math.PI / 2) * -1, millis, l, 0).getTime();
                                    break;
                                default:
                                    throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
                            }
                            break;
                        case "mc":
                            switch (parameters == null ? "" : parameters) {
                                case "rise":
                                    newTime = new AstroCalc.RiseSetEvent(AstroCalc.MoonCalc.class, -0.0145444099, millis, l, 2).getTime();
                                    break;
                                case "zenith":
                                    newTime = new AstroCalc.RiseSetEvent(AstroCalc.MoonCalc.class, Math.PI / 2, millis, l, 0).getTime();
                                    break;
                                case "set":
                                    newTime = new AstroCalc.RiseSetEvent(AstroCalc.MoonCalc.class, -0.0145444099, millis, l, 3).getTime();
                                    break;
                                case "nadir":
                                    newTime = new AstroCalc.RiseSetEvent(AstroCalc.MoonCalc.class, (Math.PI / 2) * -1, millis, l, 0).getTime();
                                    break;
                                default:
                                    throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
                    }
            }
            return newTime;
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }

        public static final class AlarmTime {
            private final String offsetSpec;
            private final DateTime time;

            public AlarmTime(String offsetSpec, DateTime time) {
                this.offsetSpec = offsetSpec;
                this.time = time;
            }

            public final DateTime getTime() {
                return time;
            }

            public final String getOffsetSpec() {
                return this.offsetSpec;
            }

            @Override
            public String toString() {
                return this.offsetSpec + " " + this.time;
            }
        }

    }


    public Alarm(Context context, int rowId) {
        load(context, rowId);

    }

    /**
     * Load a new alarm from the database
     */
    public final Alarm loadFromCursor(Context context, Cursor cursor) {
        // Reads by fixed column index, so the cursor must use the column order of
        // AlarmDatabase.Columns.PROJECTION.
        rowId = cursor.getInt(0);
        enabled = cursor.getInt(6) == 1;
        type = cursor.getString(1);
        alarmOffset = cursor.getLong(2);
        hour = cursor.getInt(3);
        minute = cursor.getInt(4);
        daysOfWeek = new DaysOfWeek(cursor.getInt(5));
        vibrate = cursor.getInt(7) == 1;
        label = cursor.getString(8);
        sound = cursor.getString(9);

        // A missing geozone_id is looked up as 0.
        geozone = GeozoneStore.Companion.get(context, Utility.getInt(cursor, "geozone_id", 0));

        alertType = cursor.getInt(11);
        eventParams = cursor.getString(12);
        if (eventParams == null) eventParams = "";

        LocalDate date = null;
        //Only an enabled alarm has an expected date
        if (enabled) {
            // Date falls back in three steps: stored expected_date, then the alarm_time column,
            // then a freshly calculated next time.
            String storedDate = cursor.getString(13);
            if (storedDate == null) storedDate = "";
            if (!storedDate.equals("")) {
                date = new LocalDate(DATE_FORMATTER.parseDateTime(storedDate));
            } else {
                //No stored date: use the alarm_time column, or calculate the next time
                try {
                    Number alarmTime = Utility.getLong(cursor, "alarm_time");
                    // A null geozone leaves the time zone as null for LocalDate.
                    date = new LocalDate(alarmTime.longValue(), geozone != null ? geozone.getTimeZone() : null);
                } catch (Throwable ex) {
                    // Any failure reading alarm_time, including a missing column, falls back to a
                    // calculation.
                    AlarmCreator.AlarmTime next = calculateDefault();
                    date = new LocalDate(next != null ? next.getTime() : null);
                }
            }
        }
        expectedDate = date;
        return this;

    }


    public final List<String> splitEventParams() {
        List<String> strings = kotlin.text.StringsKt.split(eventParams, new String[]{"|"}, false, 0);
        // An empty split result is returned as null, which calculateForEvent treats as having no
        // times.
        return strings.isEmpty() ? null : strings;
    }


    /**
     * @return Timestamp in milliseconds at when this Alarm will next activate,
     * or 0 if it could not be calculated
     */
    public final long nextTriggerMillis() {
        AlarmCreator.AlarmTime alarmTime = calculateDefault();
        // 0 means no trigger time could be calculated.
        return alarmTime == null || alarmTime.getTime() == null ? 0 : alarmTime.getTime().getMillis();
    }


    /**
     * @return Timestamp of when this alarm will next activate.
     */
    public final long computeTriggerTime() {
        long alarmTime;
        try {
            // Repeating alarms ignore expectedDate and use the next calculated time.
            if (daysOfWeek.isRepeating()) {
                //They've requested that this alarm only be enabled for (at least)
                //certain days of the week. So we want to return the timestamp at which
                //this alarm should next fire.
                alarmTime = nextTriggerMillis();
            } else if ("at".equals(type)) {
                // expectedDate, hour and minute must all be set here; a null among them raises
                // NullPointerException and the fallback below.
                alarmTime = new org.joda.time.DateTime(expectedDate.getYear(), expectedDate.getMonthOfYear(), expectedDate.getDayOfMonth(), hour, minute,
                        geozone == null || geozone.getTimeZone() == null ? DateTimeZone.getDefault() : geozone.getTimeZone())
                        .getMillis();
            } else {

                DateTimeZone tz = geozone != null ? geozone.getTimeZone() : null;
                MutableDateTime time = new MutableDateTime(tz);
                // Event alarms search forward from midnight of expectedDate in the geozone's zone.
                time.setDateTime(expectedDate.getYear(), expectedDate.getMonthOfYear(), expectedDate.getDayOfMonth(), 0, 0, 0, 0);
                // A null result from calculateForEvent also reaches the NullPointerException
                // fallback.
                alarmTime = CREATOR.calculateForEvent(type, splitEventParams(), alarmOffset, this.daysOfWeek, this.geozone, time).getTime().getMillis();
            }
        } catch (NullPointerException ex) {
            // Falls back to calculating from now.
            alarmTime = nextTriggerMillis();
        }
        return alarmTime;
    }

    public Alarm(Parcel in) {
        rowId = in.readInt();
        this.enabled = in.readInt() == 1;
        String type = in.readString();
        // A missing type falls back to a time alarm.
        this.type = type != null ? type : "at";
        this.alarmOffset = in.readLong();
        int geozoneId = in.readInt();
        // Geozone id 0 is written when there is no geozone.
        this.geozone = GeozoneStore.Companion.get(Utils.appContext, geozoneId);
        //-1 marks a missing hour or minute
        this.hour = in.readInt();
        // Reverses the -1 written by writeToParcel for a null hour or minute.
        hour = hour == -1 ? null : hour;
        this.minute = in.readInt();
        minute = minute == -1 ? null : minute;
        this.daysOfWeek = new DaysOfWeek(in.readInt());
        String date = in.readString();
        // A null string means there is no expected date; otherwise it uses DATE_FORMATTER's
        // yyyy-MM-dd form.
        this.expectedDate = date == null ? null :
                new org.joda.time.LocalDate(DATE_FORMATTER.parseDateTime(date));
        this.vibrate = in.readInt() == 1;
        this.label = in.readString();
        this.sound = in.readString();
        alertType = in.readInt();
        String params = in.readString();
        // A null eventParams is read back as "", matching the field's default.
        this.eventParams = params == null ? "" : params;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rowId);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(type);
        dest.writeLong(alarmOffset);
        // Must stay in step with the reads in Alarm(Parcel); the types and order are positional.
        dest.writeInt(geozone != null && geozone.getId() != null ? geozone.getId() : 0);
        dest.writeInt(hour != null ? hour : -1);
        dest.writeInt(minute != null ? minute : -1);
        dest.writeInt(daysOfWeek.toBits());
        dest.writeString(expectedDate != null ? DATE_FORMATTER.print(expectedDate) : null);
        dest.writeInt(vibrate ? 1 : 0);
        dest.writeString(label);
        dest.writeString(sound);
        dest.writeInt(alertType);
        dest.writeString(eventParams);
    }

    /**
     * Convenience method
     * @see AlarmCreator#calculateForTime(int, int, DaysOfWeek, Geozone)
     */
    public final AlarmCreator.AlarmTime calculate(long offset) {
        AlarmCreator.AlarmTime alarmTime;
        // A time alarm needs both hour and minute, otherwise the result is null. Its offsetSpec is
        // always null.
        if ("at".equals(type))
            alarmTime = hour == null || minute == null ? null :
                    new AlarmCreator.AlarmTime(null, CREATOR.calculateForTime(hour, minute, daysOfWeek, geozone));
        else
            alarmTime = CREATOR.calculateForEventOrDefault(type, splitEventParams(), offset, daysOfWeek, geozone);
        return alarmTime;

    }

    /**
     * Calculate alarm time using this alarm's own offset.
     */
    public final AlarmCreator.AlarmTime calculateDefault() {
        return calculate(alarmOffset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final static DateTimeFormatter getDateFormatter() {
        return DATE_FORMATTER;
    }

}
