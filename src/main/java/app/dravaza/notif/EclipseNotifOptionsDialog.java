/*
 * Shows a modal options dialog whose body is a NotifPrefsFragment placed in the R.id.content
 * container, with a single Close button. The static Companion.show builds the dialog, adds it to
 * the activity's fragment manager and puts the preference fragment inside it. Closing goes through
 * dismiss, and onDismiss then calls EclipseNotifier.EclipseController.refresh so that edited
 * settings take effect.
 */
package app.dravaza.notif;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alrovik.moon.pro.android.R;

import databinding.DialogBinding;

import dev.raltelio.App;
import dev.raltelio.ui.BaseDialogFragment;

import app.notif.listeners.NotifCategoryClickListener;

public final class EclipseNotifOptionsDialog extends BaseDialogFragment {
	private static final App.AppSettings log = App.settings;
	/**
	 * Static, so every instance shares it; show resets it to false and setResumed sets it from
	 * outside.
	 */
	private static boolean resumed;
	public static final class Companion {
		private Companion() {
		}

		public final void show(AppCompatActivity activity) {
			final var dialog = new EclipseNotifOptionsDialog();
			BaseDialogFragment.Companion.prepare(activity, "onPause");
			dialog.show(activity.getSupportFragmentManager(), "EclipseNotifDialog");
			dialog
					.getChildFragmentManager().beginTransaction()
					.replace(R.id.content, new NotifPrefsFragment())
					.commit();
			// This runs right after the show and child transactions are committed.
			resumed = false;
		}
	}
	public static final EclipseNotifOptionsDialog.Companion Companion = new EclipseNotifOptionsDialog.Companion();

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container,
											   savedInstanceState);
		if (log.debug) Log.d("EclipseNotifDialog", "onCreateView");
		// Back presses and outside touches cannot close the dialog, so the Close button is the
		// only way out.
		setCancelable(false);
		setTitle(R.string.eclipse_notif_options_title);
		DialogBinding binding = getBinding();
		if (binding != null) {
			// The negative button is hidden, leaving one button in the bar.
			binding.buttonBar.negativeButton.setVisibility(View.GONE);
			binding.buttonBar.positiveButton.setOnClickListener(new NotifCategoryClickListener(this));
			binding.buttonBar.positiveLabel.setText(R.string.close);
		}

		return view;
	}

	private static final void handleCloseClick(EclipseNotifOptionsDialog dialog, View view) {
		dialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// getContext returns null once the fragment is detached, and the refresh is skipped in
		// that case.
		final Context context = getContext();
		if (context != null) {
			EclipseNotifier.EclipseController.refresh(context);
		}
	}

	public static final void setResumed(boolean value) {
		resumed = value;
	}

	/**
	 * Public static entry to the private handler; its dismiss leads on to onDismiss and the
	 * refresh.
	 */
	public static void onCloseClick(EclipseNotifOptionsDialog eclipseNotifOptionsDialog, View view) {
		handleCloseClick(eclipseNotifOptionsDialog, view);
	}

}
