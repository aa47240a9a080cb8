/*
 * Builds the location settings screen: provider checkboxes, a place-name field and two coordinate
 * fields whose summaries show the current position. onCreate finds the preferences, reattaches any
 * retained geocode task and removes providers the device lacks. onStart and onStop register and
 * unregister this activity with DeviceLocation; onStop also reports a moved device location to the
 * subclass. Typed coordinates go through latLonListener, and typed place names go through the
 * geocode callbacks; both save the manual location and end in newLocationEntered.
 */
package name.raltelio.common.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import junit.framework.Assert;

import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Geo;
import name.raltelio.common.R;

/**
 * Superclass that provides GUI for specifying location sources: GPS, network or a manually entered place.
 * Subclasses just have to respond to notification of new locations from new sources.
 */
public abstract class GeoSettingsActivity extends PreferenceActivity 
                  implements Geo.GeocodeListener, Geo.ReverseGeocodeListener , LocationListener {
  static String TAG = "GeoSettingsActivity";
  private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

  public static final String PREF_PLACENAME = "placename";
  public static final String PREF_LATITUDE = "latitude";
  public static final String PREF_LONGITUDE = "longitude";

  /**
   * Must be nonzero by the time super.onCreate runs here, or the assertion in onCreate fails
   * before anything is inflated.
   */
  protected int settingsXMLResource = 0; // contains preference map; subclasses must set

  protected CheckBoxPreference manualPref, finePref, coarsePref;
  protected GeonamePreference placenamePref;
  protected CoordinatePreference latPref, lonPref;
  /**
   * Static, so a value set through one instance applies to all of them; onStop compares the
   * distance moved from prevLocation against it.
   */
  protected static int significantDistance = Geo.REFRESH_DISTANCE; 
 
  protected boolean supportsGeolocation;
  protected Location prevLocation = null;
  /**
   * sharedSettings is read only for the short-form naming flag, while privateSettings holds the
   * manual place name and coordinates under the PREF_ keys.
   */
  protected SharedPreferences sharedSettings, privateSettings;
  
  @Override protected void onCreate (Bundle savedInstanceState) {
    if (DOLOG.value) Log.d(TAG, "onCreate");
    super.onCreate(savedInstanceState);

    Assert.assertTrue("settingsXMLResource not set in GeoSettingsActivity", settingsXMLResource != 0);
    addPreferencesFromResource(settingsXMLResource);
    PreferenceManager prefMgr = getPreferenceManager();
    prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);
    
    sharedSettings = BaseApp.getSharedPrefs(getApplicationContext());
    privateSettings = DeviceLocation.getPrivateSharedPrefs(getApplicationContext());
    finePref = (CheckBoxPreference) findPreference("location_fine");
    coarsePref = (CheckBoxPreference) findPreference("location_coarse");
    manualPref =  (CheckBoxPreference) findPreference("location_manual");
    placenamePref = (GeonamePreference) findPreference(PREF_PLACENAME);
    // Takes over a geocode task handed on by onRetainNonConfigurationInstance of the previous
    // instance, so its dialogs and results reach this activity; it is null on a fresh start.
    placenamePref.geocodeTask = (Geo.GeocodeTask)getLastNonConfigurationInstance();
    if (placenamePref.geocodeTask != null) {
      synchronized(placenamePref.geocodeTask) { 
        placenamePref.geocodeTask.activity = this;
        placenamePref.geocodeTask.listeners.add(this);
      }      
    }
    latPref = (CoordinatePreference) findPreference(PREF_LATITUDE);
    // Axis 0 is latitude and 1 is longitude; both fields share latLonListener, which tells them
    // apart by identity.
    latPref.axis = 0;
    latPref.setOnPreferenceChangeListener(latLonListener);
    lonPref = (CoordinatePreference) findPreference(PREF_LONGITUDE);
    lonPref.axis = 1;
    lonPref.setOnPreferenceChangeListener(latLonListener);

    // Snapshot of the device location when the screen opens, used by onStop to decide whether
    // newLocationSaved is called.
    prevLocation = DeviceLocation.getInstance(this).getLocation();
    supportsGeolocation = false;
    PreferenceCategory locCategory = (PreferenceCategory)findPreference("location_category");
    // Pruning happens only when the layout has this category; a provider the device lacks is
    // unchecked before removal so it does not stay selected out of sight.
    if (locCategory != null) {
      if (Geo.isProviderSupported(this, LocationManager.GPS_PROVIDER)) {
        supportsGeolocation = true;
      } else if (finePref != null) {
        finePref.setChecked(false);
        locCategory.removePreference(finePref);
      }
  
      // Without a network provider, the remaining fine entry is retitled GPS and its summary
      // cleared.
      if (Geo.isProviderSupported(this, LocationManager.NETWORK_PROVIDER)) {
        supportsGeolocation = true;
      } else {
        if (coarsePref != null) {
          coarsePref.setChecked(false);
          locCategory.removePreference(coarsePref);
        }
        if (finePref != null) {
          finePref.setTitle("GPS");
          finePref.setSummary("");
        }
      }
      // With neither provider, the place-name and coordinate fields are detached from their
      // dependency and the manual checkbox is removed, leaving manual entry as the only source.
      if (!supportsGeolocation) {
        // disable geolocation, rename preference category
        Preference locPref = this.findPreference("location");
        if (locPref != null) locPref.setSummary(null);
        locCategory.setTitle(R.string.pref_location_manual_summary);
  
        placenamePref.setDependency("");
        latPref.setDependency("");
        lonPref.setDependency("");
        locCategory.removePreference(manualPref);
      }
      onContentChanged();
    }
  }
  
  /**
   * Only the edited axis arrives as newValue, so the other is read from privateSettings. If either
   * is empty, the fields are redrawn, the stored name and edited coordinate are removed, and
   * nothing is reported. Otherwise both must parse as floats: latitude "45.5" with a stored
   * longitude "abc" shows a toast and returns false, rejecting the edit. A valid pair is saved as
   * the manual location and passed to newLocationEntered.
   */
  private Preference.OnPreferenceChangeListener latLonListener = new Preference.OnPreferenceChangeListener() {
    public boolean onPreferenceChange(Preference pref, Object newValue) {
      boolean result = true;
      String lat, lon;
      if (pref == latPref) {
        lat = (String)newValue;
        lon = privateSettings.getString(PREF_LONGITUDE, "");
      } else {
        lat = privateSettings.getString(PREF_LATITUDE, "");
        lon = (String)newValue;
      }
      if ((lat.length() == 0) || (lon.length() == 0)) {
        setManualFields(lat, lon, "");
        SharedPreferences.Editor editor = privateSettings.edit();
        editor.remove(PREF_PLACENAME);
        if (pref == latPref) 
          editor.remove(PREF_LATITUDE);
        else 
          editor.remove(PREF_LONGITUDE);
        // Writes through apply where available, else commit.
        SharedPreferencesCompat.apply(editor);
      } else {
        Geo.NamedLocation where;
        try {
          where = new Geo.NamedLocation(
                  Geo.newLocation(Float.parseFloat(lat), Float.parseFloat(lon), "manual"));
          where.useShortForm(sharedSettings.getBoolean(
                  "geo_settings_use_short_form", false));
        } catch (NumberFormatException e) {
          Toast.makeText(GeoSettingsActivity.this, R.string.invalid_coords, Toast.LENGTH_LONG).show();
          return false;
        }
        setManualFields(where);
        DeviceLocation.saveManualLocation(GeoSettingsActivity.this, privateSettings, where);
        newLocationEntered(where, null);
      }
      return result;
    }
  }; 

  /**
   * Summaries are refreshed on every return because provider state may have changed in the system
   * settings that onPreferenceTreeClick can open.
   */
  @Override protected void onResume() {
    if (DOLOG.value) Log.d(TAG, "onResume");
    super.onResume();
    if (placenamePref!= null) {
      // synchronize preference fields displaying place name to DeviceLocation
      Geo.NamedLocation where = DeviceLocation.getInstance(this);
      placenamePref.setSummary(where.getName(null));
      placenamePref.setText(where.getLocality());
    }
    
    LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (coarsePref != null) {
      if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        coarsePref.setSummary(R.string.pref_location_coarse_summary);
      } else {
        coarsePref.setSummary(R.string.pref_disabled_in_system);
      }
    }
    if (finePref != null) {
      if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        finePref.setSummary(R.string.pref_location_fine_summary);
      } else {
        finePref.setSummary(R.string.pref_disabled_in_system);
      }
    }
  }
  
  @Override 
  protected void onStart() {
    if (DOLOG.value) Log.d(TAG, "onStart");
    super.onStart();
    DeviceLocation devLoc = DeviceLocation.getInstance(this); 
    // Updates and name callbacks are registered only while the screen is visible; onStop undoes
    // both.
    devLoc.startUpdates(this);
    DeviceLocation.nameListeners.add(this);
  }
  
  @Override 
  protected void onStop() {
    if (DOLOG.value) Log.d(TAG, "onStop");
    super.onStop();
    DeviceLocation devLoc = DeviceLocation.getInstance(this); // stop updates as soon as possible
    devLoc.stopUpdates(this);
    DeviceLocation.nameListeners.remove(this);
    try {
      // With a threshold of 1000, a distance of 1500 calls newLocationSaved and 800 does not; a
      // NullPointerException here is swallowed and nothing is reported.
      if (devLoc.distanceTo(prevLocation) > significantDistance) {
        newLocationSaved(devLoc);
      }
    } catch (NullPointerException e) {
      // no location to compare with distanceTo()
    }

  }
  
  /**
   * For a provider checkbox whose system provider is on, the cached device location is cleared so
   * the new choice takes effect; if that provider is off and the box is now checked, the system
   * location settings are opened instead. The manual checkbox always clears.
   */
  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    if (DOLOG.value) Log.d(TAG, "onPreferenceTreeClick: " + preference);
    Intent action = null;
    LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    
    if (preference.equals(coarsePref)) {
      if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        DeviceLocation.clear(this);
      } else {
        if (((CheckBoxPreference)preference).isChecked())
          action = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      }
    } else if (preference.equals(finePref)) {
      if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        DeviceLocation.clear(this);
      } else {
        if (((CheckBoxPreference)preference).isChecked())
          action = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      }
    } else if (preference.equals(manualPref)) {
      DeviceLocation.clear(this);
    }
    if (action != null) {
      try {
        action.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(action);
        // Returning true consumes the click; if the settings screen is missing, a toast names the
        // preference and the default handling still runs.
        return true;
      } catch (ActivityNotFoundException e) {
        Toast.makeText(GeoSettingsActivity.this, this.getString(R.string.action_na, preference.getTitle()), Toast.LENGTH_LONG).show();
      }
    }
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }
   
  private void setManualFields(Geo.NamedLocation where) {
    if (where == null) {
      // The null literals can only match the String overload, since a double cannot be null, so
      // all three fields are blanked.
      setManualFields(null, null, null);
    } else {
      double lat = where.getLatitude();
      double lon = where.getLongitude();
      where.setNameListener(this);
      // This activity is set as the location's name listener before the name is requested.
      setManualFields(lat, lon, where.getName(this));
    }
  }
  
  private void setManualFields(double lat, double lon, String name) {
    // Both coordinates are formatted with CoordinatePreference.COORD_FORMAT, the format that
    // preference uses.
    setManualFields(String.format(CoordinatePreference.COORD_FORMAT, lat), 
                    String.format(CoordinatePreference.COORD_FORMAT, lon), 
                    name);
  }
  
  private void setManualFields(String lat, String lon, String name) {
    if (placenamePref != null) {
      placenamePref.setSummary(name);
      placenamePref.setText(name);
     }
    // Only the coordinate summaries change; the values stored for those keys are left as they are.
    latPref.setSummary(lat);
    lonPref.setSummary(lon);
  }
  
  // ================ geocode methods
  
  @Override
  public Object onRetainNonConfigurationInstance() {
    super.onRetainNonConfigurationInstance();
    if (DOLOG.value) Log.d(TAG, "onRetainNonConfigurationInstance");
    // Hands the running geocode task, or null, to the recreated activity, which picks it up in
    // onCreate.
    return placenamePref.geocodeTask;
  }
  
  @Override protected Dialog onCreateDialog(int id) {
    AlertDialog dialog = null;
    if (DOLOG.value) Log.d(TAG, "onCreateDialog, id = "+id);
    switch(id) {
      case 1909575706: // IDs of the geocoding dialogs
      case 1909575707:
      case 1909575708:
      case 1909575709:
        // With no geocode task no dialog is built, and null is returned.
        if (placenamePref.geocodeTask != null)
          dialog = placenamePref.geocodeTask.buildDialog(id);
        break;
    }
    return dialog;
  }
  
  public void beforeGeocodeStart(String placename) {
    // Opens the first geocoding dialog; a nonempty place name then unchecks both device sources,
    // so onLocationChanged stops overwriting the displayed coordinates.
    showDialog(1909575706);
    
    // A place name was entered, so uncheck the device location sources
    if (! TextUtils.isEmpty(placename)) {
      finePref.setChecked(false);
      coarsePref.setChecked(false);
    }
  }
  
  public void onGeocodeCompletion(Address address) {
    // An address lacking either coordinate is ignored, but the progress dialog is closed in every
    // case.
    if ((address != null) && address.hasLatitude() && address.hasLongitude()) {
      setManualFields(address.getLatitude(), address.getLongitude(), Geo.describeAddress(address, false));
      DeviceLocation.saveManualLocation(this, privateSettings, address);
      
      Geo.NamedLocation foundLoc = new Geo.NamedLocation("manual", address); 
      newLocationEntered(foundLoc, address);
    }
    Geo.GeocodeTask.closeProgress(this);
  }

  public void onReverseGeocodeCompletion(Context context, String resultString) {
    if (placenamePref != null) {
      placenamePref.setSummary(resultString);
      placenamePref.setText(resultString);
    }
  }

  public void onLocationChanged(Location location) {
    // show coordinates coming from a checked provider
    if ((((location.getProvider().equals(LocationManager.GPS_PROVIDER)) && finePref.isChecked()) ||
        ((location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) && coarsePref.isChecked()))) {
      setManualFields(location.getLatitude(), location.getLongitude(), null);
    }
  }

  public void onProviderDisabled(String provider) {
  }  
  
  public void onProviderEnabled(String provider) {
    // no need to do anything.
  }  
  
  public void onStatusChanged(String provider, int status, Bundle extras) {/*no-op*/}  

  /** respond to a lat/long entry */
  protected abstract void newLocationEntered(Geo.NamedLocation where, Address address);
  
  /** respond to new source of device location */ 
  protected abstract void newLocationSaved(Geo.NamedLocation devLoc); 
  
  // convenience methods for subclasses
  
  protected double getLatitude() { 
    // A missing key parses the default "0" and returns 0.0, the same as a stored zero; NaN is
    // returned only when the stored text does not parse.
    double d = Double.NaN;
    try { 
      d = Double.parseDouble(privateSettings.getString(PREF_LATITUDE, "0")); 
    } catch (NumberFormatException e) {}
    return d;
  }

  protected double getLongitude() { 
    // Same rules as getLatitude, applied to the longitude key.
    double d = Double.NaN;
    try { 
      d = Double.parseDouble(privateSettings.getString(PREF_LONGITUDE, "0")); 
    } catch (NumberFormatException e) {}
    return d;
  }

}
