/*
 * Builds the Room database over one table, moon_placemark, at schema version 1. The open helper
 * creates the table and identity row for a new database, and RoomOpenHelper checks an existing
 * database's identity hash before onValidateSchema compares the live columns with the expected
 * ones. onOpen records the connection and starts the invalidation tracker. The DAO is created on
 * first request and shared.
 */
package app.dravaza.map;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import placemark.PlacemarkDao;
import placemark.PlacemarkDaoImpl;

/**
 * Room implementation (written by hand, as Room's processor would) of the read-only places
 * database: one table, moon_placemark, and one lazily created DAO. The identity hash and version
 * are those tools/make_places_db.py writes into the shipped asset.
 */
public final class StaticDatabase_Impl extends StaticDatabase {
    /**
     * Must agree column by column with onValidateSchema, in type, nullability and primary key; any
     * difference makes validation fail when the database opens.
     */
    private static final String CREATE_PLACEMARK = "CREATE TABLE IF NOT EXISTS `moon_placemark` (`_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `clean_name` TEXT NOT NULL, `approval_dt` TEXT, `origin` TEXT NOT NULL, `text_transform` INTEGER NOT NULL, `zoom` REAL NOT NULL, `diameter` REAL NOT NULL, `center_lon` REAL NOT NULL, `center_lat` REAL NOT NULL, `code` TEXT NOT NULL, `min_lon` REAL NOT NULL, `max_lon` REAL NOT NULL, `min_lat` REAL NOT NULL, `max_lat` REAL NOT NULL, `link` TEXT, `patronymic_lon` REAL, PRIMARY KEY(`_id`))";
    /**
     * Stored in room_master_table when tables are created; on open RoomOpenHelper compares it with
     * the stored row and throws on a mismatch.
     */
    private static final String IDENTITY_HASH = "5cf3d8e5e5a52bc575f34b00905424ad";

    /**
     * volatile so the unlocked read in getPlacemarkDao sees a fully built DAO.
     */
    private volatile PlacemarkDao _placemarkDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 is the schema version the delegate describes.
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL(CREATE_PLACEMARK);
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 is the fixed key of Room's identity row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used when Room rebuilds the database destructively; only the data table is
                // dropped.
                db.execSQL("DROP TABLE IF EXISTS `moon_placemark`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Later queries go through this connection, and the tracker needs it set up before
                // it can report changes.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // One entry per column, seventeen in all.
                HashMap<String, TableInfo.Column> columns = new HashMap<>(17);
                // Only _id has primary key position 1; the others use 0. approval_dt, link and
                // patronymic_lon are the only nullable columns, matching Placemark's nullable
                // fields.
                columns.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("clean_name", new TableInfo.Column("clean_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("approval_dt", new TableInfo.Column("approval_dt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("origin", new TableInfo.Column("origin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("text_transform", new TableInfo.Column("text_transform", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("zoom", new TableInfo.Column("zoom", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("diameter", new TableInfo.Column("diameter", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("center_lon", new TableInfo.Column("center_lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("center_lat", new TableInfo.Column("center_lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("code", new TableInfo.Column("code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("min_lon", new TableInfo.Column("min_lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("max_lon", new TableInfo.Column("max_lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("min_lat", new TableInfo.Column("min_lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("max_lat", new TableInfo.Column("max_lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("link", new TableInfo.Column("link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("patronymic_lon", new TableInfo.Column("patronymic_lon", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // No foreign keys or indices are expected on the table.
                TableInfo expected = new TableInfo("moon_placemark", columns, new HashSet<>(0), new HashSet<>(0));
                TableInfo existing = TableInfo.read(db, "moon_placemark");
                if (!expected.equals(existing)) {
                    // The message shows both schemas; RoomOpenHelper fails the open with it.
                    return new RoomOpenHelper.ValidationResult(false, "moon_placemark(app.dravaza.map.Placemark).\n Expected:\n" + expected + "\n Found:\n" + existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH);
        // The file name comes from the builder's configuration, so this opens whichever file the
        // builder named.
        SupportSQLiteOpenHelper.Configuration helperConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(callback)
                .build();
        // The factory comes from the configuration, so the builder's choice of SQLite helper is
        // used.
        return configuration.sqliteOpenHelperFactory.create(helperConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only moon_placemark is tracked; there are no shadow tables or views.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "moon_placemark");
    }

    @Override
    public void clearAllTables() {
        // Empties the one table on the writable connection.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `moon_placemark`");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> converters = new HashMap<>();
        // The DAO's converters are taken from PlacemarkDaoImpl.
        converters.put(PlacemarkDao.class, PlacemarkDaoImpl.getTypeConverters());
        return converters;
    }

    @Override
    public PlacemarkDao getPlacemarkDao() {
        // Once the DAO exists, callers return here without taking the lock; the synchronized block
        // makes sure only one is ever created.
        if (_placemarkDao != null) {
            return _placemarkDao;
        }
        synchronized (this) {
            if (_placemarkDao == null) {
                _placemarkDao = new PlacemarkDaoImpl(this);
            }
            return _placemarkDao;
        }
    }
}
