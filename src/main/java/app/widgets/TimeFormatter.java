/*
 * Formats times of day for Calendar values through String.format and for Joda values through Joda
 * patterns, honouring the system 24-hour setting. The constructor reads two preferences into
 * static fields, so every new instance overwrites the values all instances see. For example,
 * 13:05:09 with flag 1 in 12-hour mode gives "1:05:09", a no-break space and the marker. In
 * 24-hour mode with flag 4, 09:05 gives "9:05" instead of "09:05".
 */
package app.widgets;

import android.content.Context;
import android.text.format.DateFormat;

import app.res.R;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;

import util.Preferences;

/**
 * Format flags: 1 adds seconds, 2 omits the AM/PM marker,
 * 4 drops the hour's leading zero in 24-hour mode.
 */
public class TimeFormatter {
    protected static boolean useLocalizedAmPm;
    public static boolean useLocalizedTimes;
    public final boolean is24Hour;
    public TimeFormatter(Context context) {
        Preferences prefs = new Preferences(context);
        useLocalizedAmPm = prefs.getBoolean("l8n_ampm", R.bool.l8n_ampm);
        useLocalizedTimes = prefs.getBoolean("l8n_times", R.bool.l8n_times);
        // Read once per instance, so a later change to the system setting needs a new formatter.
        is24Hour = DateFormat.is24HourFormat(context);
    }

    public static boolean is24HourFormat(Context context) {
        // Builds a whole formatter, which also rewrites both static preference fields.
        return new TimeFormatter(context).is24Hour;
    }

    public String amPmMarker(Calendar cal) {
        return String.format("%Tp", cal);
    }

    public String amPmMarker(BaseDateTime bdt) {
        return DateTimeFormat.forPattern("a").print(bdt);
    }

    public String formatTime(Calendar cal, int flags) {
        String timeFormat;
        if (is24Hour) {
            if ((flags & 4) > 0) {
                // %tk is the hour from 0 to 23 without padding, %tH the same hour padded to two
                // digits, and %tl the hour from 1 to 12.
                timeFormat = "%1$tk:%2$tM";
            } else {
                timeFormat = "%1$tH:%2$tM";
            }
        } else {
            timeFormat =  "%1$tl:%2$tM";
        }

        if ((flags & 1) > 0) {
            timeFormat += ":%3$tS";
        }
        String retval = String.format(timeFormat, cal, cal, cal); // Need 3 arguments even if not using cal
        if (((flags & 2) == 0) && !is24Hour) {
            retval += "\u00a0" + amPmMarker(cal);
        }
        return retval;
    }

    public String formatTime(BaseDateTime bdt) {
        return formatTimeWithFlags(bdt, 0);
    }

    public String formatTimeWithFlags(BaseDateTime bdt, int flags) {
        String timeFormat;
        if (is24Hour) {
            if ((flags & 4) > 0) {
                timeFormat = "H:mm";
            } else {
                timeFormat = "HH:mm";
            }
        } else {
            timeFormat = "h:mm";
        }
        if ((flags & 1) > 0) {
            timeFormat += ":ss";
        }
        String retval;
        // When localized times are off, the pattern is printed with Locale.US, whatever the
        // default locale.
        if (useLocalizedTimes) {
            retval = DateTimeFormat.forPattern(timeFormat).print(bdt);
        } else {
            retval = DateTimeFormat.forPattern(timeFormat).withLocale(Locale.US).print(bdt);
        }
        // The marker is added only in 12-hour mode and only without flag 2, joined by a no-break
        // space so it stays on the same line as the time.
        if (((flags & 2) == 0) && !is24Hour) {
            retval += "\u00a0" + amPmMarker(bdt);
        }
        return retval;
    }
}
