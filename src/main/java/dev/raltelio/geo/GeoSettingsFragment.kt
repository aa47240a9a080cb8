/*
 * Shows and edits the device location as a preference screen: an automatic or manual source, a
 * place name, and a latitude and longitude. Fixes from DeviceLocation and LocationDelegate,
 * reverse lookups and forward geocoding all pass through applyNamedPlace, which compares the
 * incoming coordinates with those currently shown before writing the fields. User edits arrive
 * through onPreferenceChange and clicks on the auto switch through onPreferenceTreeClick. Stored
 * values are written with savePreferenceData, and DeviceLocation.reset makes DeviceLocation reload
 * them. onAttach supplies the SharedPreferences and location source, onCreatePreferences finds the
 * preference fields, onStart registers for fixes and onStop unregisters.
 */
package dev.raltelio.geo

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.TwoStatePreference

import dev.raltelio.PermissionRequestor
import dev.raltelio.Utils
import dev.raltelio.preference.CoordinatePreference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import res.R

import app.prefs.BasePreferenceFragment
import settings.PlaceNameSummaryProvider

import util.NotifChannelHelper

import name.raltelio.common.DeviceLocation
import name.raltelio.common.spacetime.Geo
import name.raltelio.common.spacetime.Geo.NamedLocation as NamedPlace

/**
 * Acts as four listeners at once: for location changes from DeviceLocation, for edits to its own
 * preferences, and for results of the place-name geocoder.
 */
open class GeoSettingsFragment : BasePreferenceFragment(), DeviceLocation.ChangeListener, Preference.OnPreferenceChangeListener, Geo.GeocodeListener {
    private var placeNamePreference: EditTextPreference? = null
    private var latitudePreference: CoordinatePreference? = null
    private var longitudePreference: CoordinatePreference? = null
    /**
     * Created in onAttach; onStart and onResume register this fragment with it and onStop removes
     * the registration.
     */
    private var locationSource: LocationDelegate? = null

    /**
     * Set on every onResume from the fine-location permission; onPreferenceTreeClick reads it to
     * decide whether turning auto on must first ask for permission.
     */
    private var permissionDenied = false
    /**
     * Set to false when onResume forces auto off because permission is missing or both providers
     * are off. The next onResume that finds a provider available sees false, turns auto back on
     * and then sets it to true again.
     */
    private var autoNeedsRefresh = true
    /**
     * Provider of the last place that changed the coordinates; savePreferenceData writes it only
     * when it is non-null.
     */
    private var provider: String? = null
    /**
     * Forward geocoding of a typed place name. A new name cancels the running task, onAttach
     * points it at the current activity, and onAddress clears it.
     */
    var geocodeTask: Geocoder.Task? = null
    /**
     * Reverse lookup of a name for coordinates; each new lookup cancels the previous one, so only
     * the latest can write a name.
     */
    var lookupJob: Job? = null

    /**
     * When true, onCreate skips the icon and title pass and onStop does not call releaseResources.
     */
    var restoring = false

    /**
     * XML inflated in onCreatePreferences, so a subclass must set it before then.
     */
    @JvmField
    protected var preferencesResId = R.xml.geo_preferences

    /**
     * Finds a name for the coordinates off the main thread. Null or empty names and cancelled jobs
     * are dropped. While attached, the name goes into the place-name field; once detached, it goes
     * to DeviceLocation only if that still holds a manual place at these coordinates, so a stale
     * result cannot rename a newer place.
     */
    private fun lookUpPlaceName(lat: Double, lon: Double) {
        lookupJob?.cancel()
        lookupJob = CoroutineScope(Dispatchers.Default).launch {
            // Runs on a background thread (Default dispatcher)
            val appContext = context?.applicationContext
            val name = NamedPlace.nameFor(Geocoder.lookup(appContext, lat, lon))
            if (isActive && !TextUtils.isEmpty(name)) {
                if (isAdded) {
                    // Fragment is on screen, switch to Main Thread for UI
                    withContext(Dispatchers.Main) {
                        placeNamePreference?.text = name
                    }
                } else if (appContext != null) {
                    val deviceLocation = DeviceLocation.getInstance(appContext)
                    if ("manual" == deviceLocation.provider && Geo.isSameLocation(
                            deviceLocation.location,
                            Geo.createLocation(lat, lon, null)
                        )
                    ) {
                        deviceLocation.setPlaceName(name)
                    }
                }
            }
        }
    }

