/*
 * Draws an eclipse's Moon path across a star background, with timed labels and an optional
 * horizon. setPhase builds the child views: Moon images every 15 minutes, hour labels, boundary
 * time labels and duration labels, each kept in a SparseArray keyed by its offset in seconds from
 * the peak time. applyLocation fills in the boundary times, picks the live fix or a fallback
 * place, starts a background rise/set check and calls recomputeLayout. recomputeLayout projects
 * each sample into rotated sky coordinates and sets the shared bounds, scale, direction,
 * curvature, horizonY and Moon size. onLayout reads those fields to place every child.
 * recomputeLayout needs a measured size, so it runs either from applyLocation or from the first
 * global layout after attach.
 */
package app.dravaza.eclipse.detail

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.location.Location
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import com.alrovik.moon.pro.android.LocationSettings
import com.alrovik.moon.pro.android.MoonApp
import com.alrovik.moon.pro.android.MoonGraphics

import name.raltelio.common.spacetime.PhaseEvent
import name.raltelio.common.spacetime.AstroCalc.LunarEclipse as EclipseInfo
import name.raltelio.common.spacetime.AstroCalc.MoonCalc
import name.raltelio.common.spacetime.AstroCalc.RiseSetEvent

import com.alrovik.moon.pro.android.R
import com.google.android.material.snackbar.Snackbar

import name.raltelio.common.spacetime.Geo
import name.raltelio.common.DeviceLocation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.tan

import name.raltelio.common.FileOperations
import name.raltelio.common.Utility
import util.Preferences

