/*
 * Shows a modal dialog for creating or editing one stored alarm, identified by the "_id" argument,
 * with an EventNotifFragment editor placed in R.id.content. The dialog keeps a reference to that
 * editor through onAttachFragment. It then asks the editor for the alarm id, and for a new alarm,
 * whether saving worked. The buttons depend on the id: -1 gives Cancel and OK, while any other id
 * gives Delete and Close. Delete asks for confirmation before confirmEvent removes the alarm.
 */
package app.dravaza.notif;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alrovik.moon.pro.android.R;

import databinding.DialogBinding;

import dev.raltelio.TaggedLogger;
import dev.raltelio.alarm.AlarmProvider;
import dev.raltelio.ui.BaseDialogFragment;

import app.notif.listeners.DialogOkListener;

import app.widgets.MessageDialogBuilder;

public final class EventConfigDialog extends BaseDialogFragment implements View.OnClickListener {
	/**
	 * Set only by onAttachFragment, and stays null until the editor child attaches.
	 */
	private EventNotifFragment editorFragment;
	public static final class Companion extends TaggedLogger {
		private Companion() {
		}

		public final void show(FragmentActivity activity, int id) {
			final EventConfigDialog notifDialog = new EventConfigDialog();
			BaseDialogFragment.Companion.prepare(activity, "onPause");
			Bundle args = new Bundle(1);
			args.putInt("_id", id);
			notifDialog.setArguments(args);
			notifDialog.show(activity
						.getSupportFragmentManager(), Companion.getTag());
			final var frag = new EventNotifFragment();
			// The editor gets its own copy of the arguments, so it sees the same "_id" without
			// sharing the Bundle.
			frag.setArguments(new Bundle(notifDialog.getArguments()));
			notifDialog.getChildFragmentManager().beginTransaction().replace(R.id.content, frag).commit();
		}
	}
	public static final EventConfigDialog.Companion Companion = new EventConfigDialog.Companion();

	@Override
	public void onAttachFragment(Fragment childFragment) {
		super.onAttachFragment(childFragment);
		if(childFragment instanceof EventNotifFragment) {
			editorFragment = (EventNotifFragment) childFragment;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (TaggedLogger.DEBUG) {
			Log.d(Companion.getTag(), "onCreateView");
		}

		setCancelable(false);
		setTitle(R.string.event_config_title);
		DialogBinding binding = getBinding();
		if (binding != null) {
			BaseBundle args = getArguments();
			// A missing arguments Bundle also leads to the edit layout. For example,
			// show(activity, -1) gives Cancel/OK and show(activity, 42) gives Delete/Close.
			if (args != null && args.getInt("_id", -1) == -1) {
				binding.buttonBar.neutralButton.setVisibility(View.GONE);
				binding.buttonBar.negativeButton.setOnClickListener(this);
				binding.buttonBar.negativeLabel.setText(R.string.cancel);
				binding.buttonBar.positiveLabel.setText(R.string.ok);
			} else {
				binding.buttonBar.neutralButton.setOnClickListener(this);
				binding.buttonBar.neutralLabel.setText(R.string.delete);
				binding.buttonBar.negativeButton.setVisibility(View.GONE);
				binding.buttonBar.positiveLabel.setText(R.string.close);
			}

			binding.buttonBar.positiveButton.setOnClickListener(this);
		}

		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Clears the editor's shared "current" slot so it does not outlive the dialog.
		EventNotifFragment.Companion.setCurrent(null);
	}

	@Override
	public void onClick(View v) {
		// v.getId() is boxed so that a null view gives a null id; a null id matches no button and
		// the click does nothing.
		Integer id = v != null ? v.getId() : null;
		int buttonId = R.id.neutral_button;

		if (id == null || id != buttonId) {
			buttonId = R.id.negative_button;
			if (id == null || id != buttonId) {
				buttonId = R.id.positive_button;
				// With no editor attached, or an existing alarm (id other than -1), the dialog
				// closes without calling save.
				if (id != null && id == buttonId) {
					// a new event is only closed once it has been saved
					if (editorFragment != null && editorFragment.getAlarmId() == -1
							&& editorFragment != null && !editorFragment.save()) {
						return;
					}
					this.dismiss();
				}
			} else {
				EventNotifFragment f = this.editorFragment;
				int alarmId;
				// Cancel on an existing alarm clears its channel; for a new alarm (id -1) it only
				// dismisses.
				if (f != null && (alarmId = f.getAlarmId()) != -1) {
					EventNotification.RecurringHelper.clearChannel(requireContext(), alarmId);
				}
				this.dismiss();
			}
		} else {
			// Nothing is deleted yet: only the confirm button of this message dialog leads on to
			// the deletion.
			new MessageDialogBuilder(requireActivity())
					.setMessage(this.getString(R.string.delete_alarm_confirm))
					.setPositiveButton(R.string.delete, new DialogOkListener(this))
					.setNegativeButton(R.string.cancel, null)
					.show();
		}
	}

	/**
	 * Clears the channel for the editor's alarm id, deletes the stored alarm and then dismisses.
	 * With no editor attached, it only dismisses.
	 */
	private static final void confirmEvent(EventConfigDialog dialog, DialogInterface d, int which) {
		EventNotifFragment fragment = dialog.editorFragment;
		if (fragment != null) {
			int id = fragment.getAlarmId();
			Context context = dialog.requireContext();
			EventNotification.RecurringHelper.clearChannel(context, id);
			// The row is deleted through the content resolver, using a URI made by appending the
			// alarm id to AlarmProvider.CONTENT_URI.
			context.getContentResolver().delete(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, id), null, null);
		}

		dialog.dismiss();
	}

	public static void onConfirmClick(EventConfigDialog eventConfigDialog, DialogInterface dialogInterface, int which) {
		confirmEvent(eventConfigDialog, dialogInterface, which);
	}

}
