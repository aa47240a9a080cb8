/*
 * Shows an ongoing notification for the next lunar eclipse and keeps it current. Each broadcast to
 * the receiver checks the setting and the channel, then finds the next eclipse. It then either
 * clears the notification and sets an exact alarm for the start of the next possible eclipse, or
 * builds text for the current stage and posts it, re-arming itself a minute ahead. The dismiss id
 * in preferences links the parts: DismissReceiver writes it when the notification is removed,
 * onReceive skips the eclipse with that id, and enabling the feature deletes it. The
 * "is_eclipse_notif_showing" flag is set on every post and cleared on every clear.
 */
package app.dravaza.notif

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat

import com.alrovik.moon.pro.android.MoonApp

import name.raltelio.common.spacetime.AstroCalc.MoonCalc
import name.raltelio.common.spacetime.AstroCalc.LunarEclipse as Eclipse
import name.raltelio.common.spacetime.PhaseEvent
import name.raltelio.common.spacetime.MoonPhase
import name.raltelio.common.spacetime.AstroCalc.RiseSetEvent

import com.alrovik.moon.pro.android.MoonActivity
import com.alrovik.moon.pro.android.MoonGraphics
import com.alrovik.moon.pro.android.R

import dev.raltelio.Utils.AppSettings
import name.raltelio.common.AppConfig
import name.raltelio.common.DeviceLocation

import name.raltelio.common.Utility
import name.raltelio.common.Utility.AbbreviationType as Style
import util.NotifChannelHelper
import util.Preferences
import app.widgets.TimeFormatter

import java.util.Date
import java.util.TimeZone

import kotlin.math.min
import kotlin.math.roundToInt

import org.joda.time.DateTime

/**
 * Manages appearance of the eclipse notification.
 */
