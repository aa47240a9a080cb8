package app.dravaza.notif;

import android.os.Bundle;

import app.prefs.BasePreferenceFragment;

import com.alrovik.moon.pro.android.R;

/**
 * Preference screen of the phase notification options, built from R.xml.notif_phase_options.
 */
public final class NotifPrefScreen extends BasePreferenceFragment {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.notif_phase_options, rootKey);
	}
}