    /**
     * A bare Location becomes a nameless place, so applyNamedPlace clears the name field and
     * starts a reverse lookup.
     */
    protected fun applyLocation(location: Location?) {
        applyNamedPlace(NamedPlace(null, location))
    }

    /**
     * Only fixes whose provider matches "auto" are shown, and only while the auto switch is
     * checked.
     */
    override fun onChange(newPlace: NamedPlace) {
        if (autoPreference?.isChecked == true && Geo.sourceMatches("auto", newPlace.provider)) {
            applyNamedPlace(newPlace)
        }
    }

    /**
     * Returns true only when the coordinates differ from those shown. With the same coordinates,
     * the fields stay as they are and only an empty name is filled, from the place or from a
     * lookup. Example: shown 48.1/11.6 with no name, and a nameless place at 48.1/11.6 arrives: a
     * lookup starts and false is returned.
     */
    protected open fun applyNamedPlace(place: NamedPlace): Boolean {
        val locationChanged = !Geo.isSameLocation(currentPlace.location, place.location)
        if (!locationChanged) {
            if (TextUtils.isEmpty(placeNamePreference?.text)) {
                if (place.hasName()) {
                    placeNamePreference?.text = place.name
                } else if (place.hasLocation()) {
                    lookUpPlaceName(place.latitude, place.longitude)
                }
            }
            return false
        }
        // Recorded only when the coordinates change.
        provider = place.provider
        // A place without a name stores an empty one, so a name that belonged to the old
        // coordinates is cleared and DeviceLocation does not fall back to its old fix's name.
        placeNamePreference?.text = place.name ?: ""
        latitudePreference?.setCoordinate(place.latitude)
        longitudePreference?.setCoordinate(place.longitude)
        // A lookup runs only when coordinates exist but no name came with them.
        if (place.hasLocation() && !place.hasName()) {
            lookUpPlaceName(place.latitude, place.longitude)
        }
        // Subclasses are told only after all three fields hold the new place.
        onLocationChanged(place)
        return locationChanged
    }

    /** Called when a place with other coordinates has been shown. */
    protected open fun onLocationChanged(place: NamedPlace) {
    }

    /**
     * Sets the switches from the provider flags stored in preferences, then passes the current
     * DeviceLocation, itself a NamedPlace, through applyNamedPlace. The change listeners are
     * attached after these writes.
     */
    open fun refreshPreferences() {
        autoPreference?.isChecked = Geo.isProviderEnabled("auto", preferences, getResources())
        manualPreference?.isChecked =
            Geo.isProviderEnabled("manual", preferences, getResources())

        val context = context
        if (context != null) {
            val deviceLocation: DeviceLocation = DeviceLocation.getInstance(context)
            applyNamedPlace(deviceLocation)
        }
        placeNamePreference?.onPreferenceChangeListener = this
        latitudePreference?.onPreferenceChangeListener = this
        longitudePreference?.onPreferenceChangeListener = this
    }

    /**
     * Comes from DeviceLocation.getPrefs in onAttach; while it is null, savePreferenceData stores
     * nothing.
     */
    private var preferences: SharedPreferences? = null

    /**
     * Group the auto and manual switches are removed from; it falls back to the whole screen when
     * the XML has no such category.
     */
    private var providerCategory: PreferenceGroup? = null
    private var autoPreference: TwoStatePreference? = null
    private var manualPreference: TwoStatePreference? = null

    /**
     * A geocode task that outlived an earlier activity is given the new one as host.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (debugLog.enabled) Log.d(TAG, "onAttach")
        preferences = DeviceLocation.getPrefs(context)
        locationSource = LocationDelegate.create(context)
        if (geocodeTask != null) {
            geocodeTask!!.host = activity
        }
    }

    /**
     * Hook that onStop calls unless restoring is set.
     */
    open fun releaseResources() {
    }

