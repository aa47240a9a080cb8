/*
 * Passes download progress from ImageStore on to the shared dialog and reports the job's
 * cancellation back to the loader. Each progress value that gets through launches an
 * UpdateProgressCoroutine on the main dispatcher. That coroutine adds the value to the shared
 * counter and redraws the bar and labels.
 */
package app.graphics

import android.util.Log
import androidx.appcompat.app.AlertDialog
import app.chips.ImageStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import java.text.NumberFormat

class ProgressListener(
    private val progress: Ref.IntRef,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val format: NumberFormat,
    private val total: Ref.IntRef,
    private val text: String,
    private val job: Job,
) : ImageStore.Listener {

    override fun onProgress(f: Float) {
        val currentProgressInt = f.toInt()
        // This limits how often the dialog is redrawn. Only truncated values divisible by 11 pass,
        // such as 0, 11 or 22. For example, 5.7 becomes 5 and is skipped.
        if (currentProgressInt % 11 == 0) {
            if (MoonGraphics.settings().debug) {
                Log.v(
                    "MoonGraphics",
                    "fetchShadowImagery.setProgress: ${progress.element} + $f = ${progress.element + f}"
                )
            }
            val dialog = dialogRef.element
            // An update is dropped, not queued, when the dialog is missing or already closed.
            if (dialog != null && dialog.isShowing) {
                CoroutineScope(Dispatchers.Main).launch {
                    UpdateProgressCoroutine(
                        progress,
                        f,
                        dialogRef,
                        format,
                        total,
                        text,
                    )
                        .invokeSuspend()
                }
            }
        }
    }

    override fun isCancelled(): Boolean {
        return job.isCancelled
    }
}
