/*
 * Runs the notification management screen: it hosts a NotifListFragment, reads and writes
 * notification preferences, and checks system state before each switch or alarm edit takes effect.
 * Taps arrive at onClick and openAlarmSettings, which check the notification permission, the
 * matching notification channel and the exact-alarm permission in turn, and send the user to
 * system settings through openNotificationSettings when one is missing. onResume and updateRows
 * redraw the phase and eclipse rows from the stored preferences and that same system state. A
 * preference listener, registered only between onStart and onStop, redraws the phase row when the
 * eclipse notification starts or stops showing. The scheduling flag is set before leaving for
 * another screen and cleared in onResume, so repeated taps on an existing alarm do not stack
 * launches.
 */
package app.dravaza.notif

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import app.notif.listeners.DialogActionListener
import app.notif.listeners.DialogDismissListener
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import com.alrovik.moon.pro.android.R
import dev.raltelio.TaggedLogger
import dev.raltelio.Utils
import dev.raltelio.alarm.Alarm
import name.raltelio.common.BaseApp
import name.raltelio.common.DeviceLocation
import com.alrovik.moon.pro.android.LocationSettings
import util.NotifChannelHelper
import util.Preferences

/**
 * Notification Management activity
 */
class NotifMgmtActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Assigned in onCreate; onStart, onClick and the row updates all read it, so it must be set
     * before any of them runs.
     */
    private lateinit var settings: Preferences
    /**
     * True while an edit of an existing alarm is leaving this screen; openAlarmSettings returns
     * early while it is set.
     */
    private var scheduling: Boolean = false
    /**
     * The fragment committed in onCreate; its binding supplies the rows that onResume and
     * updateRows redraw, and both skip those rows while it or its binding is null.
     */
    private var fragment: NotifListFragment? = null
    
    /**
     * Get notification permission summary resource.
     */
    fun getPermissionSummary(): Int {
        // With the permission granted, a row that is still off is off because of a channel or
        // exact-alarm setting, so the text points at system settings; without the permission, the
        // text asks for it.
        return if (hasNotificationPermission(this)) {
            R.string.disabled_in_system
        } else {
            R.string.permission_needed
        }
    }
    
    /**
     * Check if exact alarm permission granted.
     */
    fun canScheduleExactAlarms(): Boolean {
        // Below Android 12 exact alarms need no special grant, so true is returned without asking
        // AlarmManager.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            true
        } else {
            (getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
        }
    }
    
    /**
     * Show dialog requesting exact alarm permission.
     */
    private fun showExactAlarmDialog() {
        // The positive button's listener calls back into onDialogAction on this activity, while
        // the negative one only closes the dialog; the theme wrapper styles the dialog with
        // DefaultTheme whatever theme the activity uses.
        AlertDialog.Builder(
            ContextThemeWrapper(this, R.style.DefaultTheme)
        )
            .setMessage(R.string.exact_alarm_rationale)
            .setNegativeButton(R.string.cancel, DialogDismissListener())
            .setPositiveButton(R.string.proceed, DialogActionListener(this))
            .show()
    }

    /**
     * Passes the exact-alarm settings action in place of a channel id; openNotificationSettings
     * recognises that value and builds the exact-alarm request intent instead of a channel intent.
     */
    fun onDialogAction(dialog: DialogInterface, which: Int) {
        openNotificationSettings(
            this,
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
        )
        dialog.dismiss()
    }
    
    /**
     * Open alarm settings for editing or adding.
     */
    fun openAlarmSettings(id: Int) {
        // An id of -1 means a new alarm, which skips the launch guard and the location checks and
        // goes straight to the channel and permission checks.
        if (id != -1) {
            // Editing existing alarm - prevent concurrent launches
            if (scheduling) {
                return
            }
            // Cleared in onResume, once a screen started below returns; a step that stays on this
            // screen, which then neither pauses nor resumes, clears it itself.
            scheduling = true
            
            // The alarm is loaded here only to read its type and whether it uses a geozone event.
            val alarm = Alarm(this, id)
            val deviceLocation: DeviceLocation = DeviceLocation.getInstance(this)
            
            // Check location enabled for geozone events
            if (alarm.usesGeozoneEvent() && !deviceLocation.isLocationEnabled(false)) {
                EventNotification.requestLocationIfNeeded(this, alarm)
                // only an "mc" alarm's request starts a screen
                if (alarm.type != "mc") scheduling = false
                return
            }
            
            // Check location for MC events
            if (alarm.type == "mc" && !deviceLocation.hasLocation()) {
                // scheduling stays true on this path; onResume clears it when the location screen
                // returns.
                startActivity(Intent(this, LocationSettings::class.java))
                return
            }
        }
        
        // Check channel enabled (Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !NotifChannelHelper.isChannelEnabled(
                this, "notif_channel_recurring_" + id)) {
            // The channel id is built from the alarm id: id 3 checks notif_channel_recurring_3,
            // and a new alarm checks notif_channel_recurring_-1. Returning here leaves scheduling
            // set for an existing alarm until onResume clears it.
            openNotificationSettings(
                this, "notif_channel_recurring_" + id)
            return
        }
        
        // The dialogs below keep to this screen and take its taps while they show
        scheduling = false
        // Check exact alarm permission
        if (!canScheduleExactAlarms()) {
            // The dialog's positive action continues in onDialogAction, which only opens settings,
            // so after granting, the user has to tap again to reach the config dialog.
            showExactAlarmDialog()
            return
        }
        
        // All good - show the dialog
        EventConfigDialog::Companion.get().show(this, id)
    }
    
    /**
     * Handle button clicks.
     */
    fun onClick(view: View) {
        // The add button starts a new alarm; every other click is split between the phase row and,
        // by default, the eclipse row.
        if (view.id == R.id.add_btn) {
            openAlarmSettings(-1)
            return
        }

        val phaseRow: ViewGroup? = findViewById(R.id.row_phase)
        // indexOfChild returns -1 for a view that is not a direct child, so this matches the row
        // itself or an immediate child; deeper descendants fall to the eclipse branch.
        if (view == phaseRow || (phaseRow?.indexOfChild(view) ?: -1) > -1) {
            // Click on the phase row or one of its children
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !NotifChannelHelper.isChannelEnabled(
                    this, "notif_channel_phase")) {
                openNotificationSettings(
                    this, "notif_channel_phase"
                )
            } else {
                // The switch stores its new state, re-tints the label and starts or cancels the
                // hourly updates; a null from a view that is not a switch is passed on as is, and
                // showNotification treats null as off.
                if (view.id == R.id.enabled) {
                    settings.put("notify",
                        (view as? SwitchCompat)?.isChecked)
                    tintLabel(R.id.row_phase)
                    OngoingPhaseNotifier.showNotification(
                        this,
                        (view as? SwitchCompat)?.isChecked,
                    )
                } else {
                    // A tap elsewhere on the row opens the options dialog instead.
                    OngoingNotifDialog::Companion.get().show(this)
                }
            }
        } else {
            // Unlike the phase row, the eclipse row requires exact alarms first, before its
            // channel is even checked.
            if (!canScheduleExactAlarms()) {
                showExactAlarmDialog()
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !NotifChannelHelper.isChannelEnabled(
                        this, "notif_channel_eclipse")) {
                    openNotificationSettings(
                        this, "notif_channel_eclipse"
                    )
                } else {
                    // Same split as the phase row, but stored under notify_eclipse and applied
                    // through EclipseNotifier.
                    if (view.id == R.id.enabled) {
                        settings.put("notify_eclipse",
                            (view as? SwitchCompat)?.isChecked)
                        tintLabel(R.id.row_eclipse)
                        EclipseNotifier.setEnabled(
                            this,
                            (view as? SwitchCompat)?.isChecked
                        )
                    } else {
                        EclipseNotifOptionsDialog::Companion.get().show(this)
                    }
                }
            }
        }
    }
    
    /**
     * Change text color for a row based on enabled/checked state.
     */
    private fun tintLabel(id: Int) {
        // Reads both theme colours into one TypedArray: index 0, the primary colour, is used only
        // when the label is enabled and the row's switch is checked, and index 1, the secondary
        // colour, otherwise. White and light grey stand in if the theme lacks an attribute.
        val layout: ViewGroup = findViewById(id)
        val attr = intArrayOf(android.R.attr.textColorPrimary, android.R.attr.textColorSecondary)
        val value: TypedArray = theme.obtainStyledAttributes(attr)
        
        try {
            val label = layout.findViewById<TextView>(R.id.label)
            if (label != null) {
                if (label.isEnabled && layout.findViewById<SwitchCompat>(R.id.enabled)?.isChecked == true) {
                    label.setTextColor(value.getColor(0, Color.WHITE))
                } else {
                    label.setTextColor(value.getColor(1, Color.LTGRAY))
                }
            }
        } finally {
            // Recycled in finally, so the TypedArray is released even if a view lookup throws.
            value.recycle()
        }
    }
    
    /**
     * Initialize the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (TaggedLogger.DEBUG) {
            Log.d(getTag(), "onCreate")
        }
        
        // Apply theme
        val redFilter = BaseApp.getSharedPrefs(this).getBoolean("red_filter", false)
        // Set after super.onCreate but before setContentView, so the inflated views take the
        // chosen theme.
        if (redFilter) {
            setTheme(R.style.RedFilter)
        } else {
            setTheme(R.style.MoonActivity)
        }
        
        setContentView(R.layout.activity_secondary)
        
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        
        // On tablets no Up arrow is shown.
        if (!Utils.isTablet) {
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
        }
        
        // Set main notification management fragment
        val tag = NotifListFragment.getTag()
        val fragmentManager = supportFragmentManager
        val fragment: NotifListFragment
        // After recreation the fragment manager already holds a restored fragment under this tag;
        // reusing it keeps that fragment's state instead of swapping in a fresh one.
        val existing = fragmentManager.findFragmentByTag(tag)
        if (existing is NotifListFragment) {
            fragment = existing
        } else {
            fragment = NotifListFragment()
        }
        
        this.fragment = fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.content, fragment, tag)
            .commit()
        
        // Assigned after the fragment commit but still inside onCreate, so it is ready when
        // onStart registers the listener on it.
        settings = Preferences(this)
        OngoingPhaseWorker.initialize(this)
        EclipseNotifier.createChannel(this)

        // Ask for the notification permission on a fresh start
        if (savedInstanceState == null &&
            !hasNotificationPermission(this)) {
            // Asked only when savedInstanceState is null, so a rotation or other recreation does
            // not prompt again.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }
    
    /**
     * Create options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_notif_mgmt, menu)
        return super.onCreateOptionsMenu(menu)
    }
    
    /**
     * Handle options menu selection.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                val fragmentManager = supportFragmentManager
                // Up first pops a fragment pushed onto the back stack and closes the screen only
                // when none is left.
                if (fragmentManager.backStackEntryCount > 0) {
                    fragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
            R.id.menu_settings -> {
                // A null channel id opens the app-wide notification settings page.
                openNotificationSettings(this, null)
            }
        }
        return super.onOptionsItemSelected(item)
    }
    
    /**
     * Resume the activity.
     */
    override fun onResume() {
        super.onResume()
        if (TaggedLogger.DEBUG) {
            Log.d(getTag(), "onResume")
        }
        
        // Clear scheduling flag to allow user to schedule alarms again
        scheduling = false
        
        // Update always-on notification row
        updateRows()
        
        // Update recurring notification rows
        (fragment?.listAdapter as? EventNotifAdapter)?.notifyDataSetChanged()
        
        // Update eclipse notification row
        fragment?.binding?.eclipseRow?.let { eclipseRow ->
            if (canScheduleExactAlarms() &&
                NotifChannelHelper.isChannelEnabled(this, "notif_channel_eclipse")) {
                // The eclipse switch shows the stored choice only while exact alarms and its
                // channel are both allowed; otherwise it is forced off and the summary gives the
                // reason, without changing the stored preference.
                eclipseRow.toggle.isChecked =
                    settings.getBoolean("notify_eclipse", R.bool.pref_notify_eclipse_default)
                eclipseRow.summary.setText(R.string.pref_notify_eclipse_summary)
            } else {
                eclipseRow.toggle.isChecked = false
                eclipseRow.summary.setText(getPermissionSummary())
            }
        }
        // Tinted after the row update so the label colour follows the switch state just set.
        tintLabel(R.id.row_eclipse)
    }
    
    /**
     * Suspend the activity.
     */
    override fun onPause() {
        super.onPause()
        if (TaggedLogger.DEBUG) {
            Log.d(getTag(), "onPause")
        }
    }
    
    /**
     * Start the activity.
     */
    override fun onStart() {
        super.onStart()
        if (TaggedLogger.DEBUG) {
            Log.d(getTag(), "onStart")
        }
        
        // Registered here and removed in onStop, so preference-driven row updates happen only
        // while the screen is visible.
        settings.registerOnSharedPreferenceChangeListener(this)
    }
    
    /**
     * Stop the activity.
     */
    override fun onStop() {
        // Unregistered before super.onStop, mirroring the registration after super.onStart.
        settings.unregisterOnSharedPreferenceChangeListener(this)
        super.onStop()
    }
    
    /**
     * React to preference changes.
     * Note: Part of SharedPreferences.OnSharedPreferenceChangeListener interface
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Only the eclipse-showing flag is handled; any other key, null included, is ignored.
        when (key) {
            "is_eclipse_notif_showing" -> {
                // Update always-on notification row since eclipse notification affects it
                updateRows()
                
                // Refresh always-on phase notification in case content needs updating
                OngoingPhaseNotifier.refreshNotification(this)
            }
        }
    }
    
    /**
     * Update always-on notification row based on eclipse notification state.
     */
    private fun updateRows() {
        fragment?.binding?.let { binding ->
            binding.phaseRow?.let { row ->
                val isEclipseShowing = settings.getBoolean("is_eclipse_notif_showing", false)
                
                // While the eclipse notification shows, the row and its switch are disabled, yet
                // the switch still shows the stored choice combined with the channel state rather
                // than simply off.
                if (isEclipseShowing) {
                    // Disable the row when eclipse notification is showing
                    row.row.isEnabled = false
                    row.summary.setText(R.string.disabled_by_eclipse)
                    row.toggle.isEnabled = false
                    row.toggle.isChecked =
                        settings.getBoolean("notify", R.bool.pref_notify_default) &&
                        NotifChannelHelper.isChannelEnabled(this, "notif_channel_phase")
                } else {
                    // Enable normal functionality
                    row.row.isEnabled = true
                    row.toggle.isEnabled = true
                    
                    // A disabled phase channel forces the switch off and shows the permission
                    // summary, leaving the stored choice untouched.
                    if (NotifChannelHelper.isChannelEnabled(this, "notif_channel_phase")) {
                        row.toggle.isChecked =
                            settings.getBoolean("notify", R.bool.pref_notify_default)
                        row.summary.setText(R.string.notify_ongoing_phase_summary)
                    } else {
                        row.toggle.isChecked = false
                        row.summary.setText(getPermissionSummary())
                    }
                }
            }
        }
        // Runs even when the binding is missing, since tintLabel finds the row by id in the
        // activity's own layout.
        tintLabel(R.id.row_phase)
    }

    /**
     * Permission and system settings helpers.
     */
    companion object : TaggedLogger() {

        @JvmStatic
        fun onDialogDismiss(dialog: DialogInterface, which: Int) {
            // cancel rather than dismiss, so any cancel listener set on the dialog also runs
            // before it closes.
            dialog.cancel()
        }

        /** Whether POST_NOTIFICATIONS is granted (always true below Android 13). */
        private fun hasNotificationPermission(context: Context): Boolean {
            // Check POST_NOTIFICATIONS permission (Android 13+)
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    context.checkSelfPermission(
                        android.Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_DENIED
        }

        /**
         * Open notification settings for the app, optionally deep-linking to a
         * specific channel or to the exact alarm permission screen.
         */
        fun openNotificationSettings(activity: Activity, channelId: String?) {
            // Without the notification permission no settings screen opens; the system prompt is
            // shown instead, and the user must tap again after granting.
            if (!hasNotificationPermission(activity)) {
                activity.requestPermissions(
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 0)
                return
            }

            // channelId doubles as a selector. The exact-alarm action string opens this package's
            // exact-alarm grant screen; any other non-null id opens that channel's page, but only
            // on Android 8+ with notifications on for the app; anything else, null included, opens
            // the app's notification page. For example, notif_channel_phase with the app's
            // notifications turned off opens the app page.
            val intent: Intent = when {
                channelId == Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM ->
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .setData(Uri.parse("package:" + activity.packageName))
                channelId != null
                        && NotificationManagerCompat.from(activity).areNotificationsEnabled()
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                else -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra("app_package", activity.packageName)
                    .putExtra("app_uid", activity.applicationInfo.uid)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            }

            // Any failure to start the settings screen is caught and reported with a long toast.
            try {
                activity.startActivity(intent)
            } catch (_: Exception) {
                Utils.makeToast(
                    activity, R.string.cant_open_settings, Toast.LENGTH_LONG).show()
            }
        }
    }
}
