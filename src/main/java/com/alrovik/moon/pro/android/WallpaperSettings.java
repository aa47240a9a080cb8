/*
 * Hosts the live wallpaper preference screen. The activity reuses or creates a tagged
 * PreferenceFragment. That fragment loads the wallpaper preferences, drops incompatible options
 * when opened from the main settings, and refreshes style status and launcher support each time it
 * starts. Launcher support is judged by resolving the current home activity and matching its
 * package against a resource list; a match disables the slide and rotate offset options.
 * resolveHomePanel turns the "home_panel" preference into a concrete panel position, resolving
 * "auto" from the current launcher.
 */
package com.alrovik.moon.pro.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;

import name.raltelio.common.DebugFlags;
import name.raltelio.common.FileOperations;

import app.widgets.MessageDialogBuilder;

public class WallpaperSettings extends AppCompatActivity
{
    private static final DebugFlags.DebugConfig debug = MoonApp.DEBUG;

    public WallpaperSettings()
    {
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        if (debug.enabled) Log.d("WallpaperSettings","onCreate");

        setContentView(R.layout.activity_settings);
        SettingsActivity.configureToolbar(this);

        // After recreation the fragment manager has already restored the tagged fragment, so
        // reusing it avoids stacking a second copy. Replacing with the same tag keeps this lookup
        // working next time.
        Fragment existingFragment = getFragmentManager().findFragmentByTag("moon_lwp_settings");

        Fragment fragment =
                ( existingFragment == null ) ?
                new WallpaperSettingsFragment() :
                existingFragment;

        getFragmentManager().beginTransaction().replace(R.id.content,fragment,"moon_lwp_settings").commit();
    }

    /**
     * Fields are set in onCreate and read by onStart and the listeners, so they rely on onCreate
     * having run first.
     */
    public static class WallpaperSettingsFragment extends PreferenceFragment
    {
        private SharedPreferences prefs;
        private Resources resources;
        /**
         * Created lazily in onStart only when the style preference is on screen; it stays null
         * when that preference was removed.
         */
        private com.alrovik.moon.pro.android.SettingsStatus styleHelper;

        /**
         * Both are looked up once in onCreate. onStart dereferences them without null checks
         * whenever the offset category exists.
         */
        private CheckBoxPreference slidePref;
        private CheckBoxPreference rotatePref;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_wallpaper);

            prefs = getPreferenceManager().getSharedPreferences();

            resources = getResources();

            slidePref = (CheckBoxPreference)findPreference( "wp_slide" );
            rotatePref = (CheckBoxPreference)findPreference( "wp_rotate" );

            if( rotatePref != null )
                    rotatePref.setOnPreferenceChangeListener(rotateChangeListener);

            Intent intent = getActivity().getIntent();
            // The extra defaults to false, so a missing intent or extra shows the full screen with
            // the app name as title.
            boolean fromMainSettings =
                    intent != null &&
                    intent.getBooleanExtra("com.alrovik.moon.pro.android.FROM_MAIN_SETTINGS", false);

