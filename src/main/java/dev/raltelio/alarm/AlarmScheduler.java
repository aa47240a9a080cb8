/*
 * Keeps AlarmManager in step with the stored alarms. Each row gets one broadcast PendingIntent to
 * AlarmReceiver, with the row id as request code and extra, so setting it again replaces the
 * earlier one and cancelling needs only the id. scheduleNext sets one alarm, or every enabled one;
 * refresh also cancels the disabled ones; load reads a single row through AlarmProvider. Every
 * schedule passes through set, where a time of 0 or less cancels the alarm.
 */
package dev.raltelio.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import dev.raltelio.Utils;

import dev.raltelio.geo.Geozone;

/**
 * Sets the AlarmManager alarm of each stored alarm; AlarmReceiver gets it.
 */
public final class AlarmScheduler {

    static final String EXTRA_ALARM_ID = "alarm_id";

    private AlarmScheduler() {
    }

    /**
     * Schedules one alarm at the given time (-1L: its own trigger time), or with alarmId -1 every
     * enabled alarm at its own trigger time.
     */
    public static void scheduleNext(Context context, int alarmId, long time) {
        if (alarmId == -1) {
            // Only enabled rows are read. Unlike refresh, this leaves any alarm set earlier for a
            // disabled row untouched.
            Cursor cursor = context.getContentResolver().query(AlarmProvider.CONTENT_URI,
                    AlarmDatabase.Columns.PROJECTION, "enabled=?", new String[]{"1"}, null);
            if (cursor == null) return;
            try {
                while (cursor.moveToNext()) {
                    Alarm alarm = new Alarm((Geozone) null).loadFromCursor(context, cursor);
                    set(context, alarm.rowId, alarm.computeTriggerTime());
                }
            } finally {
                cursor.close();
            }
        } else if (time == -1L) {
            Alarm alarm = load(context, alarmId);
            // A row that no longer exists is skipped, so an alarm already set for that id stays in
            // place.
            if (alarm != null) set(context, alarmId, alarm.computeTriggerTime());
        } else {
            set(context, alarmId, time);
        }
    }

    /**
     * Schedules every enabled alarm again and cancels the others.
     */
    public static void refresh(Context context) {
        Cursor cursor = context.getContentResolver().query(AlarmProvider.CONTENT_URI,
                AlarmDatabase.Columns.PROJECTION, null, null, null);
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                Alarm alarm = new Alarm((Geozone) null).loadFromCursor(context, cursor);
                if (alarm.enabled) set(context, alarm.rowId, alarm.computeTriggerTime());
                else cancel(context, alarm.rowId);
            }
        } finally {
            cursor.close();
        }
    }

    public static void cancel(Context context, int rowId) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation(context, rowId));
    }

    /**
     * The stored alarm, or null when there is no such row.
     */
    static Alarm load(Context context, int rowId) {
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, rowId),
                AlarmDatabase.Columns.PROJECTION, null, null, null);
        if (cursor == null) return null;
        try {
            // The id path matches at most one row, so only the first is read.
            return cursor.moveToFirst() ? new Alarm((Geozone) null).loadFromCursor(context, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A time of 0 (none could be calculated) cancels the alarm.
     */
    private static void set(Context context, int rowId, long time) {
        if (Utils.settings.logEnabled) Log.d("AlarmScheduler", "alarm " + rowId + " at " + time);
        // AlarmReceiver passes 0 when no next event was found, so this branch is how a finished or
        // eventless alarm is taken off AlarmManager.
        if (time <= 0) {
            cancel(context, rowId);
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = operation(context, rowId);
        // From Android 12 on without the exact-alarm permission, setExact would throw
        // SecurityException. So an inexact alarm is set instead, which may fire late but still
        // fires during idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6 on, plain setExact is held back in Doze; the AllowWhileIdle variant
            // still fires.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, time, operation);
        }
    }

    private static PendingIntent operation(Context context, int rowId) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra(EXTRA_ALARM_ID, rowId);
        // PendingIntents that differ only in extras count as the same, so rowId as request code
        // keeps them apart: rows 3 and 4 get codes 3 and 4, and cancelling 3 leaves 4 set.
        // FLAG_UPDATE_CURRENT rewrites the extra on an existing one, and FLAG_IMMUTABLE exists
        // from Android 6.
        return PendingIntent.getBroadcast(context, rowId, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }
}
