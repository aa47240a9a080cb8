package app.dravaza.map

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StaticDatabaseTest {
    private val dao = runBlocking { StaticDatabase.getDatabase(RuntimeEnvironment.getApplication()) }.placemarkDao

    // Room refuses the main thread; the program queries on Dispatchers.IO too
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun findNearbyPutsTheClosestFeatureFirst() {
        // a tap just north-west of Copernicus' centre, at zoom 4
        val items = io { dao.findNearby(10.0, -20.5, 4f) }
        assertEquals("Copernicus", items[0].name)
        assertTrue(items.none { it.name == "Tycho" })
    }
}
