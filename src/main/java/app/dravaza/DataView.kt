/*
 * Shows the moon's data for a live or chosen time as a scrollable set of text panels: phase or
 * eclipse stages, orbit values, local position, and rise, set and transit times for moon and sun.
 * Callers change the time through setTimeAndPosition, shiftByDays or handleIntent. Each of these
 * goes through requestUpdate, which cancels any pending draw and launches a main-thread coroutine
 * that calls updateContent. updateContent does its calculations on Dispatchers.Default and writes
 * each panel on the main thread, reusing one SpannableStringBuilder that it empties between
 * panels. A selectedTime of 0 means follow the clock: the coroutine then redraws every ten seconds
 * and minute ticks refresh it too. onStart must run before any draw, and onStop undoes its
 * registrations and releases the busy counter.
 */
package app.dravaza

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.style.BulletSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TabStopSpan
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.PointerIcon
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alrovik.moon.pro.android.DateTimeDialog
import app.share.DataViewClickListener
import com.alrovik.moon.pro.android.LocationSettings
import name.raltelio.common.spacetime.AstroCalc
import name.raltelio.common.spacetime.AstroCalc.RiseSetEvent as AltitudeEvent
import name.raltelio.common.spacetime.AstroCalc.LunarEclipse as Eclipse
import name.raltelio.common.spacetime.MoonPhase
import name.raltelio.common.spacetime.PhaseEvent
import com.alrovik.moon.pro.android.MoonActivity
import com.alrovik.moon.pro.android.MoonApp
import com.alrovik.moon.pro.android.R
import dev.raltelio.PermissionRequestor
import name.raltelio.common.DeviceLocation
import name.raltelio.common.Utility
import name.raltelio.common.spacetime.Geo
import name.raltelio.common.spacetime.Geo.NamedLocation as NamedPlace
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.EventIcons
import ui.ThemeHelper
import util.Preferences

/**
 * Index 0 of the DataView styleable picks the embedded or standalone layout. The context is used
 * as the host callback only when it implements MoonApp.MoonCallback, and as a FragmentActivity
 * only when it is one; otherwise the features that need them are skipped.
 */
