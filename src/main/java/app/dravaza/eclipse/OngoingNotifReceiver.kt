/*
 * Keeps an ongoing lunar eclipse notification current by having this receiver schedule alarm
 * broadcasts back to itself. onReceive checks whether eclipse notifications are enabled and asks
 * Eclipse.find for an eclipse at the current moon phase. If one is found and its id differs from
 * the stored dismissed id, showNotification posts notification 1003 and re-arms the alarm a minute
 * ahead. Otherwise the notification is cancelled and an alarm is set for the penumbral start of
 * the next eclipse. DismissReceiver writes the dismissed id to preferences, which both onReceive
 * branches read, and the companion holds the shared enabled check, channel setup and cancel.
 */
package app.dravaza.eclipse

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import app.notif.listeners.CanScheduleAlarmsHelper
import com.alrovik.moon.pro.android.MoonApp
import com.alrovik.moon.pro.android.MoonGraphics
import com.alrovik.moon.pro.android.NotifyReceiver
import com.alrovik.moon.pro.android.R
import name.raltelio.common.AppConfig
import name.raltelio.common.DeviceLocation
import name.raltelio.common.Utility
import name.raltelio.common.spacetime.AstroCalc
import name.raltelio.common.spacetime.AstroCalc.LunarEclipse as Eclipse
import name.raltelio.common.spacetime.MoonPhase
import name.raltelio.common.spacetime.PhaseEvent
import name.raltelio.common.spacetime.AstroCalc.RiseSetEvent
import app.widgets.TimeFormatter
import org.joda.time.DateTime
import java.util.Date
import java.util.TimeZone
import kotlin.math.min

/**
 * Receives broadcasts, displays notifications, and sets alarms to keep the lunar eclipse display up-to-date.
 */
