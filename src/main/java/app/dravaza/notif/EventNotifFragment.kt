/*
 * Edits one event notification. It loads the stored alarm from AlarmProvider by id, then installs
 * AlarmDataStore so the preferences read and write that alarm's fields rather than shared
 * preferences. Every write ends in changed(), which redraws visibility and summaries through
 * update() and, for an alarm already stored, saves it at once. A new alarm is written only when
 * the dialog calls save(), which refuses while it is incomplete. onCreatePreferences registers the
 * fragment as current.
 */
package app.dravaza.notif

import android.app.TimePickerDialog
import android.content.ContentUris
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import app.prefs.BasePreferenceFragment
import com.alrovik.moon.pro.android.LocationSettings
import com.alrovik.moon.pro.android.R
import dev.raltelio.Utils
import dev.raltelio.alarm.AlarmDatabase
import dev.raltelio.alarm.AlarmProvider
import dev.raltelio.alarm.AlarmUtils
import dev.raltelio.alarm.DaysOfWeek
import name.raltelio.common.DeviceLocation
import name.raltelio.common.Utility
import java.text.DateFormatSymbols

/**
 * Edits one event notification (argument "_id", -1 for a new one) inside EventConfigDialog. A
 * stored alarm is saved at every change; a new one only by save().
 */
class EventNotifFragment : BasePreferenceFragment() {

    /**
     * Set first thing in onCreatePreferences; reading alarmId before that throws.
     */
    private lateinit var alarm: EventNotification

