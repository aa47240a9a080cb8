package dev.raltelio.geo

import android.Manifest.permission
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import dev.raltelio.Utils
import name.raltelio.common.DeviceLocation
import name.raltelio.common.spacetime.Geo
import name.raltelio.common.spacetime.Geo.NamedLocation as NamedPlace
import settings.LocationDefaults

/**
 * Keeps one LocationForwarder per change listener so its updates can be removed later. All
 * forwarders share LocationDelegate.cachedLocation.
 */
class PlatformLocationDelegate(context: Context) : LocationDelegate(context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val prefs: SharedPreferences = DeviceLocation.getPrefs(context)

    /** Determined by user preference */
    private val providerPermissions =
            if (prefs.getBoolean("location_gps_only", false))
                /**
                 * Read once at construction, so changing the preference affects only delegates
                 * created afterwards. mapOf keeps insertion order, so network is tried before GPS
                 * when both are allowed.
                 */
                mapOf(LocationManager.GPS_PROVIDER to permission.ACCESS_FINE_LOCATION)
            else
                mapOf(LocationManager.NETWORK_PROVIDER to permission.ACCESS_COARSE_LOCATION,
                        LocationManager.GPS_PROVIDER to permission.ACCESS_FINE_LOCATION)

    /**
     * Keyed by listener, so a second request for the same listener overwrites its entry.
     */
    private val listeners = HashMap<DeviceLocation.ChangeListener, LocationForwarder>()

    companion object {
        private val debugSettings = Utils.settings
    }

    init {
        // Seeds the shared cache from every enabled, permitted provider. A fix is kept only when
        // Geo.isBetterLocation prefers it over the current one.
        for ((provider, permission) in providerPermissions) {
            if (Geo.isProviderEnabled(context, provider)) {
                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                    if (debugSettings.debug) Log.d("PlatformLocDelegate", "Location provider: $provider")
                    // A failure here is logged and treated as no fix, so one provider cannot make
                    // construction fail.
                    val lastKnownLocation = try {
                        locationManager.getLastKnownLocation(provider)
                    } catch (e: Exception) {
                        Log.w("PlatformLocDelegate", "Unable to getLastKnownLocation from $provider", e)
                        null
                    }
                    if (debugSettings.debug) Log.d("PlatformLocDelegate", "LastKnownLocation acquired from $provider: ${LocationDelegate.cachedLocation}")
                    if (Geo.isBetterLocation(LocationDelegate.cachedLocation, lastKnownLocation, true)) {
                        // The fix is changed in place to report provider "auto" instead of its
                        // source provider.
                        LocationDelegate.cachedLocation = lastKnownLocation?.apply { this.provider = "auto" }
                    }
                }
            }
        }
    }

    override fun removeListener(listener: DeviceLocation.ChangeListener) {
        if (debugSettings.debug) Log.d("PlatformLocDelegate", "removeUpdates: $listener")
        // An unknown listener is ignored. A removal error is swallowed, and the entry is dropped
        // either way.
        listeners[listener]?.let {
            try {
                locationManager.removeUpdates(it)
            } catch (_: Exception) {
            }
            listeners.remove(listener)
        }
    }

    override fun removeReceiver(receiver: Class<*>) {
        if (debugSettings.debug) Log.d("PlatformLocDelegate", "removeUpdates: $receiver")
        try {
            locationManager.removeUpdates(forwarderFor(receiver))
        } catch (_: Exception) {
        }
    }

    /**
     * Create a [LocationForwarder] to be registered with [LocationManager.requestLocationUpdates].
     * Will replace any existing Listener with the same reference. The created LocationForwarder is
     * used by [removeListener] to remove updates from the Location Manager.
     */
    override fun requestListener(listener: DeviceLocation.ChangeListener, isForeground: Boolean) {
        if (debugSettings.debug) Log.d("PlatformLocDelegate", "requestUpdates: $listener, inForeground = $isForeground")

        // In foreground use the providers allowed by preference.
        // In background rely on the 'passive' provider only.
        val providerPermissions =
                if (isForeground)
                    this.providerPermissions
                else
                    mapOf(LocationManager.PASSIVE_PROVIDER to permission.ACCESS_FINE_LOCATION)

        val updateInterval = updateInterval(isForeground)
        // The listener's earlier forwarder, if any, stops getting updates before it is replaced.
        removeListener(listener)
        val forwarder = LocationForwarder(listener)
        // Stored before any provider is tried, so removeListener finds it even if no request
        // succeeds.
        listeners[listener] = forwarder

        // Providers are tried in map order. The first provider whose request succeeds wins, and
        // one that throws falls through to the next.
        for ((provider, permission) in providerPermissions) {
            if (Geo.isProviderEnabled(context, provider)) {
                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                    // requestLocationUpdates with a listener and no Looper argument needs a Looper
                    // on the calling thread, so a bare worker thread gets one prepared here.
                    if (Looper.myLooper() == null) {
                        if (debugSettings.debug) Log.d("PlatformLocDelegate", "preparing new Looper")
                        Looper.prepare()
                    }

                    // We got permission and have a Looper.
                    // Request Updates and move on, request only on first matching provider
                    try {
                        locationManager.requestLocationUpdates(provider, updateInterval, LocationDefaults.MIN_DISTANCE, forwarder)
                        // Seeds only when nothing is cached. The fix goes to the listener first
                        // and is then stored. A null fix leaves the cache null.
                        if (LocationDelegate.cachedLocation == null) {
                            val lastKnownLocation = locationManager.getLastKnownLocation(provider)
                            lastKnownLocation?.let {
                                forwarder.onLocationChanged(it)
                            }
                            LocationDelegate.cachedLocation = lastKnownLocation
                        }
                        break   // accept only from the first registered provider
                    } catch (e: Exception) {
                        Log.w("PlatformLocDelegate", "Unable to requestLocationUpdates from $provider", e)
                    }
                }
            }
        }
    }

    /**
     * Registers [receiver] for updates with [LocationManager.requestLocationUpdates].
     */
    override fun requestReceiver(receiver: Class<*>, isForeground: Boolean) {
        if (debugSettings.debug) Log.d("PlatformLocDelegate", "requestUpdates: $receiver")

        if (ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Passive is used only in the background and only when enabled. Otherwise network is
            // used if enabled, else GPS without checking whether GPS is enabled.
            val provider =
                    if (!isForeground && Geo.isProviderEnabled(context, LocationManager.PASSIVE_PROVIDER))
                        LocationManager.PASSIVE_PROVIDER
                    else if (Geo.isProviderEnabled(context, LocationManager.NETWORK_PROVIDER))
                        LocationManager.NETWORK_PROVIDER
                    else
                        LocationManager.GPS_PROVIDER

            locationManager.requestLocationUpdates(provider, updateInterval(false), LocationDefaults.MIN_DISTANCE, forwarderFor(receiver))
        }
    }

    /**
     * Receive Location from system LocationManager; unbox and forward along for dispatch.
     */
    class LocationForwarder(private val listener: DeviceLocation.ChangeListener) : LocationListener {
        override fun onLocationChanged(newLocation: Location) {
            // A fix equal to the shared cache is dropped, so a location already cached by any
            // forwarder, or by the init seeding, is not forwarded again.
            if (!Geo.isSameLocation(LocationDelegate.cachedLocation, newLocation)) {
                LocationDelegate.cachedLocation = newLocation
                listener.onChange(NamedPlace(null, newLocation))
            }
        }

        /**
         * The status and provider callbacks deliberately do nothing.
         */
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }
}
