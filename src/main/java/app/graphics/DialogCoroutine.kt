/*
 * Builds an AlertDialog around the given view and stores it in the shared dialogRef, where the
 * dismiss and progress coroutines look for it. The click listener passed with the cancel string
 * stops both the job and the dialog.
 */
package app.graphics

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.alrovik.moon.pro.android.R
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

class DialogCoroutine(
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val context: Context,
    private val view: View,
    private val job: Job,
) {
    @Throws(Throwable::class)
    suspend fun invokeSuspend() {
        // This must run before any progress update can show, because ProgressListener and
        // UpdateProgressCoroutine do nothing while the ref is null.
        dialogRef.element =
            AlertDialog.Builder(context)
                .d(true)
                .v(view)
                .j(
                    R.string.cancel,
                    DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                        onCancel(job, dialog, which)
                    },
                )
                .w()
    }

    companion object {
        @JvmStatic
        private fun onCancel(job: Job, dialog: DialogInterface, which: Int) {
            if (MoonGraphics.settings().debug) {
                Log.d("MoonGraphics", "cancel.onClick")
            }
            // The job is cancelled before the dialog, so ProgressListener.isCancelled reports true
            // to the loader that is still downloading.
            job.cancel()
            dialog.cancel()
        }
    }
}
