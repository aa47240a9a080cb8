/*
 * Creates and opens the SQLite file behind AlarmProvider, holding one table of alarms.
 * Columns.PROJECTION lists its columns in the fixed order that readers use by index, so adding a
 * column means appending it there. The schema is version 1, and onUpgrade leaves an existing table
 * as it is.
 */
package dev.raltelio.alarm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * The SQLite store behind AlarmProvider: one table of alarms.
 */
public final class AlarmDatabase extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "alarms.db";
    static final String TABLE = "alarms";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices that already have the file,
     * and onUpgrade changes nothing.
     */
    private static final int VERSION = 1;

    public static final class Columns implements BaseColumns {
        private Columns() {
        }

        /**
         * In the order Alarm.loadFromCursor reads the columns by index.
         */
        public static final String[] PROJECTION = {
                _ID,            // 0
                "type",         // 1
                "alarm_offset", // 2
                "hour",         // 3
                "minute",       // 4
                "days_of_week", // 5
                "enabled",      // 6
                "vibrate",      // 7
                "label",        // 8
                "sound",        // 9
                "geozone_id",   // 10
                "alert_type",   // 11
                "event_parms",  // 12
                "expected_date" // 13
        };
    }

    /**
     * AlarmProvider creates it. The file is only created or opened on the first
     * getReadableDatabase or getWritableDatabase call, which then runs onCreate once.
     */
    AlarmDatabase(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns with a NOT NULL default may be left out of an insert. A row without them gets
        // type 'at', offset 0, days_of_week 0 (no day chosen, per DaysOfWeek), enabled and vibrate
        // 1, alert_type 1, and empty event_parms and expected_date. hour, minute, label, sound and
        // geozone_id stay null when omitted.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type TEXT NOT NULL DEFAULT 'at', "
                + "alarm_offset INTEGER NOT NULL DEFAULT 0, "
                + "hour INTEGER, "
                + "minute INTEGER, "
                + "days_of_week INTEGER NOT NULL DEFAULT 0, "
                + "enabled INTEGER NOT NULL DEFAULT 1, "
                + "vibrate INTEGER NOT NULL DEFAULT 1, "
                + "label TEXT, "
                + "sound TEXT, "
                + "geozone_id INTEGER, "
                + "alert_type INTEGER NOT NULL DEFAULT 1, "
                + "event_parms TEXT NOT NULL DEFAULT '', "
                + "expected_date TEXT NOT NULL DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
