/*
 * Runs SELECT queries on the moon_placemark table through Room and maps each result row to a
 * Placemark built from seventeen columns. Each query method acquires a pooled RoomSQLiteQuery
 * sized to its placeholder count, binds values in placeholder order, and, except search, looks up
 * every column by name before reading rows, so a missing column fails before any object is built.
 * The single-row lookups return null when nothing matches, and the array lookups return a
 * zero-length array. The two bounds queries share one shape: a latitude/longitude window under a
 * zoom cap, united with rows whose code is OC or ME wherever they lie. The only state is the
 * RoomDatabase handed to the constructor, and results are not cached.
 */
package placemark;

import android.database.Cursor;

import app.dravaza.map.Placemark;

import java.util.Collections;
import java.util.List;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

/**
 * Each query here follows one order: bind the arguments, check no suspending transaction is open, run the query, read the
 * rows, then close the cursor and release the statement in finally. That cleanup also runs when
 * reading throws. search differs: it returns its cursor open and unread.
 */
public final class PlacemarkDaoImpl implements PlacemarkDao {
    /**
     * Every query runs against this database; it is set once in the constructor and never
     * replaced.
     */
    private final RoomDatabase database;

    /**
     * There is no null check here, so a null database only fails when the first query method is
     * called.
     */
    public PlacemarkDaoImpl(RoomDatabase database) {
        this.database = database;
    }

    // No type converters are needed by this DAO.
    public static List getTypeConverters() {
        // Collections.emptyList returns a shared immutable list, so callers cannot add converters
        // to the returned value.
        return Collections.emptyList();
    }