class OngoingNotifReceiver : BroadcastReceiver() {
    /**
     * A null context does nothing. The dismissed id is read with a default of 0, so until a
     * dismissal is stored, each eclipse is compared against 0.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (settings.enabled) Log.d("OngoingNotifReceiver", "onReceive, intent = $intent")
        context?.let {
            val preferences = MoonApp.getPreferences(it)
            if (isEnabled(it)) {
                val currentPhase = MoonPhase(System.currentTimeMillis())
                val nextEclipse = Eclipse.find(currentPhase, false)
                // An eclipse whose id matches the dismissed id is treated like no eclipse. Its
                // notification is cleared, and only a later eclipse with a different id gets an
                // alarm.
                if (nextEclipse != null && nextEclipse.id != preferences
                                .getInt("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", 0)) {
                    showNotification(it, nextEclipse)
                } else {    // No current eclipse
                    clearNotification(it)
                    var nextEvent = PhaseEvent(it, currentPhase, 1)
                    // Zero magnitude means there is no eclipse at this full moon. Moving a week
                    // ahead starts the next search past it.
                    if (nextEvent.magnitude == 0f) {    // No eclipse at this full
                        // Look again one week later
                        nextEvent = PhaseEvent(it, MoonPhase(nextEvent.time + DateUtils.WEEK_IN_MILLIS), 1)
                    }
                    // The search starts at the full moon found above, or at the next one when the
                    // first had zero magnitude.
                    val futureEclipse = Eclipse.find(nextEvent.time, true)
                    if (futureEclipse != null && futureEclipse.id != preferences
                                    .getInt("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", 0)) {
                        // The trigger time is the eclipse's peak minus its penumbra radius, which
                        // is when the penumbral phase begins. For a peak at 21:00 with a 2.5 hour
                        // radius, the alarm fires at 18:30, and onReceive then runs again and can
                        // find that eclipse.
                        scheduleAlarm(it, futureEclipse.peakTime - futureEclipse.penumbraRadius)
                    }
                }
            }
        }
    }

    /**
     * Every call builds the same broadcast intent with request code 0, so the PendingIntent
     * matches any earlier one and AlarmManager replaces the previous alarm rather than adding one.
     * RTC alarms do not wake a sleeping device.
     */
    private fun scheduleAlarm(context: Context, triggerTime: Long) {
        val receiverIntent = Intent(context, OngoingNotifReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (AppConfig.apiLevel < Build.VERSION_CODES.KITKAT) {
            alarmManager?.set(AlarmManager.RTC, triggerTime, pendingIntent)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || alarmManager != null && CanScheduleAlarmsHelper.canScheduleExactAlarms(alarmManager)) {
            alarmManager?.setExact(AlarmManager.RTC, triggerTime, pendingIntent)
        }
    }

    /**
     * Builds a title and two content lines, renders them with a moon image in a style that depends
     * on the API level, posts notification 1003 and re-arms the alarm one minute after the
     * eclipse's eventTime.
     */
    private fun showNotification(context: Context, eclipse: Eclipse) {
        val res = context.resources
        val loc = DeviceLocation.getInstance(context).location
        val timeFormatter = TimeFormatter(context)

        // The device zone's short name is appended only when there is no location or its provider
        // is "manual". Daylight time is judged at the formatted instant, not at the present
        // moment.
        fun formatTime(time: Long): CharSequence {
            val text = StringBuilder(
                    timeFormatter.formatTimeWithFlags(DateTime(Utility.roundToInterval(time, 60L)), 2))
            if (loc == null || loc.provider == "manual") {
                // Local time
                val zone = TimeZone.getDefault()
                text.append(' ').append(zone.getDisplayName(zone.inDaylightTime(Date(time)), TimeZone.SHORT))
            }
            return text
        }

        // Below API N every unit of the duration is abbreviated; from N on only minutes are.
        fun formatDuration(duration: Long): CharSequence {
            val abbrevType = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) Utility.AbbreviationType.ABBREV_ALL
            else Utility.AbbreviationType.ABBREV_MINUTES
            return Utility.formatDuration(duration, res, abbrevType, false)
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        NotifyReceiver.clearNotification(context)   // Dismiss NotifyReceiver's notification in case it's showing
        val extras = Bundle()
        // The peak time travels to EclipseActivity as an extra of the content intent.
        extras.putLong("com.alrovik.moon.pro.android.eclipse_peak_time", eclipse.peakTime)
        val contentIntent = PendingIntent.getActivity(context, 0,
                Intent(context, EclipseActivity::class.java)
                        .setAction(Intent.ACTION_RUN)
                        .putExtras(extras),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val phase = MoonPhase(eclipse.peakTime)
        // The first name from getEclipses is a string resource id. It fills the title and is
        // compared with eclipseType below.
        val peakName = phase.getEclipses(context, 1)[0]
        val title = res.getString(R.string.eclipse_notif_title, res.getString(peakName))
        // content[0] holds the phase and magnitude, and content[1] holds moon rise/set or the
        // countdown. phaseText later joins the two.
        val content = arrayOf(SpannableStringBuilder(), SpannableStringBuilder())
        // All timing below uses the eclipse's eventTime, not the system clock.
        val now = eclipse.eventTime
        val eclipseType = when {
            eclipse.isTotal -> R.string.total_lunar_eclipse
            eclipse.isPartial -> R.string.partial_lunar_eclipse
            else -> R.string.penumbral_eclipse
        }
        // When the name at the peak differs from this eclipse's type, the first line names the
        // current phase: partial while in the umbra, otherwise penumbral.
        if (peakName != eclipseType)
            content[0].append(res.getString(R.string.in_phase,
                    if (eclipse.isInUmbra(now)) res.getString(R.string.partial) else res.getString(R.string.penumbral)))

        // Moon rise and set
        val moonRise: RiseSetEvent?
        val moonSet: RiseSetEvent?
        val nextTime: Long
        val nextPhase: Int
        var visible = true
        // Without a location, rise and set stay null and visible stays true, so the magnitude and
        // countdown are still shown.
        if (loc == null) {
            moonRise = null
            moonSet = null
        } else {
            moonRise = RiseSetEvent(AstroCalc.MoonCalc::class.java, AstroCalc.sunriseAltitude, eclipse.peakTime, loc, 2)
            moonSet = RiseSetEvent(AstroCalc.MoonCalc::class.java, AstroCalc.sunriseAltitude, eclipse.peakTime, loc, 3)
            // The eclipse counts as visible when the moon sets after visibleStart and rises before
            // visibleEnd, that is, when the moon is up for some part of the visible window.
            visible = moonSet.time > eclipse.visibleStart && moonRise.time < eclipse.visibleEnd
        }
        // Show the current magnitude if visible; on older APIs only when the first line is still blank
        if (visible && (content[0].isBlank() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            if (eclipse.isInUmbra(now)) {
                // The umbral percentage is capped at 99, so a partial phase never reads 100. For
                // example, a magnitude of 0.996 rounds to 100 and is shown as 99. The penumbral
                // percentage is capped at 100.
                content[0].append(if (content[0].isBlank()) "" else ": ")
                        .append(res.getString(R.string.partial_percent, min(99, Math.round(eclipse.umbralMagnitude() * 100))))
            } else if (eclipse.isInPenumbra(now)) {
                content[0].append(if (content[0].isBlank()) "" else ": ")
                        .append(res.getString(R.string.penumbral_percent, min(100, Math.round(eclipse.penumbralMagnitude * 100))))
            }
        }

        // Time to next contacts or end of eclipse
        val delta = now - eclipse.peakTime
        when {
            // With totality, for example totalRadius 30 min, partialRadius 90 min and delta -60
            // min, the second branch matches. nextTime is then -30 - (-60) = 30 min, with totality
            // next.
            eclipse.totalRadius > 0 -> when {
                delta < -eclipse.partialRadius -> {
                    nextTime = -eclipse.partialRadius - delta
                    nextPhase = R.string.partial
                }
                delta < -eclipse.totalRadius -> {
                    nextTime = -eclipse.totalRadius - delta
                    nextPhase = R.string.total
                }
                delta < 0 -> {
                    nextTime = -delta
                    nextPhase = R.string.maximum_eclipse
                }
                delta < eclipse.totalRadius -> {
                    nextTime = eclipse.totalRadius - delta
                    nextPhase = R.string.partial
                }
                delta < eclipse.partialRadius -> {
                    nextTime = eclipse.partialRadius - delta
                    nextPhase = R.string.penumbral
                }
                else -> {
                    // After the partial phase, the countdown runs to the end of the penumbra. Once
                    // delta passes penumbraRadius, nextTime turns negative and the countdown is
                    // skipped.
                    nextTime = eclipse.penumbraRadius - delta
                    nextPhase = R.string.eclipse
                }
            }
            // No totality, so the contacts go partial start, maximum, partial end, then the
            // penumbral end.
            eclipse.partialRadius > 0 -> when {
                delta < -eclipse.partialRadius -> {
                    nextTime = -eclipse.partialRadius - delta
                    nextPhase = R.string.partial
                }
                delta < 0 -> {
                    nextTime = -delta
                    nextPhase = R.string.maximum_eclipse
                }
                delta < eclipse.partialRadius -> {
                    nextTime = eclipse.partialRadius - delta
                    nextPhase = R.string.penumbral
                }
                else -> {
                    nextTime = eclipse.penumbraRadius - delta
                    nextPhase = R.string.eclipse
                }
            }
            // Penumbral only, so the next events are the maximum and then the end.
            delta < 0 -> {
                nextTime = -delta
                nextPhase = R.string.maximum_eclipse
            }
            else -> {
                nextTime = eclipse.penumbraRadius - delta
                nextPhase = R.string.eclipse
            }
        }
        // Cleared whenever a visibility or moon rise/set message takes the place of the countdown
        // on the second line.
        var addCountdown = true
        if (loc != null) {
            if (!visible) {
                content[1].append(res.getString(R.string.eclipse_not_visible))
                // The not-visible message is coloured over its whole length.
                content[1].setSpan(ForegroundColorSpan(ResourcesCompat.getColor(res, R.color.eclipse_not_visible, null)),
                        0, content[1].length, 0)
                addCountdown = false
            } else {
                // moonRise and moonSet are always assigned whenever loc is non-null. The checks
                // run in order: the moon has already set, it has not yet risen, or it sets before
                // the next contact.
                if (moonSet!!.time < now) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        content[1].append(res.getString(R.string.moon_set_time, formatTime(moonSet.time)))
                    } else {
                        content[1].append(res.getString(R.string.ago, res.getString(R.string.moon_set), formatDuration(now - moonSet.time)))
                    }
                    addCountdown = false
                } else if (moonRise!!.time > now) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        content[1].append(res.getString(R.string.moon_rise_time, formatTime(moonRise.time)))
                    } else {
                        content[1].append(res.getString(R.string.`in`, res.getString(R.string.moon_rise), formatDuration(moonRise.time - now)))
                    }
                    addCountdown = false
                } else if (moonSet.time < now + nextTime) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        content[1].append(res.getString(R.string.moon_set_time, formatTime(moonSet.time)))
                    } else {
                        content[1].append(res.getString(R.string.`in`, res.getString(R.string.moon_set), formatDuration(moonSet.time - now)))
                    }
                    addCountdown = false
                }
            }
        }
        if (addCountdown && nextTime > 0) {
            // Before the partial phase ends, the line counts down to the next phase. After that it
            // shows "ends in". Below API N the eclipse name is empty, and trim removes the
            // leftover space.
            if (now < eclipse.peakTime + eclipse.partialRadius) {
                content[1].append(res.getString(R.string.`in`, res.getString(nextPhase), formatDuration(nextTime)))
            } else {
                val eclipseName = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) "" else res.getString(R.string.eclipse)
                content[1].append(res.getString(R.string.ends_in, eclipseName, formatDuration(nextTime)).trim()).append('.')
            }
        }

        // The channel is created before the builder, which refers to its id.
        createChannel(context)
        // Ongoing keeps the notification from being swiped away, and alert-once keeps the
        // per-minute reposts from sounding again.
        val builder = NotificationCompat.Builder(context, "notif_channel_eclipse")
                .setSmallIcon(R.drawable.ic_moon_notification)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }

        // Joins both content lines, skipping an empty one
        fun phaseText(): CharSequence = when {
            // An empty line is left out so that no separator is left dangling.
            content[0].isEmpty() -> content[1]
            content[1].isEmpty() -> content[0]
            else -> Utility.join(content.asList(), if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) " \u2022 " else "\n")
        }

        // Below API N, the system layout shows the moon as a big picture and offers dismiss as an
        // action button.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setContentTitle(title)
                    .setContentText(phaseText())
                    .setStyle(NotificationCompat.BigPictureStyle().bigPicture(MoonGraphics(context).draw(180, 560, 200, now)))
                    .addAction(R.drawable.ic_close_white_24dp, res.getString(R.string.dismiss),
                            DismissReceiver.createDismissIntent(context, eclipse.id))
                    .setContentIntent(contentIntent)

        } else { // API >= 24 allows custom notification layout
            // From API N on, a custom layout is used, with a separate variant on ChromeOS. The
            // dismiss button and the root view carry the same intents that the action and content
            // tap use below N.
            val contentView = RemoteViews(context.packageName,
                    if (AppConfig.isChromeOs) R.layout.eclipse_notification_chrome_os else R.layout.eclipse_notification)
            contentView.setTextViewText(R.id.title, "${res.getString(R.string.app_title)} \u2022 $title")
            contentView.setTextViewText(R.id.phase_text, phaseText())
            contentView.setImageViewResource(R.id.icon, R.drawable.ic_moon_notification)
            contentView.setImageViewBitmap(R.id.moon_image, MoonGraphics(context)
                    .draw(res.getDimensionPixelSize(R.dimen.notif_image_size), now))
            contentView.setOnClickPendingIntent(R.id.layout_root, contentIntent)
            contentView.setOnClickPendingIntent(R.id.dismiss,
                    DismissReceiver.createDismissIntent(context, eclipse.id))
            builder.setCustomContentView(contentView)
        }

        // Reusing id 1003 replaces the earlier notification, and clearNotification cancels the
        // same id.
        notificationManager?.notify(1003, builder.build())

        // This re-arms the single shared alarm, so the notification is rebuilt about once a minute
        // while the eclipse lasts.
        scheduleAlarm(context, now + DateUtils.MINUTE_IN_MILLIS)    // Every minute
    }

    /**
     * Stores the id of the dismissed eclipse under the key that onReceive compares against, then
     * cancels the notification. Only one id is kept, so a later dismissal overwrites the earlier
     * one.
     */
    class DismissReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (settings.enabled) Log.d("OngoingNotifReceiver", "DismissReceiver received intent $intent")
            val preferences = MoonApp.getPreferences(context)
            preferences.edit()
                    .putInt("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", intent.getIntExtra("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", 0))
                    .apply()
            clearNotification(context)
        }

        companion object DismissCompanion {
            fun createDismissIntent(context: Context, id: Int?): PendingIntent {
                // The broadcast carries the eclipse id under the same extra key that
                // DismissReceiver reads.
                return PendingIntent.getBroadcast(context, 0, Intent(context, DismissReceiver::class.java)
                        .putExtra("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", id), PendingIntent.FLAG_IMMUTABLE)
            }
        }
    }

    companion object {
        /**
         * Gates the debug logging in both receivers.
         */
        private val settings = MoonApp.logSettings

        /**
         * Below API O a preference decides, with its default taken from a boolean resource. From O
         * on, the state of the eclipse channel decides.
         */
        fun isEnabled(context: Context) = if (AppConfig.apiLevel < Build.VERSION_CODES.O)
            MoonApp.getPreferences(context).getBoolean("notify_eclipse", context.resources.getBoolean(R.bool.pref_notify_eclipse_default))
        else
            isChannelEnabled(context, "notif_channel_eclipse")

        @TargetApi(Build.VERSION_CODES.O)
        fun isChannelEnabled(context: Context, id: String?): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                !TextUtils.isEmpty(id) &&
                        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(id)
                                .let { it == null || it.importance != NotificationManager.IMPORTANCE_NONE }
            } else {
                NotificationManagerCompat.from(context).areNotificationsEnabled() // Below O, whether notifications are enabled at all
            }
        }

        @TargetApi(Build.VERSION_CODES.O)
        fun createChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.eclipse_notif_channel_name)
                @Suppress("LocalVariableName")
                val description = context.getString(R.string.pref_notify_eclipse_summary)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val mChannel = NotificationChannel("notif_channel_eclipse", name, importance)
                mChannel.description = description
                mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Register the channel with the system; you can't change the importance or other notification behaviors
                // after this
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(mChannel)
            }

        }

        /**
         * A null context, or no notification service, leaves nothing to cancel.
         */
        fun clearNotification(context: Context?) {
            if (settings.enabled) Log.d("OngoingNotifReceiver", "clearNotification")
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            notificationManager?.cancel(1003)
        }
    }
}
