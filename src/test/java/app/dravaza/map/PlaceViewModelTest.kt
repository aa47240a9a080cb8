/*
 * Checks what a place's view model shows when no translation can be fetched. It loads the
 * placemark on an IO thread, asks for a French translation and polls the main looper until the
 * loading text is replaced.
 */
package app.dravaza.map

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaceViewModelTest {
    @Test
    fun withoutTheTranslationServiceTheOriginShowsUntranslatedWithANote() {
        val app = RuntimeEnvironment.getApplication()
        val place = runBlocking(Dispatchers.IO) { StaticDatabase.getDatabase(app).placemarkDao.findByName("Tycho") }
        val model = PlaceViewModel(app, place)
        model.loadTranslation("fr")
        // "Loading translation…" until the failed call comes back on the main thread
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (model.state.value != "Loading translation…") break
            Thread.sleep(50)
        }
        assertEquals("Tycho Brahe, Danish astronomer (1546-1601).\n[ translation not available ]", model.state.value)
    }
}
