/*
 * Keeps one app-wide device location and passes each accepted fix to change listeners, to
 * broadcast receiver classes and to place-name listeners. Fixes come from the fused client when
 * BaseApp.hasGms is set, and from the system location manager otherwise. Callers join through
 * startUpdates and leave through stopUpdates, and the per-type counters these keep decide the
 * polling interval, whether the passive provider is used and whether a permission prompt may be
 * shown. The last fix and its place name are kept in shared preferences and reloaded whenever the
 * singleton is built or rebuilt by reset. A new fix must pass isBetterLocation and a same-place
 * test before it replaces the current one; fetchName is then asked to name it, and the completion
 * callback saves that name and passes it on.
 */
package name.raltelio.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dev.raltelio.PermissionRequestor;
import settings.LocationDefaults;

/**
 * The one app-wide instance is itself the current named location and is its own reverse-geocode
 * listener, so names that are looked up come back to onReverseGeocodeCompletion.
 */
@SuppressWarnings("MissingPermission")
@SuppressLint("ParcelCreator")
public class DeviceLocation extends Geo.NamedLocation implements Geo.ReverseGeocodeListener {
    /**
     * Shared log switch; when it is on, it also cuts the age threshold in isBetterLocation to 200
     * ms.
     */
    private static final BaseApp.LogSettings debug = BaseApp.LOG;
    /**
     * Live request counts per request type, indexed by the requestType given to startUpdates and
     * stopUpdates, so only 0, 1 and 2 are valid. Any type-1 or type-2 count shortens the polling
     * and age intervals; a type-2 count is what lets startProviders ask for permission.
     */
    private static int[] requestCounts = new int[3];

    /**
     * Below Android M this makes checkPermission read a stored result instead of assuming an
     * install-time grant; it also forces the prompt in init and is passed on to
     * PermissionRequestor.
     */
    public static boolean alwaysAsk = false;

    /**
     * Built lazily by getInstance and holding only the application context, since it outlives any
     * caller.
     */
    @SuppressLint("StaticFieldLeak")
    private static DeviceLocation instance = null;
    /**
     * Each class here gets an explicit broadcast per accepted fix; together with changeListeners,
     * these decide whether providers run at all.
     */
    private static Set<Class<? extends BroadcastReceiver>> receiverClasses = new LinkedHashSet<>();
    private static final Set<ChangeListener> changeListeners = new LinkedHashSet<>();
    /**
     * Place-name listeners; only this set is guarded by listenerLock, both when it changes and
     * while notifyListeners walks it.
     */
    private static final Set<Geo.ReverseGeocodeListener> locationListeners = new LinkedHashSet<>();
    private static final Lock listenerLock = new ReentrantLock();
    private Context context;
    private LocationManager locationManager;
    private FusedLocationProviderClient fusedClient;
    /**
     * Time and accuracy of the current fix, kept apart from the base location and written back by
     * getLocation; zero and Float.MAX_VALUE mean no fix.
     */
    private long fixTime = 0;
    private float fixAccuracy = Float.MAX_VALUE;
    /**
     * One broadcast PendingIntent to LocationReceiver serves every provider request, so
     * stopListening can drop them all with a single removal.
     */
    private PendingIntent pendingIntent = null;
    /**
     * Providers with a live request; startListening records the name it actually requested, which
     * can be the passive provider.
     */
    private ArrayList<String> activeProviders = new ArrayList<>(3);
    private SharedPreferences prefs;

    /**
     * Called on each broadcastLocation; a listener that throws is dropped from the set.
     */
    public interface ChangeListener {
        void onChange(Geo.NamedLocation location);
    }

    private DeviceLocation(Context context) {
        this.context = context.getApplicationContext();
        BaseApp.appContext = this.context;
    }