    @Override
    public Placemark findByName(String placeName) {
        // The same text is bound to both placeholders, so a row matches when either its name or
        // its clean_name equals it exactly. The SQL has no ORDER BY and no LIMIT, so if several
        // rows match, the one used is whichever SQLite returns first.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from moon_placemark  where (name = ? or clean_name = ?)", 2);
        statement.bindString(1, placeName);
        statement.bindString(2, placeName);

        // This check runs before the cursor is opened, so if it throws there is no cursor or
        // result to clean up yet.
        database.assertNotSuspendingTransaction();
        // Stays null when no row matches, and that null is what the caller receives.
        Placemark placemark = null;
        Cursor cursor = androidx.room.util.DBUtil.query(this.database, statement, false, null);
        try {
            // Indexes are resolved by column name once, before any row is read. If a column is
            // missing, getColumnIndexOrThrow throws IllegalArgumentException, and the finally
            // block still closes the cursor and releases the statement.
            int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int nameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int cleanNameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "clean_name");
            int approvalDtIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "approval_dt");
            int originIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "origin");
            int textTransformIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "text_transform");
            int zoomIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "zoom");
            int diameterIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "diameter");
            int centerLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "center_lon");
            int centerLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "center_lat");
            int codeIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "code");
            int minLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "min_lon");
            int maxLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "max_lon");
            int minLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "min_lat");
            int maxLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "max_lat");
            int linkIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "link");
            // patronymic_lon is the only column read as nullable: a SQL NULL becomes a null Float
            // instead of whatever number getFloat would produce.
            int patronymicLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "patronymic_lon");
            // Only the first row is mapped; any further matching rows are ignored.
            if (cursor.moveToFirst()) {
                // Arguments follow the Placemark constructor's positional order. Swapping two
                // neighbours of the same type, such as min_lon and max_lon, would still compile
                // but would store the values in the wrong fields.
                placemark = new Placemark(
                        cursor.getInt(idIndex),
                        cursor.getString(nameIndex),
                        cursor.getString(cleanNameIndex),
                        cursor.getString(approvalDtIndex),
                        cursor.getString(originIndex),
                        cursor.getInt(textTransformIndex),
                        cursor.getFloat(zoomIndex),
                        cursor.getFloat(diameterIndex),
                        cursor.getFloat(centerLonIndex),
                        cursor.getFloat(centerLatIndex),
                        cursor.getString(codeIndex),
                        cursor.getFloat(minLonIndex),
                        cursor.getFloat(maxLonIndex),
                        cursor.getFloat(minLatIndex),
                        cursor.getFloat(maxLatIndex),
                        cursor.getString(linkIndex),
                        cursor.isNull(patronymicLonIndex) ? null : Float.valueOf(cursor.getFloat(patronymicLonIndex))
                );
            }
            return placemark;
        } finally {
            // The cursor is closed before the statement is released. After release, Room's pool
            // may hand the statement to another query, so it must not be used again.
            cursor.close();
            statement.release();
        }
    }

    @Override
    public Cursor search(String pattern) {
        // Both placeholders get the same pattern under LIKE, so any wildcards must already be in
        // it: for "ab%", rows whose name or clean_name starts with "ab" match, with ASCII case
        // ignored as SQLite LIKE does. single_line is name with each newline replaced by a space.
        // Rows with the smallest zoom come first, and within one zoom the larger diameters come
        // first.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select _id, name, replace(name, '\n', ' ') single_line  from moon_placemark  where (name like ? or clean_name like ?)  order by zoom asc, diameter desc", 2);
        statement.bindString(1, pattern);
        statement.bindString(2, pattern);

        // The cursor goes back to the caller unread, positioned before its first row. The caller
        // owns it and must close it, because this method never does.
        return this.database.query(statement);
    }

    @Override
    public Placemark[] findNearby(double latitude, double longitude, float zoom) {
        Placemark[] placemarks;
        // distance is the squared latitude difference plus the squared longitude difference in
        // degrees, with no square root. That still ranks rows the same as true planar distance.
        // Nearest rows come first, and ties go to the smaller diameter. The zoom filter keeps rows
        // whose zoom is at most the given zoom and that are either within 4 below it or smaller
        // than diameter 10. For example, at zoom 6 a row of zoom 3 passes only if its diameter is
        // under 10.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select *,    ((? - center_lat) * (? - center_lat) +    (? - center_lon) * (? - center_lon)) as distance  from moon_placemark  where (zoom <= ?)    and ((zoom >= ? - 4) or (diameter < 10))    and center_lat between (? - 2 * (8 - ?)) and (? + 2 * (8 - ?))    and center_lon between (? - 2 * (8 - ?)) and (? + 2 * (8 - ?))  order by distance asc, diameter asc", 14);
        // Placeholders are bound in the order they appear in the SQL. Positions 1–2 take latitude
        // and 3–4 take longitude for distance, 5–6 take zoom for the zoom filter, and 7–14
        // alternate latitude/zoom and longitude/zoom for the box. Any edit to the SQL means
        // renumbering these calls.
        statement.bindDouble(1, latitude);
        statement.bindDouble(2, latitude);
        statement.bindDouble(3, longitude);
        statement.bindDouble(4, longitude);
        // The float zoom is widened to double once and reused for six placeholders.
        double zoomArg = zoom;
        statement.bindDouble(5, zoomArg);
        statement.bindDouble(6, zoomArg);
        // The box has a half-width of 2 * (8 - zoom) degrees on both axes. At zoom 5 that is 6, so
        // latitude 10 accepts center_lat from 4 to 16. At zoom 8 only rows exactly at the point
        // remain. Above 8 the lower bound exceeds the upper, so BETWEEN matches nothing.
        statement.bindDouble(7, latitude);
        statement.bindDouble(8, zoomArg);
        statement.bindDouble(9, latitude);
        statement.bindDouble(10, zoomArg);
        statement.bindDouble(11, longitude);
        statement.bindDouble(12, zoomArg);
        statement.bindDouble(13, longitude);
        statement.bindDouble(14, zoomArg);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(this.database, statement, false, null);
        try {
            int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int nameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int cleanNameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "clean_name");
            int approvalDtIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "approval_dt");
            int originIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "origin");
            int textTransformIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "text_transform");
            int zoomIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "zoom");
            int diameterIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "diameter");
            int centerLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "center_lon");
            int centerLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "center_lat");
            int codeIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "code");
            int minLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "min_lon");
            int maxLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "max_lon");
            int minLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "min_lat");
            int maxLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "max_lat");
            int linkIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "link");
            int patronymicLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "patronymic_lon");
            // The array is sized from getCount before iterating, so row number i lands at index i.
            // An empty result gives a zero-length array, not null.
            placemarks = new Placemark[cursor.getCount()];
            int i = 0;
            // moveToNext starts from the position before the first row, so every row is visited
            // once, in the query's distance order.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(idIndex);
                String name = cursor.getString(nameIndex);
                String cleanName = cursor.getString(cleanNameIndex);
                String approvalDt = cursor.getString(approvalDtIndex);
                String origin = cursor.getString(originIndex);
                int textTransform = cursor.getInt(textTransformIndex);
                float zoomVal = cursor.getFloat(zoomIndex);
                float diameter = cursor.getFloat(diameterIndex);
                float centerLon = cursor.getFloat(centerLonIndex);
                float centerLat = cursor.getFloat(centerLatIndex);
                String code = cursor.getString(codeIndex);
                float minLon = cursor.getFloat(minLonIndex);
                float maxLon = cursor.getFloat(maxLonIndex);
                float minLat = cursor.getFloat(minLatIndex);
                float maxLat = cursor.getFloat(maxLatIndex);
                String link = cursor.getString(linkIndex);
                Float patronymicLon = cursor.isNull(patronymicLonIndex) ? null : Float.valueOf(cursor.getFloat(patronymicLonIndex));
                // The argument order must match the Placemark constructor, as in findByName; a
                // swap between two float positions would compile without error.
                placemarks[i] = new Placemark(id, name, cleanName, approvalDt, origin, textTransform, zoomVal, diameter, centerLon, centerLat, code, minLon, maxLon, minLat, maxLat, link, patronymicLon);
                i++;
            }
            return placemarks;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public Placemark[] findInBoundsWrapped(float zoom, float south, float north, float west, float east) {
        // Unlike findInBounds, the longitude test uses strict comparisons joined by or. With west
        // 170 and east -170, it keeps 175 and -175 but not 0, and it also drops rows exactly at
        // 170 or -170. The part after UNION ignores the window and adds every OC or ME row under
        // the zoom cap. UNION removes duplicate rows, so such a row inside the window appears
        // once. There is no ORDER BY, so row order is left to SQLite.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM moon_placemark where (zoom <= ?)   and (center_lat between ? and ?)   and (center_lon > ? or center_lon < ?) union SELECT * FROM moon_placemark    where (zoom <= ?)       and (code in ('OC', 'ME'))", 6);

        // Bindings are 1 zoom cap, 2–3 south and north, 4–5 west and east, and 6 the zoom cap
        // again for the second SELECT. The float bounds widen to double implicitly.
        double zoomArg = zoom;
        statement.bindDouble(1, zoomArg);
        statement.bindDouble(2, south);
        statement.bindDouble(3, north);
        statement.bindDouble(4, west);
        statement.bindDouble(5, east);
        statement.bindDouble(6, zoomArg);

        this.database.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(this.database, statement, false, null);
        try {
            int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int nameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int cleanNameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "clean_name");
            int approvalDtIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "approval_dt");
            int originIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "origin");
            int textTransformIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "text_transform");
            int zoomIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "zoom");
            int diameterIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "diameter");
            int centerLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "center_lon");
            int centerLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "center_lat");
            int codeIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "code");
            int minLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "min_lon");
            int maxLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "max_lon");
            int minLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "min_lat");
            int maxLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "max_lat");
            int linkIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "link");
            int patronymicLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "patronymic_lon");

            // count fixes the array length, and the loop below fills exactly that many slots
            // starting at index 0.
            int count = cursor.getCount();
            Placemark[] placemarks = new Placemark[count];

            int i = 0;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(idIndex);
                String name = cursor.getString(nameIndex);
                String cleanName = cursor.getString(cleanNameIndex);
                String approvalDt = cursor.getString(approvalDtIndex);
                String origin = cursor.getString(originIndex);
                int textTransform = cursor.getInt(textTransformIndex);
                float zoomValue = cursor.getFloat(zoomIndex);
                float diameter = cursor.getFloat(diameterIndex);
                float centerLon = cursor.getFloat(centerLonIndex);
                float centerLat = cursor.getFloat(centerLatIndex);
                String code = cursor.getString(codeIndex);
                float minLon = cursor.getFloat(minLonIndex);
                float maxLon = cursor.getFloat(maxLonIndex);
                float minLat = cursor.getFloat(minLatIndex);
                float maxLat = cursor.getFloat(maxLatIndex);
                String link = cursor.getString(linkIndex);
                Float patronymicLon = cursor.isNull(patronymicLonIndex) ? null : Float.valueOf(cursor.getFloat(patronymicLonIndex));

                Placemark placemark = new Placemark(
                        id, name, cleanName, approvalDt, origin, textTransform,
                        zoomValue, diameter, centerLon, centerLat, code,
                        minLon, maxLon, minLat, maxLat, link, patronymicLon
                );

                // Each row fills the next slot, so the array keeps the cursor's row order.
                placemarks[i] = placemark;
                i++;
            }

            return placemarks;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public Placemark findById(int placemarkId) {
        // limit 1 stops the query after the first match. The int id is widened and bound as a
        // long.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM moon_placemark  where (_id = ?) limit 1", 1);
        statement.bindLong(1, placemarkId);
        this.database.assertNotSuspendingTransaction();
        Placemark placemark = null;
        Cursor cursor = androidx.room.util.DBUtil.query(this.database, statement, false, null);
        try {
            int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int nameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int cleanNameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "clean_name");
            int approvalDtIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "approval_dt");
            int originIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "origin");
            int textTransformIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "text_transform");
            int zoomIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "zoom");
            int diameterIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "diameter");
            int centerLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "center_lon");
            int centerLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "center_lat");
            int codeIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "code");
            int minLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "min_lon");
            int maxLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "max_lon");
            int minLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "min_lat");
            int maxLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "max_lat");
            int linkIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "link");
            int patronymicLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "patronymic_lon");
            // moveToFirst returns false on an empty result, which leaves placemark null for the
            // caller.
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(idIndex);
                String name = cursor.getString(nameIndex);
                String cleanName = cursor.getString(cleanNameIndex);
                String approvalDt = cursor.getString(approvalDtIndex);
                String origin = cursor.getString(originIndex);
                int textTransform = cursor.getInt(textTransformIndex);
                float zoomValue = cursor.getFloat(zoomIndex);
                float diameter = cursor.getFloat(diameterIndex);
                float centerLon = cursor.getFloat(centerLonIndex);
                float centerLat = cursor.getFloat(centerLatIndex);
                String code = cursor.getString(codeIndex);
                float minLon = cursor.getFloat(minLonIndex);
                float maxLon = cursor.getFloat(maxLonIndex);
                float minLat = cursor.getFloat(minLatIndex);
                float maxLat = cursor.getFloat(maxLatIndex);
                String link = cursor.getString(linkIndex);
                Float patronymicLon = cursor.isNull(patronymicLonIndex) ? null : Float.valueOf(cursor.getFloat(patronymicLonIndex));
                placemark = new Placemark(id, name, cleanName, approvalDt, origin, textTransform, zoomValue, diameter, centerLon, centerLat, code, minLon, maxLon, minLat, maxLat, link, patronymicLon);
            }
            return placemark;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public Placemark[] findInBounds(float zoom, float south, float north, float west, float east) {
        // BETWEEN is inclusive on both ends, so with west -10 and east 20, center_lon from -10
        // through 20 passes. When west exceeds east, as for a window crossing 180 degrees, this
        // test matches nothing; the wrapped query covers that case. As in findInBoundsWrapped, OC
        // and ME rows under the zoom cap are added regardless of position, and UNION removes
        // duplicates.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM moon_placemark where (zoom <= ?)   and (center_lat between ? and ?)   and (center_lon between ? and ?) union SELECT * FROM moon_placemark    where (zoom <= ?)     and (code in ('OC', 'ME'))", 6);
        // The binding order is the same as in findInBoundsWrapped: zoom, south, north, west, east,
        // and zoom again for the second SELECT.
        double zoomArg = zoom;
        statement.bindDouble(1, zoomArg);
        statement.bindDouble(2, south);
        statement.bindDouble(3, north);
        statement.bindDouble(4, west);
        statement.bindDouble(5, east);
        statement.bindDouble(6, zoomArg);

        this.database.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(this.database, statement, false, null);
        try {
            int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int nameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int cleanNameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "clean_name");
            int approvalDtIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "approval_dt");
            int originIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "origin");
            int textTransformIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "text_transform");
            int zoomIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "zoom");
            int diameterIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "diameter");
            int centerLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "center_lon");
            int centerLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "center_lat");
            int codeIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "code");
            int minLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "min_lon");
            int maxLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "max_lon");
            int minLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "min_lat");
            int maxLatIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "max_lat");
            int linkIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "link");
            int patronymicLonIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "patronymic_lon");

            // If no row is in the window and no OC or ME row is under the cap, this becomes a
            // zero-length array.
            Placemark[] result = new Placemark[cursor.getCount()];

            int index = 0;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(idIndex);
                String name = cursor.getString(nameIndex);
                String cleanName = cursor.getString(cleanNameIndex);
                String approvalDt = cursor.getString(approvalDtIndex);
                String origin = cursor.getString(originIndex);
                int textTransform = cursor.getInt(textTransformIndex);
                float zoomValue = cursor.getFloat(zoomIndex);
                float diameter = cursor.getFloat(diameterIndex);
                float centerLon = cursor.getFloat(centerLonIndex);
                float centerLat = cursor.getFloat(centerLatIndex);
                String code = cursor.getString(codeIndex);
                float minLon = cursor.getFloat(minLonIndex);
                float maxLon = cursor.getFloat(maxLonIndex);
                float minLat = cursor.getFloat(minLatIndex);
                float maxLat = cursor.getFloat(maxLatIndex);
                String link = cursor.getString(linkIndex);
                Float patronymicLon = cursor.isNull(patronymicLonIndex) ? null : Float.valueOf(cursor.getFloat(patronymicLonIndex));

                result[index] = new Placemark(id, name, cleanName, approvalDt, origin, textTransform, zoomValue,
                        diameter, centerLon, centerLat, code, minLon, maxLon, minLat, maxLat, link, patronymicLon);
                index++;
            }
            return result;
        } finally {
            // This cleanup runs both after a normal return and when mapping a row throws. The
            // statement goes back to Room's pool only after the cursor is closed.
            cursor.close();
            statement.release();
        }
    }
}