    /** Row id of the edited alarm; -1 while a new one is not saved. */
    val alarmId: Int
        get() = alarm.rowId

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        // A blank alarm whose row id stays -1 unless a stored row is loaded into it.
        alarm = EventNotification(context, -1)
        // Missing arguments and a missing key both give -1, which means a new alarm.
        val id = arguments?.getInt("_id", -1) ?: -1
        // read like the list does, so the stored days stay
        if (id != -1) context.contentResolver.query(
            ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, id.toLong()),
            AlarmDatabase.Columns.PROJECTION, null, null, null
        )?.use { if (it.moveToFirst()) alarm.loadFromCursor(context, it) }

        // Must be set before inflating, so each preference takes its first value from the alarm
        // instead of shared preferences.
        preferenceManager.preferenceDataStore = AlarmDataStore()
        setPreferencesFromResource(R.xml.event_notif_prefs, rootKey)

        // Stored as minutes; AlarmDataStore converts to and from milliseconds, so -15 is held as
        // -900000.
        val offsets = OFFSETS.map { it.toString() }.toTypedArray()
        findPreference<ListPreference>("offset")?.apply {
            entryValues = offsets
            entries = OFFSETS.map {
                // Labels are built from the offset in milliseconds, so each entry reads as that
                // time relative to the event.
                AlarmUtils.formatEventTime(resources, it * DateUtils.MINUTE_IN_MILLIS, getString(R.string.event_the_event),
                    Utility.AbbreviationType.ABBREV_NONE, false)
            }.toTypedArray()
        }
        findPreference<MultiSelectListPreference>("days")?.apply {
            val weekdays = DateFormatSymbols.getInstance().weekdays
            // Joda's 1 = Monday ... 7 = Sunday; Calendar's 1 = Sunday ... 7 = Saturday
            entries = (1..7).map { weekdays[it % 7 + 1] }.toTypedArray()
            // Values 1 to 7 become bits 0 to 6 in putStringSet.
            entryValues = (1..7).map { it.toString() }.toTypedArray()
        }
        current = this
        update()
    }

    override fun onResume() {
        super.onResume()
        // the place may have been set meanwhile
        update()
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference.key) {
            "time" -> {
                // With no time chosen yet, the picker opens at 7:00.
                TimePickerDialog(requireContext(), { _, hour, minute ->
                    alarm.hour = hour
                    alarm.minute = minute
                    changed()
                }, alarm.hour ?: 7, alarm.minute ?: 0, DateFormat.is24HourFormat(requireContext())).show()
                return true
            }
            "place" -> {
                // The place summary is refreshed by onResume when the user returns.
                startActivity(Intent(requireContext(), LocationSettings::class.java))
                return true
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    /**
     * Stores the new alarm; false, with a hint, while its time or event is not chosen.
     */
    fun save(): Boolean {
        // An "at" alarm is complete with an hour and minute; every other type needs at least one
        // event.
        if (if (alarm.type == "at") alarm.hour == null || alarm.minute == null else alarm.eventParams.isEmpty()) {
            Utils.makeToast(requireContext(), R.string.event_incomplete, Toast.LENGTH_SHORT).show()
            return false
        }
        alarm.save(requireContext())
        return true
    }

    private fun changed() {
        update()
        // New alarms keep row id -1 and are written only by save().
        if (alarm.rowId != -1) alarm.save(requireContext())
    }

    /** Shows the rows the alarm's type uses, and their summaries. */
    private fun update() {
        val res = resources
        val isTime = alarm.type == "at"
        findPreference<Preference>("time")?.apply {
            isVisible = isTime
            // No summary until both hour and minute are set; the fixed day only carries the time
            // for locale formatting.
            summary = if (alarm.hour == null || alarm.minute == null) null
            else DateFormat.getTimeFormat(requireContext()).format(
                java.util.GregorianCalendar(2000, 0, 1, alarm.hour!!, alarm.minute!!).time)
        }
        findPreference<MultiSelectListPreference>("event")?.apply {
            isVisible = !isTime
            // A type without an EVENTS entry, such as "at", gets no choices.
            val values = EVENTS[alarm.type] ?: emptyArray()
            entryValues = values
            entries = values.map { AlarmUtils.formatEventTitle(res, alarm.type, it) }.toTypedArray()
            // after a change of type (an unchanged set is not stored again)
            this.values = (alarm.splitEventParams() ?: emptyList()).filter { it.isNotEmpty() }.toSet()
            // Empty parts from the split are dropped, so an empty event string shows no summary.
            summary = (alarm.splitEventParams() ?: emptyList()).filter { it.isNotEmpty() }
                .joinToString(", ") { AlarmUtils.formatEventTitle(res, alarm.type, it) }
        }
        // The offset applies only to event types, not to a fixed time.
        findPreference<Preference>("offset")?.isVisible = !isTime
        findPreference<Preference>("days")?.summary = AlarmUtils.formatDays(res, alarm.daysOfWeek)
        findPreference<Preference>("place")?.apply {
            // Only the two types with rise, zenith, set and nadir events show the place.
            isVisible = alarm.type == "sc" || alarm.type == "mc"
            val place = DeviceLocation.getInstance(requireContext())
            summary = if (place.hasLocation()) place.getName(requireContext()) else getString(R.string.no_location)
        }
    }

    /** The preferences read and write the alarm itself. */
    private inner class AlarmDataStore : PreferenceDataStore() {
        /**
         * Worked example: an offset of -900000 ms is read back as "-15".
         */
        override fun getString(key: String, defValue: String?): String? = when (key) {
            "type" -> alarm.type
            "offset" -> (alarm.alarmOffset / DateUtils.MINUTE_IN_MILLIS).toString()
            "label" -> alarm.label
            else -> defValue
        }

        override fun putString(key: String, value: String?) {
            when (key) {
                "type" -> {
                    // A null type falls back to "at"; switching to "mp" sets the events to "0",
                    // and "at" gets an empty string.
                    alarm.type = value ?: "at"
                    // the first event of the new type
                    alarm.eventParams = EVENTS[alarm.type]?.first() ?: ""
                }
                "offset" -> alarm.alarmOffset = (value?.toLong() ?: 0L) * DateUtils.MINUTE_IN_MILLIS
                "label" -> alarm.label = value
            }
            // Runs for every key, so each edit refreshes the screen and saves a stored alarm.
            changed()
        }

        /**
         * Empty parts are dropped so that an alarm with no events shows an empty selection.
         */
        override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? = when (key) {
            "event" -> (alarm.splitEventParams() ?: emptyList()).filter { it.isNotEmpty() }.toMutableSet()
            "days" -> alarm.daysOfWeek.days.map { it.toString() }.toMutableSet()
            else -> defValues
        }

        /**
         * Events are joined in EVENTS order: for "sc", choosing set and rise stores "rise|set".
         * Days set bit n-1 for value n: days 1 and 3 give 1 + 4 = 5. A null set stores no events
         * and 0.
         */
        override fun putStringSet(key: String, values: MutableSet<String>?) {
            when (key) {
                // in the order of the choices
                "event" -> alarm.eventParams =
                    (EVENTS[alarm.type] ?: emptyArray()).filter { values?.contains(it) == true }.joinToString("|")
                "days" -> alarm.daysOfWeek = DaysOfWeek(values?.sumOf { 1 shl (it.toInt() - 1) } ?: 0)
            }
            changed()
        }

        /**
         * Only "vibrate" is backed by the alarm; other keys keep their default.
         */
        override fun getBoolean(key: String, defValue: Boolean): Boolean =
            if (key == "vibrate") alarm.vibrate else defValue

        /**
         * changed runs for any key, even one it does not store.
         */
        override fun putBoolean(key: String, value: Boolean) {
            if (key == "vibrate") alarm.vibrate = value
            changed()
        }
    }

    companion object {
        /** The editor being shown; the dialog clears it when it closes. */
        var current: EventNotifFragment? = null

        /** Offsets offered, in minutes. */
        private val OFFSETS = longArrayOf(-120, -60, -30, -15, -5, 0, 5, 15, 30, 60, 120)

        /** The event parameters of each type, as Alarm reads them. */
        private val EVENTS = mapOf(
            "sc" to arrayOf("rise", "zenith", "set", "nadir"),
            "mc" to arrayOf("rise", "zenith", "set", "nadir"),
            "mp" to arrayOf("0", "250", "500", "750"),
            "mo" to arrayOf("perigee", "apogee")
        )
    }
}