            if( fromMainSettings )
            {
                // remove incompatible options if coming from general settings
                PreferenceScreen screen = getPreferenceScreen();
                // These removals are why onStart checks for the style preference before creating
                // styleHelper.
                screen.removePreference( findPreference("style") );
                screen.removePreference( findPreference("show_eclipses") );

                getActivity().setTitle(R.string.pref_wallpaper_settings_title);
            }
            else
            {
                getActivity().setTitle(R.string.app_name);
            }
        }

        @Override
        public void onStart()
        {
            if( debug.enabled ) Log.d( "WallpaperSettings", "onStart" );

            super.onStart();

            // Major style options
            if( findPreference("style") != null )
            {
                // Created once and kept across restarts of the fragment; update() runs on every
                // onStart so the status reflects changes made elsewhere.
                if( styleHelper == null )
                    styleHelper = new com.alrovik.moon.pro.android.SettingsStatus(this);
                // Runs on every start so the status reflects changes made elsewhere. After this,
                // when home_panel has no stored value, its default is taken from resolveHomePanel,
                // which with nothing stored reads "auto" and picks a position from the current
                // launcher.
                styleHelper.update();
            }

            // override default home panel setting if we can tell which launcher is in use
            if( !prefs.contains("home_panel") )
            {
                ((ListPreference)findPreference("home_panel")).setDefaultValue(resolveHomePanel(getActivity()));
            }

            // check if current launcher supports transitioning the LWP
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // A null result becomes an empty package name so the equals calls in the blacklist
            // loop cannot throw.
            ComponentName homeActivity = homeIntent.resolveActivity(getActivity().getPackageManager());
            String currentHomePackage = ( homeActivity == null ) ? "" : homeActivity.getPackageName();
            String[] BLACKLIST_PACKAGES = resources.getStringArray(R.array.lwp_transition_blacklist);

            Preference offsetCategory = findPreference("wp_offset_settings");
            if( offsetCategory != null )
            {
                boolean blacklisted = false;

                // Linear search that stops at the first match; an empty array leaves blacklisted
                // false.
                for( String pkg : BLACKLIST_PACKAGES )
                {
                    if( currentHomePackage.equals(pkg) )
                    {
                        blacklisted = true;
                        break;
                    }
                }

                if( blacklisted )
                {
                    // On a listed launcher both offset options are forced off and labelled
                    // unsupported. The whole category is disabled so they cannot be turned back
                    // on.
                    offsetCategory.setEnabled(false);
                    slidePref.setChecked(false);
                    slidePref.setSummary(R.string.not_supported_by_launcher);
                    rotatePref.setChecked(false);
                    rotatePref.setSummary(R.string.not_supported_by_launcher);
                }
                else
                {
                    // Re-enables the category and clears the summaries but leaves the checked
                    // states alone, so an earlier forced uncheck is not undone.
                    offsetCategory.setEnabled(true);
                    slidePref.setSummary(null);
                    rotatePref.setSummary(null);
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
        {
            if( debug.enabled ) Log.d( "WallpaperSettings", "onPreferenceTreeClick: "+preference );

            final Activity activity = getActivity();

            // Cached moon face and provider images are deleted first, so the widget and display
            // refreshes and the comm service that follow cannot reuse them. Returning true marks
            // the click as handled.
            if( "show_eclipses".equals(preference.getKey()) )
            {
                // clear cached moon face and provider images
                FileOperations clearer = new FileOperations(activity,null);
                clearer.clearCache("moon_face_", "");
                clearer.clearCache("provider_image_", "");

                MoonActivity.refreshWidgets( activity );
                MoonActivity.refreshDisplays( activity );
                MoonApp.startCommService( activity );

                return true; // handled

            }
            // Any other key falls through to the default handling.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        private CheckBoxPreference.OnPreferenceChangeListener rotateChangeListener =
                new CheckBoxPreference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The listener runs before the new value is stored, so an unchecked box
                        // here means the user is turning rotation on; turning it off shows
                        // nothing. Returning true accepts the change at once, and the dialog
                        // buttons then set the final state.
                        if( !rotatePref.isChecked() )
                            showRotateWarning();
                        return true;
                    }
                };

        private void showRotateWarning()
        {
            if(debug.enabled) Log.d("WallpaperSettings","rotateDialog");

            // The dialog appears only if a live wallpaper chooser activity resolves on this
            // device; otherwise rotation is turned on with no warning.
            Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
            if( intent.resolveActivity(getActivity().getPackageManager()) != null )
            {
                AlertDialog.Builder dialog = new MessageDialogBuilder(getActivity());
                dialog
                        .setTitle(R.string.rotate_title)
                        .setMessage(R.string.rotate_warning)
                        .setPositiveButton( android.R.string.ok, this::onRotateConfirmed )
                        .setNegativeButton( android.R.string.cancel, this::onRotateDeclined )
                        ;
                dialog.show();
                // The flag is written as soon as the dialog is shown, whichever button is pressed
                // later.
                prefs.edit().putBoolean("rotate_warning_shown",true).apply();
            }

        }

        private void onRotateConfirmed( DialogInterface d, int which )
        {
            // OK leaves rotation on, matching the value the listener already accepted.
            rotatePref.setChecked(true);
            d.dismiss();
        }

        private void onRotateDeclined( DialogInterface d, int which )
        {
            // Cancel reverts the checkbox that the listener already accepted.
            rotatePref.setChecked(false);
            d.dismiss();
        }
    }

    /**
     * Returns the stored home_panel value unchanged unless it is "auto", which is also the result
     * when nothing is stored. For "auto", two specific launcher packages map to "left" and any
     * other launcher maps to "middle". For example, when no home activity resolves, the null
     * package fails both equals checks and yields "middle".
     */
    public static String resolveHomePanel( Context context )
    {
        SharedPreferences defaultPrefs = MoonApp.getPrefs(context);
        String prefPanelStyle = defaultPrefs.getString("home_panel","auto");
        if( prefPanelStyle.equals("auto") )
        {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ComponentName homeActivity = homeIntent.resolveActivity(context.getPackageManager());
            String currentHomePackage = ( homeActivity == null ) ? null : homeActivity.getPackageName();
            if( "com.google.android.googlequicksearchbox".equals(currentHomePackage) ||
                    "com.google.android.apps.nexuslauncher".equals(currentHomePackage) )
            {
                prefPanelStyle = "left";
            }
            else
            {
                prefPanelStyle = "middle";
            }
        }
        return prefPanelStyle;
    }
}
