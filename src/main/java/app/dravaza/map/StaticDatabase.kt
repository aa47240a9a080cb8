/*
 * Holds a single Room database instance that is copied from a bundled asset on first build.
 * findPlacemarks turns a map tile into a bounds query on the placemark DAO. Edge columns use the
 * wrapped query so that the widened longitude range crosses the ±180° line.
 */
package app.dravaza.map

import android.content.Context
import placemark.PlacemarkDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tiles.Tile
import androidx.room.Room
import androidx.room.RoomDatabase
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

// Read-only placemark database, created from a copy shipped in the app's assets.
abstract class StaticDatabase : RoomDatabase() {
    abstract val placemarkDao: PlacemarkDao

    /**
     * At zoom 0 the query uses the tile's exact bounds and adds 1 to the altitude. Otherwise it
     * widens the latitude by half the tile's height and the longitude by max(half its width,
     * |latitude| × 1.5), and adds the zoom. Example: a tile at latitude 60 that is 10° wide gets
     * max(5, 90) = 90° of longitude margin.
     */
    fun findPlacemarks(tile: Tile, altitude: Float): Array<Placemark> {
        return if (tile.zoom() == 0) {
            placemarkDao.findInBounds(
                altitude + 1f, tile.minLat(), tile.maxLat(), tile.minLon(), tile.maxLon())
        } else {
            val latMargin: Float = tile.height() / 2
            val lonMargin: Float = Math.max(tile.width() / 2, Math.abs(tile.latitude()) * 1.5f)
            if (tile.column() == 0) {
                placemarkDao.findInBoundsWrapped(altitude + tile.zoom(),
                    tile.minLat() - latMargin, tile.maxLat() + latMargin,
                    180 - lonMargin, tile.maxLon() + lonMargin)
            } else if (tile.column() == tile.columnCount() - 1) {
                placemarkDao.findInBoundsWrapped(altitude + tile.zoom(),
                    tile.minLat() - latMargin, tile.maxLat() + latMargin,
                    tile.minLon() - lonMargin, -180 + lonMargin)
            } else {
                placemarkDao.findInBounds(altitude + tile.zoom(),
                    tile.minLat() - latMargin, tile.maxLat() + latMargin,
                    tile.minLon() - lonMargin, tile.maxLon() + lonMargin)
            }
        }
    }

    companion object {

        /**
         * Volatile so that the first null check outside the lock sees an instance built by another
         * thread.
         */
        @Volatile
        private var instance: StaticDatabase? = null
        private val lock: Lock = ReentrantLock()

        /**
         * Double-checked creation: the lock and second check ensure that only one build happens
         * when several callers arrive together.
         */
        suspend fun getDatabase(context: Context): StaticDatabase {
            if (instance == null) {
                withContext(Dispatchers.IO) {
                    lock.lock()
                    if (instance == null) {
                        instance = Room
                            .databaseBuilder(context, StaticDatabase::class.java, "dravaza_static.db")
                            .fallbackToDestructiveMigration()
                            .createFromAsset("databases/dravaza_static.db")
                            .build()
                    }
                    lock.unlock()
                }
            }
            return instance!!
        }
    }
}
