/*
 * Hosts the widget preference screen and schedules widget refreshes when settings change. The
 * activity reuses or creates a tagged PreferenceFragment. That fragment listens to each top-level
 * preference and each item in the text-items category. Every change restarts a five-second timer
 * on a Handler, so a burst of edits leads to one refresh. Rise/set text options are enabled only
 * while a device location is known, and the info option is disabled when the tap action is
 * "toggle_info". A refresh still pending when the fragment is destroyed runs at once.
 */
package com.alrovik.moon.pro.android;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import name.raltelio.common.DebugFlags;
import name.raltelio.common.DeviceLocation;

public class WidgetSettings extends AppCompatActivity
{
    private static final DebugFlags.DebugConfig debug = MoonApp.DEBUG;

    public WidgetSettings()
    {
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        if( debug.enabled ) Log.d( "WidgetSettings", "onCreate" );

        setContentView(R.layout.activity_settings);
        SettingsActivity.configureToolbar(this);

        // Reusing the restored tagged fragment avoids adding a second copy after recreation.
        Fragment existingFragment = getFragmentManager().findFragmentByTag("moon_widget_settings");

        Fragment fragment =
                ( existingFragment == null ) ?
                new WidgetSettingsFragment() :
                existingFragment;

        getFragmentManager().beginTransaction().replace(R.id.content,fragment,"moon_widget_settings").commit();
    }

    public static class WidgetSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
    {
        private SharedPreferences prefs;
        private Resources resources;
        /**
         * Built in the constructor on the constructing thread's looper. Message 0 is the only
         * message used, and its presence means a refresh is pending.
         */
        private Handler handler;

        public WidgetSettingsFragment()
        {
            handler = new Handler(this::onDelayedRefresh);
        }

        /**
         * Runs when the delayed message fires; returning false lets the Handler do its default
         * handling too, which for a plain Handler does nothing more.
         */
        private boolean onDelayedRefresh( Message message )
        {
            MoonActivity.refreshWidgets(getActivity());
            return false;
        }

        @Override
        public void onCreate( Bundle savedInstanceState )
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_widget);

            prefs = getPreferenceManager().getSharedPreferences();

            resources = getResources();

            // Uses the stored tap value, or the resource default when none is stored, so the info
            // option starts in the matching state.
            updateInfoPreference( prefs.getString( "widget_tap", resources.getString(R.string.pref_widget_tap_default) ) );
        }

        @Override
        public void onActivityCreated( Bundle savedInstanceState )
        {
            super.onActivityCreated(savedInstanceState);

            PreferenceGroup preferenceScreen = getPreferenceScreen();
            // getPreference only returns direct children of the screen, so items nested in the
            // text-items category need the second loop.
            for( int i = preferenceScreen.getPreferenceCount()-1; i >= 0; --i )
            {
                preferenceScreen.getPreference(i).setOnPreferenceChangeListener(this);
            }

            PreferenceCategory textItems = (PreferenceCategory)findPreference("widget_text_items");
            {
                for( int i = textItems.getPreferenceCount()-1; i >= 0; --i )
                {
                    textItems.getPreference(i).setOnPreferenceChangeListener( this );
                }
            }

            // Only rise/set options present in the XML are collected; onResume then enables or
            // disables them by location availability.
            for( String pref : new String[]{"widget_text_moon_riset","widget_text_sun_riset"} )
            {
                Preference riseSetPref = findPreference(pref);
                if( riseSetPref != null )
                {
                    riseSetPreferences.add(riseSetPref);
                }
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // Checked on every resume, so a location obtained elsewhere enables these options on
            // return.
            if( DeviceLocation.getInstance(getActivity()).hasLocation() )
            {
                for( Preference riseSetPref : riseSetPreferences )
                {
                    riseSetPref.setEnabled(true);
                    riseSetPref.setSummary(null);
                }
            }
            else
            {
                for( Preference riseSetPref : riseSetPreferences )
                {
                    riseSetPref.setEnabled(false);
                    riseSetPref.setSummary(R.string.no_location);
                }
            }
        }

        @Override
        public void onDestroy()
        {
            // A pending refresh is run now rather than dropped, and the message is then removed so
            // it cannot fire after the fragment is gone.
            if( handler.hasMessages(0) )
            {
                MoonActivity.refreshWidgets(getActivity());
                handler.removeMessages(0);
            }
            super.onDestroy();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            // batch rapid changes into one delayed refresh
            handler.removeMessages(0);
            // Restarting the timer on each change means, for example, that edits at 0 s and 3 s
            // give a single refresh at 8 s.
            handler.sendEmptyMessageDelayed(0,5000L);

            // newValue is the value about to be saved, so the info option follows it before the
            // preference is written.
            if( preference.getKey().equals("widget_tap") )
            {
                updateInfoPreference(newValue);
            }

            // Returning true lets every change be stored.
            return true;
        }

        /**
         * Initialised at construction and filled in onActivityCreated with up to two entries; it
         * stays empty if neither key exists.
         */
        List<Preference> riseSetPreferences = new ArrayList<>(2);

        private void updateInfoPreference( Object tapValue )
        {
            // Disabled only for the "toggle_info" tap value; any other value, including a
            // non-string, enables it.
            findPreference("enable_info").setEnabled( !"toggle_info".equals(tapValue) );
        }
    }
}
