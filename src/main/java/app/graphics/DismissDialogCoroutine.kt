/*
 * Dismisses the shared dialog only if it exists and is showing, and swallows any Throwable so the
 * caller carries on.
 */
package app.graphics

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class DismissDialogCoroutine(private val dialogRef: Ref.ObjectRef<AlertDialog?>) {
    @Throws(Throwable::class)
    suspend fun invokeSuspend() {
        try {
            val dialog = dialogRef.element
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
        } catch (_: Throwable) {
        }
    }
}