    /**
     * Both branches end in refreshPreferences. Only a fresh creation also reserves icon space and
     * forces single-line titles on every preference the visitor reaches.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (debugLog.enabled) Log.d(TAG, "onCreate, savedInstanceState = " + savedInstanceState)
        setHasOptionsMenu(true)
        if (restoring) {
            refreshPreferences()
        } else {
            val screen = preferenceScreen
            NotifChannelHelper.visitAll(screen, object : NotifChannelHelper.PreferenceVisitor {
                override fun visit(pref: Preference) {
                    pref.isIconSpaceReserved = true
                    pref.isSingleLineTitle = true
                }

            })
            refreshPreferences()
        }
    }

    /**
     * Copies the fields into the stored preferences. A missing switch stores auto as true and
     * manual as false. DeviceLocation is then reset so it reloads what was written.
     */
    open fun savePreferenceData() {
        if (debugLog.enabled) Log.d(TAG, "savePreferenceData")
        val sp = preferences
        if (sp != null) {
            val editor: SharedPreferences.Editor? = sp.edit()
            if (editor != null) {
                editor.putBoolean("location_auto", if (autoPreference != null) autoPreference!!.isChecked else true)
                run {
                    editor.putBoolean(
                        "location_manual",
                        if (manualPreference != null) manualPreference!!.isChecked else false
                    )
                    editor.putString("placename", if (placeNamePreference != null) placeNamePreference!!.getText() else null)
                    editor.putString(
                        "latitude", String.format(
                            "%s", if (latitudePreference != null) latitudePreference!!.coordinate else null
                        )
                    )
                    editor.putString(
                        "longitude", String.format(
                            "%s", if (longitudePreference != null) longitudePreference!!.coordinate else null
                        )
                    )
                }
                // With no provider known, whatever provider is already stored stays.
                val provider = provider
                if (provider != null) {
                    editor.putString("provider", provider)
                }
                editor.apply()
            }
        }
        val activity = activity
        if (activity != null) {
            DeviceLocation.reset(activity)
        }
    }

    /**
     * A non-empty name cancels any running geocode, starts a new one and turns auto off. An empty
     * name is accepted without geocoding. A coordinate edit is parsed and paired with the other
     * axis read from its preference. Unparsable input shows a toast and rejects the edit.
     * Returning true lets the preference keep the new value.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        var latitude: Double? = null
        var longitude: Double? = null // won't be assigned unless relevant
        if (preference === placeNamePreference) {
            val placeName = if (newValue is String) newValue else null
            if (!TextUtils.isEmpty(placeName)) {
                if (geocodeTask != null) {
                    geocodeTask!!.cancel(true)
                }
                geocodeTask = Geocoder.start(activity, placeName!!, this)
                autoPreference?.isChecked = false
            }
        } else if (preference === latitudePreference || preference === longitudePreference) {
            try {
                if (preference === latitudePreference) {
                    latitude = (newValue as String).toDouble()
                    longitude = longitudePreference?.coordinate?.toDouble()
                } else if (preference === longitudePreference) {
                    latitude = latitudePreference?.coordinate?.toDouble()
                    longitude = (newValue as String).toDouble()
                } else {
                    return false
                }
                // Null means the preference for the other axis is missing, and the edit is
                // rejected.
                if (latitude == null || longitude == null) return false
            } catch (nfe: NumberFormatException) {
                Utils.makeToast(activity, R.string.lat, Toast.LENGTH_LONG).show()
                return false
            }
            // Any accepted coordinate edit turns auto off, even when the location is not applied,
            // and before DeviceLocation reloads, so that no automatic fix replaces the edit.
            autoPreference?.isChecked = false
            // A NaN axis, as left by a failed geocode, blocks applying the pair; only the other
            // field is rewritten. Example: both NaN, user types latitude 48.1: longitude is NaN,
            // so only latitude gets 48.1 until a longitude is entered.
            if (java.lang.Double.isNaN(latitude)) {
                longitudePreference?.setCoordinate(longitude)
            } else if (java.lang.Double.isNaN(longitude)) {
                latitudePreference?.setCoordinate(latitude)
            } else {
                // Both axes valid: the pair becomes a manual place, and DeviceLocation reloads
                // when the edited preference is persisted.
                applyLocation(Geo.createLocation(latitude, longitude, "manual"))
                if (preference.isPersistent) {
                    val activity = activity
                    if (activity != null) {
                        DeviceLocation.reset(activity)
                    }
                }
            }
        }
        return true
    }

    /**
     * Rechecks permission and provider state each time the screen returns, because either may have
     * changed in system settings.
     */
    override fun onResume() {
        super.onResume()
        if (debugLog.enabled) Log.d(TAG, "onResume")
        val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        permissionDenied = (ContextCompat.checkSelfPermission(
            Utils.appContext!!,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_DENIED)

        // Permission is tested before providers, so a denied permission shows its own summary even
        // when providers are also off.
        if (autoPreference != null) {
            if (permissionDenied) {
                autoPreference!!.setSummary(R.string.summary_permission_denied)
                autoPreference!!.setChecked(false)
                autoNeedsRefresh = false
            } else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            ) {
                autoPreference!!.setSummary(R.string.summary_location_disabled)
                autoPreference!!.setChecked(false)
                autoNeedsRefresh = false
            } else {
                autoPreference!!.setSummary(R.string.auto)
                // Auto was forced off on an earlier resume and a provider is now on, for example
                // after a return from location settings. The last cached fix is shown at once, or
                // a fix is requested when there is none.
                if (!autoNeedsRefresh) {
                    autoPreference!!.setChecked(true)
                    // As on a click, DeviceLocation restarts now that auto is on.
                    DeviceLocation.reset(requireActivity())
                    val lastLocation: Location? = LocationDelegate.cachedLocation
                    if (lastLocation != null) {
                        applyLocation(lastLocation)
                    } else {
                        locationSource?.requestListener(this, true)
                    }
                }
                autoNeedsRefresh = true
            }
        }
    }

