/*
 * Keeps the ongoing lunar phase notification in step with its preference and channel. Every path,
 * whether a broadcast to onReceive, refreshNotification or a direct showNotification call, ends in
 * showNotification. That method first cancels all work tagged OngoingPhaseWorker, then either
 * enqueues a fresh hourly OngoingPhaseWorker request and starts location updates, or removes
 * notification 1001 and stops location updates. onReceive and refreshNotification take the on/off
 * decision from isOngoingPhaseEnabled, so the stored choice and the channel state must both allow
 * it.
 */
package app.dravaza.notif

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.alrovik.moon.pro.android.MoonApp
import com.alrovik.moon.pro.android.R
import dev.raltelio.Utils
import name.raltelio.common.DeviceLocation
import util.NotifChannelHelper
import util.Preferences
import java.util.concurrent.TimeUnit

/**
 * Handles ongoing notification of current lunar phase.
 */

class OngoingPhaseNotifier : BroadcastReceiver() {

    /**
     * Contains methods to schedule and show ongoing phase notifications.
     */
    companion object {
        private val debugFlags: Utils.AppSettings = MoonApp.D

        /**
         * Check if ongoing phase notifications are enabled.
         */
        fun isOngoingPhaseEnabled(context: Context): Boolean {
            // Both conditions must hold: a stored true with the notif_channel_phase channel
            // disabled still counts as off.
            return Preferences(context)
                .getBoolean("notify", R.bool.pref_notify_default) &&
                    NotifChannelHelper.isChannelEnabled(
                        context, "notif_channel_phase")
        }

        /**
         * Call with enabled=true to hourly update, or enabled=false to cancel.
         */
        fun showNotification(context: Context, enable: Boolean?) {
            if (debugFlags.debug) {
                Log.d("OngoingPhaseNotifier", "showNotification: $enable")
            }

            val workManager = WorkManager.getInstance(context)
            // Cancelling before enqueueing means a repeated enable call replaces the tagged
            // request rather than adding a second one.
            workManager.cancelAllWorkByTag("OngoingPhaseWorker")

            // Only true enables; false and null both take the cancel path.
            if (enable == true) {
                // Schedule hourly updates
                val constraints = Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .build()

                // Repeats every hour, and each run also requires that the battery is not low.
                val workRequest = PeriodicWorkRequest.Builder(
                    OngoingPhaseWorker::class.java,
                    1,
                    TimeUnit.HOURS
                )
                .addTag("OngoingPhaseWorker")
                .setConstraints(constraints)
                .build()

                workManager.enqueue(workRequest)

                // Request location updates if enabled
                if (DeviceLocation.isLocationEnabled(context, false)) {
                    DeviceLocation.startUpdates(context, OngoingPhaseNotifier::class.java, 0)
                }
            } else {
                // Remove the notification and stop location updates
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager
                notificationManager.cancel(1001)
                // Uses the same receiver class and argument 0 as startUpdates, so it stops the
                // updates started above.
                DeviceLocation.stopUpdates(context, OngoingPhaseNotifier::class.java, 0)
            }
        }

        /**
         * Refresh the ongoing phase notification with current settings.
         */
        fun refreshNotification(context: Context) {
            // Recomputes the enabled state from storage and the channel instead of taking it from
            // the caller.
            showNotification(context, isOngoingPhaseEnabled(context))
        }
    }

    /**
     * Update the ongoing phase notification.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (debugFlags.debug) {
            Log.d("OngoingPhaseNotifier", "onReceive, intent = $intent")
        }

        // Every broadcast, whatever its intent, only re-applies the current enabled state.
        val isEnabled: Boolean = isOngoingPhaseEnabled(context)
        showNotification(context, isEnabled)
    }
}