class DataView(
    context: Context,
    attrs: AttributeSet?,
) : RelativeLayout(context, attrs),
    Geo.ReverseGeocodeListener,
    DeviceLocation.ChangeListener {
    /**
     * Current location, set in onStart and replaced by onChange. Null means no location: the sun
     * and transit panels are hidden and the local panel shows a prompt for location access
     * instead.
     */
    private var place: NamedPlace? = null
    /**
     * Format string for event times, chosen in onStart from the device's 12/24-hour setting. It is
     * lateinit, so a draw that reaches formatEventTime before onStart fails.
     */
    private lateinit var timeFormat: String
    /**
     * Viewing altitude and heading from the last setTimeAndPosition call. A rounded altitude of 0
     * switches the basics panel from the center-of-view text to the visible-percentage and phase
     * lines.
     */
    private var altitude = 0f
    private var heading = 0f
    private var darkMode = false
    private var redFilter = false
    /**
     * Running draw coroutine. requestUpdate cancels it before starting a new one, and the
     * coroutine sets this back to null when it finishes or finds itself cancelled.
     */
    private var updateJob: Job? = null
    /**
     * Incremented by setTimeAndPosition for requests with a delay under one second, and
     * decremented down to idle after each draw and in onStop. The count is therefore above idle
     * only while such a request has not yet been drawn.
     */
    private val busyCounter = MoonActivity.getBusyCounter()

    /**
     * Null when the context does not implement the callback; title updates and the time report in
     * shiftByDays are then skipped.
     */
    private var host: MoonApp.MoonCallback? = context as? MoonApp.MoonCallback
    /**
     * Flags for the title date, fixed at construction from screen-size resources; see
     * getDateFlags.
     */
    private val dateFlags = getDateFlags(resources)
    /**
     * Multiplier from the moon's distance value to the shown unit. onStart replaces this start
     * value with the fixed numerator divided by the chosen unit's integer resource.
     */
    private var distanceCoefficient = 1_000_000.0f
    private var distanceUnit = "km"
    private val fragmentActivity = context as? FragmentActivity
    /**
     * Selected time in milliseconds, where 0 means the live clock; see getTime and hasNoTime. It
     * starts at 0, so the view follows now until a time more than five minutes away is set.
     */
    private val selectedTime: Calendar = Calendar.getInstance().apply { timeInMillis = 0L }
    private val preferences: Preferences = Preferences(context)
    private val bulletIndent: Int = getResources().getDimensionPixelOffset(R.dimen.data_bullet_padding)
    private val dawnDuskAltitude: Double =
        Math.toRadians(
            preferences.getString("dawn_dusk_alt", R.string.pref_dawn_dusk_alt_default).toDouble(),
        )
    /**
     * Color for the tappable part of the no-location message.
     */
    private val clickableColor: Int = getResources().getColor(R.color.clickable_text, context.getTheme())
    /**
     * Registered for minute ticks between onStart and onStop. It passes each intent to
     * handleIntent, which redraws only while the view follows the live clock.
     */
    private val timeTickReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                if (DEBUG) Log.d("DataView", "timeTickReceiver received intent $intent")
                handleIntent(intent)
            }
        }

    /**
     * The embedded flag is read before inflating, because it decides which layout is inflated. The
     * typed array is recycled even if reading it throws.
     */
    init {
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.DataView, 0, 0)
        val layout: Int
        try {
            val embedded = ta.getBoolean(0, false)
            layout = if (embedded) R.layout.data_view_embedded else R.layout.data_view_standalone
        } finally {
            ta.recycle()
        }

        LayoutInflater.from(context).inflate(layout, this, true)

        val scrollView = findViewById<ScrollView>(R.id.content_area)
        // Keeps the scroll area's children from taking focus.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
    }

    /**
     * Formats the time of an event; [detail] 0 adds the azimuth, 1 the altitude, other values nothing.
     */
    private fun formatEventTime(
        context: Context,
        event: AltitudeEvent,
        allowDate: Boolean,
        detail: Int,
    ): String {
        val sb = StringBuilder()
        val eventTime = event.getTime()
        // The format receives the same time three times, so it can use several fields of one
        // instant.
        sb.append(String.format(timeFormat, eventTime, eventTime, eventTime))
        // A date is added when allowDate is set or when the event is not today. Relative words are
        // used only while the shown time is today: viewing today, an event at 23:00 yesterday
        // reads as yesterday. Viewing another day, the same event gets an abbreviated month and
        // day without the year.
        if (allowDate || !DateUtils.isToday(eventTime)) {
            sb.append(' ')
            val doRelativeDate = DateUtils.isToday(getTime())
            if (doRelativeDate && DateUtils.isToday(eventTime)) {
                sb.append(getResources().getString(R.string.today))
            } else if (eventTime < System.currentTimeMillis()) {
                // in the past
                if (doRelativeDate && DateUtils.isToday(eventTime + DateUtils.DAY_IN_MILLIS)) {
                    sb.append(getResources().getString(R.string.yesterday))
                } else {
                    sb.append(
                        DateUtils.formatDateTime(
                            context,
                            eventTime,
                            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
                                or DateUtils.FORMAT_ABBREV_MONTH,
                        ),
                    )
                }
            } else {
                // in the future
                if (doRelativeDate && DateUtils.isToday(eventTime - DateUtils.DAY_IN_MILLIS)) {
                    sb.append(getResources().getString(R.string.tomorrow))
                } else {
                    sb.append(
                        DateUtils.formatDateTime(
                            context,
                            eventTime,
                            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
                                or DateUtils.FORMAT_ABBREV_MONTH,
                        ),
                    )
                }
            }
        }

        // Detail values other than 0 and 1, such as the 2 used for dawn and dusk, add nothing
        // after the time.
        when (detail) {
            0 -> {
                sb.append(' ')
                sb.append(getResources().getString(R.string.at))
                sb.append(Geo.formatAzimuth(context, event.azimuth()))
            }

            1 -> {
                sb.append(' ')
                sb.append(getResources().getString(R.string.at))
                // The altitude is in radians and is shown in degrees followed by a degree sign.
                sb.append(String.format(Geo.FORMAT_ALTITUDE, Math.toDegrees(event.altitude()), '\u00b0'))
                sb.append(' ')
                sb.append(getResources().getString(R.string.altitude))
            }
        }
        return sb.toString()
    }

    /**
     * Builds icons for the moon phase at a phase event's time, minus any icon the given list
     * already shows. It returns an empty string when none remain, so nothing follows the event
     * line.
     */
    private fun buildEventIcons(
        context: Context,
        event: PhaseEvent,
        suppress: MoonPhase.EventList?,
    ): CharSequence {
        val events = MoonPhase(event.time()).getEvents(context, 2)
        if (suppress != null) {
            events.removeAll(suppress)
        }
        return if (events.isEmpty()) {
            ""
        } else {
            val icons = SpannableStringBuilder()
            for (iconId in events) {
                icons.append(EventIcons.get(context, iconId))
            }
            icons
        }
    }

    /**
     * True while the view follows the live clock.
     */
    private fun hasNoTime() = selectedTime.timeInMillis == 0L

    /**
     * Replaces any pending draw with one that starts after delayMs. With a fixed time it draws
     * once; in live mode it keeps redrawing every ten seconds until it is cancelled or a fixed
     * time is set. It returns true, so the busy-counter check in setTimeAndPosition depends only
     * on the delay.
     */
    private fun requestUpdate(delayMs: Int): Boolean {
        if (DEBUG) Log.d("DataView", "requestUpdate: $delayMs")
        updateJob?.cancel()
        updateJob =
            CoroutineScope(Dispatchers.Main).launch {
                delay(delayMs.toLong())
                // Checked after the delay so that a cancelled request does not draw.
                if (!isActive) {
                    updateJob = null
                    return@launch
                }
                updateContent()
                // While the live time is shown, refresh every ten seconds
                while (true) {
                    // Decrements while the counter is above idle, releasing the increments made
                    // in setTimeAndPosition for every request this draw took in, once content has
                    // been drawn.
                    while (!busyCounter.isIdleNow()) {
                        busyCounter.decrement()
                    }
                    // A fixed time does not move, so one draw is enough.
                    if (!hasNoTime()) {
                        updateJob = null
                        return@launch
                    }
                    delay(10000L)
                    if (!isActive) {
                        updateJob = null
                        return@launch
                    }
                    updateContent()
                }
            }
        return true
    }

    /**
     * Keeps the last altitude and heading and changes only the time.
     */
    private fun setTimeAndRefresh(
        time: Long,
        updateDelayMs: Int,
    ) = setTimeAndPosition(time, altitude, heading, updateDelayMs)

    /**
     * The title shows the displayed time, or the current time in live mode, with its first letter
     * capitalized and using the flags from getDateFlags.
     */
    private fun updateTitle() {
        val titleDate = Utility.capitalize(DateUtils.formatDateTime(getContext(), getTime(), dateFlags))
        if (DEBUG) Log.d("DataView", "setTitle: $titleDate")
        host?.setTitle(titleDate)
    }

    /**
     * Appends the text and places a bullet span, indented by bulletIndent, over exactly the
     * appended range.
     */
    private fun appendBullet(
        buffer: SpannableStringBuilder,
        char: CharSequence,
    ) {
        val start = buffer.length
        buffer.append(char)
        buffer.setSpan(BulletSpan(bulletIndent), start, buffer.length, 0)
    }

    /**
     * Resolves a theme attribute and spans the whole string with it. tv.data is used as the color,
     * so fromAttr is expected to name a color attribute.
     */
    private fun colorize(
        context: Context,
        fromAttr: Int,
        s: CharSequence,
    ): SpannableString {
        val tv = TypedValue()
        context.theme.resolveAttribute(fromAttr, tv, true)
        return SpannableString(s).apply { setSpan(ForegroundColorSpan(tv.data), 0, s.length, 0) }
    }

    /**
     * Builds the panels from one time: basics, orbit and local position, plus moon and sun
     * transits when a location is known. Calculations run on Dispatchers.Default, and each panel's
     * text is set inside withContext(Dispatchers.Main). Must be called on the main thread, because
     * its first and last lines touch views directly.
     */
    private suspend fun updateContent() {
        findViewById<View>(R.id.content_area).visibility = View.VISIBLE
        val time = getTime()
        val selectedTimeDate = Calendar.getInstance()
        selectedTimeDate.timeInMillis = time
        // Rounded with the same interval as the range ends and apsis times, so differences between
        // them agree.
        val roundedTime = Utility.roundToInterval(time, 60L)
        if (DEBUG) Log.d("DataView", "doUpdate: $selectedTimeDate")
        val context = context
        val location = place?.location
        val windowData = SpannableStringBuilder()
        val windowSuns = SpannableStringBuilder()
        // Span bounds shared across the panels. Each bullet span starts where the previous one
        // ended, so the order of appends and of these updates matters.
        var spanStart = 0
        var spanEnd = 0

        withContext(Dispatchers.Default) {
            // Ends are rounded with Utility.roundToInterval(…, 60) like roundedTime, so ranges
            // agree with the durations shown beside them.
            fun formatRange(
                context: Context,
                start: Long,
                end: Long,
                flags: Int,
            ): String =
                DateUtils.formatDateRange(
                    context,
                    Utility.roundToInterval(start, 60L),
                    Utility.roundToInterval(end, 60L),
                    flags,
                )

            // Layouts flagged to abbreviate use short forms for the orbit durations and the
            // relative distance text.
            val abbreviation =
                if (resources.getBoolean(R.bool.abbreviate_data_fields)) {
                    Utility.AbbreviationType.ABBREV_ALL
                } else {
                    Utility.AbbreviationType.ABBREV_NONE
                }
            var title: String
            val moon = AstroCalc.MoonCalc(time, location)
            val phase = MoonPhase(time)
            // When an eclipse is found for this phase, eclipse stages replace the phase summary,
            // and taps on the basics text open the eclipse view.
            val eclipse = Eclipse.find(phase, false)
            if (eclipse != null) {
                title =
                    resources.getString(
                        if (eclipse.isTotal()) {
                            R.string.total_lunar_eclipse
                        } else if (eclipse.isPartial()) {
                            R.string.partial_lunar_eclipse
                        } else {
                            R.string.penumbral_eclipse
                        },
                    )
                // The tap starts MoonActivity with the RUN action and carries the eclipse's peak
                // time in an extra.
                findViewById<View>(R.id.basic_data).setOnClickListener {
                    val extras = Bundle()
                    extras.putLong("com.alrovik.moon.pro.android.eclipse_peak_time", eclipse.peakTime)
                    context.startActivity(
                        Intent(context, MoonActivity::class.java)
                            .setAction("android.intent.action.RUN")
                            .putExtras(extras),
                    )
                }
                // Picks a current-stage label from whether the time lies in the umbra or penumbra
                // and from the eclipse's class. Null means no "currently" line is added.
                val currentPhase: Int? =
                    if (eclipse.isInUmbra(time) && !eclipse.isPartial()) {
                        R.string.partial
                    } else if (eclipse.isInPenumbra(time) && !eclipse.isPenumbral()) {
                        R.string.penumbral
                    } else {
                        null
                    }
                if (currentPhase != null) {
                    windowData.append(
                        resources.getString(
                            R.string.currently,
                            resources.getString(currentPhase).lowercase(Locale.getDefault()),
                        ),
                    )
                }
                // The shown magnitude percent is capped. An umbral magnitude of 0.996 rounds to
                // 100 but shows as 99, while a penumbral magnitude can show 100.
                if (eclipse.isInUmbra(time)) {
                    windowData
                        .append(' ')
                        .append(
                            resources.getString(
                                R.string.partial_percent,
                                Math.min(99, (eclipse.umbralMagnitude() * 100).roundToInt()),
                            ),
                        ).append('\n')
                } else if (eclipse.isInPenumbra(time)) {
                    windowData
                        .append(' ')
                        .append(
                            resources.getString(
                                R.string.penumbral_percent,
                                Math.min(100, (eclipse.penumbralMagnitude() * 100).roundToInt()),
                            ),
                        ).append('\n')
                }
                // Stages are laid out symmetrically around the peak, in time order. For a partial
                // eclipse with peak 20:00, penumbraRadius 2 h and partialRadius 1 h: penumbral
                // 18:00–19:00, partial 19:00–21:00, penumbral 21:00–22:00. A total eclipse further
                // splits the partial span at peak ± totalRadius.
                val peak = eclipse.peakTime
                // A penumbral eclipse gets one bullet over its whole penumbral span. Other
                // eclipses get one bullet per stage, each ending in a newline except the last
                // penumbral one.
                if (eclipse.isPenumbral()) {
                    appendBullet(
                        windowData,
                        colorize(
                            context,
                            R.attr.eclipsePenumbral,
                            formatRange(
                                context,
                                peak - eclipse.penumbraRadius,
                                peak + eclipse.penumbraRadius,
                                DateUtils.FORMAT_SHOW_TIME,
                            ),
                        ),
                    )
                } else {
                    appendBullet(
                        windowData,
                        colorize(
                            context,
                            R.attr.eclipsePenumbral,
                            resources.getString(R.string.penumbral) + " " +
                                formatRange(
                                    context,
                                    peak - eclipse.penumbraRadius,
                                    peak - eclipse.partialRadius,
                                    DateUtils.FORMAT_SHOW_TIME,
                                ) + "\n",
                        ),
                    )
                    if (eclipse.isPartial()) {
                        appendBullet(
                            windowData,
                            colorize(
                                context,
                                R.attr.eclipsePartial,
                                resources.getString(R.string.partial) + " " +
                                    formatRange(
                                        context,
                                        peak - eclipse.partialRadius,
                                        peak + eclipse.partialRadius,
                                        DateUtils.FORMAT_SHOW_TIME,
                                    ) + "\n",
                            ),
                        )
                    } else if (eclipse.isTotal()) {
                        appendBullet(
                            windowData,
                            colorize(
                                context,
                                R.attr.eclipsePartial,
                                resources.getString(R.string.partial) + " " +
                                    formatRange(
                                        context,
                                        peak - eclipse.partialRadius,
                                        peak - eclipse.totalRadius,
                                        DateUtils.FORMAT_SHOW_TIME,
                                    ) + "\n",
                            ),
                        )
                        appendBullet(
                            windowData,
                            colorize(
                                context,
                                R.attr.eclipseTotal,
                                resources.getString(R.string.total) + " " +
                                    formatRange(
                                        context,
                                        peak - eclipse.totalRadius,
                                        peak + eclipse.totalRadius,
                                        DateUtils.FORMAT_SHOW_TIME,
                                    ) + "\n",
                            ),
                        )
                        appendBullet(
                            windowData,
                            colorize(
                                context,
                                R.attr.eclipsePartial,
                                resources.getString(R.string.partial) + " " +
                                    formatRange(
                                        context,
                                        peak + eclipse.totalRadius,
                                        peak + eclipse.partialRadius,
                                        DateUtils.FORMAT_SHOW_TIME,
                                    ) + "\n",
                            ),
                        )
                    }
                    appendBullet(
                        windowData,
                        colorize(
                            context,
                            R.attr.eclipsePenumbral,
                            resources.getString(R.string.penumbral) + " " +
                                formatRange(
                                    context,
                                    peak + eclipse.partialRadius,
                                    peak + eclipse.penumbraRadius,
                                    DateUtils.FORMAT_SHOW_TIME,
                                ),
                        ),
                    )
                }
            } else {
                title = resources.getString(R.string.basics_title)
                // Removes any eclipse tap handler left over from an earlier draw.
                findViewById<View>(R.id.basic_data).setOnClickListener(null)
                // Each phase event's icon is bold and on its own line. When the list carries an
                // eclipse whose peak lies in the penumbra, that eclipse's penumbral time range
                // follows each icon.
                val events = phase.getEvents(context, 0)
                for (eventId in events) {
                    spanStart = spanEnd
                    windowData.append(EventIcons.get(context, eventId))
                    spanEnd = windowData.length
                    windowData.setSpan(StyleSpan(Typeface.BOLD), spanStart, spanEnd, 0)
                    windowData.append('\n')
                    val eventEclipse = events.eclipse
                    if (eventEclipse != null && eventEclipse.isInPenumbra(eventEclipse.peakTime)) {
                        windowData
                            .append(' ')
                            .append(
                                formatRange(
                                    context,
                                    eventEclipse.peakTime - eventEclipse.penumbraRadius,
                                    eventEclipse.penumbraRadius + eventEclipse.peakTime,
                                    DateUtils.FORMAT_SHOW_TIME,
                                ),
                            ).append('\n')
                    }
                }
                // The altitude is rounded to whole degrees, so anything within half a degree of
                // zero counts as zero.
                val viewAngle = Math.round(altitude).toFloat()
                // Lit fraction from the phase angle: an angle of 0 gives 1.0, π/2 gives 0.5 and π
                // gives 0.0.
                val illumination = (1 + Math.cos(phase.phaseAngle)) / 2.0
                // A nonzero viewing angle shows the center-of-view description flattened to one
                // line; zero shows the visible percentage and the phase name instead.
                if (viewAngle != 0.0f) {
                    val description = MoonApp.formatCenterOfView(resources, viewAngle.toDouble(), heading.toDouble(), 1.0f)
                    windowData.append(description.toString().replace('\n', ' ')).append('\n')
                } else {
                    windowData
                        .append(resources.getString(R.string.visible_label))
                        .append(' ')
                        .append(phase.format(context, MoonPhase.Format.PRECISE_PERCENTAGE))
                        .append('\n')
                    windowData
                        .append(resources.getString(R.string.phase_label))
                        .append(' ')
                        .append(phase.format(context, MoonPhase.Format.TEXT_ONLY))
                        .append('\n')
                }
                val previous = PhaseEvent(context, phase, -1)
                // In the first half of the cycle, the previous event counts as the new moon only
                // if its phase value is 0; otherwise, and in the second half, the phase's own new
                // moon time is used. The moon age below is measured from this time.
                val newMoonTime =
                    if (phase.fraction < 0.5) {
                        if (previous.phaseValue() == 0.0f) previous.time() else phase.newMoonTime
                    } else {
                        phase.newMoonTime
                    }
                // The age is the time from newMoonTime to the rounded shown time, written without
                // abbreviation.
                windowData
                    .append(resources.getString(R.string.moon_age_label))
                    .append(' ')
                    .append(
                        Utility.formatDuration(
                            roundedTime - newMoonTime,
                            resources,
                            Utility.AbbreviationType.ABBREV_NONE,
                            true,
                        ),
                    ).append('\n')
                // The previous-event line is skipped when illumination rounds to 100%, for example
                // at 0.996. spanEnd then equals spanStart, so the next bullet starts right after
                // the age line.
                spanStart = windowData.length
                spanEnd = spanStart
                if ((illumination * 100).roundToInt() < 100) {
                    // Passes the previous event's time minus the shown time to formatDuration.
                    // buildEventIcons drops any icons already listed at the top of the panel.
                    windowData
                        .append(
                            resources.getString(
                                R.string.ago,
                                resources.getString(previous.nameRes()),
                                Utility.formatDuration(
                                    previous.time() - roundedTime,
                                    resources,
                                    Utility.AbbreviationType.ABBREV_MINUTES,
                                    false,
                                ),
                            ),
                        ).append(buildEventIcons(this@DataView.context, previous, events))
                        .append('\n')
                    spanEnd = windowData.length
                    windowData.setSpan(BulletSpan(bulletIndent), spanStart, spanEnd, 0)
                }
                // The next-event line has no trailing newline because it ends the panel.
                val next = PhaseEvent(context, phase, 1)
                windowData
                    .append(
                        resources.getString(
                            R.string.`in`,
                            resources.getString(next.nameRes()),
                            Utility.formatDuration(
                                next.time() - roundedTime,
                                resources,
                                Utility.AbbreviationType.ABBREV_MINUTES,
                                false,
                            ),
                        ),
                    ).append(buildEventIcons(this@DataView.context, next, events))
                spanStart = spanEnd
                spanEnd = windowData.length
                windowData.setSpan(BulletSpan(bulletIndent), spanStart, spanEnd, 0)
            }
            // Both basics views are set together on the main thread before the builder is reused.
            withContext(Dispatchers.Main) {
                findViewById<TextView>(R.id.basic_title).text = title
                findViewById<TextView>(R.id.basic_data).text = windowData
            }
            // The builder is emptied and its spans removed before the orbit panel reuses it.
            windowData.clear()
            windowData.clearSpans()

            // In hours mode, 90° gives 90 × 1440 / 360 = 360 minutes, shown as 6 hours 0 minutes.
            // 359.9° rounds to 1440 minutes and shows as 24 hours 0 minutes.
            val rightAscension = Math.toDegrees(moon.rightAscension)
            windowData.append(resources.getString(R.string.right_ascension_label))
            if (preferences.getString("right_asc_unit", R.string.pref_right_asc_unit_default) == "degrees") {
                windowData.append(String.format(Geo.FORMAT_DEGREES, rightAscension, '\u00b0'))
            } else {
                val totalMinutes = (rightAscension * 1440.0 / 360.0).roundToInt()
                val hours = totalMinutes / 60
                val minutes = totalMinutes - hours * 60
                windowData
                    .append(' ')
                    .append("$hours ").append(resources.getQuantityString(R.plurals.hour, hours))
                    .append(' ')
                    .append("$minutes ").append(resources.getQuantityString(R.plurals.minute, minutes))
            }
            windowData
                .append('\n')
                .append(resources.getString(R.string.declination_label))
                .append(String.format(Geo.FORMAT_DEGREES, Math.toDegrees(moon.declination), '\u00b0'))
            // The distance is scaled by the coefficient set in onStart and rounded. %,d adds the
            // locale's grouping separators.
            val distance = (moon.distance.toFloat() * distanceCoefficient).roundToInt()
            windowData
                .append('\n')
                .append(resources.getString(R.string.distance_label))
                .append(String.format(" %,d ", distance))
                .append(distanceUnit)
                .append('\n')
            // Relative distance as a percent, in short or long form depending on the abbreviation
            // setting; the bullet covers this line.
            val relativeDistance = 100 * moon.relativeDistance()
            spanStart = windowData.length
            if (abbreviation == Utility.AbbreviationType.ABBREV_ALL) {
                windowData.append(resources.getString(R.string.distance_short, relativeDistance))
            } else {
                windowData.append(resources.getString(R.string.distance_long, relativeDistance))
            }
            windowData.append('\n')
            spanEnd = windowData.length
            windowData.setSpan(BulletSpan(bulletIndent), spanStart, spanEnd, 0)
            // Wide layouts add the weekday to apsis dates.
            val apsisFlags =
                if (resources.getBoolean(R.bool.is_wide)) {
                    DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_ABBREV_WEEKDAY or
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_TIME
                } else {
                    DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                }
            // Apsis times are rounded the same way as roundedTime, so the ago/in choice and the
            // duration agree. A past apsis gives Utility.formatDuration a negative difference.
            val apogee = Utility.roundToInterval(MoonPhase.findApsis(MoonPhase.Apsis.APOGEE, selectedTimeDate), 60L)
            windowData
                .append(
                    resources.getString(
                        if (apogee < roundedTime) R.string.ago else R.string.`in`,
                        resources.getString(R.string.apogee),
                        Utility.formatDuration(apogee - roundedTime, resources, abbreviation, false),
                    ),
                ).append(" (")
                .append(DateUtils.formatDateTime(context, apogee, apsisFlags))
                .append(")\n")
            // Each apsis line gets its own bullet, starting where the previous span ended.
            spanStart = spanEnd
            spanEnd = windowData.length
            windowData.setSpan(BulletSpan(bulletIndent), spanStart, spanEnd, 0)
            val perigee = Utility.roundToInterval(MoonPhase.findApsis(MoonPhase.Apsis.PERIGEE, selectedTimeDate), 60L)
            windowData
                .append(
                    resources.getString(
                        if (perigee < roundedTime) R.string.ago else R.string.`in`,
                        resources.getString(R.string.perigee),
                        Utility.formatDuration(perigee - roundedTime, resources, abbreviation, false),
                    ),
                ).append(" (")
                .append(DateUtils.formatDateTime(context, perigee, apsisFlags))
                .append(")")
            spanStart = spanEnd
            spanEnd = windowData.length
            windowData.setSpan(BulletSpan(bulletIndent), spanStart, spanEnd, 0)
            // Without a location, libration is shown in this panel; with a location it moves to
            // the local panel.
            if (location == null) {
                val libration = moon.libration()
                windowData
                    .append('\n')
                    .append(
                        resources.getString(
                            R.string.colon,
                            resources.getString(R.string.libration),
                            Geo.formatCoordinates(resources, libration.y, libration.x, 2),
                        ),
                    )
            }
            withContext(Dispatchers.Main) {
                findViewById<TextView>(R.id.orbitals).text = windowData
            }
            windowData.clear()
            windowData.clearSpans()

            if (location == null) {
                title = resources.getString(R.string.local_title)
                windowData.append(resources.getString(R.string.no_location_1))
                // The link range comes from integer resources, so it must match the no-location
                // text in every locale. An out-of-range pair leaves the text uncolored instead of
                // failing.
                spanStart = resources.getInteger(R.integer.location_link_start)
                spanEnd = resources.getInteger(R.integer.location_link_end)
                try {
                    windowData.setSpan(ForegroundColorSpan(clickableColor), spanStart, spanEnd, 0)
                } catch (e: IndexOutOfBoundsException) {
                }
                val localData = findViewById<TextView>(R.id.local_data)
                withContext(Dispatchers.Main) {
                    localData.setTextIsSelectable(false)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        localData.setPointerIcon(
                            PointerIcon.getSystemIcon(this@DataView.context, PointerIcon.TYPE_HAND),
                        )
                    }
                    // A tap asks for fine location when it is neither granted nor recorded as
                    // denied. Otherwise, if the context is a FragmentActivity, it opens the
                    // location settings screen.
                    localData.setOnClickListener {
                        if (!PermissionRequestor.isGranted(context, "android.permission.ACCESS_FINE_LOCATION") &&
                            !PermissionRequestor.wasDenied(preferences, "android.permission.ACCESS_FINE_LOCATION")
                        ) {
                            DeviceLocation.getInstance(this@DataView.context).requestPermission("android.permission.ACCESS_FINE_LOCATION")
                        } else if (fragmentActivity != null) {
                            fragmentActivity.startActivity(Intent(fragmentActivity, LocationSettings::class.java))
                        }
                    }
                }
            } else {
                // The title uses the place name when the place has one, and the plain local title
                // otherwise.
                title =
                    if (place?.hasName() == true) {
                        resources.getString(R.string.data_title, place?.getName(context))
                    } else {
                        resources.getString(R.string.local_title)
                    }
                windowData
                    .append(resources.getString(R.string.moon_altitude_label))
                    .append(String.format(Geo.FORMAT_ALTITUDE, Math.toDegrees(moon.altitude), '\u00b0'))
                windowData
                    .append('\n')
                    .append(resources.getString(R.string.moon_azimuth_label))
                    .append(Geo.formatAzimuth(context, moon.azimuth))
                val libration = moon.libration()
                windowData
                    .append('\n')
                    .append(
                        resources.getString(
                            R.string.colon,
                            resources.getString(R.string.libration),
                            Geo.formatCoordinates(resources, libration.y, libration.x, 2),
                        ),
                    )
            }
            withContext(Dispatchers.Main) {
                findViewById<TextView>(R.id.local_header).text = title
                findViewById<TextView>(R.id.local_data).text = windowData
            }
            windowData.clear()
            windowData.clearSpans()
        }

        // The sun and transit panels exist only when a location is known. Without one they are
        // hidden, and their views later receive empty builders.
        if (location == null) {
            findViewById<View>(R.id.activity_area).visibility = View.GONE
            findViewById<View>(R.id.sun_area).visibility = View.GONE
        } else {
            findViewById<View>(R.id.activity_area).visibility = View.VISIBLE
            findViewById<View>(R.id.sun_area).visibility = View.VISIBLE

            withContext(Dispatchers.Default) {
                val transitions = TreeMap<Long, String>()
                var labelRes = 0
                var detail = 0
                // Searches from the previous, current and next day for zenith, nadir, rise and
                // set: four events per day, twelve in all.
                for (day in -1..1) {
                    // Offsets the shown time by whole days; for day = -1 that is exactly 24 hours
                    // earlier.
                    val dayTime = day * DateUtils.DAY_IN_MILLIS + time
                    // -0.0145444099 rad is the altitude used for rising and setting
                    val events =
                        arrayOf(
                            AltitudeEvent(AstroCalc.MoonCalc::class.java, Math.PI / 2, dayTime, location, 2),
                            AltitudeEvent(AstroCalc.MoonCalc::class.java, -Math.PI / 2, dayTime, location, 2),
                            AltitudeEvent(AstroCalc.MoonCalc::class.java, -0.0145444099, dayTime, location, 2),
                            AltitudeEvent(AstroCalc.MoonCalc::class.java, -0.0145444099, dayTime, location, 3),
                        )
                    // The index picks the label and detail: transits show altitude, while rise and
                    // set show azimuth.
                    events.mapIndexed { index, event ->
                        when (index) {
                            0 -> {
                                detail = 1
                                labelRes = R.string.zenith_label
                            }

                            1 -> {
                                detail = 1
                                labelRes = R.string.nadir_label
                            }

                            else -> {
                                detail = 0
                                labelRes = if (index == 2) R.string.moon_rise_label else R.string.moon_set_label
                            }
                        }
                        val eventTime = event.getTime()
                        // Searches from the previous, current and next day can find the same
                        // event, seconds apart. Keeping only events within 24 hours of the selected
                        // time, and skipping times within five minutes of one already kept, leaves
                        // each event at most once. The TreeMap keys keep the joined lines in time
                        // order.
                        if (Math.abs(time - eventTime) < DateUtils.DAY_IN_MILLIS &&
                            transitions.subMap(eventTime - 300000L, eventTime + 300000L).isEmpty()
                        ) {
                            transitions[eventTime] =
                                resources.getString(labelRes) + "\t" + formatEventTime(context, event, true, detail)
                        }
                    }
                }
                // Lines come out in time order from the TreeMap keys. Each line splits its label
                // and time with a tab, which the moon tab stop aligns.
                windowData.append(Utility.join(transitions.values, "\n"))
                val footer: String
                // For a manual location, the time-zone name at the shown time is appended, with
                // daylight time taken into account. The same footer also ends the sun panel.
                if (location.provider == "manual") {
                    val timeZone = selectedTimeDate.timeZone
                    footer =
                        resources.getString(
                            R.string.transitions_footer,
                            timeZone.getDisplayName(timeZone.inDaylightTime(selectedTimeDate.time), TimeZone.SHORT),
                        )
                    windowData.append('\n').append(footer)
                } else {
                    footer = ""
                }

                // Sun position is computed for the same time and location as the moon data.
                val sun: AstroCalc.BodyPosition = AstroCalc.SunCalc(time, location)
                windowSuns
                    .append(resources.getString(R.string.right_ascension_label))
                    .append(String.format(Geo.FORMAT_DEGREES, Math.toDegrees(sun.rightAscension), '\u00b0'))
                windowSuns
                    .append('\n')
                    .append(resources.getString(R.string.declination_label))
                    .append(String.format(Geo.FORMAT_DEGREES, Math.toDegrees(sun.declination), '\u00b0'))
                windowSuns
                    .append('\n')
                    .append(resources.getString(R.string.sun_altitude_label))
                    .append(String.format(Geo.FORMAT_ALTITUDE, Math.toDegrees(sun.altitude), '\u00b0'))
                    .append('\n')
                    .append(resources.getString(R.string.sun_azimuth_label))
                    .append(Geo.formatAzimuth(context, sun.azimuth))
                // Sun events come from a single search at the shown time, six in all: zenith,
                // nadir, dawn and dusk at the preference altitude, and rise and set.
                val sunEvents =
                    arrayOf(
                        AltitudeEvent(AstroCalc.SunCalc::class.java, Math.PI / 2, time, location, 2),
                        AltitudeEvent(AstroCalc.SunCalc::class.java, -Math.PI / 2, time, location, 2),
                        AltitudeEvent(AstroCalc.SunCalc::class.java, dawnDuskAltitude, time, location, 2),
                        AltitudeEvent(AstroCalc.SunCalc::class.java, dawnDuskAltitude, time, location, 3),
                        AltitudeEvent(AstroCalc.SunCalc::class.java, -0.0145444099, time, location, 2),
                        AltitudeEvent(AstroCalc.SunCalc::class.java, -0.0145444099, time, location, 3),
                    )
                // The map is reused for the sun events. Events at the same millisecond replace
                // each other, and no 24-hour or five-minute filter is applied here.
                transitions.clear()
                sunEvents.mapIndexed { index, event ->
                    when (index) {
                        0 -> {
                            detail = 1
                            labelRes = R.string.zenith_label
                        }

                        1 -> {
                            detail = 1
                            labelRes = R.string.nadir_label
                        }

                        2, 3 -> {
                            // Detail 2 leaves dawn and dusk times with neither azimuth nor
                            // altitude.
                            detail = 2
                            labelRes = if (index == 2) R.string.dawn else R.string.dusk
                        }

                        else -> {
                            detail = 0
                            labelRes = if (index == 4) R.string.sun_rise_label else R.string.sun_set_label
                        }
                    }
                    transitions[event.getTime()] =
                        resources.getString(labelRes) + "\t" + formatEventTime(context, event, true, detail)
                }
                windowSuns.append('\n').append(Utility.join(transitions.toSortedMap().values, "\n"))
                if (location.provider == "manual") {
                    windowSuns.append('\n').append(footer)
                }

                // Each tab position is an integer resource count times the font size, rounded up.
                // For example, 8 at 14.2 px gives 113.6, so the tab stop is at 114 px.
                val fontSize = resources.getDimension(R.dimen.data_text_font_size)
                val moonTab =
                    TabStopSpan.Standard(
                        Math.ceil((resources.getInteger(R.integer.data_moon_tab) * fontSize).toDouble()).toInt(),
                    )
                windowData.setSpan(moonTab, 0, windowData.length, 0)
                val sunTab =
                    TabStopSpan.Standard(
                        Math.ceil((fontSize * resources.getInteger(R.integer.data_sun_tab)).toDouble()).toInt(),
                    )
                windowSuns.setSpan(sunTab, 0, windowSuns.length, 0)
            }
        }

        // Set on the calling main thread after the Default block ends; without a location both
        // builders are empty here.
        findViewById<TextView>(R.id.moon_activity).text = windowData
        findViewById<TextView>(R.id.sun_content).text = windowSuns
    }

    /**
     * Registers for minute ticks, loads the time format and distance unit, starts location
     * updates, binds the app-bar click and then draws immediately. timeFormat and the distance
     * fields must be set before requestUpdate, because the draw reads them.
     */
    fun onStart() {
        if (DEBUG) Log.d("DataView", "onStart")
        val context = context
        context.registerReceiver(timeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
        timeFormat =
            if (DateFormat.is24HourFormat(context)) {
                getResources().getString(R.string.time_format_24_hour)
            } else {
                getResources().getString(R.string.time_format_12_hour)
            }
        when (preferences.getString("distance_unit", R.string.pref_distance_unit_default)) {
            "km" -> {
                distanceUnit = getResources().getString(R.string.distance_unit_km)
                distanceCoefficient = getResources().getInteger(R.integer.distance_coefficient_km).toFloat()
            }

            "miles" -> {
                distanceUnit = getResources().getString(R.string.distance_unit_miles)
                distanceCoefficient = getResources().getInteger(R.integer.distance_coefficient_miles).toFloat()
            }

            else -> {
                distanceUnit = getResources().getString(R.string.distance_unit_auto)
                distanceCoefficient = getResources().getInteger(R.integer.distance_coefficient_auto).toFloat()
            }
        }
        // For example, a resource integer of 1000 gives a coefficient of 6.37814E6 per unit of the
        // moon's distance value.
        distanceCoefficient = 6.37814E9f / distanceCoefficient
        place = DeviceLocation.getInstance(context)
        DeviceLocation.startUpdates(context, this, 2)
        updateTitle()
        val host = host
        // App-bar taps go to a DataViewClickListener only when the host is an Activity.
        if (host is Activity) {
            host.findViewById<View>(R.id.app_bar)?.setOnClickListener(DataViewClickListener(host, this))
        }
        darkMode = ThemeHelper.isNightMode(preferences)
        redFilter = preferences.getBoolean("red_filter", false)
        requestUpdate(0)
    }

    /**
     * Opens the date/time dialog with the selected time, which is 0 in live mode. The result
     * returns with R.id.menu_date_time as the request code.
     */
    fun onDateTimeClick(activity: Activity, view: View) {
        val intent =
            Intent(activity, DateTimeDialog::class.java)
                .putExtra("name.raltelio.common.date_time_value", selectedTime.timeInMillis)
        activity.startActivityForResult(intent, R.id.menu_date_time)
    }

    /**
     * Mirrors onStart: it unregisters the receiver, stops location updates, clears the app-bar
     * listener and cancels the draw.
     */
    fun onStop() {
        if (DEBUG) Log.d("DataView", "onStop")
        val context = context
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when onStop runs without a matching onStart; that exception
            // is ignored.
            context.unregisterReceiver(timeTickReceiver)
        } catch (e: IllegalArgumentException) {
        }
        DeviceLocation.stopUpdates(context, this, 2)
        fragmentActivity?.findViewById<View>(R.id.app_bar)?.setOnClickListener(null)
        updateJob?.cancel()
        // The cancelled update draws nothing: what it counted is released; onStart draws again.
        while (!busyCounter.isIdleNow()) busyCounter.decrement()
    }

    /**
     * Time ticks and clock changes redraw only in live mode; a fixed time is left unchanged.
     */
    fun handleIntent(intent: Intent) {
        if (DEBUG) Log.d("DataView", "onReceive, intent = $intent")
        val action = intent.action
        if ((Intent.ACTION_TIME_TICK == action || Intent.ACTION_TIME_CHANGED == action) && hasNoTime()) {
            // Passing 0 keeps selectedTime at 0, since 0 is far from now. The zero delay also
            // counts one busy request.
            setTimeAndRefresh(0L, 0)
        }
    }

    /**
     * Stores the view direction, chooses live or fixed time, updates the title and schedules a
     * draw after updateDelayMs. Requests under one second stay on the busy counter until the draw
     * completes.
     */
    fun setTimeAndPosition(
        time: Long,
        altitude: Float,
        heading: Float,
        updateDelayMs: Int,
    ) {
        this.altitude = altitude
        this.heading = heading
        // Within five minutes of now, follow the live clock
        selectedTime.timeInMillis = if (Math.abs(time - System.currentTimeMillis()) < 300000L) 0L else time
        updateTitle()
        if (requestUpdate(updateDelayMs) && updateDelayMs < 1000) {
            busyCounter.increment()
        }
    }

    /**
     * Resolves 0 to the current clock time, so in live mode each call returns a new value.
     */
    fun getTime(): Long {
        val timeInMillis = selectedTime.timeInMillis
        return if (timeInMillis == 0L) System.currentTimeMillis() else timeInMillis
    }

    /**
     * A 12-hour clock gets the small title style. A 24-hour clock, or no host at all, gets the
     * medium style.
     */
    fun getTitleStyle(): Int {
        val host = host
        return if (host != null && !DateFormat.is24HourFormat(host.getApplicationContext())) {
            R.style.SmallToolbarTitle
        } else {
            R.style.MediumToolbarTitle
        }
    }

    /**
     * Hides the content when the view stops being visible; updateContent shows it again on its
     * next draw.
     */
    override fun onVisibilityChanged(
        view: View,
        vis: Int,
    ) {
        super.onVisibilityChanged(view, vis)
        if (vis != View.VISIBLE) {
            findViewById<View>(R.id.content_area)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Refreshes the title only when a non-empty name arrives.
     */
    override fun onReverseGeocodeCompletion(
        context: Context,
        newName: String?,
    ) {
        if (!TextUtils.isEmpty(newName)) updateTitle()
    }

    /**
     * A new location triggers an immediate redraw, replacing any pending one.
     */
    override fun onChange(newLocation: NamedPlace) {
        place = newLocation
        requestUpdate(0)
    }

    /**
     * Shifts the shown time by whole days with a 500 ms delay, so calls made within 500 ms of each
     * other end in one draw, then reports the resulting time to the host. For example, from live
     * time, +1 sets tomorrow; a later −1 lands within five minutes of now and returns to live
     * mode.
     */
    fun shiftByDays(quantity: Int) {
        setTimeAndRefresh(getTime() + quantity * DateUtils.DAY_IN_MILLIS, 500)
        // Called after the time is set, so the host receives the new value, or now in live mode.
        host?.setTime(getTime())
    }

    companion object {
        private val DEBUG = false

        /**
         * Narrow screens get a numeric date with year and time. Wide portrait screens that are not
         * extra-large add an abbreviated month and weekday. Extra-large or landscape screens get
         * the month and weekday without abbreviation.
         */
        private fun getDateFlags(resources: Resources): Int =
            if (!resources.getBoolean(R.bool.is_wide)) {
                DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME
            } else if (!resources.getBoolean(R.bool.is_xlarge) && !Utility.isLandscape(resources)) {
                DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_TIME
            } else {
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or
                    DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_TIME
            }
    }
}
