/*
 * Redraws the progress dialog from the shared refs: it sets the bar position, a bold formatted
 * fraction, and a line made by formatting text with the current and total counts.
 */
package app.graphics

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alrovik.moon.pro.android.R
import kotlin.jvm.internal.Ref
import java.text.NumberFormat

class UpdateProgressCoroutine(
    private val progress: Ref.IntRef,
    private val progressDelta: Float,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val format: NumberFormat,
    private val total: Ref.IntRef,
    private val text: String
) {
    @Throws(Throwable::class)
    fun invokeSuspend() {
        // The delta is truncated. For example, progress 1200 and delta 37.9 give 1237.
        val progressInt = progress.element + progressDelta.toInt()
        // Each view lookup goes through the ref, so when the dialog is null every step is skipped.
        val progressBar = dialogRef.element?.findViewById<ProgressBar>(R.id.progress)
        progressBar?.progress = progressInt
        // With total 5000, 1237 gives 0.2474. A total of 0 gives Infinity or NaN from float
        // division instead of throwing.
        val progressPercentage = progressInt.toFloat() / total.element
        val formattedPercentage = format.format(progressPercentage)
        val spannable = SpannableString(formattedPercentage)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        dialogRef.element?.findViewById<TextView>(R.id.percent)?.text = spannable
        dialogRef.element?.findViewById<TextView>(R.id.progress_text)?.text =
            String.format(text, progressInt, total.element)
    }
}
