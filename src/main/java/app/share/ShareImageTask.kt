/*
 * Turns a rendered bitmap into a shared JPEG. When the renderer calls back, the bitmap is scaled
 * down until a copy fits in memory. The copy is saved under a share folder, exposed through a
 * FileProvider URI, and sent with an ACTION_SEND chooser whose subject and text describe the moon
 * phase at timeMillis. A progress dialog shown at construction stays up until the callback's
 * finally block. If there is no scaled bitmap or no saved file, notifyShareFailed posts an
 * ActivityRunnable to the UI thread.
 */
package app.share

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.ContextThemeWrapper
import androidx.core.content.FileProvider
import com.alrovik.moon.pro.android.MoonRenderer.BitmapCallback
import name.raltelio.common.FileOperations
import name.raltelio.common.spacetime.MoonPhase
import name.raltelio.common.spacetime.PhaseEvent
import app.widgets.MessageDialogBuilder
import com.alrovik.moon.pro.android.R
import java.io.File
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.TimeZone

/**
 * timeMillis sets the file name, the moon phase and every date in the text. description opens the
 * shared text.
 */
class ShareImageTask(
    activity: Activity,
    private val timeMillis: Long,
    private val description: String,
) : BitmapCallback() {

    /**
     * Held weakly so a pending bitmap callback does not keep a finished activity alive.
     * onBitmapReady does nothing once the activity is gone.
     */
    private val activityRef: WeakReference<Activity> = WeakReference(activity)
    /**
     * Shown as soon as the task is constructed. It is dismissed in onBitmapReady's finally block on
     * success and on failure.
     */
    val progressDialog: ProgressDialog =
        ProgressDialog.show(activity, "", activity.getString(R.string.share_progress), true).apply {
            // Nothing here reacts to the dialog being cancelled, so the callback still runs and
            // can open the chooser afterwards.
            setCancelable(true)
        }

    override fun onBitmapReady(bm: Bitmap?) {
        val activity = activityRef.get() ?: return
        try {
            var scaledBitmap: Bitmap? = null
            if (bm != null) {
                // Shrink step by step until the scaled copy fits in memory
                var scale = 1f
                // The first attempt already scales down. The loop tries 0.8, 0.64, 0.512, 0.4096,
                // 0.32768, 0.262144 and 0.2097152, so there are at most seven attempts. For
                // example, 1000x800 becomes 800x640 on the first try. If every attempt throws
                // OutOfMemoryError, scaledBitmap stays null.
                while (scale > 0.25) {
                    scale *= 0.8f
                    try {
                        scaledBitmap = Bitmap.createScaledBitmap(
                            bm,
                            (bm.width * scale).toInt(),
                            (bm.height * scale).toInt(),
                            true,
                        )
                        break
                    } catch (ignore: OutOfMemoryError) {
                    }
                }
                // The source is recycled whether or not scaling worked, so bm cannot be drawn
                // again after this callback.
                bm.recycle()
            }
            if (scaledBitmap != null) {
                val file =
                    FileOperations(activity, null).run {
                        // In the date pattern, kk is the 1–24 hour form, followed by minutes.
                        // createFolder runs inside also, before saveBitmap is called.
                        val dirName =
                            "${activity.getString(R.string.moon)}_${activity.getString(R.string.share)}_"
                        val fileName =
                            "$dirName${DateFormat.format("yyyyMMdd_kkmm", timeMillis)}.jpg".also {
                                createFolder("share/$dirName", "")
                            }
                        // An empty string here is treated below as a failed save.
                        saveBitmap("share/$fileName", scaledBitmap).toString()
                    }
                // The bitmap is recycled right after saving, since only the file path is used from
                // here on.
                scaledBitmap.recycle()
                if (TextUtils.isEmpty(file)) {
                    notifyShareFailed()
                } else {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = timeMillis
                    val moon = MoonPhase(calendar.timeInMillis)
                    // The authority is the package name plus .shareprovider. A FileProvider must
                    // be declared with that authority, or getUriForFile throws
                    // IllegalArgumentException.
                    val contentUri =
                        FileProvider.getUriForFile(
                            activity,
                            activity.packageName + ".shareprovider",
                            File(file),
                        )
                    val subject = buildString {
                        append(activity.getString(R.string.share_subject))
                        append(" ")
                        append(moon.format(activity, MoonPhase.Format.TEXT_ONLY))
                    }
                    val imageSummary =
                        StringBuilder(description.replace('\n', ' ')).apply {
                            append(' ')
                            append(activity.getString(R.string.at))
                            append(' ')
                            append(
                                DateUtils.formatDateTime(
                                    activity,
                                    timeMillis,
                                    DateUtils.FORMAT_SHOW_TIME
                                            or DateUtils.FORMAT_SHOW_DATE
                                            or DateUtils.FORMAT_ABBREV_MONTH,
                                ),
                            )
                        }
                    // This is built with -1 here and with 1 below. Their names and times fill the
                    // last_descr and next_descr lines.
                    val lastEvent = PhaseEvent(activity, moon, -1)
                    imageSummary.append("\n· ")
                    imageSummary.append(
                        activity.getString(
                            R.string.last_descr,
                            activity.getString(lastEvent.nameRes()),
                            DateUtils.formatDateTime(
                                activity,
                                lastEvent.time(),
                                DateUtils.FORMAT_SHOW_TIME
                                        or DateUtils.FORMAT_SHOW_DATE
                                        or DateUtils.FORMAT_ABBREV_MONTH,
                            ),
                        ),
                    )
                    val nextEvent = PhaseEvent(activity, moon, 1)
                    imageSummary.append("\n· ")
                    imageSummary.append(
                        activity.getString(
                            R.string.next_descr,
                            activity.getString(nextEvent.nameRes()),
                            DateUtils.formatDateTime(
                                activity,
                                nextEvent.time(),
                                DateUtils.FORMAT_SHOW_TIME
                                        or DateUtils.FORMAT_SHOW_DATE
                                        or DateUtils.FORMAT_ABBREV_MONTH,
                            ),
                        ),
                    )
                    val timeZone = TimeZone.getDefault()
                    // Daylight time is checked at the shared instant, not at the current time, so
                    // the zone name matches the times listed above.
                    val isDaylight = timeZone.inDaylightTime(calendar.time)
                    imageSummary.append("\n")
                    imageSummary.append(
                        activity.getString(
                            R.string.all_dates_times,
                            timeZone.getDisplayName(
                                isDaylight,
                                TimeZone.LONG,
                            ),
                        ),
                    )
                    imageSummary.append("\n\n")
                    imageSummary.append(activity.getString(R.string.share_credit))
                    // The casts select the CharSequence overloads of putExtra. The read-URI grant
                    // lets the receiving app open the FileProvider content URI.
                    val intent =
                        Intent()
                            .setAction(Intent.ACTION_SEND)
                            .setType("image/jpeg")
                            .putExtra(Intent.EXTRA_STREAM, contentUri)
                            .putExtra(Intent.EXTRA_TEXT, imageSummary as CharSequence)
                            .putExtra(Intent.EXTRA_SUBJECT, subject as CharSequence)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                    // Wrapping the intent in a chooser shows the app picker each time.
                    activity.startActivity(
                        Intent.createChooser(intent, activity.getString(R.string.share_title)),
                    )
                }
            } else {
                notifyShareFailed()
            }
        } finally {
            // This runs after success, failure or an exception, provided the activity was still
            // alive when the callback started.
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        }
    }

    /**
     * This may be called from any thread, because the work is posted with runOnUiThread. Nothing
     * happens once the activity has been collected.
     */
    fun notifyShareFailed() {
        activityRef.get()?.let { activity ->
            activity.runOnUiThread(ActivityRunnable(activity))
        }
    }

    companion object {
        @JvmStatic
        fun showFailureDialog(activity: Activity) {
            val context: Context = ContextThemeWrapper(activity, R.style.MoonBase)
            MessageDialogBuilder(context)
                .setTitle(R.string.share_failed_title)
                .setMessage(R.string.cant_share)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }
}
