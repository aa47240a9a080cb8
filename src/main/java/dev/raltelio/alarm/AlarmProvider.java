/*
 * Serves the alarm table through a content URI, matching the collection path and a single-row path
 * that ends in a numeric id. A collection query passes the caller's selection and sort order on,
 * while single-row operations ignore them and select by the id taken from the URI. Every write
 * notifies CONTENT_URI and every cursor watches it, so open lists requery after any change.
 * Inserts go only to the collection, and updates and deletes only to one row; any other path
 * throws IllegalArgumentException.
 */
package dev.raltelio.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * The alarms: CONTENT_URI for all of them, CONTENT_URI/<row id> for one.
 */
public final class AlarmProvider extends ContentProvider {

    static final String AUTHORITY = "com.alrovik.moon.pro.android.alarms";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarm");

    private static final int ALARMS = 1;
    private static final int ALARM_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "alarm", ALARMS);
        // '#' matches a segment of digits only, so alarm/abc gets NO_MATCH and every method throws
        // for it.
        MATCHER.addURI(AUTHORITY, "alarm/#", ALARM_ID);
    }

    private AlarmDatabase database;

    @Override
    public boolean onCreate() {
        // The database file is not opened here but on the first query or write. Returning true
        // tells the system the provider loaded.
        database = new AlarmDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case ALARMS:
                cursor = database.getReadableDatabase().query(AlarmDatabase.TABLE, projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case ALARM_ID:
                // The caller's selection, arguments and sort order are dropped here. For example,
                // alarm/7 returns row 7 or an empty cursor.
                cursor = database.getReadableDatabase().query(AlarmDatabase.TABLE, projection,
                        AlarmDatabase.Columns._ID + "=?", new String[]{uri.getLastPathSegment()}, null, null, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // the list of alarms follows every change
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ALARMS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".alarm";
            case ALARM_ID:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".alarm";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != ALARMS) throw new IllegalArgumentException("Cannot insert into " + uri);
        long rowId = database.getWritableDatabase().insert(AlarmDatabase.TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be written. Then no change is
        // announced and the caller gets null.
        if (rowId < 0) return null;
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != ALARM_ID) throw new IllegalArgumentException("Cannot update " + uri);
        int count = database.getWritableDatabase().update(AlarmDatabase.TABLE, values,
                AlarmDatabase.Columns._ID + "=?", new String[]{uri.getLastPathSegment()});
        // Notifies even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != ALARM_ID) throw new IllegalArgumentException("Cannot delete " + uri);
        int count = database.getWritableDatabase().delete(AlarmDatabase.TABLE,
                AlarmDatabase.Columns._ID + "=?", new String[]{uri.getLastPathSegment()});
        // As in update, observers are told of a change even when nothing was deleted.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }
}
