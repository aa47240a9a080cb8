/*
 * Builds the texts shown for an alarm: an event name from a type code and one parameter, an offset
 * phrase around the names, and the list of chosen weekdays. formatEventDetails combines these for
 * the notification and elsewhere. It gives either the clock time, or the comma-joined event names
 * with the offset, and then the days. An unknown type or parameter falls back to the raw parameter
 * text.
 */
package dev.raltelio.alarm;

import android.content.res.Resources;

import com.alrovik.moon.pro.android.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import name.raltelio.common.Utility;

/**
 * Texts that describe an alarm's event, offset and days.
 */
public final class AlarmUtils {

    /**
     * Eight names, one per eighth of the cycle, starting at new moon; formatEventTitle picks one
     * by rounding.
     */
    private static final int[] PHASE_NAMES = {
            R.string.new_moon, R.string.waxing_crescent, R.string.first_quarter, R.string.waxing_gibbous,
            R.string.full_moon, R.string.waning_gibbous, R.string.last_quarter, R.string.waning_crescent};

    private AlarmUtils() {
    }

    /**
     * The event one parameter of a type names: "mc" with "rise" is moonrise, "mp" with "500" the
     * full moon (thousandths of the cycle), "mo" with "perigee" the perigee.
     */
    public static CharSequence formatEventTitle(Resources res, String type, String param) {
        // A null type becomes empty, which matches no case. With a null param that yields an empty
        // string.
        if (param == null) param = "";
        switch (type == null ? "" : type) {
            case "at":
                return res.getString(R.string.event_clock_time);
            case "sc":
                switch (param) {
                    case "rise": return res.getString(R.string.event_sunrise);
                    case "zenith": return res.getString(R.string.event_sun_zenith);
                    case "set": return res.getString(R.string.event_sunset);
                    case "nadir": return res.getString(R.string.event_sun_nadir);
                }
                // An unknown sc or mc parameter leaves the switch and is returned as it is.
                break;
            case "mc":
                switch (param) {
                    case "rise": return res.getString(R.string.moon_rise);
                    case "zenith": return res.getString(R.string.event_moon_zenith);
                    case "set": return res.getString(R.string.moon_set);
                    case "nadir": return res.getString(R.string.event_moon_nadir);
                }
                break;
            case "mp":
                try {
                    // For example, "500" gives 500/1000*8 = 4, the full moon, and "60" gives 0.48,
                    // which rounds to 0, the new moon. "950" gives 7.6, which rounds to 8, and % 8
                    // wraps it to 0, so it is also the new moon.
                    return res.getString(PHASE_NAMES[Math.round(Float.parseFloat(param) / 1000f * 8) % 8]);
                } catch (NumberFormatException e) {
                    // This break leaves the outer switch, so a non-numeric phase returns the param
                    // itself and does not fall into the mo case.
                    break;
                }
            case "mo":
                if ("perigee".equals(param)) return res.getString(R.string.perigee);
                if ("apogee".equals(param)) return res.getString(R.string.apogee);
                break;
        }
        return param;
    }

    /**
     * The event with its offset, e.g. "30 min before Moonrise"; the description alone when the
     * offset is 0.
     *
     * @param keepMinutes passed to Utility.formatDuration
     */
    public static CharSequence formatEventTime(Resources res, long offset, String description,
                                               Utility.AbbreviationType style, boolean keepMinutes) {
        // A negative offset reads as before the event and a positive one as after it, with the
        // duration shown unsigned. For example, minus 30 minutes becomes "30 min before".
        if (offset == 0) return description;
        return res.getString(offset < 0 ? R.string.event_before : R.string.event_after,
                Utility.formatDuration(Math.abs(offset), res, style, keepMinutes), description);
    }

    /**
     * What the alarm is set for: its time of day or its events with the offset, then its days.
     */
    public static CharSequence formatEventDetails(Resources res, Alarm alarm,
                                                  Utility.AbbreviationType style, boolean keepMinutes) {
        CharSequence text;
        if ("at".equals(alarm.type)) {
            // A clock alarm missing its hour or minute shows dashes. Otherwise hour 7 and minute 5
            // become 07:05.
            text = res.getString(R.string.event_at_time, alarm.hour == null || alarm.minute == null ? "--:--"
                    : String.format(Locale.getDefault(), "%02d:%02d", alarm.hour, alarm.minute));
        } else {
            List<String> names = new ArrayList<>();
            List<String> params = alarm.splitEventParams();
            // A null parameter list leaves no names, so the offset is put around an empty string.
            if (params != null) {
                for (String param : params) names.add(formatEventTitle(res, alarm.type, param).toString());
            }
            text = formatEventTime(res, alarm.alarmOffset, Utility.join(names, ", "), style, keepMinutes);
        }
        return res.getString(R.string.event_details, text, formatDays(res, alarm.daysOfWeek));
    }

    /**
     * "Every day", or the short names of the chosen days; "Once" when none is chosen.
     */
    public static String formatDays(Resources res, DaysOfWeek days) {
        // 0x7f is all seven bits, Monday to Sunday.
        if (days.toBits() == 0x7f) return res.getString(R.string.every_day);
        if (!days.isRepeating()) return res.getString(R.string.once);
        String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        List<String> names = new ArrayList<>();
        Set<Integer> chosen = days.getDays();
        // Joda's 1 = Monday ... 7 = Sunday; Calendar's 1 = Sunday ... 7 = Saturday
        for (int day : chosen) names.add(weekdays[day % 7 + 1]);
        return Utility.join(names, ", ");
    }
}
