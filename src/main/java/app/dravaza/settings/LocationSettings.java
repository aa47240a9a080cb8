package app.dravaza.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dravaza.MoonApp;

import com.alrovik.moon.pro.android.R;

import name.raltelio.common.AppConfig;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.ui.LocationPreferenceFragment;

/**
 * Activity to select location.
 */
public class LocationSettings extends AppCompatActivity {

    private static final AppConfig.LogSettings debugFlags = MoonApp.logSettings;
    /**
     * Static so the nested fragment can log with it. It is reassigned each time an activity
     * instance is constructed.
     */
    private static String tag;

    public LocationSettings() {
        tag = getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (debugFlags.enabled) Log.d(tag, "onCreate");

        Intent intent = getIntent();
        // A null intent or missing extra selects the dialog presentation.
        boolean fromMainSettings = intent != null
                && intent.getBooleanExtra("com.alrovik.moon.pro.android.FROM_MAIN_SETTINGS", false);

        // The theme has to be set before super.onCreate, or the window is built with the default
        // theme.
        setTheme(fromMainSettings ? R.style.MoonBase : R.style.CompatDialog);
        super.onCreate(savedInstanceState);

        if (fromMainSettings) {
            setContentView(R.layout.activity_settings);
            setTitle(R.string.my_location);
            MainSettings.applyMainSettings(this);
        } else {
            setContentView(R.layout.preference_fragment_dialog);
            ((TextView) findViewById(R.id.positive_label)).setText(R.string.close);
        }

        // Reuse an existing fragment if possible
        String fragmentTag = "location_fragment";
        // After recreation the fragment found by its tag is reused, so its state is not replaced
        // by a fresh instance.
        Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment == null) {
            fragment = new LocationFragment();
        }
        getFragmentManager().beginTransaction().replace(R.id.content, fragment, fragmentTag).commit();
    }

    public static class LocationFragment extends LocationPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            if (debugFlags.enabled) Log.d(tag, "Fragment.onCreate");
            // Set before super.onCreate so the value is already in place while the base class's
            // onCreate runs.
            preferenceXML = R.xml.settings_location;
            super.onCreate(savedInstanceState);
        }
        @Override protected void onLocationSet(Geo.NamedLocation location) {
            MoonApp.onLocationChanged(getActivity());
            MoonApp.onSettingsChanged(getActivity());
        }
    }
}
