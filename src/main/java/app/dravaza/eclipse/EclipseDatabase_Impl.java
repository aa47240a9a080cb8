/*
 * Implements the Room database over a single LunarEclipse table. createOpenHelper wraps a
 * schema-version-2 delegate in the configured SQLite helper factory. That delegate creates, drops,
 * validates and opens the table and passes each step on to registered callbacks. The invalidation
 * tracker watches LunarEclipse so observers learn of writes. clearAllTables empties the table and
 * compacts the file, and getEclipseDao lazily builds one DAO per database.
 */
package app.dravaza.eclipse;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class EclipseDatabase_Impl extends EclipseDatabase {
    /**
     * Volatile so that the unlocked read in getEclipseDao sees a DAO fully built by another
     * thread.
     */
    private volatile EclipseDao _eclipseDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the table has no FTS shadow tables and the database has no
        // views, so only LunarEclipse itself is tracked.
        HashMap<String, String> shadowTablesMap = new HashMap(0);
        HashMap<String, Set<String>> viewTables = new HashMap(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "LunarEclipse");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 2 is the schema version. If a stored version differs with no migration available,
        // the builder's destructive fallback runs dropAllTables and then createAllTables.
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2)
        {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // id is the only primary key, and x and y are the only nullable columns. This must
                // stay in step with the expected columns in onValidateSchema, or validation fails on every open.
                db.execSQL("CREATE TABLE IF NOT EXISTS `LunarEclipse` (`peakTime` INTEGER NOT NULL, `slope` REAL NOT NULL, `penumbralMag` REAL NOT NULL, `umbralMag` REAL NOT NULL, `penumbralSemiduration` INTEGER NOT NULL, `partialitySemiduration` INTEGER NOT NULL, `totalitySemiduration` INTEGER NOT NULL, `moonRadius` REAL NOT NULL, `umbraRadius` REAL NOT NULL, `penumbraRadius` REAL NOT NULL, `id` INTEGER NOT NULL, `x` REAL, `y` REAL, PRIMARY KEY(`id`))");
                // On each open, the identity hash stored here is compared with the first hash
                // passed to RoomOpenHelper; a mismatch means the schema changed.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ea22e4f85dc7dcdc5e709db721d5343c')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `LunarEclipse`");
                // Callbacks hear of the destructive migration only after the drop, so they see the
                // database with the table already gone.
                if (mCallbacks != null) {
                    for (int i = 0; i < mCallbacks.size(); i++) {
                        mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (int i = 0; i < mCallbacks.size(); i++) {
                        mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is assigned before the tracker and the callbacks run, so it already holds db when they
                // are called.
                mDatabase = db;
                // Change tracking is set up on this connection before the user callbacks run.
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int i = 0; i < mCallbacks.size(); i++) {
                        mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db)
            {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db)
            {
                // Drops FTS sync triggers left in the database after a migration.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // The expected shape is built column by column from type affinity, the NOT NULL
                // flag and primary-key position, with no defaults. For example, id is INTEGER, NOT
                // NULL, position 1, while x is REAL, nullable, position 0.
                HashMap<String, TableInfo.Column> hashMap = new HashMap<>(13);
                hashMap.put("peakTime", new TableInfo.Column("peakTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("slope", new TableInfo.Column("slope", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("penumbralMag", new TableInfo.Column("penumbralMag", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("umbralMag", new TableInfo.Column("umbralMag", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("penumbralSemiduration", new TableInfo.Column("penumbralSemiduration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("partialitySemiduration", new TableInfo.Column("partialitySemiduration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("totalitySemiduration", new TableInfo.Column("totalitySemiduration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("moonRadius", new TableInfo.Column("moonRadius", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("umbraRadius", new TableInfo.Column("umbraRadius", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("penumbraRadius", new TableInfo.Column("penumbraRadius", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("x", new TableInfo.Column("x", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                hashMap.put("y", new TableInfo.Column("y", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The two empty sets mean no foreign keys and no indices are expected.
                TableInfo expected = new TableInfo("LunarEclipse", hashMap, new HashSet(0), new HashSet(0));
                TableInfo existing = TableInfo.read(db, "LunarEclipse");
                // Any difference in columns, types, nullability or key position fails the open
                // with a message showing both shapes. For example, x read back as NOT NULL would
                // fail.
                if (!expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "LunarEclipse(name.raltelio.common.astro.LunarEclipse).\n Expected:\n" + expected + "\n Found:\n" + existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }
        , "ea22e4f85dc7dcdc5e709db721d5343c", "97e4fafeb48df79b14c09450976aa41f");
        // The SQLite helper gets the Room configuration's name, which is null for an in-memory
        // database, and this callback for create, upgrade and open.
        SupportSQLiteOpenHelper.Configuration.Builder configBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        configBuilder.name(configuration.name);
        configBuilder.callback(callback);
        return configuration.sqliteOpenHelperFactory.create(configBuilder.build());
    }

    @Override
    public void clearAllTables() {
        // The delete and VACUUM block on disk work, so a call from the main thread throws here.
        assertNotMainThread();
        final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a Room transaction, so the invalidation tracker refreshes
            // observers when the transaction ends.
            beginTransaction();
            db.execSQL("DELETE FROM `LunarEclipse`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // Placed in finally so the checkpoint and VACUUM run even if the delete throws. The
            // full WAL checkpoint writes pending pages back into the main file before compaction.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open on this connection.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public EclipseDao getEclipseDao() {
        // The fast path skips the lock once the DAO exists. The second check inside the lock keeps
        // two racing threads from each creating a DAO.
        if (_eclipseDao != null) {
            return _eclipseDao;
        } else {
            synchronized(this) {
                if (_eclipseDao == null) {
                    _eclipseDao = new EclipseDao_Impl(this);
                }
                return _eclipseDao;
            }
        }
    }
}
