/*
 * Downloads each shadow tile that has no cached file and adds that tile's size to the shared
 * progress counter. It then dismisses the dialog on the main dispatcher and turns the outcome into
 * a BackgroundTask.Result. A ProgressListener built from the same refs sends per-file progress to
 * the dialog and passes on the job's cancellation.
 */
package app.graphics

import androidx.appcompat.app.AlertDialog
import app.tasks.BackgroundTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import java.text.NumberFormat

class FetchShadowImageryCoroutine(
    private val progress: Ref.IntRef,
    private val owner: MoonGraphics,
    private val job: Job,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val format: NumberFormat,
    private val total: Ref.IntRef,
    private val text: String
) {
    suspend fun invokeSuspend(): BackgroundTask.Result {
        var failed = false
        val listener = ProgressListener(progress, dialogRef, format, total, text, job)
        // The counter is reset to zero, because the listener adds its per-file value on top of
        // this base.
        progress.element = 0
        val imagery = MoonGraphics.shadowTiles()
        for (tile in imagery) {
            // Only fetch tiles that are not already stored
            if (MoonGraphics.loader(owner).getCachedFile(owner.offset() + tile.name(), tile.size() * 922) == null) {
                if (MoonGraphics.loader(owner).downloadFile(tile.name(), listener, owner.offset()) == null) {
                    failed = true
                }
                // The size is added only for tiles that were not cached, whether or not their
                // download succeeded.
                progress.element += tile.size()
            }
        }
        withContext(Dispatchers.Main) {
            DismissDialogCoroutine(dialogRef).invokeSuspend()
        }
        // Cancellation is checked first, so a cancelled run reports CANCELLED even if some
        // downloads failed.
        return when {
            job.isCancelled -> BackgroundTask.Result.CANCELLED
            failed -> BackgroundTask.Result.FAILURE
            else -> BackgroundTask.Result.SUCCESS
        }
    }
}