import app.widgets.TimeFormatter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Custom view showing the Moon's path across a visible sky background during the phase. */
class VisualizationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Gates the verbose and debug log calls in this view.
     */
    private val debugFlags = MoonApp.LOG_CONFIG

    /**
     * Null until setPhase finds an eclipse for the phase time; most methods return early or skip
     * their work while it is null.
     */
    private var phaseInfo: EclipseInfo? = null
    /** The observer time in millis, or 0 when it equals the phase's base time. */
    var observerTime = 0L
        private set
    /**
     * The device fix from DeviceLocation. Null means no fix, which hides the horizon and rise text
     * and makes altAzAt use defaultLocation instead.
     */
    private var location: Location? = null
    /**
     * Fallback place built in applyLocation from the hemisphere preference; altAzAt reads it only
     * while location is null.
     */
    private var defaultLocation: Location? = null
    /**
     * Background rise/set computation; it is cancelled when a newer location arrives or the view
     * detaches.
     */
    private var locationJob: Job? = null
    /**
     * The message currently shown, if any. It stays up until the next showSnackbar call, a
     * location arriving, or detach dismisses it.
     */
    private var messageBar: Snackbar? = null
    /**
     * The pending delayed message; cancelling it before its delay ends stops the message from
     * appearing.
     */
    private var messageJob: Job? = null

    /**
     * Path extent in rotated degrees. recomputeLayout builds it with top as the highest altitude
     * and bottom as the lowest, so height() is negative and the code negates it wherever a
     * positive span is needed.
     */
    private var bounds = RectF(0f, 0f, 0f, 0f)
    /**
     * Measured size at the last recomputeLayout; onGlobalLayout compares it with the current size
     * to decide whether to recompute.
     */
    private var viewSize = Point(0, 0)
    /**
     * Screen y of altitude 0 at the peak azimuth. It is set only when a location is known;
     * onLayout treats values of 0 or less as a horizon above the view.
     */
    private var horizonY = 0
    /**
     * Azimuth and altitude at the peak. Its x is the reference azimuth that rotateCoords measures
     * every other position from.
     */
    private var centerCoords = PointF(0f, 0f)
    /**
     * Pixels per rotated degree, shared by toScreenPoint and the Moon size.
     */
    private var scale = 0f
    /**
     * Bitmap size passed to MoonGraphics. It also appears in the names of the cache entries that
     * clearMoonFaceCache removes.
     */
    private var moonDiameter = 0
    /**
     * Sign of the rotated-x change from the first to the last sample: +1 when later samples lie
     * further right on screen, -1 when they lie further left.
     */
    private var direction = 0
    /** The angle of the moon's path at its lowest altitude, in radians. */
    private var baseSlope = 0f
    /** A value of +1 or -1 indicates the path curves upwards or downwards, respectively. */
    private var curvature = 0

    /**
     * Time labels at the peak and at plus and minus each phase radius. SparseArray keeps keys
     * sorted, so index order is time order and the peak label sits between its two nearest
     * boundaries.
     */
    private val degreeLabels = SparseArray<TextView>()
    /**
     * One label per phase stretch, tagged with its phase name resource. onLayout pairs each one
     * with the two boundary labels that enclose it.
     */
    private val durationLabels = SparseArray<TextView>()
    /**
     * Whole-hour labels along the path, keyed by seconds from the peak.
     */
    private val hourLabels = SparseArray<TextView>()
    /**
     * One image per 15-minute sample. Sorted keys make index order run from earliest to latest.
     */
    private val moonViews = SparseArray<ImageView>()
    /**
     * Arrow marking observerTime. onLayout shows it only when that time falls between two
     * neighbouring samples.
     */
    private val moonIndicator = View(context)
    /**
     * Star background; onLayout sizes it to the sky above the horizon, or to the full view.
     */
    private val skyView = ImageView(context)
    /**
     * Panel covering the sky below the horizon; onLayout sets its alpha to 0 when no horizon is
     * shown.
     */
    private val horizonView = View(context)
    /**
     * Rise or set time; it stays hidden unless one of them falls inside the sampled span.
     */
    private val riseText = TextView(context)
    /**
     * Peak marker text, placed by onLayout on the side opposite the peak's time label.
     */
    private val maxText = TextView(context)

    private val timeFormatter = TimeFormatter(context)
    /**
     * Integer resource passed to setTextSize, which reads it in scaled pixels.
     */
    private val smallTextSize = resources.getInteger(R.integer.visualization_text_small)
    /**
     * Read once at construction, so changing the preference affects only views created afterwards.
     */
    private val redFilter = Preferences(context).getBoolean("red_filter", false)
    /**
     * Colour for the peak time label and the peak marker: red under the filter, otherwise the
     * cheese colour when MoonGraphics.showCheese allows it, otherwise white.
     */
    private val themeColor = when {
        redFilter -> ResourcesCompat.getColor(resources, R.color.red_full, null)
        MoonGraphics.showCheese(Preferences(context)) -> ResourcesCompat.getColor(resources, R.color.theme_cheesy, null)
        else -> Color.WHITE
    }
    /**
     * The zeros are literal digits in this pattern, so 14:37 formats as "1400".
     */
    private val hourFormat = SimpleDateFormat("HH00", Locale.getDefault())
    /**
     * Created on first use, which is the first cache clear.
     */
    private val fileOps: FileOperations by lazy { FileOperations(context, null) }

    /**
     * Stars with the horizon image on top, used while a horizon is drawn. The plain star
     * background is decoded again on each onLayout that needs it.
     */
    private val starsDrawable = LayerDrawable(
        arrayOf(
            loadDrawable(R.drawable.stars_1024_1024),
            loadDrawable(R.drawable.visualization_horizon_dv)
        )
    )

    /**
     * Children added here stack in this order, sky lowest. setPhase later adds more views and
     * brings some of these back to the front.
     */
    init {
        addView(skyView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        TextViewCompat.setTextAppearance(riseText, R.style.VisualizationText)
        riseText.setTextColor(resolveThemeColor(R.attr.eclipseRiseSet))
        addView(riseText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        TextViewCompat.setTextAppearance(maxText, R.style.VisualizationText)
        maxText.setTextColor(themeColor)
        maxText.setText(R.string.maximum_abbrev)
        addView(maxText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        horizonView.setBackgroundColor(
            if (redFilter) ResourcesCompat.getColor(resources, R.color.red_button_panel_background, null)
            else Color.DKGRAY
        )
        // MATCH_PARENT is only provisional; onLayout gives the panel its real bounds below
        // horizonY.
        addView(horizonView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        moonIndicator.background = loadDrawable(R.drawable.visualization_indicator)
        // Kept hidden until an onLayout pass finds the segment that contains observerTime.
        moonIndicator.visibility = GONE
        addView(moonIndicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Formats a time for labels. The time is first rounded with Utility.roundToInterval, and a
     * short zone name is added when there is no live fix. With extraPad, a time whose colon sits
     * at index 1 gets two leading spaces, so "9:05" becomes "  9:05" and lines up with two-digit
     * hours.
     */
    private fun formatTime(millis: Long, extraPad: Boolean) = buildString {
        append(
            timeFormatter.formatTime(
                Utility.calendarOf(Utility.roundToInterval(millis, 60L)),
                2
            )
        )
        // Append the zone name when the location isn't a live fix
        if (this@VisualizationView.location.let { it == null || it.provider == "manual" }) {
            // The zone name follows daylight saving at the given instant, not at the current time.
            TimeZone.getDefault().run {
                val name = getDisplayName(inDaylightTime(Date(millis)), TimeZone.SHORT)
                // Longer display names are dropped, so no zone is shown rather than a long name.
                if (name.length <= 4) append(' ').append(name)
            }
        }
        if (extraPad && indexOf(':') == 1) insert(0, "  ")
    }

    /**
     * Reflects the most recent onLayout, which shows the indicator only when observerTime lies
     * within the drawn path.
     */
    fun isIndicatorVisible() = moonIndicator.visibility == VISIBLE

    /**
     * Each call decodes the resource into a new bitmap and passes it through the red filter.
     */
    private fun loadDrawable(resourceId: Int): Drawable =
        BitmapDrawable(resources, applyRedFilter(BitmapFactory.decodeResource(resources, resourceId)))

    /**
     * The position that layout and the bounds both use: altitude and azimuth at the given time,
     * rotated about the peak azimuth. Because both use it, they agree on every point.
     */
    private fun moonPosition(phaseTime: Long) = altAzAt(phaseTime).rotateCoords()
    /**
     * x holds azimuth and y holds altitude, both in degrees. defaultLocation is used while there
     * is no fix.
     */
    private fun altAzAt(phaseTime: Long): PointF =
        MoonCalc(phaseTime, location ?: defaultLocation).run { PointF(Math.toDegrees(azimuth).toFloat(), Math.toDegrees(altitude).toFloat()) }

    /**
     * Treats the azimuth offset from the peak and the altitude like an angle pair on a sphere and
     * re-projects them. Azimuth is first normalized to ±180°, so 350° against a centre of 10°
     * becomes -20°. Traced: offset 0° at altitude 30° gives (0, 30), and offset 90° at altitude 0°
     * gives (90, 0). Any altitude 0 within 90° of the centre maps to y = 0, which is why horizonY
     * projects (centerCoords.x, 0).
     */
    private fun PointF.rotateCoords(): PointF {
        val haPhi = Math.toRadians(Utility.normalizeDegrees180((x - centerCoords.x).toDouble()))
        val decPhi = Math.toRadians(y.toDouble())
        val newX = asin(cos(decPhi) * sin(haPhi))
        val newY = atan2(tan(decPhi), cos(haPhi))
        return PointF(Math.toDegrees(newX).toFloat(), Math.toDegrees(newY).toFloat())
    }

    /**
     * Shows one indefinite message after a short delay, replacing any earlier or pending message.
     * Nothing is shown unless this view's parent is a CoordinatorLayout.
     */
    fun showSnackbar(
        text: String,
        @StringRes actionResId: Int = 0,
        onClickListener: View.OnClickListener? = null,
    ) {
        // Cancelling the pending job prevents an older message from appearing after this one.
        messageJob?.cancel()
        messageBar?.dismiss()
        messageJob = CoroutineScope(Dispatchers.Default).launch {
            // The parent check runs inside the coroutine. A parent of any other type clears the
            // job and shows nothing.
            val coordinatorLayout = this@VisualizationView.parent as? CoordinatorLayout
            if (coordinatorLayout == null) {
                messageJob = null
                return@launch
            }
            // A 1.5 s pause. Cancelling the job during the pause means the message is never built.
            delay(DateUtils.SECOND_IN_MILLIS * 3 / 2)
            messageBar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_INDEFINITE).apply {
                if (actionResId != 0) setAction(actionResId, onClickListener)
                if (redFilter) {
                    setActionTextColor(ContextCompat.getColor(this@VisualizationView.context, R.color.red_text_primary))
                    setBackgroundTint(ContextCompat.getColor(this@VisualizationView.context, R.color.red_theme_primary_dark))
                }
            }
            // Showing happens on the main thread; the job reference is cleared only after that.
            withContext(Dispatchers.Main) {
                messageBar?.show()
            }
            messageJob = null
        }
    }

    /**
     * Maps rotated degrees to pixels. The centre of bounds goes to the view centre, and y is
     * flipped because screen y grows downwards. Example: a view 1000×600, bounds centred at (5,
     * 20), scale 20; the point (10, 25) maps to (500 + 100, 300 - 100) = (600, 200).
     */
    private fun PointF.toScreenPoint(): Point {
        val x = viewSize.x / 2 + (x - bounds.centerX()) * scale
        val y = viewSize.y / 2 - (y - bounds.centerY()) * scale
        return Point(x.roundToInt(), y.roundToInt())
    }

    /**
     * Multiplies every pixel by red_full, drawing into a mutable copy rather than into the input.
     */
    private fun applyRedFilter(bitmap: Bitmap): Bitmap =
        if (!redFilter) bitmap else {
            // Decoded resources are normally immutable, and Canvas can only draw into a mutable
            // bitmap, hence the ARGB_8888 copy.
            val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            Canvas(result).drawColor(
                ResourcesCompat.getColor(resources, R.color.red_full, null),
                PorterDuff.Mode.MULTIPLY
            )
            result
        }

    /** Adds a Moon image view at the specified phase and returns it for synchronous configuration.
     * Images will be set in createMoons().
     */
    private fun addMoonView(phaseTime: Long) = ImageView(context).apply {
        // FIT_CENTER keeps the Moon round when onLayout gives the view a square smaller than the
        // bitmap.
        scaleType = ImageView.ScaleType.FIT_CENTER
        // The key is the offset in whole seconds; toMillis turns it back into an absolute time.
        moonViews.put((phaseTime / 1000).toInt(), this)
        addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /** Adds a TextView at the specified phase and returns it for synchronous configuration. */
    private fun addLabel(labels: SparseArray<TextView>, millis: Long, text: CharSequence?) =
        TextView(context).apply {
            // Every label starts from the shared text style; callers then adjust colour or size on
            // the returned view.
            TextViewCompat.setTextAppearance(this, R.style.VisualizationText)
            setText(text)
            // The key is seconds from the peak; the sorted keys define time order for onLayout.
            labels.put((millis / 1000).toInt(), this)
            // Text is set in WRAP_CONTENT first; onLayout later measures some of these labels
            // again at exact sizes.
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }

    /** Adds degree labels at the specified offset before and after the phase base, in the given color. */
    private fun addDegreeLabels(millis: Long, @ColorInt color: Int) {
        // Text stays null here; applyLocation fills every degree label with its formatted time.
        addLabel(degreeLabels, -millis, null).setTextColor(color)
        addLabel(degreeLabels, +millis, null).setTextColor(color)
    }

    /**
     * The cache is cleared under the old diameter before the field changes, because the cache
     * names include the diameter. A first call with 0 has nothing to clear.
     */
    private fun setMoonDiameter(diameter: Int) {
        if (moonDiameter > 0) clearMoonFaceCache()
        moonDiameter = diameter
    }

    /**
     * Recomputes geometry from the current phase, location and measured size. It sets bounds,
     * direction, the slopes, curvature, viewSize, scale, moonDiameter and horizonY, and ends by
     * redrawing the Moon bitmaps. It reads degreeLabels[0].text, so it depends on applyLocation
     * having set the label text.
     */
    private fun recomputeLayout() {
        if (phaseInfo == null) return
        // Must come before any moonPosition call, since rotateCoords measures azimuth relative to
        // this point.
        centerCoords = altAzAt(phaseInfo!!.peakTime)
        bounds = RectF(360f, -90f, 0f, 90f) // invert right > left and top < bottom
        // Smallest distance in degrees between consecutive 15-minute samples. It becomes the
        // minimum padding on each side and sets the Moon size.
        var minDistance = 9999.0
        var oldPosition: PointF? = null
        // Walks the samples in time order, widening bounds and tracking the smallest step.
        for (i in 0 until moonViews.size()) {
            val position = moonPosition(toMillis(moonViews.keyAt(i)))
            bounds.left = min(bounds.left, position.x)
            bounds.right = max(bounds.right, position.x)
            bounds.top = max(bounds.top, position.y) // maximum altitude - see above
            bounds.bottom = min(bounds.bottom, position.y)
            if (oldPosition != null) {
                minDistance = min(
                    minDistance,
                    hypot((position.x - oldPosition.x).toDouble(), (position.y - oldPosition.y).toDouble())
                )
                if (debugFlags.debug) Log.v(TAG, "MoonCoords: $position at ${Date(toMillis(moonViews.keyAt(i)))}. Hypot ${hypot((position.x - oldPosition.x).toDouble(), (position.y - oldPosition.y).toDouble())}")
            }
            oldPosition = position
        }
        // First, middle and last samples by time. setPhase always adds at least one Moon view, so
        // these indices exist.
        val startMoon = moonPosition(toMillis(moonViews.keyAt(0)))
        val midMoon = moonPosition(toMillis(moonViews.keyAt(moonViews.size() / 2)))
        val endMoon = moonPosition(toMillis(moonViews.keyAt(moonViews.size() - 1)))
        val startSlope: Double
        val endSlope: Double
        // Positive when later samples lie further right in rotated x.
        direction = sign(endMoon.x - startMoon.x).toInt()
        // Each branch measures angles from the screen-left end to the screen-right end, whatever
        // the time order. baseSlope is the angle of the whole chord; startSlope and endSlope are
        // the angles of the left and right half chords.
        if (direction > 0) {
            baseSlope = atan2((endMoon.y - startMoon.y).toDouble(), (endMoon.x - startMoon.x).toDouble()).toFloat()
            startSlope = atan2((midMoon.y - startMoon.y).toDouble(), (midMoon.x - startMoon.x).toDouble())
            endSlope = atan2((endMoon.y - midMoon.y).toDouble(), (endMoon.x - midMoon.x).toDouble())
        } else {
            baseSlope = atan2((startMoon.y - endMoon.y).toDouble(), (startMoon.x - endMoon.x).toDouble()).toFloat()
            startSlope = atan2((midMoon.y - endMoon.y).toDouble(), (midMoon.x - endMoon.x).toDouble())
            endSlope = atan2((startMoon.y - midMoon.y).toDouble(), (startMoon.x - midMoon.x).toDouble())
        }
        // Example: left (-10, 10), middle (0, 20), right (10, 10) give a left slope of 45° and a
        // right slope of -45°, so curvature is -1 for an arch. A dip gives +1, and a straight path
        // gives 0.
        curvature = sign(endSlope - startSlope).toInt()
        if (debugFlags.debug) Log.d(TAG, "direction: $direction, curvature: $curvature," +
            " baseSlope: ${Math.toDegrees(baseSlope.toDouble())}, leftSlope: ${Math.toDegrees(startSlope)}, rightSlope: ${Math.toDegrees(endSlope)}")

        // Extra degrees reserved on each side for labels. Each side of bounds later grows by the
        // larger of this value and minDistance.
        val padding = RectF(0f, 0f, 0f, 0f)
        // degreeLabels[0] is a lookup by key, so it reads the peak label, not the first index. Its
        // text length, plus the count of duration labels, estimates how much text sits around the
        // path.
        val textLen = durationLabels.size() + degreeLabels[0].text.length
        // Resource value as a percentage per character. Example: textLen 10 with a resource of 3
        // gives 0.3 of the width.
        val textMargin = textLen * resources.getInteger(R.integer.visualization_text_margin) / 100f
        // Room for hour labels, which grows with the path's tilt; a level path gets none.
        val hourMargin = abs(sin(baseSlope)) * resources.getInteger(R.integer.visualization_hour_margin) / 100f
        // Boundary labels sit on the reversed side in that case, so text room goes to the right
        // using the right half's slope, and hour room goes to the left.
        if (isReversed()) {
            padding.right =
                bounds.width() * textMargin * max(0f, -curvature * sin(endSlope).toFloat())
            padding.left = bounds.width() * hourMargin
        } else {
            padding.left =
                bounds.width() * textMargin * max(0f, +curvature * sin(startSlope).toFloat())
            padding.right = bounds.width() * hourMargin
        }
        // A small margin on the side away from the text; it shrinks as the path steepens.
        val textMargin2 = cos(baseSlope) * .15f
        // An upward-curving path puts its text above, so the top gets the text margin and the
        // bottom the small one; the else branch mirrors this.
        if (curvature > 0){
            padding.top = -bounds.height() * textMargin * cos(
                    if (baseSlope > 0f) endSlope else startSlope
            ).toFloat()
            padding.bottom = -bounds.height() * textMargin2
        } else {
            padding.bottom = -bounds.height() * textMargin * cos(
                    if (baseSlope < 0f) endSlope else startSlope
            ).toFloat()
            padding.top = -bounds.height() * textMargin2
        }
        // With no location, extra room equal to 20% of the altitude span is reserved below the
        // path.
        if (location == null) {
            padding.bottom = -bounds.height() * .2f
        }
        // Padding of at least one sample spacing keeps the end Moons, which are one spacing wide,
        // inside the view.
        bounds.left -= max(minDistance.toFloat(), padding.left)
        bounds.right += max(minDistance.toFloat(), padding.right)
        bounds.bottom -= max(minDistance.toFloat(), padding.bottom)
        bounds.top += max(minDistance.toFloat(), padding.top)

        // Uses the measured size; callers only run this once both dimensions are positive.
        viewSize = Point(measuredWidth, measuredHeight)
        // The tighter of the two fits, so the whole box fits both ways. Example: 50° wide, 20°
        // tall in 1000×600 px gives min(20, 30) = 20 px per degree.
        scale = min(viewSize.x / bounds.width(), viewSize.y / -bounds.height())
        // Example: a minDistance of 4° at 20 px/° gives floor(120) = 120 px. onLayout draws each
        // Moon at two thirds of that, 80 px, which equals one sample spacing, so neighbouring
        // Moons just touch.
        setMoonDiameter(floor(minDistance * scale * 1.5).toInt())
        if (location != null) {
            // Altitude 0 at the peak azimuth projects to rotated y = 0, so this is where the
            // horizon crosses the screen.
            horizonY = PointF(centerCoords.x, 0f).rotateCoords().toScreenPoint().y
        }
        // Runs last because the bitmaps use the moonDiameter just computed.
        createMoons()
    }

    /**
     * Clears both cache families for the current diameter only; entries for other diameters are
     * left in place.
     */
    private fun clearMoonFaceCache() {
        fileOps.clearCache("moon_face_$moonDiameter", "")
        fileOps.clearCache("blank_moon_$moonDiameter", "")
    }

    /**
     * Draws each Moon's face as it looks at its own sample time. Sizes of 1 px or less are
     * skipped.
     */
    private fun createMoons() {
        if (moonDiameter <= 1) return
        if (debugFlags.debug) Log.d(TAG, "createMoons: $moonDiameter px")
        for (i in 0 until moonViews.size()) {
            val millis = toMillis(moonViews.keyAt(i))
            moonViews.valueAt(i).setImageBitmap(applyRedFilter(MoonGraphics(context).draw(moonDiameter, millis)))
        }
    }

    /**
     * The phase name and the duration on separate lines; onLayout may replace the newline with an
     * en space to fit a single line.
     */
    private fun eclipseLabel(@StringRes minorResId: Int, duration: Long) =
        resources.getString(minorResId) + '\n' + Utility.formatDuration(
                duration,
                resources,
                Utility.AbbreviationType.ABBREV_ALL,
                true
            )

    /**
     * In 24-hour mode this gives "1400". Otherwise 0 and 12 get the midnight and noon words, and
     * other hours get a 12-hour number plus an am or pm suffix, e.g. 15:00 gives "3" and the pm
     * abbreviation.
     */
    private fun formatHour(millis: Long) = when {
        DateFormat.is24HourFormat(context) -> hourFormat.format(millis)
        else -> Utility.calendarOf(millis).run {
            when (get(Calendar.HOUR_OF_DAY)) {
                0 -> resources.getString(R.string.midnight)
                12 -> resources.getString(R.string.noon)
                else -> get(Calendar.HOUR).toString() + when {
                    get(Calendar.HOUR_OF_DAY) < 12 -> resources.getString(R.string.am_abbrev)
                    else -> resources.getString(R.string.pm_abbrev)
                }
            }
        }
    }

    /**
     * True when the path's tilt and its bend point in different directions, for example a rising
     * path that arches downwards. A zero slope or zero curvature also counts as reversed, since
     * neither sign is 0 when the other is ±1.
     */
    private fun isReversed(): Boolean = baseSlope.sign != curvature.toFloat()

    /**
     * The inverse of the seconds keys: key 900 with peak P gives P + 900 000 ms. While there is no
     * phase, the offset is added to 0.
     */
    private fun toMillis(offset: Int): Long = 1000 * offset.toLong() + (phaseInfo?.peakTime ?: 0L)

    /**
     * Returns the raw data of the resolved attribute, which callers use as a colour.
     */
    fun resolveThemeColor(@AttrRes attribute: Int) =
        TypedValue().also { context.theme.resolveAttribute(attribute, it, true) }.data

    /**
     * Rebuilds every child for the eclipse found near the phase time, then applies the current
     * device location, which fills the text and triggers layout. When no eclipse is found, the
     * children are left as they were and only the location is stored.
     */
    fun setPhase(phase: PhaseEvent) {
        phaseInfo = EclipseInfo.find(phase.time, true)
        if (phaseInfo != null) {
            // 0 never falls between two sample times, so onLayout keeps the indicator hidden when
            // the phase is the peak itself.
            observerTime = if (phaseInfo!!.peakTime == phase.time) 0L else phase.time
            // Old Moon views are detached first; otherwise they would remain children after the
            // array is rebuilt.
            removeViews(moonViews)
            // Moon positions every 15 minutes on both sides of the base time.
            var offset = 0L
            // The loop stops after adding the first multiple of 15 minutes at or beyond
            // penumbraRadius. E.g. penumbraRadius of 100 minutes adds offsets 0, ±15 … ±90 and
            // ±105.
            do {
                addMoonView(-offset)
                addMoonView(offset)
                offset += 15 * DateUtils.MINUTE_IN_MILLIS
            } while (offset < phaseInfo!!.penumbraRadius + 15 * DateUtils.MINUTE_IN_MILLIS)

            // Hour labels start at the first full hour after start(). Example: a start of 21:40
            // gives 22:40, truncated to 22:00; a start of exactly 21:00 gives 22:00. They repeat
            // hourly while before end(), and do-while always adds at least one.
            removeViews(hourLabels)
            val startCal = Utility.calendarOf(phaseInfo!!.start() + DateUtils.HOUR_IN_MILLIS)
            startCal.set(Calendar.MINUTE, 0)
            var hourMillis = startCal.timeInMillis
            do {
                addLabel(hourLabels, hourMillis - phaseInfo!!.peakTime, formatHour(hourMillis))
                    .setTextSize(smallTextSize.toFloat())
                hourMillis += DateUtils.HOUR_IN_MILLIS
            } while (hourMillis < phaseInfo!!.end())

            // The horizon panel now covers the Moons and hour labels added so far; labels added
            // below stay above it.
            horizonView.bringToFront()

            // Produces keys 0 and ±penumbra, plus ±partial and ±total when those are positive. In
            // sorted order this runs -penumbra, -partial, -total, 0, +total, +partial, +penumbra,
            // the order onLayout depends on.
            removeViews(degreeLabels)
            addLabel(degreeLabels, 0, null).setTextColor(themeColor)
            addDegreeLabels(phaseInfo!!.penumbraRadius, resolveThemeColor(R.attr.eclipsePenumbral))
            if (phaseInfo!!.partialRadius > 0)
                addDegreeLabels(phaseInfo!!.partialRadius, resolveThemeColor(R.attr.eclipsePartial))
            if (phaseInfo!!.totalRadius > 0)
                addDegreeLabels(phaseInfo!!.totalRadius, resolveThemeColor(R.attr.eclipseTotal))


            // Each duration label is tagged with its phase name resource; onLayout reads the tag
            // to choose its colour and background.
            removeViews(durationLabels)
            if (phaseInfo!!.totalRadius > 0) {
                // The phase times are offsets either side of the base, so doubling totalRadius
                // gives the whole totality.
                addLabel(durationLabels, 0, eclipseLabel(R.string.total, phaseInfo!!.totalRadius * 2))
                    .setTag(R.string.total)
                // One side's partial phase, labelled at its middle. E.g. totalRadius 30 min and
                // partialRadius 90 min give 60 min labels at ±60 min.
                val durPartial = phaseInfo!!.partialRadius - phaseInfo!!.totalRadius
                addLabel(
                    durationLabels,
                    -(phaseInfo!!.totalRadius + durPartial / 2),
                    eclipseLabel(R.string.partial, durPartial)
                ).setTag(R.string.partial)
                addLabel(
                    durationLabels,
                    +(phaseInfo!!.totalRadius + durPartial / 2),
                    eclipseLabel(R.string.partial, durPartial)
                ).setTag(R.string.partial)
                // Example: partialRadius 90 min and penumbraRadius 150 min give 60-minute
                // penumbral labels at ±120 min.
                val durPenumbral = phaseInfo!!.penumbraRadius - phaseInfo!!.partialRadius
                addLabel(
                    durationLabels,
                    -(phaseInfo!!.partialRadius + durPenumbral / 2),
                    eclipseLabel(R.string.penumbral, durPenumbral)
                ).setTag(R.string.penumbral)
                addLabel(
                    durationLabels,
                    +(phaseInfo!!.partialRadius + durPenumbral / 2),
                    eclipseLabel(R.string.penumbral, durPenumbral)
                ).setTag(R.string.penumbral)
            } else if (phaseInfo!!.partialRadius > 0) {
                // No totality: the partial phase is centred on the peak and spans twice its
                // radius.
                addLabel(durationLabels, 0, eclipseLabel(R.string.partial, phaseInfo!!.partialRadius * 2))
                    .setTag(R.string.partial)
                val durPenumbral = phaseInfo!!.penumbraRadius - phaseInfo!!.partialRadius
                addLabel(
                    durationLabels,
                    -(phaseInfo!!.partialRadius + durPenumbral / 2),
                    eclipseLabel(R.string.penumbral, durPenumbral)
                ).setTag(R.string.penumbral)
                addLabel(
                    durationLabels,
                    +(phaseInfo!!.partialRadius + durPenumbral / 2),
                    eclipseLabel(R.string.penumbral, durPenumbral)
                ).setTag(R.string.penumbral)
            } else {
                // Penumbral only: a single label at the peak covering the whole eclipse.
                addLabel(durationLabels, 0, eclipseLabel(R.string.penumbral, phaseInfo!!.penumbraRadius * 2))
                    .setTag(R.string.penumbral)
            }
        }

        // These three go back above the labels added in this call.
        riseText.bringToFront()
        maxText.bringToFront()
        moonIndicator.bringToFront()
        // Needed even without an eclipse, so that the location is stored.
        applyLocation(DeviceLocation.getInstance(context))
    }

    /**
     * Stores the new fix and, when an eclipse is set, refreshes the boundary times. With no fix it
     * sets the fallback place and may prompt for a location; with a fix it starts the rise/set
     * check. It finishes by recomputing the layout when the view is measured.
     */
    fun applyLocation(newLocation: DeviceLocation) {
        if (debugFlags.debug) Log.d(TAG, "applyLocation: ${newLocation.location}")
        // Stored before the phase check, so a later setPhase uses it.
        location = newLocation.location

        if (phaseInfo == null) return

        // Every boundary label shows its absolute time; the padding lines up single-digit hours.
        for (i in 0 until degreeLabels.size()) {
            val label = degreeLabels.valueAt(i)
            label.text = formatTime(toMillis(degreeLabels.keyAt(i)), true)
        }

        if (location == null) {
            val settings = Preferences(context)
            // The prompt is skipped when the preference, or its resource default, allows a blank
            // location.
            if (!settings.getBoolean(
                    "location_allow_blank",
                    resources.getBoolean(R.bool.pref_location_allow_blank_default)
                )
            ) {
                // The action opens LocationSettings only when the context is an AppCompatActivity;
                // otherwise tapping it does nothing.
                showSnackbar(resources.getString(R.string.eclipse_no_location), R.string.set_location, View.OnClickListener {
                    (context as? AppCompatActivity)?.let { it.startActivity(Intent(it, LocationSettings::class.java)) }
                })
            }
            // A missing preference falls back to the resource default; the text is lowercased
            // before the prefix checks.
            val hemisphere = (settings.getString("hemisphere", null)
                ?: resources.getString(R.string.pref_hemisphere_default)
            ).lowercase(Locale.getDefault())
            // Latitude 45 for north, -30 for south and 0 for anything else, with longitude from a
            // resource. This place only shapes the path; no horizon or rise time is shown for it.
            defaultLocation = Geo.createLocation(
                when {
                    hemisphere.startsWith("north") -> 45.0
                    hemisphere.startsWith("south") -> -30.0
                    else -> 0.0
                }, resources.getInteger(R.integer.default_longitude).toDouble(), null
            )
            // Rise and set times are not shown without a real place.
            riseText.visibility = GONE
        } else {
            // A fix has arrived, so any pending no-location message is withdrawn.
            messageJob?.cancel()
            messageBar?.dismiss()
            locationJob?.cancel()
            // Rise/set is computed off the main thread, and views change only inside
            // withContext(Main). The previous job is cancelled so results for an older location
            // don't land. The phase, place and span it works on are read here, on the main thread,
            // since setPhase and applyLocation change them.
            val info = phaseInfo!!
            val site = location!!
            // The time span that the Moon images cover; a rise or set outside it is not shown.
            val firstMillis = toMillis(moonViews.keyAt(0))
            val lastMillis = toMillis(moonViews.keyAt(moonViews.size() - 1))
            locationJob = CoroutineScope(Dispatchers.Default).launch {
                // Both events use the same arguments apart from the last one; the results are used
                // as moonrise and moonset.
                val moonrise = RiseSetEvent(
                    MoonCalc::class.java,
                    -0.0145444099,
                    info.peakTime,
                    site,
                    2
                )
                val moonset = RiseSetEvent(
                    MoonCalc::class.java,
                    -0.0145444099,
                    info.peakTime,
                    site,
                    3
                )
                // Membership is tested with the raw times, before rounding.
                val riseShown = moonrise.time in firstMillis..lastMillis
                val setShown = moonset.time in firstMillis..lastMillis
                withContext(Dispatchers.Main) {
                    // When both fall inside the span, only the rise is shown.
                    if (riseShown || setShown) {
                        riseText.visibility = VISIBLE
                        if (riseShown) {
                            // Rounded the same way formatTime rounds, so the stored time matches
                            // the text.
                            moonrise.time = Utility.roundToInterval(moonrise.time, 60L)
                            riseText.text = resources.getString(
                                R.string.moon_rise_time,
                                formatTime(moonrise.time, false)
                            )
                        } else {
                            moonset.time = Utility.roundToInterval(moonset.time, 60L)
                            riseText.text = resources.getString(
                                R.string.moon_set_time,
                                formatTime(moonset.time, false)
                            )
                        }
                    } else {
                        riseText.visibility = GONE
                    }
                    // Flags the eclipse when the later of moonrise and start() comes after the
                    // earlier of moonset and end(). Example: start 20:00, end 23:00, rise 23:30
                    // and a next-day set give 23:30 > 23:00, so the message appears.
                    if (max(moonrise.time, info.start()) > (min(moonset.time, info.end()))
                    ) {
                        showSnackbar(resources.getString(R.string.not_visible_long))
                    }
                }
            }
        }
        // Needs a measured size; before the first layout, onGlobalLayout does this instead. Runs
        // after the fallback location above is set.
        if (measuredWidth > 0 && measuredHeight > 0) recomputeLayout()
        // Requests a redraw; the layout above may already have changed child positions.
        invalidate()
    }

    /**
     * Consumes every touch so it never reaches the views beneath this one.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent) = true

    /**
     * Registers a one-shot listener that recomputes the layout after the first layout pass. It
     * recomputes only when a phase is set and the size differs from the last computed one.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (debugFlags.debug) Log.d(TAG, "onAttachedToWindow $width x $height")
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed before recomputing, so later layout passes don't trigger it again.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (debugFlags.debug) Log.d(TAG, "onGlobalLayout $width x $height")
                if (phaseInfo != null && (viewSize.x != measuredWidth || viewSize.y != measuredHeight)) {
                    recomputeLayout()
                }
            }
        })
    }

    /**
     * Stops pending work and the message, and clears cached faces for the current diameter before
     * the view is detached.
     */
    override fun onDetachedFromWindow() {
        messageJob?.cancel()
        messageBar?.dismiss()
        locationJob?.cancel()
        clearMoonFaceCache()
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // l, t, r, b are relative to the parent; the children are placed from this view's 0, 0.
        val left = 0
        val top = 0
        val right = r - l
        val bottom = b - t
        // Holds the previous sample's screen point, so each pass of the loop works on the segment
        // ending at sample i.
        var prevPt: Point? = null
        // Hidden by default each pass; it is shown only if a segment contains observerTime.
        moonIndicator.visibility = GONE
        // Screen x range around the point where the Moon path crosses the horizon.
        var horizonLeft = viewSize.x
        // Starts as an empty range; it stays empty when no segment crosses horizonY.
        var horizonRight = 0
        // A third of the bitmap size, so each image is laid out at two thirds of moonDiameter,
        // which is one sample spacing.
        val moonRadius = (moonDiameter / 3f).roundToInt()
        for (i in 0 until moonViews.size()) {
            val moonTime = toMillis(moonViews.keyAt(i))
            val screenPoint = moonPosition(moonTime).toScreenPoint()
            // A square centred on the projected point, with FIT_CENTER scaling the bitmap into it.
            moonViews[moonViews.keyAt(i)].layout(
                screenPoint.x - moonRadius,
                screenPoint.y - moonRadius,
                screenPoint.x + moonRadius,
                screenPoint.y + moonRadius
            )
            if (prevPt != null) {
                // A change of side relative to horizonY means this segment crosses the horizon.
                // The range becomes one Moon wide around the segment's middle, and a later
                // crossing overwrites an earlier one.
                if ((screenPoint.y - horizonY).sign != (prevPt.y - horizonY).sign) {
                    horizonLeft = (screenPoint.x + prevPt.x) / 2 - moonRadius
                    horizonRight = horizonLeft + 2 * moonRadius
                }
                // The segment from the previous sample to this one contains the observer time.
                if (toMillis(moonViews.keyAt(i - 1)) <= observerTime && observerTime <= moonTime) {
                    // The fraction of the 15-minute segment left before this sample. Example: 5
                    // minutes before gives 1/3, so the indicator sits one third of the way back
                    // toward the previous sample.
                    val progress = (moonTime - observerTime) / (DateUtils.MINUTE_IN_MILLIS * 15f)
                    val indicatorX = screenPoint.x - ((screenPoint.x - prevPt.x) * progress).roundToInt()
                    val indicatorY = screenPoint.y - ((screenPoint.y - prevPt.y) * progress).roundToInt()
                    // Slightly larger than the Moon, so the indicator surrounds it.
                    val indicatorRadius = (moonRadius * 1.1).toInt()
                    // Points along the segment in screen angle; the pivot at the centre keeps it
                    // in place as it rotates.
                    moonIndicator.rotation = Math.toDegrees(
                        atan2(
                            (screenPoint.y - prevPt.y).toDouble(),
                            (screenPoint.x - prevPt.x).toDouble()
                        )
                    ).toFloat()
                    moonIndicator.pivotX = indicatorRadius.toFloat()
                    moonIndicator.pivotY = indicatorRadius.toFloat()
                    moonIndicator.layout(
                        indicatorX - indicatorRadius,
                        indicatorY - indicatorRadius,
                        indicatorX + indicatorRadius,
                        indicatorY + indicatorRadius
                    )
                    moonIndicator.visibility = VISIBLE
                }
            }
            prevPt = screenPoint
        }

        /** Slightly more than moonRadius and roughly what the text size requires. */
        val textOffset = 1.5f * moonRadius
        // Places each boundary time perpendicular to the path, pushed out past the Moon. It also
        // stores each label's outer end in its tag, where the duration labels read it.
        var degreeLabel: TextView
        for (i in 0 until degreeLabels.size()) {
            degreeLabel = degreeLabels.valueAt(i)
            val secondsOffset = degreeLabels.keyAt(i)
            val moonTime = toMillis(secondsOffset)
            val moonCoords = moonPosition(moonTime)
            val screenPoint = moonCoords.toScreenPoint()
            // A point half a sample away in the direction of increasing x, whichever way time
            // runs, so the tangent always points right on screen.
            val labelCoords = moonPosition(moonTime + direction * 15 * DateUtils.MINUTE_IN_MILLIS / 2)
            // The tangent angle is negated because rotated y points up and screen y points down;
            // it is then turned 90° to the side given by baseSlope's sign, making the label
            // perpendicular to the path.
            val rotation = baseSlope.sign * 90 - Math.toDegrees(
                atan2((labelCoords.y - moonCoords.y).toDouble(), (labelCoords.x - moonCoords.x).toDouble())
            ).toFloat()
            // Unit vector along the label's direction, used to offset the label and to find its
            // outer end.
            val xComponent = cos(Math.toRadians(rotation.toDouble())).toFloat()
            val yComponent = sin(Math.toRadians(rotation.toDouble())).toFloat()
            val w = degreeLabel.measuredWidth
            val h = degreeLabel.measuredHeight
            val tagPt: Point
            when {
                // With sorted keys, the last negative key is the innermost boundary before the
                // peak.
                secondsOffset < 0 -> {
                    prevPt = screenPoint
                }
                secondsOffset == 0 -> {
                    // When the peak label is taller than the screen distance to that innermost
                    // boundary, both neighbouring boundary labels are hidden so they don't overlap
                    // it. At least one negative key, -penumbra, always exists.
                    if (h > hypot((screenPoint.x - prevPt!!.x).toDouble(), (screenPoint.y - prevPt.y).toDouble())) {
                        degreeLabels.valueAt(i - 1).visibility = GONE
                        degreeLabels.valueAt(i + 1).visibility = GONE
                    } else {
                        degreeLabels.valueAt(i - 1).visibility = VISIBLE
                        degreeLabels.valueAt(i + 1).visibility = VISIBLE
                    }
                }
            }
            degreeLabel.rotation = rotation
            degreeLabel.pivotY = h / 2f
            // Reversed paths put labels on the positive side. The label starts at the point with
            // its pivot at that end, and textOffset pushes it past the Moon.
            if (this.isReversed()) {
                degreeLabel.pivotX = 0f
                degreeLabel.translationX = +textOffset * xComponent
                degreeLabel.translationY = +textOffset * yComponent
                degreeLabel.layout(
                    screenPoint.x,
                    screenPoint.y - h / 2,
                    screenPoint.x + w,
                    screenPoint.y + h / 2
                )
                // Outer end of the label, past the Moon and the label's width along the same
                // direction.
                tagPt = Point(
                    (screenPoint.x + (2 * moonRadius + w) * xComponent).roundToInt(),
                    (screenPoint.y + (2 * moonRadius + w) * yComponent).roundToInt()
                )
            } else {
                // Mirror of the branch above: the label ends at the point, with its pivot at the
                // right edge.
                degreeLabel.pivotX = w.toFloat()
                degreeLabel.translationX = -textOffset * xComponent
                degreeLabel.translationY = -textOffset * yComponent
                degreeLabel.layout(
                    screenPoint.x - w,
                    screenPoint.y - h / 2,
                    screenPoint.x,
                    screenPoint.y + h / 2
                )
                tagPt = Point(
                    (screenPoint.x - (2 * moonRadius + w) * xComponent).roundToInt(),
                    (screenPoint.y - (2 * moonRadius + w) * yComponent).roundToInt()
                )
            }
            // Read back as a Point when pairing duration labels below.
            degreeLabel.tag = tagPt

            // The peak marker uses the peak label's angle but the opposite side, further out by a
            // Moon width plus a text gap.
            if (secondsOffset == 0) {
                val maxWidth = maxText.measuredWidth
                val maxHeight = maxText.measuredHeight
                maxText.rotation = rotation
                maxText.pivotY = maxHeight / 2f
                val spacing =
                    moonRadius * 2f + resources.getDimensionPixelSize(R.dimen.visualization_text_med)
                if (baseSlope.sign == curvature.toFloat()) {
                    maxText.pivotX = 0f
                    maxText.translationX = +spacing * xComponent
                    maxText.translationY = +spacing * yComponent
                    maxText.layout(
                            screenPoint.x,
                            screenPoint.y - maxHeight / 2,
                            screenPoint.x + maxWidth,
                            screenPoint.y + maxHeight / 2
                    )
                } else {
                    maxText.pivotX = maxWidth.toFloat()
                    maxText.translationX = -spacing * xComponent
                    maxText.translationY = -spacing * yComponent
                    maxText.layout(
                            screenPoint.x - maxWidth,
                            screenPoint.y - maxHeight / 2,
                            screenPoint.x,
                            screenPoint.y + maxHeight / 2
                    )
                }
            }
        }
        // Outer ends of the two boundaries that enclose each duration label, in time order.
        val leftCoords = ArrayList<Point>(durationLabels.size())
        val rightCoords = ArrayList<Point>(durationLabels.size())
        // Determine whether adjacent duration labels might touch, requiring perpendicular text.
        var perpendicular = false
        var smallText = false
        for (i in 0 until durationLabels.size()) {
            val secondsOffset = durationLabels.keyAt(i)
            // Index mapping from a duration label to its boundaries. With all three phases,
            // duration i = 0, 1 take boundaries i and i+1; i = 2, the peak, takes 2 and 4
            // (±total); i = 3, 4 take i+1 and i+2. The same arithmetic works when there is no
            // totality or only a penumbra.
            leftCoords.add(degreeLabels.valueAt(i + (if (secondsOffset <= 0) 0 else 1)).tag as Point)
            rightCoords.add(degreeLabels.valueAt(i + (if (secondsOffset < 0) 1 else 2)).tag as Point)
            // Screen distance between the two boundary ends, which is the room available along the
            // path.
            val diff =
                hypot(rightCoords[i].x - leftCoords[i].x.toDouble(), (rightCoords[i].y - leftCoords[i].y).toDouble())
                    .toInt()
            // One label that doesn't fit turns every duration label perpendicular; one that is
            // also too tall makes them all use small text.
            if (durationLabels.valueAt(i).measuredWidth > diff) {
                perpendicular = true
                if (durationLabels.valueAt(i).measuredHeight > .9f * diff) {
                    smallText = true
                }
            }
        }
        // Sizes, rotates and anchors each duration label between its boundary ends, then styles it
        // by its tag.
        for (i in 0 until durationLabels.size()) {
            var w: Int
            var h: Int
            val labelView = durationLabels.valueAt(i)
            // These pick the screen-left end as the start in either direction, so the text reads
            // left to right.
            val startPt = if (direction > 0) leftCoords[i] else rightCoords[i]
            val endPt = if (direction > 0) rightCoords[i] else leftCoords[i]
            var rotation = Math.toDegrees(
                atan2(
                    (endPt.y - startPt.y).toDouble(),
                    (endPt.x - startPt.x).toDouble()
                )
            ).toFloat()
            val gravity: Int
            // Perpendicular labels are as long as the text plus padding and as tall as the span
            // between boundaries.
            if (perpendicular) {
                rotation += 90 * baseSlope.sign
                if (smallText) labelView.textSize = smallTextSize.toFloat()
                w = labelView.measuredWidth + resources.getDimensionPixelSize(R.dimen.visualization_perpendicular_padding)
                h = hypot(endPt.x - startPt.x.toDouble(), endPt.y - startPt.y.toDouble()).toInt()
                // Example: a text size of 30 px and a span of 60 px, less than 75, keep h at
                // max(60, 33) = 60 and join the two lines with an en space.
                if (h < labelView.textSize * 2.5) {
                    h = max(h, (labelView.textSize * 1.1).toInt())
                    labelView.text = labelView.text.toString().replace("\n", "\u2002")
                }
            } else {
                // Parallel labels take exactly the span between the boundary ends as their width.
                w = hypot(endPt.x - startPt.x.toDouble(), endPt.y - startPt.y.toDouble()).toInt()
                h = labelView.measuredHeight
            }
            // Exact measurement fixes the size, because layout() alone would keep the earlier
            // measured size.
            labelView.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            )
            labelView.rotation = rotation
            // Same side test as the peak marker. Each branch anchors one corner at startPt and
            // pivots there, so the rotation swings the label about that boundary.
            if (baseSlope.sign == curvature.toFloat()) {
                when {
                    perpendicular -> {
                        if (baseSlope < 0f) {
                            labelView.layout(startPt.x - w, startPt.y, startPt.x, startPt.y + h)
                            labelView.pivotX = w.toFloat()
                            labelView.pivotY = 0f
                        } else {
                            labelView.layout(startPt.x - w, startPt.y - h, startPt.x, startPt.y)
                            labelView.pivotX = w.toFloat()
                            labelView.pivotY = h.toFloat()
                        }
                        gravity = Gravity.RIGHT
                    }
                    baseSlope < 0f -> {
                        labelView.layout(startPt.x, startPt.y, startPt.x + w, startPt.y + h)
                        labelView.pivotX = 0f
                        labelView.pivotY = 0f
                        gravity = Gravity.TOP
                    }
                    else -> {
                        labelView.layout(startPt.x, startPt.y - h, startPt.x + w, startPt.y)
                        labelView.pivotX = 0f
                        labelView.pivotY = h.toFloat()
                        gravity = Gravity.BOTTOM
                    }
                }
            } else {
                when {
                    perpendicular -> {
                        if (baseSlope < 0f) {
                            labelView.layout(startPt.x, startPt.y, startPt.x + w, startPt.y + h)
                            labelView.pivotX = 0f
                            labelView.pivotY = 0f
                        } else {
                            labelView.layout(startPt.x, startPt.y - h, startPt.x + w, startPt.y)
                            labelView.pivotX = 0f
                            labelView.pivotY = h.toFloat()
                        }
                        gravity = Gravity.LEFT
                    }
                    baseSlope >= 0f -> {
                        labelView.layout(startPt.x, startPt.y, startPt.x + w, startPt.y + h)
                        labelView.pivotX = 0f
                        labelView.pivotY = 0f
                        gravity = Gravity.TOP
                    }
                    else -> {
                        labelView.layout(startPt.x, startPt.y - h, startPt.x + w, startPt.y)
                        labelView.pivotX = 0f
                        labelView.pivotY = h.toFloat()
                        gravity = Gravity.BOTTOM
                    }
                }
            }
            // Colour follows the tag set in setPhase; untagged labels would get the penumbral
            // colour.
            when (labelView.tag) {
                R.string.total -> labelView.setTextColor(resolveThemeColor(R.attr.eclipseTotal))
                R.string.partial -> labelView.setTextColor(resolveThemeColor(R.attr.eclipsePartial))
                else -> labelView.setTextColor(resolveThemeColor(R.attr.eclipsePenumbral))
            }
            if (perpendicular) {
                // Two-line and en-space texts are centred vertically; others sit at the bottom.
                labelView.gravity =
                    gravity or if (labelView.text.contains("\n")) Gravity.CENTER_VERTICAL else if (labelView.text.contains("\u2002")) Gravity.CENTER_VERTICAL else Gravity.BOTTOM
                // Backgrounds are chosen by side and phase and are skipped under the red filter.
                if (!redFilter) {
                    when (gravity) {
                        Gravity.LEFT -> when {
                            labelView.tag == R.string.total -> labelView.setBackgroundResource(R.drawable.duration_total_left)
                            labelView.tag == R.string.partial -> labelView.setBackgroundResource(R.drawable.duration_partial_left)
                            else -> labelView.setBackgroundResource(R.drawable.duration_penumbral_left)
                        }
                        else -> when {
                            labelView.tag == R.string.total -> labelView.setBackgroundResource(R.drawable.duration_total_right)
                            labelView.tag == R.string.partial -> labelView.setBackgroundResource(R.drawable.duration_partial_right)
                            else -> labelView.setBackgroundResource(R.drawable.duration_penumbral_right)
                        }
                    }
                }
            } else {
                labelView.gravity = gravity or Gravity.CENTER_HORIZONTAL
                if (!redFilter) {
                    when (gravity) {
                        Gravity.TOP -> when {
                            labelView.tag == R.string.total -> labelView.setBackgroundResource(R.drawable.duration_total_top)
                            labelView.tag == R.string.partial -> labelView.setBackgroundResource(R.drawable.duration_partial_top)
                            else -> labelView.setBackgroundResource(R.drawable.duration_penumbral_top)
                        }
                        else -> when {
                            labelView.tag == R.string.total -> labelView.setBackgroundResource(R.drawable.duration_total_bottom)
                            labelView.tag == R.string.partial -> labelView.setBackgroundResource(R.drawable.duration_partial_bottom)
                            else -> labelView.setBackgroundResource(R.drawable.duration_penumbral_bottom)
                        }
                    }
                }
            }
        }

        // Hour labels are laid along the path using the chord from 30 minutes before to 30 minutes
        // after, taken in the order of increasing x.
        for (i in 0 until hourLabels.size()) {
            val labelView = hourLabels.valueAt(i)
            val moonTime = toMillis(hourLabels.keyAt(i))
            val pt = moonPosition(moonTime - direction * 30 * DateUtils.MINUTE_IN_MILLIS).toScreenPoint()
            val rightPt = moonPosition(moonTime + direction * 30 * DateUtils.MINUTE_IN_MILLIS).toScreenPoint()
            // Angle of that chord with y up. Its sine and cosine give a screen normal that points
            // downward for a level path.
            val rotation = (atan2((pt.y - rightPt.y).toDouble(), (rightPt.x - pt.x).toDouble()))
            val xComponent = sin(rotation).toFloat()
            val yComponent = cos(rotation).toFloat()
            var w = labelView.measuredWidth
            val h = labelView.measuredHeight
            // A label wider than an hour's span swaps midnight and noon for their short forms and
            // is measured again at its natural width.
            if (w > abs(hypot(rightPt.x - pt.x.toDouble(), rightPt.y - pt.y.toDouble()))) {
                if (labelView.text == resources.getString(R.string.midnight))
                    labelView.setText(R.string.midnight_abbrev)
                else if (labelView.text == resources.getString(R.string.noon))
                    labelView.setText(R.string.noon_abbrev)
                labelView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                )
                w = labelView.measuredWidth
            }
            val clockPt = moonPosition(moonTime).toScreenPoint()
            // Rotates the text back into screen sense, so it runs along the chord.
            labelView.rotation = Math.toDegrees(-rotation).toFloat()
            labelView.pivotX = w / 2f
            // Upward-curving paths put hour labels below the path; others put them above.
            if (curvature > 0) {
                labelView.pivotY = 0f
                labelView.translationX = +textOffset * xComponent
                labelView.translationY = +textOffset * yComponent
                labelView.layout(
                    clockPt.x - w / 2,
                    clockPt.y,
                    clockPt.x + w / 2,
                    clockPt.y + h
                )
            } else {
                labelView.pivotY = h.toFloat()
                labelView.translationX = -textOffset * xComponent
                labelView.translationY = -textOffset * yComponent
                labelView.layout(
                    clockPt.x - w / 2,
                    clockPt.y - h,
                    clockPt.x + w / 2,
                    clockPt.y
                )
            }
        }
        // Draw the horizon only when the location is known.
        if (location == null) {
            // No location: the whole view is sky with plain stars, and the horizon panel is
            // transparent.
            skyView.layout(left, top, right, bottom)
            setDrawable(loadDrawable(R.drawable.stars_1024_1024))
            horizonView.alpha = 0f
        } else if (horizonY > 0) {
            if (horizonY < bottom) {
                // The horizon lies inside the view: sky above it with the horizon image, and a
                // half-transparent panel below.
                skyView.layout(left, top, right, horizonY)
                setDrawable(starsDrawable)
                horizonView.layout(left, horizonY, right, bottom)
                horizonView.alpha = .5f
                // The rise text is placed only when it fits below the horizon.
                if (riseText.visibility == VISIBLE && horizonY + riseText.measuredHeight < bottom) {
                    // Place the rise/set text at the horizon on whichever side has room, else at the top.
                    when {
                        // Left of the crossing when the gap there is wider than the text; right
                        // when there is room for twice its width; otherwise the top-left corner.
                        horizonLeft > riseText.measuredWidth -> riseText.layout(
                            left,
                            horizonY,
                            left + riseText.measuredWidth,
                            horizonY + riseText.measuredHeight
                        )
                        horizonRight < viewSize.x - riseText.measuredWidth * 2 -> riseText.layout(
                            right - riseText.measuredWidth,
                            horizonY,
                            right,
                            horizonY + riseText.measuredHeight
                        )
                        else -> riseText.layout(
                            left,
                            0,
                            left + riseText.measuredWidth,
                            riseText.measuredHeight
                        )
                    }
                }
            } else {
                // The horizon is at or below the bottom edge, so the whole view is above the
                // horizon.
                skyView.layout(left, top, right, bottom)
                setDrawable(loadDrawable(R.drawable.stars_1024_1024))
                horizonView.alpha = 0f
            }
        } else {
            // The horizon is above the top edge. The panel then starts at the smaller of half the
            // path top's screen y and a fixed offset.
            horizonY = min(
                PointF(bounds.left, bounds.top).toScreenPoint().y / 2,
                resources.getDimensionPixelOffset(R.dimen.visualization_fake_horizon)
            )
            skyView.layout(left, top, right, horizonY)
            setDrawable(starsDrawable)
            horizonView.layout(left, horizonY, right, bottom)
            horizonView.alpha = .4f
        }
    }

    /**
     * Every sky change goes through here, so the sky is also made visible.
     */
    private fun setDrawable(drawable: Drawable) {
        skyView.background = drawable
        skyView.visibility = VISIBLE
    }

    /**
     * Detaches each tracked child and empties the array so setPhase can rebuild it.
     */
    private fun removeViews(viewArray: SparseArray<out View>) {
        for (i in 0..<viewArray.size()) removeView(viewArray.valueAt(i))
        viewArray.clear()
    }

    companion object {
        private const val TAG = "VisualizationView"
    }
}