class EclipseNotifier : BroadcastReceiver() {
    /**
     * Instance-free calls for enabling, clearing and channel set-up, plus the formatting helpers
     * used while building the notification text.
     */
    companion object EclipseController {
        /**
         * A null argument counts as false. Enabling deletes the stored dismiss id so a dismissed
         * eclipse can appear again. It creates the channel before broadcasting, so the refresh can
         * post into it. Disabling cancels the notification and stops location updates.
         */
        fun setEnabled(context: Context, isEnabled: Boolean?) {
            if (isEnabled == true) {
                Preferences(context).remove("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id")
                createChannel(context)
                context.sendBroadcast(
                    Intent(context, EclipseNotifier::class.java).setAction(
                        "com.alrovik.moon.pro.android.REFRESH_NOTIFICATION"
                    )
                )
                // Location updates start only when permission is already held, keyed to this
                // receiver class and id 0, the same key the stopUpdates call below uses.
                if (DeviceLocation.hasPermission(context, false)) DeviceLocation.startUpdates(
                    context, EclipseNotifier::class.java, 0
                )
            } else {
                this.clearNotification(context)
                DeviceLocation.stopUpdates(context, EclipseNotifier::class.java, 0)
            }
        }

        @JvmStatic
        fun isNotifyEnabled(context: Context): Boolean {
            // Both the preference and the channel must be enabled; onReceive returns early when
            // either is off.
            return (Preferences(context).getBoolean("notify_eclipse", R.bool.pref_notify_eclipse_default)
                    && NotifChannelHelper.isChannelEnabled(context, "notif_channel_eclipse"))
        }

        /**
         * Cancels id 1003, the id postNotification posts under, and records that nothing is
         * showing. An alarm set by scheduleRefresh stays pending.
         */
        fun clearNotification(context: Context) {
            if (logSettings.debug) {
                Log.d("EclipseNotifier", "clearNotification")
            }
            val nm =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(1003)
            Preferences(context)
                .put("is_eclipse_notif_showing", false)
        }

        /**
         * Channels exist only from Android O on; creating a channel whose id already exists is
         * allowed, so this runs before every post.
         */
        fun createChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "notif_channel_eclipse",
                    context.getString(R.string.eclipse_notif_options_title),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.description = context.getString(R.string.pref_notify_eclipse_summary)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                val nm =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.createNotificationChannel(channel)
            }
        }

        /**
         * Re-applies the current enabled state, so it both posts and clears depending on the
         * preference and the channel.
         */
        fun refresh(context: Context) {
            this.setEnabled(context, this.isNotifyEnabled(context))
        }

        val logSettings: AppSettings = MoonApp.appSettings

        /**
         * Below Android N every unit is abbreviated, because the text is joined onto one line;
         * from N on only minutes are abbreviated.
         */
        private fun formatDuration(res: Resources, duration: Long): CharSequence {
            return Utility.formatDuration(
                duration,
                res,
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) Style.ABBREV_ALL
                else Style.ABBREV_MINUTES,
                false
            )
        }

        /**
         * Builds a clock time for a moon rise or set, used only below Android N.
         */
        private fun formatMoonTime(
            timeFormatter: TimeFormatter,
            loc: Location?,
            at: Long
        ): CharSequence {
            // The instant goes through Utility.roundToInterval with 60 before formatting.
            val absTime = DateTime(Utility.roundToInterval(at, 60L))
            val builder =
                StringBuilder(
                    timeFormatter.formatTimeWithFlags(
                        absTime,
                        2
                    )
                )
            if (loc == null || loc.provider == "manual") {
                // Append the time zone name when the location is unknown or set manually
                val tz = TimeZone.getDefault()
                // Daylight status is taken at the event instant, not the current time, so an event
                // on the other side of a clock change gets the right zone abbreviation.
                val abbrevTime = tz.getDisplayName(tz.inDaylightTime(Date(at)), TimeZone.SHORT)
                builder.append(' ').append(abbrevTime)
            }
            return builder
        }

        /**
         * Expects at least two parts. If either of the first two is empty, the other is returned
         * alone. Otherwise all parts are joined, with a bullet below Android N and a newline from
         * N on.
         */
        private fun joinText(text: Array<SpannableStringBuilder>): CharSequence {
            return if (text[0].isEmpty()) text[1]
            else if (text[1].isEmpty()) text[0]
            else Utility.join(
                text.asList(),
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) " \u2022 " else "\n"
            )
        }
    }

    /**
     * Target of the notification's delete intent; it stores the eclipse id carried in the extra (0
     * when absent) and then clears the notification.
     */
    class DismissReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (logSettings.debug) {
                Log.d("EclipseNotifier", "DismissReceiver received intent $intent")
            }
            Preferences(context)
                .put(
                    "com.alrovik.moon.pro.android.notif_eclipse_dismiss_id",
                    intent.getIntExtra("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", 0)
                )
            EclipseController.clearNotification(context)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (logSettings.debug) {
            Log.d("EclipseNotifier", "onReceive, intent = $intent")
        }
        // A null context or the feature being off ends handling, and no further alarm is set.
        if (context == null || !isNotifyEnabled(context)) return

        // Takes the location from the broadcast extra when the action is the geo-change action,
        // otherwise from DeviceLocation; either path may yield null.
        val loc =
            if (intent?.action == context.packageName + ".action.GEO_LOCATION_CHANGE") intent.getParcelableExtra<Location>(
                "location"
            ) else DeviceLocation.getInstance(context).location
        val prefs = Preferences(context)
        val phase = MoonPhase(System.currentTimeMillis())
        val nextEclipse = Eclipse.find(phase, false)
        // With no upcoming eclipse, or one the user dismissed, nothing is shown and the next
        // wake-up is set for a later eclipse instead.
        if (nextEclipse == null ||
            nextEclipse.id() == prefs.getInt("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", 0)
        ) {
            clearNotification(context)

            // Schedule an intent for the next time an eclipse may happen.
            val nextFullMoon = PhaseEvent(context, phase, 1).let { e ->
                if (e.phaseValue() == 0f) PhaseEvent(
                    context,
                    // one week later
                    MoonPhase(e.time() + DateUtils.WEEK_IN_MILLIS),
                    1
                ) else e
            }
            // When the phase event found has a phase value of 0, the search restarts from a week
            // after it, so findAfter starts from a later event.
            val nextPossibleEclipse =
                Eclipse.findAfter(nextFullMoon.time(), true)
            // No alarm is set if the next possible eclipse is also the dismissed one; the receiver
            // then acts only on other broadcasts.
            if (nextPossibleEclipse != null && nextPossibleEclipse.id() != prefs.getInt(
                    "com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", 0
                )
            ) {
                // The penumbra radius is an offset from the peak, so this is the start of the
                // penumbral stage; with a peak at 22:00 and a radius of 2 h, the alarm fires at
                // 20:00.
                scheduleRefresh(context, nextPossibleEclipse.peakTime - nextPossibleEclipse.penumbraRadius)
            }

            OngoingPhaseNotifier.refreshNotification(context)
            return
        }
        // With the visible-only preference on, an eclipse whose moon altitude is below the limit
        // at the location is hidden. Without a location this check is skipped and the notification
        // is shown.
        if (prefs.getBoolean(
                "notif_visible_eclipses",
                R.bool.notif_visible_eclipses_default
            ) &&
            loc != null &&
            nextEclipse.altitudeAt(loc) < nextEclipse.altitudeLimit(loc)
        ) {
            clearNotification(context)
            return
        }

        postNotification(context, nextEclipse, loc)

        OngoingPhaseNotifier.showNotification(context, false)
    }

    /**
     * Builds two text parts: the first holds the stage and magnitude, the second the timing. It
     * picks a layout by API level, posts under id 1003, marks it showing, and schedules the next
     * refresh.
     */
    private fun postNotification(
        context: Context,
        eclipse: Eclipse,
        loc: Location?
    ) {
        val res = context.resources
        val timeFormatter = TimeFormatter(context)
        val nm =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        val extras = Bundle()
        extras.putLong("com.alrovik.moon.pro.android.eclipse_peak_time", eclipse.peakTime)
        val contentIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MoonActivity::class.java)
                .setAction(Intent.ACTION_RUN)
                .putExtras(extras), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The eclipse type at the peak is the first entry of MoonPhase.getEclipses; the next line
        // requires it to be non-null.
        val eclipseTypeRes = MoonPhase(eclipse.peakTime)
            .getEclipses(context, 1)[0]
        val bigTitle = res.getString(R.string.eclipse_notif_title, res.getString(eclipseTypeRes!!))
        val text = arrayOf<SpannableStringBuilder>(SpannableStringBuilder(), SpannableStringBuilder())

        // All stages and countdowns are measured from the eclipse's eventTime, not from the system
        // clock.
        val now = eclipse.eventTime
        val currPhaseRes =
            if (eclipse.isTotal(now)) R.string.total_lunar_eclipse else if (eclipse.isPartial(now)) R.string.partial_lunar_eclipse else R.string.penumbral_eclipse
        // When the current stage differs from the type at the peak, the stage is named first. For
        // example, a total eclipse still in its partial stage shows "partial".
        if (eclipseTypeRes != currPhaseRes) {
            text[0].append(
                res.getString(
                    R.string.in_phase,
                    (if (eclipse.isPartial(now)) res.getString(
                        R.string.partial
                    ) else res.getString(R.string.penumbral))
                )
            )
        }

        // moonRise and moonSet are only used if loc != null; the altitude is -0.8333 degrees in radians
        val moonRise = loc?.let { RiseSetEvent(MoonCalc::class.java, -0.0145444099, eclipse.peakTime, it, 2) }
        val moonSet = loc?.let { RiseSetEvent(MoonCalc::class.java, -0.0145444099, eclipse.peakTime, it, 3) }
        // Visible when no location is known, or when the moon sets after the eclipse starts and
        // rises before it ends. For example, with a start at 20:00, an end at 23:00, moonrise at
        // 21:00 and moonset at 05:00, the eclipse is visible. The two !! hold because a non-null
        // location creates both events.
        val visible = loc == null || (moonSet!!.time > eclipse.start() && moonRise!!.time < eclipse.end())

        // Below Android N the magnitude is added only when no stage text is present; from N on it
        // follows the stage after ": ".
        if (visible && (text[0].isBlank() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            // Partial percentages are capped at 99. An umbral magnitude of 0.996 rounds to 100 but
            // shows 99, so a partial stage never reads 100 %; penumbral values are capped at 100.
            if (eclipse.isPartial(now)) {
                text[0].append(if (text[0].isBlank()) "" else ": ")
                    .append(
                        res.getString(
                            R.string.partial_percent,
                            min(99, (eclipse.umbralMagnitude() * 100).roundToInt())
                        )
                    )
            } else if (eclipse.isPenumbral(now)) {
                text[0].append(if (text[0].isBlank()) "" else ": ")
                    .append(
                        res.getString(
                            R.string.penumbral_percent,
                            min(100, (eclipse.penumbralMagnitude() * 100).roundToInt())
                        )
                    )
            }
        }
        var nextTime: Long
        var nextPhase: Int
        // Despite the name, this is now minus the peak, so it is negative before the peak.
        val timeToPeak = now - eclipse.peakTime
        val totalityHalf = eclipse.totalRadius
        // For a total eclipse the stage boundaries are -partialRadius, -totalRadius, 0,
        // +totalRadius, +partialRadius and +penumbraRadius around the peak. Take partialRadius 90
        // min, totalRadius 40 min and now 60 min before the peak: timeToPeak is -60, which is not
        // below -90 but is below -40, so totality begins in 20 min.
        if (totalityHalf > 0) {
            if (timeToPeak < -eclipse.partialRadius) {
                nextTime = -eclipse.partialRadius - timeToPeak
                nextPhase = R.string.partial
            } else if (timeToPeak < -totalityHalf) {
                nextTime = -totalityHalf - timeToPeak
                nextPhase = R.string.total
            } else if (timeToPeak < 0) {
                nextTime = -timeToPeak
                nextPhase = R.string.maximum_eclipse
            } else if (timeToPeak < totalityHalf) {
                nextTime = totalityHalf - timeToPeak
                nextPhase = R.string.partial
            } else if (timeToPeak < eclipse.partialRadius) {
                nextTime = eclipse.partialRadius - timeToPeak
                nextPhase = R.string.penumbral
            } else {
                // penumbraRadius is used here as an offset from the peak, like the half durations.
                nextTime = eclipse.penumbraRadius - timeToPeak
                nextPhase = R.string.eclipse
            }
        } else if (eclipse.partialRadius > 0) {
            if (timeToPeak < -eclipse.partialRadius) {
                nextTime = -eclipse.partialRadius - timeToPeak
                nextPhase = R.string.partial
            } else if (timeToPeak < 0) {
                nextTime = -timeToPeak
                nextPhase = R.string.maximum_eclipse
            } else if (timeToPeak < eclipse.partialRadius) {
                nextTime = eclipse.partialRadius - timeToPeak
                nextPhase = R.string.penumbral
            } else {
                nextTime = eclipse.penumbraRadius - timeToPeak
                nextPhase = R.string.eclipse
            }
        } else {
            // Penumbral-only eclipse: only the peak and the end are counted to.
            if (timeToPeak < 0) {
                nextTime = -timeToPeak
                nextPhase = R.string.maximum_eclipse
            } else {
                nextTime = eclipse.penumbraRadius - timeToPeak
                nextPhase = R.string.eclipse
            }
        }

        // Known moon rise and set times take priority over the stage countdown. Each of these
        // branches sets nextTime to 0 so that no countdown follows. Conditions are tried in order:
        // not visible, already set, not yet risen, setting before the next stage.
        if (loc != null) {
            if (!visible) {
                text[1].append(res.getString(R.string.not_visible_short))
                // The colour span covers the whole second part, which holds only the "not visible"
                // text at this point.
                text[1].setSpan(
                    ForegroundColorSpan(
                        ResourcesCompat.getColor(
                            res,
                            R.color.eclipse_not_visible,
                            null
                        )
                    ), 0, text[1].length, 0
                )
                nextTime = 0
            } else if (moonSet!!.time < now) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) text[1].append(
                    res.getString(
                        R.string.moon_set_time,
                        formatMoonTime(timeFormatter, loc, moonSet.time)
                    )
                )
                else text[1].append(
                    res.getString(
                        R.string.ago,
                        res.getString(R.string.moon_set),
                        formatDuration(res, now - moonSet.time)
                    )
                )
                nextTime = 0
            } else if (moonRise!!.time > now) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) text[1].append(
                    res.getString(
                        R.string.moon_rise_time,
                        formatMoonTime(timeFormatter, loc, moonRise.time)
                    )
                )
                else text[1].append(
                    res.getString(
                        R.string.`in`,
                        res.getString(R.string.moon_rise),
                        formatDuration(res, moonRise.time - now)
                    )
                )
                nextTime = 0
            } else if (moonSet.time < now + nextTime) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) text[1].append(
                    res.getString(
                        R.string.moon_set_time,
                        formatMoonTime(timeFormatter, loc, moonSet.time)
                    )
                )
                else text[1].append(
                    res.getString(
                        R.string.`in`,
                        res.getString(R.string.moon_set),
                        formatDuration(res, moonSet.time - now)
                    )
                )
                nextTime = 0
            }
        }
        if (nextTime > 0) {
            // Until partialRadius after the peak the next stage is named; after that only the end
            // of the eclipse is counted down to.
            if (now < eclipse.peakTime + eclipse.partialRadius) text[1].append(
                res.getString(
                    R.string.`in`,
                    res.getString(nextPhase),
                    formatDuration(res, nextTime)
                )
            )
            else {
                val eclipseName =
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) "" else res.getString(
                        R.string.eclipse
                    )
                // Below Android N the name is empty, and trim removes the blank it leaves in the
                // formatted string.
                text[1].append(
                    res.getString(
                        R.string.ends_in, eclipseName,
                        formatDuration(res, nextTime)
                    ).trim()
                ).append('.')
            }
        }

        // Create eclipse notification
        createChannel(context)
        // The intent carries this eclipse's id. Request code 0 with FLAG_UPDATE_CURRENT replaces
        // the extra on each post.
        val dismissIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, DismissReceiver::class.java)
                .putExtra("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", eclipse.id()),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder =
            NotificationCompat.Builder(
                context, "notif_channel_eclipse"
            )
                .setSmallIcon(R.drawable.ic_notif_generic)
                .setDeleteIntent(dismissIntent)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                // the refresh re-posts it every minute; only the first post sounds
                .setOnlyAlertOnce(true)
        // There are three presentations. Below N it uses a standard title and text with a big
        // picture. From S on it uses standard content plus a custom expanded view. From N up to S
        // it uses a custom collapsed view whose title has the app title in front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setContentTitle(bigTitle)
                .setContentText(joinText(text))
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(MoonGraphics(context).draw(180, 560, 200, now))
                )
                .setContentIntent(contentIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setContentTitle(bigTitle)
                .setContentText(text.first())
                .setContentIntent(contentIntent)
            val view =
                RemoteViews(context.packageName, R.layout.notification_big_content)
            view.setTextViewText(R.id.title, bigTitle)
            view.setTextViewText(R.id.primary_text, joinText(text))
            view.setOnClickPendingIntent(R.id.layout_root, contentIntent)

            val imageSize =
                res.getDimensionPixelSize(R.dimen.notif_image_size)
            view.setImageViewBitmap(R.id.moon_image, MoonGraphics(context).draw(imageSize, now))
            builder.setCustomBigContentView(view)
        } else {
            val view = RemoteViews(
                context.packageName,
                if (AppConfig.isChromeOs) R.layout.notification_small_image_cros else R.layout.notification_small_image
            )
            view.setTextViewText(
                R.id.title,
                res.getString(R.string.app_title) + " \u2022 " + bigTitle
            )
            view.setTextViewText(R.id.primary_text, joinText(text))
            view.setImageViewResource(R.id.icon, R.drawable.ic_notif_generic)

            val imageSize =
                res.getDimensionPixelSize(R.dimen.notif_image_size)
            view.setImageViewBitmap(R.id.moon_image, MoonGraphics(context).draw(imageSize, now))
            view.setOnClickPendingIntent(R.id.layout_root, contentIntent)
            builder.setCustomContentView(view)
        }
        // The manager may be null, in which case nothing is posted but the flag and alarm below
        // are still set.
        nm?.notify(1003, builder.build())

        Preferences(context).put("is_eclipse_notif_showing", true)
        // Refresh again a minute from now while the notification is showing.
        scheduleRefresh(context, now + DateUtils.MINUTE_IN_MILLIS)
    }

    // Sets an exact alarm that broadcasts back to this receiver.
    private fun scheduleRefresh(context: Context, atTime: Long) {
        // Every call builds the same PendingIntent (request code 0, this component, no action), so
        // a new alarm replaces any pending one. From Android S on, no alarm is set without
        // exact-alarm permission.
        val intent = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, EclipseNotifier::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        if (alarmManager == null) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || alarmManager.canScheduleExactAlarms()
        ) alarmManager.setExact(
            AlarmManager.RTC,
            atTime,
            intent
        )
    }
}
