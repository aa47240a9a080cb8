/*
 * Exercises the details dialog for a tap on the moon map, on a MoonActivity set up fresh for every
 * test. tap() starts the nearby lookup, can run a block while the lookup is in progress, and polls
 * the main looper until the dialog fragment is showing. press() clicks a dialog button and returns
 * the intent of the activity that the click started. All tests tap the same spot, whose nearest
 * feature is the 96.1 km crater at 9.62, -20.08.
 */
package app.dravaza.map

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.dravaza.WebActivity
import com.alrovik.moon.pro.android.MoonActivity
import com.alrovik.moon.pro.android.R
import kotlinx.coroutines.Job
import name.raltelio.common.spacetime.Geo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class PlaceDetailsDialogTest {
    /**
     * Built once per test instance, so each test gets its own activity.
     */
    private val screen = Robolectric.buildActivity(MoonActivity::class.java).setup()
    private val activity = screen.get()

    /**
     * Taps the moon at a lunar latitude/longitude at zoom (altitude) 3, does [then] while it is
     * looked up, and waits for the details.
     */
    private fun tap(latitude: Double, longitude: Double, then: () -> Unit = {}): Dialog {
        // The altitude carries the zoom level that the lookup uses.
        val tapLoc = Geo.createLocation(latitude, longitude, null).apply { altitude = 3.0 }
        PlaceDetailsDialog.showNearbyDetails(activity, tapLoc, Job())
        then()
        // Up to 100 polls of 50 ms; the return inside the inline lambda leaves tap() as soon as a
        // showing dialog exists.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            (activity.supportFragmentManager.findFragmentByTag("PlaceDetailsDialog") as PlaceDetailsDialog?)
                ?.dialog?.takeIf { it.isShowing }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no details shown")
    }

    /** Presses the dialog's button and gives back the activity it started. */
    private fun press(dialog: AlertDialog, button: Int): Intent {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The application shadow records every started activity, and this takes the next one,
        // which is the one the button started.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test
    fun aTapNearAFeatureShowsItsSizeAndCoordinates() {
        val dialog = tap(10.0, -20.5)
        assertEquals("96.1 km", dialog.findViewById<TextView>(R.id.distance)!!.text.toString())
        // Built with the same formatter and precision, so the check depends on the values rather
        // than on the text format.
        assertEquals(Geo.formatCoordinates(activity.resources, 9.62f, -20.08f, 3),
            dialog.findViewById<TextView>(R.id.coordinates)!!.text.toString())
        assertEquals("Nicolaus Copernicus, Polish astronomer (1473-1543).",
            dialog.findViewById<TextView>(R.id.translation)!!.text.toString())
    }

    @Test
    fun detailsFoundWhileTheScreenIsAwayShowWhenItIsBack() {
        val dialog = tap(10.0, -20.5) {
            // The screen is stopped with its state saved while the lookup runs. The 2 s sleep lets
            // the result arrive during that time, and the dialog must still appear after the
            // restart.
            screen.pause().stop().saveInstanceState(Bundle())
            Thread.sleep(2000)
            shadowOf(Looper.getMainLooper()).idle()
            screen.restart().resume()
        }
        assertEquals("96.1 km", dialog.findViewById<TextView>(R.id.distance)!!.text.toString())
    }

    @Test
    fun zoomTurnsTheMoonToTheFeature() {
        val dialog = tap(10.0, -20.5) as AlertDialog
        val started = press(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(MoonActivity::class.java.name, started.component!!.className)
        assertEquals(9.62f, started.getFloatExtra("com.alrovik.moon.pro.android.spin_y", 0f))
        // Zooming also dismisses the dialog.
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun moreInfoOpensAWebPageAboutTheFeature() {
        val started = press(tap(10.0, -20.5) as AlertDialog, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        val web = Robolectric.buildActivity(WebActivity::class.java, started).setup().get()
        val page = shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        // The page is a web search for the feature's name followed by the word crater.
        assertTrue(page, page.startsWith("https://www.google.com/search?q=Copernicus crater"))
    }
}
