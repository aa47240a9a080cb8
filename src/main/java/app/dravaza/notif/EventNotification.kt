/*
 * A stored alarm for recurring event notifications, always set to every day with alert type 0.
 * Saving requests background location when a contact alarm needs it, then persists the alarm.
 * After that it creates or updates a per-alarm notification channel and refreshes the scheduler.
 * The companion holds the channel and permission helpers used by saving and by code that removes
 * alarms.
 */
package app.dravaza.notif

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.annotation.RequiresApi

import com.alrovik.moon.pro.android.R

import dev.raltelio.PermissionRequestor
import dev.raltelio.alarm.Alarm
import dev.raltelio.alarm.AlarmScheduler
import dev.raltelio.alarm.AlarmUtils
import dev.raltelio.alarm.DaysOfWeek
import dev.raltelio.geo.GeozoneStore
import name.raltelio.common.DeviceLocation

import name.raltelio.common.Utility
import name.raltelio.common.Utility.AbbreviationType as Style

/**
 * An id of -1 creates a new alarm. Any other value loads that stored row.
 */
class EventNotification internal constructor(context: Context, id: Int = -1) :
    Alarm(GeozoneStore.Companion.get(context, 0)) {
    companion object RecurringHelper {
        /**
         * Asks only when called from an Activity, for alarms of type "mc", and when location is
         * off.
         */
        fun requestLocationIfNeeded(context: Context, alarm: Alarm) {
            if (context is Activity &&
                alarm.type == "mc" &&
                !DeviceLocation.getInstance(context).isLocationEnabled(false)
            ) requestBackgroundLocation(context)
        }

        /**
         * Cancels the scheduled alarm, then deletes the channel whose id follows the same
         * "notif_channel_recurring_" pattern that createChannel uses.
         */
        fun clearChannel(context: Context, id: Int) {
            AlarmScheduler.cancel(context, id)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                nm.deleteNotificationChannel("notif_channel_recurring_$id")
            }
        }

        @RequiresApi(Build.VERSION_CODES.O)
        fun createChannel(context: Context, alarm: Alarm) {
            val res = context.resources
            val params = alarm.splitEventParams()
            // A single event parameter gives a specific event title; otherwise a generic
            // description is chosen by alarm type.
            val desc: String = if (params != null && params.size == 1) {
                AlarmUtils.formatEventTitle(res, alarm.type, params[0]).toString()
            } else when (alarm.type) {
                "mc" -> res.getString(R.string.event_contact_descr)
                "mo" -> res.getString(R.string.event_orbital_descr)
                else -> res.getString(R.string.event_phase_descr)
            }
            val offset =
                AlarmUtils.formatEventTime(res, alarm.alarmOffset, desc, Style.ABBREV_ALL, false)

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // One channel per alarm row, named after the offset text, so users can adjust each
            // alarm's notifications separately.
            val channel = NotificationChannel(
                "notif_channel_recurring_" + alarm.rowId,
                Utility.toLabel(offset.toString()),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description =
                AlarmUtils.formatEventDetails(res, alarm, Style.ABBREV_NONE, false).toString()
            nm.createNotificationChannel(channel)
        }

        /**
         * Opens PermissionRequestor with a rationale. A non-Activity context needs
         * FLAG_ACTIVITY_NEW_TASK, and the background-location permission name is added only from
         * Android Q on.
         */
        fun requestBackgroundLocation(context: Context, callback: Intent? = null) {
            val rationale = context.getString(
                R.string.location_rationale_background,
                context.getString(R.string.notifications), context.getString(R.string.app_name)
            )
            val intent: Intent = Intent(context, PermissionRequestor::class.java)
                .putExtra("rationale", rationale)
            val isActivityContext = context is Activity
            if (!isActivityContext) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (callback != null) intent.putExtra("result_callback", callback)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) intent.putExtra(
                "permission_name", Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )

            context.startActivity(intent)
            val activity = if (isActivityContext) (context as Activity) else null
            activity?.overridePendingTransition(
                0,
                0
            ) // no transition animation
        }
    }

    /**
     * The location request comes before persisting. The channel is created after super.save, using
     * rowId as it stands at that point.
     */
    override fun save(context: Context) {
        if (enabled) requestLocationIfNeeded(context, this)
        super.save(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel(context, this)

        AlarmScheduler.refresh(context)
    }

    /**
     * An id of -1 is kept as the row id; any other id loads that row.
     */
    init {
        if (id == -1) rowId = id
        else load(context, id)

        // These values are set after load, so they replace whatever the stored row held.
        alertType = 0
        // every day of the week
        daysOfWeek = DaysOfWeek(127)
    }
}
