package util

import androidx.preference.Preference
import androidx.preference.PreferenceGroup

/**
 * Helpers for the notification and preference screens.
 */
object NotifChannelHelper {

    interface PreferenceVisitor {
        fun visit(pref: Preference)
    }

    /** Visits every preference in the group and, depth first, in its subgroups. */
    @JvmStatic
    fun visitAll(group: PreferenceGroup, visitor: PreferenceVisitor) {
        for (i in 0 until group.preferenceCount) {
            val pref = group.getPreference(i)
            visitor.visit(pref)
            if (pref is PreferenceGroup) visitAll(pref, visitor)
        }
    }
}
