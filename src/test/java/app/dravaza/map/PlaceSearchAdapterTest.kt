/*
 * Tests the suggestions adapter attached to the main screen's place search box. suggest() calls
 * the adapter's query directly on an IO thread and retries until the places database has loaded.
 * names() drains a cursor into its single_line values. startedActivity() waits for the activity
 * that the adapter starts after a choice or a submit.
 */
package app.dravaza.map

import android.content.Intent
import android.database.Cursor
import android.os.Looper
import androidx.appcompat.widget.SearchView
import com.alrovik.moon.pro.android.MoonActivity
import com.alrovik.moon.pro.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaceSearchAdapterTest {
    private val activity = Robolectric.buildActivity(MoonActivity::class.java).setup().get()
    /** The main screen's place search box gives the suggestions. */
    private val adapter = activity.findViewById<SearchView>(R.id.place_search)!!.suggestionsAdapter as PlaceSearchAdapter

    /** What the search box's filter gets for a text, on a worker thread as the filter runs it (null until the database is loaded). */
    private fun suggest(text: String?): Cursor {
        repeat(100) {
            // runBlocking on Dispatchers.IO blocks the test thread while the query runs on a
            // worker. A null result means the database is not loaded yet, so it sleeps 50 ms and
            // tries again, up to 100 times.
            runBlocking(Dispatchers.IO) { adapter.runQueryOnBackgroundThread(text) }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("the places database did not load")
    }

    private fun names(cursor: Cursor): List<String> =
        generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndexOrThrow("single_line")) else null }.toList()

    /** The activity the adapter starts from its worker thread. */
    private fun startedActivity(): Intent {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // Idling between polls lets work posted back to the main thread run.
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("nothing was started")
    }

    @Test
    fun searchingCopSuggestsTheFeaturesWhoseNamesBeginSo() {
        // Only names that begin with the text are returned, in this order.
        assertEquals(listOf("Copernicus", "Copernicus H"), suggest("Cop").use { names(it) })
    }

    @Test
    fun choosingASuggestionStartsMoonActivityOnThatFeature() {
        // the rows are read in here, before the search box and the worker thread share the cursor
        adapter.changeCursor(suggest("Cop").apply { count })
        shadowOf(Looper.getMainLooper()).idle()
        // Position 0 is Copernicus, whose coordinates and size drive the extras checked below.
        adapter.onSuggestionClick(0)
        val started = startedActivity()
        assertEquals(MoonActivity::class.java.name, started.component!!.className)
        assertEquals(-20.08f, started.getFloatExtra("com.alrovik.moon.pro.android.spin_x", 0f))
        assertEquals(9.62f, started.getFloatExtra("com.alrovik.moon.pro.android.spin_y", 0f))
        // a 96 km crater labelled from zoom 3: 9.5 - ln(97.07) = 4.92
        assertEquals(4.92f, started.getFloatExtra("com.alrovik.moon.pro.android.zoom", 0f), 0.01f)
        assertEquals("Copernicus", started.getStringExtra("com.alrovik.moon.pro.android.place_name"))
        // Detaching the cursor closes it, because CursorAdapter.changeCursor closes the cursor it
        // replaces.
        adapter.changeCursor(null)
    }

    @Test
    fun anEmptySearchShowsNoSuggestions() {
        // an emptied search box filters with no text at all
        assertEquals(0, suggest(null).use { it.count })
    }

    @Test
    fun submittingTheSingleLineNameOfATwoLineNameOpensThatFeature() {
        // The empty query only waits until the database is loaded; the submit then looks the name
        // up there.
        suggest(null).close()
        adapter.onQueryTextSubmit("Mare Imbrium")
        // A submitted name with a space matches the stored two-line name, and the stored form is
        // the one passed on.
        assertEquals("Mare\nImbrium", startedActivity().getStringExtra("com.alrovik.moon.pro.android.place_name"))
    }
}