    /**
     * Fixes are requested only when fine-location permission is already granted; onResume and the
     * auto click handle the other cases.
     */
    override fun onStart() {
        super.onStart()
        if (debugLog.enabled) Log.d(TAG, "onStart")
        val activity = activity
        if (activity != null && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            locationSource?.requestListener(this, true)
        }
    }

    /**
     * The listener is removed before releaseResources, so no fix arrives while resources are
     * released.
     */
    override fun onStop() {
        if (debugLog.enabled) Log.d(TAG, "onStop")
        locationSource?.removeListener(this)
        if (!restoring) {
            releaseResources()
        }
        super.onStop()
    }

    /**
     * Applies an address only while its task is still present and not done. An address with both
     * coordinates becomes a manual place and DeviceLocation reloads. Otherwise both coordinates
     * are set to NaN. The task is cleared in every case.
     */
    override fun onAddress(appContext: Context, address: Address?) {
        val t = geocodeTask
        if (t != null && !t.isDone) {
            CoroutineScope(Dispatchers.Default).launch {
                // Runs on a background thread (Default dispatcher)
                // Fragment is on screen, switch to Main Thread for UI
                if (isAdded) {
                    withContext(Dispatchers.Main) {
                        if (address != null && address.hasLatitude() && address.hasLongitude()) {
                            applyNamedPlace(NamedPlace("manual", address))
                            // As for typed coordinates, DeviceLocation reloads the stored place.
                            DeviceLocation.reset(appContext)
                        } else {
                            latitudePreference?.setCoordinate(Double.NaN)
                            longitudePreference?.setCoordinate(Double.NaN)
                        }
                    }
                }
            }
        }
        geocodeTask = null
    }

    /**
     * Writes the name without going through the change listener, so no new geocode is started.
     */
    override fun onPlaceName(placeName: String) {
        placeNamePreference?.text = placeName
    }

