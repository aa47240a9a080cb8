package util

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import dev.raltelio.Utils

/**
 * Notification channel state and a few small system queries.
 */
object NotifChannelHelper {

    /**
     * From API 26 a channel counts as on unless the user set it to no importance (a channel not
     * yet created counts as on); below 26, whether the app's notifications are on at all.
     */
    @JvmStatic
    fun isChannelEnabled(context: Context, id: String?): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            !TextUtils.isEmpty(id) &&
                    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(id)
                        .let { it == null || it.importance != NotificationManager.IMPORTANCE_NONE }
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    /** Whether the system is in night mode. */
    @JvmStatic
    fun isDarkMode(): Boolean {
        return (Utils.appContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    interface PreferenceVisitor {
        fun visit(pref: Preference)
    }

    /** Calls the visitor for every preference inside the group, depth first. */
    @JvmStatic
    fun visitAll(group: PreferenceGroup, visitor: PreferenceVisitor) {
        for (i in 0 until group.preferenceCount) {
            val pref = group.getPreference(i)
            visitor.visit(pref)
            if (pref is PreferenceGroup) visitAll(pref, visitor)
        }
    }

    /** Package of the home screen app, or "" when none is found. */
    @JvmStatic
    fun getLauncherPackage(context: Context): String {
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return homeIntent.resolveActivity(context.packageManager)?.packageName ?: ""
    }
}
