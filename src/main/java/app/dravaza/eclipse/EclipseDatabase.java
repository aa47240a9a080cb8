/*
 * Keeps one shared Room database for the LunarEclipse cache, built on the first getDatabase call
 * and handed back on later calls.
 */
package app.dravaza.eclipse;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class EclipseDatabase extends RoomDatabase {

    /**
     * Shared by the static accessors and getDatabase; once it is set, getDatabase returns it
     * whatever inMemory value a later call passes.
     */
    private static EclipseDatabase instance;

    public static EclipseDatabase getInstance() {
        return instance;
    }

    public static void setInstance(EclipseDatabase instance) {
        EclipseDatabase.instance = instance;
    }

    public static final EclipseDatabase.Companion Companion = new EclipseDatabase.Companion(null);

    public abstract EclipseDao getEclipseDao();

    public static final class Companion {
        private Companion() {
        }
        /**
         * Synchronized on the companion, so two first calls cannot both build a database. The
         * first call's context and inMemory choice fix the instance until setInstance replaces it.
         */
        public final synchronized EclipseDatabase getDatabase(Context context, boolean inMemory) {
            EclipseDatabase database;
            if ((database = EclipseDatabase.getInstance()) == null) {
                RoomDatabase.Builder builder;
                if (inMemory) {
                    builder = Room.inMemoryDatabaseBuilder(context, EclipseDatabase.class);
                } else {
                    builder = Room.databaseBuilder(context, EclipseDatabase.class, "eclipse_cache.db");
                }
                // When the stored schema version has no migration path, the tables are dropped and
                // recreated, so cached rows are lost instead of the open failing.
                builder.fallbackToDestructiveMigration();
                EclipseDatabase eclipseDatabase = (EclipseDatabase) builder.build();
                EclipseDatabase.setInstance(eclipseDatabase);
                database = eclipseDatabase;
            }
            return database;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
