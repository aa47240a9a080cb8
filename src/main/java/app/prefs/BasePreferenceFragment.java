package app.prefs;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the app's androidx preference screens.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
}
