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
    fun searchCopListsTheCopernicusFeaturesFromTheBundledDatabase() {
        val names = io { dao.search("%Cop%") }.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("single_line")) else null }.toList()
        }
        // smallest zoom first: the big crater before its satellite
        assertEquals(listOf("Copernicus", "Copernicus H"), names)
    }

    @Test
    fun findNearbyPutsTheClosestFeatureFirst() {
        // a tap just north-west of Copernicus' centre, at zoom 4
        val items = io { dao.findNearby(10.0, -20.5, 4f) }
        assertEquals("Copernicus", items[0].name)
        assertTrue(items.none { it.name == "Tycho" })
    }

    @Test
    fun findByNameMatchesTheCleanNameOfAMultiLineName() {
        val mare = io { dao.findByName("Mare Imbrium") }!!
        assertEquals("Mare\nImbrium", mare.name)
        assertEquals(1146f, mare.size)
    }
}
