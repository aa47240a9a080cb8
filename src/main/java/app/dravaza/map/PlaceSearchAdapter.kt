/*
 * Turns a SearchView into a place finder: suggestions come from cursors over the placemark table,
 * and submitting or picking a place opens MoonActivity centred on it. The DAO is fetched
 * asynchronously in init, so every lookup runs in a coroutine and does nothing while dao is still
 * null. Both paths end in launchMoon, which turns a Placemark into intent extras for position,
 * zoom and name.
 */
package app.dravaza.map

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.WindowInsetsCompat
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.lifecycle.lifecycleScope
import com.alrovik.moon.pro.android.MoonActivity
import com.alrovik.moon.pro.android.R
import placemark.PlacemarkDao
import placemark.PlacemarkSearchQueryProvider
import dev.raltelio.TaggedLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.Preferences
import app.widgets.MessageDialogBuilder
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

class PlaceSearchAdapter(val activity: AppCompatActivity, rowContext: Context = activity) : SimpleCursorAdapter( rowContext, android.R.layout.simple_list_item_1, null, arrayOf("single_line"), intArrayOf(android.R.id.text1), 0), SearchView.OnQueryTextListener, SearchView.OnSuggestionListener
{
    companion object : TaggedLogger(){
        /**
         * Worked example: size 0 gives ln(1) = 0, so min(6, 9.5) = 6 and zoom is max(minZoom, 6).
         * A null placemark gives zoom 6 at longitude and latitude 0 with a null name.
         */
        fun launchMoon(context: Context?, placemark: Placemark?) {
            val radiusFactor = 9.5f
            val zoomScale = placemark?.minZoom ?: 1f
            // Larger features get less zoom, capped at 6 and never below the placemark's minimum
            val zoom = max(zoomScale, min(6f, radiusFactor - ln((placemark?.size ?: 0f) + 1f)))
            val prefs = context?.let { Preferences(it) }
            // Only the horizontal setting reaches the extras: when view_invert_h is true, the
            // longitude is sent negated.
            val mirror = PointF(if(prefs?.getBoolean("view_invert_h", false) == true) -1.0f else 1.0f,
                    if (prefs?.getBoolean("view_invert_v", false) == true ) -1.0f else 1.0f)
            val intent = Intent(context, MoonActivity::class.java)
                    .putExtra("com.alrovik.moon.pro.android.spin_x", mirror.x * (placemark?.longitude ?: 0f))
                    .putExtra("com.alrovik.moon.pro.android.spin_y", placemark?.latitude ?: 0f)
                    .putExtra("com.alrovik.moon.pro.android.zoom", zoom)
                    .putExtra("com.alrovik.moon.pro.android.place_name", placemark?.name)
            // Starting an activity from a non-Activity context, such as an Application, requires
            // FLAG_ACTIVITY_NEW_TASK.
            if(context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context?.startActivity(intent)
        }
    }

    // Keeps the lifecycleScope context, including its Job, but uses the IO dispatcher, so database
    // work runs off the main thread and is cancelled with the activity.
    private val scope = activity.lifecycleScope
            .run {
                coroutineContext + Dispatchers.IO
            }
            .let { CoroutineScope(it) }
    private var dao: PlacemarkDao? = null
    private val window = activity.window

    init{
        scope.launch {
            StaticDatabase.getDatabase(activity)
                    .run{
                        dao = placemarkDao
                    }
        }
        setFilterQueryProvider(PlacemarkSearchQueryProvider(this))
    }

    // Puts % on both sides of the constraint to form a substring pattern, and returns null while
    // the DAO is not yet loaded.
    fun filterCursor(constraint: CharSequence?) = dao?.search("%$constraint%")

    // Returning false leaves these events to SearchView's default handling.
    override  fun onSuggestionSelect(position: Int): Boolean = false
    override fun onQueryTextChange(newText: String?): Boolean = false

    // Tries an exact name match first. Otherwise it opens the first substring match, or shows a
    // not-found dialog on the main thread when nothing matches. Returning true tells SearchView
    // the submit was handled.
    override fun onQueryTextSubmit(query: String?): Boolean {
        scope.launch {
            dao?.findByName(query ?: "")
                    ?.let { placemark ->
                        launchMoon(activity, placemark)
                    }
                    ?:
                    dao?.search("%$query%")?.use { cursor ->
                        if (cursor.count > 0) {
                            cursor.moveToFirst()
                            // Column 0 of the first row is read as the placemark id.
                            showPlaceRow(cursor.getInt(0))
                        } else withContext(Dispatchers.Main) {
                            MessageDialogBuilder(activity)
                                    .setMessage(R.string.not_found)
                                    .setPositiveButton(R.string.ok, null)
                                    .create().show()
                        }
                    }
        }
        return true
    }

    override fun onSuggestionClick(position: Int): Boolean {
        if(TaggedLogger.DEBUG){
            Log.d(tag, "onSuggestionClick: $position")
        }
        scope.launch {
            // getItemId gives the row id of the suggestion cursor at this position, and the
            // keyboard is then hidden on the main thread.
            showPlaceRow(getItemId(position).toInt())
            withContext(Dispatchers.Main) {
                WindowInsetsControllerCompat(window, window.decorView)
                        .hide(WindowInsetsCompat.Type.ime())
            }
        }
        return true
    }

    private fun showPlaceRow(id: Int) {
        // Negative ids are ignored, so no activity is launched for them.
        if (id > -1) {
            launchMoon(activity, dao?.findById(id))
        }
    }
}