    /**
     * Handles only the auto switch once it is checked. Without permission, it builds an intent to
     * PermissionRequestor with a rationale. With both providers off, it builds an intent to the
     * location settings. Otherwise a persisted switch resets DeviceLocation, and a non-persisted
     * one shows the cached fix through onChange.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (debugLog.enabled) Log.d(TAG, "onPreferenceTreeClick: " + preference)
        var intent: Intent? = null
        val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (preference === autoPreference) {
            val twoStatePreference = preference as TwoStatePreference
            if (twoStatePreference.isChecked) {
                if (permissionDenied) {
                    intent = Intent(Utils.appContext, PermissionRequestor::class.java)
                        .putExtra(
                            "rationale",
                            Utils.appContext!!.getString(R.string.location_permission_rationale, Utils.appContext!!.getString(R.string.location))
                        )
                } else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ) {
                    if (twoStatePreference.isChecked) {
                        intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    }
                } else if (twoStatePreference.isPersistent) {
                    val activity = activity
                    if (activity != null) {
                        DeviceLocation.reset(activity)
                    }
                } else {
                    val location: Location? = LocationDelegate.cachedLocation
                    if (location != null) {
                        onChange(NamedPlace(null, location))
                    }
                }
            }
            if (intent != null) {
                // When another screen must run first, the switch goes back to off; onResume turns
                // it on once the problem is gone.
                twoStatePreference.setChecked(!twoStatePreference.isChecked)
            }
        }
        // The started screen stays out of recents. A missing target activity shows a toast naming
        // the clicked preference, and the click still counts as handled.
        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Utils.makeToast(activity, getString(R.string.cannot_start_activity, preference.title), Toast.LENGTH_LONG)
                    .show()
            }
            return true
        } else {
            return super.onPreferenceTreeClick(preference)
        }
    }

    /**
     * The file name and mode are set before inflating, so the preferences read and write
     * DeviceLocation's own file rather than the default one.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        if (debugLog.enabled) Log.d(TAG, "onCreatePreferences, savedInstanceState = " + savedInstanceState)
        val manager = this.preferenceManager
        manager.sharedPreferencesMode = Context.MODE_PRIVATE
        manager.sharedPreferencesName = DeviceLocation.getSharedPreferencesName(this.context)
        setPreferencesFromResource(preferencesResId, rootKey)

        providerCategory = findPreference<PreferenceGroup?>("provider_category")
        if (providerCategory == null) {
            providerCategory = getPreferenceScreen()
        }
        autoPreference = findPreference<TwoStatePreference?>("location_auto")
        manualPreference = findPreference<TwoStatePreference?>("location_manual")
        placeNamePreference = findPreference<EditTextPreference?>("placename")
        if (placeNamePreference != null) {
            placeNamePreference!!.summaryProvider = PlaceNameSummaryProvider()
            placeNamePreference!!.setOnBindEditTextListener(TextInputBinder())
        }
        latitudePreference = findPreference<CoordinatePreference?>("latitude")
        if (latitudePreference != null) {
            // Axis 0 marks latitude and axis 1 marks longitude for CoordinatePreference.
            latitudePreference!!.axis = 0
        }
        longitudePreference = findPreference<CoordinatePreference?>("longitude")
        if (longitudePreference != null) {
            longitudePreference!!.axis = 1
        }

        // Without auto support, both the auto and manual switches are removed and the three fields
        // lose their summaries.
        autoLocationEnabled = Geo.isProviderSupported(activity, "auto")
        if (!autoLocationEnabled) {
            val autoPreference = autoPreference
            if (autoPreference != null) {
                providerCategory?.removePreference(autoPreference)
            }
            if (placeNamePreference != null) {
                placeNamePreference!!.summary = ""
            }
            if (latitudePreference != null) {
                latitudePreference!!.summary = ""
            }
            if (longitudePreference != null) {
                longitudePreference!!.summary = ""
            }
            val manualPreference = manualPreference
            if (manualPreference != null) {
                providerCategory?.removePreference(manualPreference)
            }
        }
        val activity = getActivity()
        if (activity != null) {
            activity.onContentChanged()
        }
    }

    private var autoLocationEnabled = false

    /**
     * Built fresh on each read from the fields, so it always reflects what is shown. A missing
     * coordinate preference gives NaN, and the provider is always "manual". applyNamedPlace
     * compares incoming places against it.
     */
    val currentPlace: NamedPlace
        get() = NamedPlace(
            if (placeNamePreference != null) placeNamePreference!!.getText() else null,
            Geo.createLocation(
                if (latitudePreference != null) latitudePreference!!.coordinate.toDouble() else Double.NaN,
                if (longitudePreference != null) longitudePreference!!.coordinate.toDouble() else Double.NaN, "manual"
            )
        )

    companion object {
        private const val TAG = "GeoSettingsFragment"
        private val debugLog = Utils.settings

        // Opens the place-name editor for words with capital initials and selects all the old
        // text, so typing replaces it.
        private fun prepareTextInput(editText: EditText) {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            editText.selectAll()
        }
    }

    /**
     * Applied to the place-name preference in onCreatePreferences each time its edit dialog binds.
     */
    internal class TextInputBinder : EditTextPreference.OnBindEditTextListener {
        override fun onBindEditText(editText: EditText) {
            prepareTextInput(editText)
        }
    }

}
