/*
 * Resolves a colour attribute of the context's theme into one colour int. An unset attribute gives
 * 0, and the attribute array is recycled even when reading it throws.
 */
package theme

import android.content.Context

/**
 * Colours of the current theme.
 */
object ThemeColors {
    /** The colour a theme attribute gives (the default colour of a colour state list). */
    fun resolve(context: Context, attr: Int): Int {
        val values = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            return values.getColor(0, 0)
        } finally {
            values.recycle()
        }
    }
}
