/*
 * Accepts a category unless hidden contains it; with hidden null, every category passes.
 */
package app.dravaza.map

import android.content.Context

/** Which feature categories the details lookup may show: all but the hidden ones (none if null). */
class PlacemarkFilter(context: Context, private val hidden: Collection<String>?) {
    fun accepts(category: String): Boolean = hidden?.contains(category) != true
}