    /**
     * init runs only on the call that builds the instance, right after the constructor has set the
     * context it needs.
     */
    public static DeviceLocation getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceLocation(context);
            instance.init();
        }
        return instance;
    }

    public static void reset(Context context) {
        if (instance == null) {
            return;
        }
        // The listener sets are static and survive this. Only the instance is rebuilt, reloading
        // from preferences before listening resumes; the old one stops listening and leaves the bus.
        instance.stopListening();
        if (EventBus.getDefault().isRegistered(instance)) EventBus.getDefault().unregister(instance);
        instance = null;
        getInstance(context).refreshListening();
        getInstance(context).startProviders();
    }

    /**
     * Pins the location to an address the user picked. The coordinates and name are stored under
     * the manual provider, and when manual is in use or the only enabled provider, the instance is
     * rebuilt so it reloads them and tells every listener.
     */
    public static synchronized void setManualAddress(Context context, SharedPreferences prefs, Address address) {
        DeviceLocation dl = getInstance(context);
        dl.setProvider("manual");
        dl.setCoordinates(address.getLatitude(), address.getLongitude());
        saveLocation(prefs, Geo.createLocation(address.getLatitude(), address.getLongitude(), "manual"));
        saveName(prefs, address);

        Resources res = context.getResources();
        // && binds tighter than ||, so this reads as: provider is manual now, OR (manual enabled
        // AND network off AND gps off).
        if (dl.getProvider().equals("manual") || Geo.isProviderEnabled("manual", prefs, res)
                && !Geo.isProviderEnabled("network", prefs, res) && !Geo.isProviderEnabled("gps", prefs, res)) {
            reset(context);
            dl = getInstance(context);
            dl.broadcastLocation();
            dl.notifyListeners(context);
        }
    }

    /**
     * Registers a caller. One object can be both a name listener and a change listener, while a
     * Class is taken only if it is a BroadcastReceiver subtype; any other object only raises the
     * count. A requestType outside 0 to 2 throws on the array access.
     */
    public static void startUpdates(Context context, Object listener, int requestType) {
        if (debug.enabled) Log.d("DeviceLocation", "startUpdates: " + listener);
        if (listener instanceof Geo.ReverseGeocodeListener) {
            listenerLock.lock();
            try {
                locationListeners.add((Geo.ReverseGeocodeListener) listener);
            } finally {
                listenerLock.unlock();
            }
        }
        if (listener instanceof ChangeListener) {
            changeListeners.add((ChangeListener) listener);
        } else if (listener instanceof Class
                && BroadcastReceiver.class.isAssignableFrom((Class) listener)) {
            receiverClasses.add((Class<BroadcastReceiver>)listener);
        }
        // Counted before startProviders runs, so the new caller already affects the permission
        // prompt and the polling interval.
        ++requestCounts[requestType];
        getInstance(context).startProviders();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void startProviders() {
        // Name listeners alone never start providers; only change listeners or receiver classes
        // do.
        if (!changeListeners.isEmpty() || !receiverClasses.isEmpty()) {
            if (checkPermission() != PackageManager.PERMISSION_GRANTED) {
                // Joining the bus before the prompt lets onEvent receive the PermissionResult and
                // try again.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }

                if (prefs == null) {
                    prefs = getPrefs(context);
                }
                // The prompt is shown at most once while the stored flag stays set, and the flag
                // is written only when a type-2 request actually triggers the prompt.
                if (!prefs.getBoolean("location_permission_requested", false)) {
                    if (requestCounts[2] > 0) {
                        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                        prefs.edit().putBoolean("location_permission_requested", true).apply();
                    }
                }
                // Without permission nothing listens; onEvent calls back in here once permission
                // is granted.
                return;
            }

            Location lastKnown;
            Resources resources = context.getResources();
            // Network goes first, and a cached network fix ends the method, so gps is not started
            // then. Gps is tried if network is off, fails to start or has no cached fix.
            if (Geo.isProviderEnabled("network", prefs, resources) && startListening("network")) {
                lastKnown = locationManager.getLastKnownLocation("network");
                if (lastKnown != null) {
                    receiveLocation(lastKnown);
                    return;
                }
            }

            if (Geo.isProviderEnabled("gps", prefs, resources)) {
                startListening("gps");
                lastKnown = locationManager.getLastKnownLocation("gps");
                if (lastKnown != null) {
                    receiveLocation(lastKnown);
                }
            }
        }
    }

    /**
     * Either location permission being granted restarts providers; a denial leaves the
     * subscription in place for a later result.
     */
    @Subscribe
    public void onEvent(PermissionRequestor.PermissionResult event) {
        if (event.code == PackageManager.PERMISSION_GRANTED) {
            if (event.permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    || event.permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                startProviders();
                EventBus.getDefault().unregister(this);
            }
        }
    }

    /**
     * Mirrors startUpdates and must get the same requestType the caller used when it joined.
     */
    public static void stopUpdates(Context context, Object client, int requestType) {
        if (debug.enabled) Log.d("DeviceLocation", "stopUpdates: " + client);
        // Clamped at zero, so a stop with no matching start leaves the count at 0 rather than -1.
        requestCounts[requestType] = Math.max(0, --requestCounts[requestType]);
        if (client instanceof ChangeListener) {
            changeListeners.remove(client);
            // Recomputes what should listen now that this caller has left.
            getInstance(context.getApplicationContext()).refreshListening();
        } else if (client instanceof Class && BroadcastReceiver.class.isAssignableFrom((Class) client)) {
            receiverClasses.remove(client);
            getInstance(context.getApplicationContext()).refreshListening();
        }
        if (client instanceof Geo.ReverseGeocodeListener) {
            listenerLock.lock();
            try {
                locationListeners.remove(client);
            } finally {
                listenerLock.unlock();
            }
        }
        // Once no caller of any kind is left, the instance stops waiting for permission results.
        if (changeListeners.isEmpty() && receiverClasses.isEmpty() && locationListeners.isEmpty()) {
            EventBus bus = EventBus.getDefault();
            DeviceLocation device = getInstance(context);
            if (bus.isRegistered(device)) {
                bus.unregister(device);
            }
        }
    }

    /**
     * Nothing changes while change listeners remain. With only receivers left, a live gps or
     * network request is torn down and rebuilt so that startListening takes the interval and
     * provider from the current counts; for example, when the last type-1 caller leaves, the
     * interval grows from 1 to 15 minutes.
     */
    private void refreshListening() {
        // switch from GPS to lower power network-based location request
        if (changeListeners.isEmpty()) {
            // handle receivers
            if (receiverClasses.isEmpty()) {
                stopListening();
            } else if (activeProviders.contains("gps") || activeProviders.contains("network")) {
                stopListening();
                startProviders();
            }
        }
    }

    public static SharedPreferences getPrefs(Context context) {
        return BaseApp.getPrefs(context);
    }

    /** The name of the file getPrefs opens, for screens that edit it. */
    public static String getSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    /** Names the current place, as looked up for it, and tells the name listeners. */
    public void setPlaceName(String name) {
        placeName = name;
        // The placename key takes precedence over the separate fields in loadName, and saveName
        // removes it again.
        prefs.edit().putString("placename", name).apply();
        notifyListeners(context);
    }

    /** Location permission held, with background access too when asked for. */
    public boolean hasPermission(boolean background) {
        // Before Android Q, background access comes with the foreground grant, so only the
        // fine-location check counts there.
        return checkPermission() == PackageManager.PERMISSION_GRANTED && (!background || BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasPermission(Context context, boolean background) {
        return getInstance(context).hasPermission(background);
    }

    /** The device can give its place: permission held and the network or gps provider on. */
    public boolean isLocationEnabled(boolean background) {
        // Asks the system whether its own network or gps provider is on, apart from the
        // per-provider switches that Geo.isProviderEnabled checks.
        return hasPermission(background) && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public static boolean isLocationEnabled(Context context, boolean background) {
        return getInstance(context).isLocationEnabled(background);
    }

    /**
     * Restores saved state, then seeds a fix. The order matters: the name listener is set to this
     * before any lookup can start, and prefs are loaded before loadLocation and checkPermission
     * read them.
     */
    private void init() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        super.setNameListener(this);
        prefs = getPrefs(context);

        loadLocation(context, prefs, this);
        // A saved name only means something when a saved location exists.
        if (hasLocation()) {
            loadName();
        }

        if (BaseApp.hasGms) {
            // initialize fused location client
            fusedClient = LocationServices.getFusedLocationProviderClient(context);

            // The fused last location arrives later and may be null, in which case updateLocation
            // only checks the name. If a request is already live and none is recorded under
            // "fused", one is added under that name.
            fusedClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location loc) {
                        updateLocation(loc);
                        if (pendingIntent != null && !activeProviders.contains("fused")) {
                            startListening("fused");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.i("DeviceLocation", "fusedLocationClient onFailure: " + e.getMessage());
                        // With the client cleared, startListening and stopListening use the
                        // location manager from then on.
                        fusedClient = null;
                    }
                });
        }

        String[] providerNames = {"network", "gps"};
        Resources resources = context.getResources();
        // Without permission no cached fix can be read. The prompt is requested only with
        // alwaysAsk, or with a type-2 caller on M and above.
        if (checkPermission() != PackageManager.PERMISSION_GRANTED) {
            if (debug.enabled) Log.w("DeviceLocation", "App doesn't have location permission");
            if (alwaysAsk || requestCounts[2] > 0 && BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.M) {
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            return;
        }

        Location newLocation = null;
        // Takes the first enabled provider, in network-then-gps order, whose cached fix beats the
        // current one. A fix that doesn't is discarded, so updateLocation gets null rather than a
        // worse location.
        for (String name : providerNames) {
            if (!Geo.isProviderEnabled(name, prefs, resources)) {
                continue;
            }
            if (debug.enabled) Log.d("DeviceLocation", "Location provider: " + name);
            try {
                newLocation = locationManager.getLastKnownLocation(name);
            } catch (Exception e) {
                Log.w("DeviceLocation", "System does not support provider: " + name);
                continue;
            }
            if (newLocation == null) {
                Log.w("DeviceLocation", "Unable to acquire location from " + name);
            } else if (isBetterLocation(newLocation)) {
                if (debug.enabled) Log.d("DeviceLocation", "Location acquired from " + name + ": " + newLocation.getLatitude() + "," + newLocation.getLongitude());
                break;
            } else {        // not a better location
                newLocation = null;
            }
        }
        // Called even with null, so that a loaded location without a name still gets one fetched.
        updateLocation(newLocation);
    }

    /**
     * Accepts any non-null fix. On a significant move, the old name is cleared and that cleared
     * state saved before the new fix is stored, so the saved name never belongs to the previous
     * place.
     */
    private void updateLocation(Location newLocation) {
        if (newLocation != null) {
            if (!Geo.isSamePlace(this, newLocation)) {
                if (debug.enabled) Log.i("DeviceLocation", "Significant location change detected in DeviceLocation.init()");
                clearName();
                staleName = false;
                saveName(prefs, this);
            }
            setLocation(newLocation);       // gets fix time and accuracy from location
            broadcastLocation();
        }

        // Looks a name up whenever there is a location but no name, whether or not a new fix came
        // in.
        if (hasLocation() && !hasName()) {
            fetchName(context);
        }
    }

    /**
     * Returns a PackageManager permission code. Below M with alwaysAsk, it reads a result stored
     * under permission_legacy_ plus the permission name, and that result defaults to denied.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public int checkPermission() {
        if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.M) {
            if (alwaysAsk) {
                return prefs.getInt("permission_legacy_" + Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
            } else {
                return PackageManager.PERMISSION_GRANTED;   // assume grant-at-installation paradigm
            }
        } else {    // check current permission setting
            return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Saves the name now held on this object, first clearing it when it is marked stale, then
     * tells the name listeners.
     */
    @Override
    public void onReverseGeocodeCompletion(Context context, String placeName) {
        if (debug.enabled) Log.d("DeviceLocation", "onReverseGeocodeCompletion: " + placeName);
        if (staleName) {
            clearName();
        }
        saveName(prefs, this);
        notifyListeners(context);
    }

    /**
     * Requests periodic fixes for one provider through the shared pendingIntent, using the fused
     * client when present (low-power priority, with the provider name only recorded) or the
     * location manager otherwise. Returns true when already listening or on success; any exception
     * gives false, and startProviders then skips the network cached fix.
     */
    private boolean startListening(String provider) {
        try {
            if (activeProviders.contains(provider)) {
                return true;
            }
            
            if (debug.enabled) Log.i("DeviceLocation", "startListening enabling BroadcastReceiver for " + provider);
            // with no requests of type 1 or 2, poll every 15 minutes and, unless active providers are allowed, use the passive provider
            long pollingInterval = (requestCounts[2] > 0 || requestCounts[1] > 0) ? 60 * 1000L : 15 * 60 * 1000L;
            if (requestCounts[2] <= 0 && requestCounts[1] <= 0 && !BaseApp.allowActiveLocation) {
                provider = LocationManager.PASSIVE_PROVIDER;
            }

            // Created once and reused until stopListening clears it; FLAG_MUTABLE lets the system
            // add the location extras it delivers.
            if (pendingIntent == null) {
                Intent intent = new Intent(context, LocationReceiver.class)
                        .setAction(context.getPackageName() + ".action.GEO_LOCATION_CHANGE");
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            }

            if (fusedClient == null) {
                locationManager.requestLocationUpdates(provider, pollingInterval, LocationDefaults.MIN_DISTANCE, pendingIntent);
            } else {
                // Same interval and minimum distance as the location-manager path; the fused path
                // ignores the provider name.
                LocationRequest locationRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                        .setInterval(pollingInterval)
                        .setFastestInterval(60 * 1000L)      // cap how often we'll deliver location updates
                        .setSmallestDisplacement(LocationDefaults.MIN_DISTANCE);
                fusedClient.requestLocationUpdates(locationRequest, pendingIntent);
            }
            // Recorded only after the request succeeds, so a failure leaves no entry behind.
            activeProviders.add(provider);
            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
            activeProviders.remove(provider);
            return false;
        }
    }

    /**
     * Drops all periodic requests, forgets the active providers and cancels any scheduled
     * permission prompt.
     */
    private void stopListening() {
        if (debug.enabled) Log.d("DeviceLocation", "stopListening");
        if (pendingIntent != null) {
            try {
                // Updates are removed from whichever client registered them: startListening
                // registers every provider through the fused client when there is one.
                if (fusedClient == null) {
                    locationManager.removeUpdates(pendingIntent);
                } else {
                    fusedClient.removeLocationUpdates(pendingIntent);
                }
            } catch (Exception ignore) {
            }
            // Cleared so the next startListening builds a fresh one.
            pendingIntent = null;
        }
        activeProviders.clear();

        // Matches the PendingIntent that requestPermission schedules: same request code and target
        // class, and intent matching ignores extras and flags, so an alarm that hasn't fired yet
        // is cancelled.
        PendingIntent wakeUpIntent = PendingIntent.getActivity(context, 0, new Intent(context, PermissionRequestor.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(wakeUpIntent);
        }
    }

    /**
     * Accepts a fix only if its provider is enabled, it beats the current fix and it is a
     * different place; a better fix at the same place is declined, so fixTime and fixAccuracy keep
     * the older values. On acceptance the fix is stored, the old name cleared and saved, listeners
     * and receivers told, and a new name looked up.
     */
    void receiveLocation(Location newLocation) {
        if (Geo.isProviderEnabled(newLocation.getProvider(), prefs, context.getResources())
                && isBetterLocation(newLocation) && !Geo.isSamePlace(this, newLocation)) {
            if (debug.enabled) Log.i("DeviceLocation", "Significant location change detected in DeviceLocation.receiveLocation()");
            setLocation(newLocation);
            clearName();
            staleName = false;
            saveName(prefs, this);
            broadcastLocation();
            fetchName(context);
        } else if (debug.enabled) Log.d("DeviceLocation", "receiveLocation declined change");
    }

    /**
     * Tells change listeners first, dropping any that throws, then sends each receiver class a
     * broadcast carrying the location; a cancelled send drops that class.
     */
    private void broadcastLocation() {
        if (debug.enabled) Log.d("DeviceLocation", "broadcastLocation: " + (hasLocation() ? String.format("%f, %f", getLatitude(), getLongitude()) : "null"));

        Iterator<ChangeListener> iterator = changeListeners.iterator();
        while (iterator.hasNext()) {
            ChangeListener listener = iterator.next();
            try {
                listener.onChange(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                iterator.remove();
            }
        }

        String action = context.getPackageName() + ".action.GEO_LOCATION_CHANGE";
        Iterator<Class<? extends BroadcastReceiver>> iter = receiverClasses.iterator();
        while (iter.hasNext()) {
            Class<? extends BroadcastReceiver> clazz = iter.next();
            // The intent names the receiver class, so delivery goes straight to that class.
            Intent intent = new Intent(action, null, context, clazz)
                    .putExtra("location", getLocation());
            try {
                // Intent matching compares the component, so each class gets its own
                // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras, so the latest location
                // is sent.
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
            } catch (PendingIntent.CanceledException ex) {
                ex.printStackTrace();
                iter.remove();
            }
        }
    }

    /**
     * Passes the current placeName to each name listener while holding listenerLock. Unlike
     * broadcastLocation, a listener that throws is logged and kept.
     */
    public void notifyListeners(Context context) {
        if (debug.enabled) Log.d("DeviceLocation", "broadcastLocation: " + (hasLocation() ? String.format("%f, %f", getLatitude(), getLongitude()) : "null"));
        listenerLock.lock();
        try {
            for (Geo.ReverseGeocodeListener listener : locationListeners) {
                try {
                    listener.onReverseGeocodeCompletion(context, placeName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            listenerLock.unlock();
        }
    }

    /**
     * Final, so subclasses can't reroute names; replacing the listener would stop names reaching
     * onReverseGeocodeCompletion, which saves and forwards them.
     */
    @Override
    final public Geo.NamedLocation setNameListener(Geo.ReverseGeocodeListener listener) {
        if (BaseApp.DEBUG) {
            Log.w("DeviceLocation", "Overwriting nameListener in DeviceLocation: will break ReverseGeocode lookups");
        }
        return super.setNameListener(listener);
    }

    /**
     * Writes the tracked fix accuracy and time into the base-class location before returning it.
     */
    @Override
    public Location getLocation() {
        Location loc = super.getLocation();
        if (loc != null) {
            // for Location.distanceTo() and showing location acquisition time
            loc.setAccuracy(fixAccuracy);
            loc.setTime(fixTime);
        }
        return loc;
    }

    /**
     * Keeps the fix time and accuracy for isBetterLocation and persists the coordinates; null
     * clears instead.
     */
    @Override
    public Geo.NamedLocation setLocation(Location loc) {

        super.setLocation(loc);
        if (loc != null) {
            fixTime = loc.getTime();
            fixAccuracy = loc.getAccuracy();
            saveLocation(prefs, loc);
        } else {
            clearLocation();
        }
        return this;
    }

    /**
     * Resets to the no-fix markers, and hasLocation then turns false, so isBetterLocation accepts
     * the next fix outright.
     */
    @Override
    public void clearLocation() {
        super.clearLocation();
        fixTime = 0;
        fixAccuracy = Float.MAX_VALUE;
    }

    /**
     * Static, so any NamedLocation can be filled from preferences. The provider is rewritten: an
     * enabled stored provider becomes prefs unless it is manual, and a disabled one falls back to
     * manual if that is on; otherwise the coordinates are dropped. For example, stored gps with
     * gps off and manual on loads as manual.
     */
    public static void loadLocation(Context context, SharedPreferences prefs, Geo.NamedLocation loc) {
        // 999 lies outside both valid ranges (±90 latitude, ±180 longitude), so it marks "no
        // location". A missing or unparsable value keeps it, and so does NaN, which the settings
        // screen stores for no coordinates.
        double lat = 999, lon = 999;
        String provider = null;
        try {
            lat = Double.parseDouble(prefs.getString("latitude", "999"));
        } catch (Exception ignore) {
        }
        try {
            lon = Double.parseDouble(prefs.getString("longitude", "999"));
        } catch (Exception ignore) {
        }
        if (Double.isNaN(lat) || Double.isNaN(lon)) lat = lon = 999;
        if (lat != 999 && lon != 999) {
            if (debug.enabled) Log.v("DeviceLocation", "loaded location from preference: " + lat + ", " + lon);
            provider = prefs.getString("provider", "prefs");
            Resources resources = context.getResources();
            if (Geo.isProviderEnabled(provider, prefs, resources)) {
                if (!provider.equals("manual")) provider = "prefs";
            } else if (Geo.isProviderEnabled("manual", prefs, resources)) {
                provider = "manual";
            } else {
                lat = lon = 999;
            }
        }
        if (lat != 999 && lon != 999) {
            try {
                // A NullPointerException while setting is treated as no stored location, so the
                // object ends up cleared.
                loc.setLocation(Geo.createLocation(lat, lon, provider));
            } catch (NullPointerException npe) {
                lat = lon = 999;
            }
        }
        if (lat == 999 || lon == 999) {
            loc.clearLocation();
        }
        if (debug.enabled) Log.d("DeviceLocation", "loadLocation: " + (loc.hasLocation() ? String.format("%f, %f", loc.getLatitude(), loc.getLongitude()) : "null"));
    }

    /**
     * Rebuilds the name fields from preferences, using the four separate fields unless a placename
     * string is stored, which is then split on ", ".
     */
    private void loadName() {
        if (debug.enabled) Log.d("DeviceLocation", "loadName");
        clearName();

        if (!prefs.contains("placename")) {
            setLocality(prefs.getString("locality", null));
            setAdminArea(prefs.getString("adminArea", null));
            setCountryCode(prefs.getString("countryCode", null));
            setCountryName(prefs.getString("countryName", null));
        } else {
            String placename = prefs.getString("placename", "");
            String[] parts = placename.split(", ");
            switch (parts.length) {
                case 1:
                    setLocality(parts[0]);
                    break;
                case 2: {
                    // check first part to see if it's a lat/lon
                    Resources resources = context.getResources();
                    // Two parts that each end in a degree sign and a compass abbreviation are a
                    // coordinate label, so no name field is filled.
                    if ((parts[0].endsWith("°" + resources.getString(R.string.north_abbrev)) ||
                            parts[0].endsWith("°" + resources.getString(R.string.south_abbrev)))
                        && (parts[1].endsWith("°" + resources.getString(R.string.east_abbrev)) ||
                            parts[1].endsWith("°" + resources.getString(R.string.west_abbrev)))) {
                        // leave fields null
                    } else {
                        setLocality(parts[0]);
                        // Two letters are taken as a country code, so "Lyon, FR" gives code FR;
                        // "USA" maps to US; anything else is an administrative area.
                        if (parts[1].length() == 2) {
                            setAdminArea(null);
                            setCountryCode(parts[1]);
                            setCountryName(null);
                        } else if (parts[1].equals("USA")) {
                            setAdminArea(null);
                            setCountryCode("US");
                            setCountryName(null);
                        } else {    // second field is province/administrative area
                            setAdminArea(parts[1]);
                            setCountryCode(null);
                            setCountryName(null);
                        }
                    } break;
                }
                // Three or more parts: "Paris, Île-de-France, France" gives locality Paris, admin
                // area Île-de-France and country name France; parts after the third are ignored.
                default:
                    setLocality(parts[0]);
                    setAdminArea(parts[1]);
                    if (parts[2].length() == 2) {
                        setCountryCode(parts[2]);
                        setCountryName(null);
                    } else if (parts[2].equals("USA")) {
                        setCountryCode("US");
                        setCountryName(null);
                    } else {
                        setCountryCode(null);
                        setCountryName(parts[2]);
                    } break;
            }
        }
        if (debug.enabled) Log.d("DeviceLocation", "loadName completed: " + fetchName(null));
    }

    /**
     * Stores the provider and the coordinates as String.valueOf strings, the form loadLocation
     * parses back.
     */
    private static void saveLocation(SharedPreferences prefs, Location loc) {
        if (debug.enabled) Log.d("DeviceLocation", "saveLocation: " + loc.getLatitude() + ", " + loc.getLongitude());
        prefs.edit()
            .putString("provider", loc.getProvider())
            .putString("latitude", String.valueOf(loc.getLatitude()))
            .putString("longitude", String.valueOf(loc.getLongitude()))
            .apply();
    }

    /**
     * Removing placename makes loadName use these four fields next time.
     */
    private static void saveName(SharedPreferences prefs, Address address) {
        if (debug.enabled) Log.d("DeviceLocation", "saveName: " + address.getLocality());
        prefs.edit()
                .putString("locality", address.getLocality())
                .putString("adminArea", address.getAdminArea())
                .putString("countryCode", address.getCountryCode())
                .putString("countryName", address.getCountryName())
                .remove("placename")
                .apply();
    }

    // launches PermissionRequestor to request a permission;
    // the result arrives via the event bus
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void requestPermission(String permissionName) {
        Intent intent = new Intent(context, PermissionRequestor.class)
                .putExtra("permission_name", permissionName)
                .putExtra("rationale", context.getString(R.string.location_rationale))
                .putExtra("always_ask", alwaysAsk)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and the PermissionRequestor target match the intent that stopListening
        // cancels.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // An ELAPSED_REALTIME trigger of 100 ms after boot is already in the past, so the
            // alarm fires at once; setExact on KitKat and above avoids the batching that set gets
            // there.
            if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, 100L, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, 100L, pendingIntent);
            }
        }
    }

    /**
     * Decides whether a fix should replace the current one, first by age and then by accuracy and
     * provider.
     */
    private boolean isBetterLocation(Location location) {
        if (location == null)  // null is never a better location
            return false;

        if (!hasLocation()) // any valid (non-null for now) is better than nothing set yet
            return true;

        // Age threshold: 15 minutes by default, 2 minutes with a type-1 or type-2 caller, 200 ms
        // with debug logging. With a type-1 caller, a current fix at 1 000 000 ms and a new one at
        // 1 200 000 ms give a delta of 200 000, which is over 120 000, so the new fix wins
        // outright.
        long timeInterval = 900 * 1000;
        if (debug.enabled) {
            timeInterval = 200;
        } else if (requestCounts[2] > 0 || requestCounts[1] > 0) {
            timeInterval = 120 * 1000;
        }

        long timeDelta = location.getTime() - fixTime;
        boolean isSignificantlyNewer = timeDelta > timeInterval;
        boolean isSignificantlyOlder = timeDelta < -timeInterval;

        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) { // it's a long time since the last fix, so use the new one instead
            return true;
        } else if (isSignificantlyOlder) {  // the new fix is much older than the current one, so keep the current one
            return false;
        }

        // Check whether fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - fixAccuracy);
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check whether the new location fix is from the same provider
        boolean isFromSameProvider = Geo.isSameProvider(location.getProvider(), getProvider());

        // && binds before ||: the fix is better if it is more accurate, or newer and not less
        // accurate, or newer, from the same provider and at most 200 m worse. For example, with a
        // current fix of 50 m and a newer 300 m fix from the same provider, the delta of 250
        // exceeds 200, so it is not better.
        boolean isBetter = isMoreAccurate || isNewer && !isLessAccurate
                || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;

        return isBetter;
    }
}
