package app.dravaza.notif

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alrovik.moon.pro.android.NotifyReceiver

/**
 * Hourly job of OngoingPhaseNotifier: brings the phase notification (id 1001) up to date.
 */
class OngoingPhaseWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // NotifyReceiver builds the phase notification; a refresh posts, updates or clears it.
        applicationContext.sendBroadcast(
            Intent(applicationContext, NotifyReceiver::class.java)
                .setAction("com.alrovik.moon.pro.android.REFRESH_NOTIFICATION")
        )
        return Result.success()
    }

    companion object {
        /** Sets up the phase notification's channel. */
        @JvmStatic
        fun initialize(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotifyReceiver.ensureChannel(context)
        }
    }
}
