/*
 * Shows the eclipse notification preferences from notif_eclipse_options. Clicking "notify_eclipse"
 * passes its checked state to EclipseNotifier.EclipseController. Clicking "system_settings" opens
 * the system settings for the "notif_channel_eclipse" channel. A change to
 * "notif_visible_eclipses" has a listener that can reach the refresh in applyEclipseToggle.
 */
package app.dravaza.notif;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.alrovik.moon.pro.android.R;

import dev.raltelio.TaggedLogger;

import kotlin.jvm.internal.Intrinsics;

import app.notif.listeners.PreferenceChangeListener;

import app.prefs.BasePreferenceFragment;

import util.NotifChannelHelper;

public final class NotifPrefsFragment extends BasePreferenceFragment {
	public static final class Companion extends TaggedLogger {
		private Companion() {
		}

	}

	public static final NotifPrefsFragment.Companion Companion = new NotifPrefsFragment.Companion();

	/**
	 * As a change handler, it returns true so the preference keeps its new value; newVal is not
	 * read.
	 */
	private static final boolean applyEclipseToggle(NotifPrefsFragment fragment, Preference preference, Object newVal) {
		EclipseNotifier.EclipseController.refresh(fragment.requireContext());
		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		if (Intrinsics.areEqual(preference.getKey(), "notify_eclipse")) {
			// A preference that is not a TwoStatePreference passes null in place of a checked
			// state.
			EclipseNotifier.EclipseController
					.setEnabled(this.requireContext(), preference instanceof TwoStatePreference
									  ? Boolean.valueOf(((TwoStatePreference) preference).isChecked()) : null);
		} else {
			// In this branch the key is never "notify_eclipse", so every key except
			// "system_settings" goes straight to the superclass.
			if (!Intrinsics.areEqual(preference.getKey(), "system_settings")) {
				if (!Intrinsics.areEqual(preference.getKey(), "notify_eclipse")
						|| NotifChannelHelper.INSTANCE.isChannelEnabled(this
														  .requireContext(), "notif_channel_eclipse")) {
					return super.onPreferenceTreeClick(preference);
				}
			}

			NotifMgmtActivity.Companion.openNotificationSettings(requireActivity(), "notif_channel_eclipse");
		}

		return super.onPreferenceTreeClick(preference);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		if (TaggedLogger.DEBUG) {
			Log.d(Companion.getTag(), "onCreatePreferences, savedInstanceState = " + savedInstanceState);
		}

		setPreferencesFromResource(R.xml.notif_eclipse_options, rootKey);
		// The cast throws if that key maps to a preference that is not two-state. A missing key
		// gives null and no listener is added.
		Preference visible = (TwoStatePreference) findPreference("notif_visible_eclipses");
		if (visible != null) {
			visible.setOnPreferenceChangeListener(new PreferenceChangeListener(this));
		}

		// Notification channels only exist from API 26 (O) onward, so there is no channel settings
		// screen to link to on older systems.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			getPreferenceScreen().removePreferenceRecursively("system_settings");
		}
	}

	public static boolean onEclipseToggle(NotifPrefsFragment fragment, Preference preference, Object o) {
		return applyEclipseToggle(fragment, preference, o);
	}

}
