/*
 * Binds each alarm row from the AlarmProvider cursor to a row view, showing its next time, details
 * and an enabled switch. bindView picks at most one status, checking in this order: geozone
 * permission missing, no computable time, notifications or the alarm's channel turned off. When a
 * status is found, the switch is unchecked and made unclickable. Row clicks and switch toggles
 * reach the static handlers through onRowClicked and onAlarmToggled. A toggle saves the alarm and
 * then either asks for location or cancels the alarm's schedule.
 */
package app.dravaza.notif;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.alrovik.moon.pro.android.R;

import databinding.EventRowBinding;

import dev.raltelio.TaggedLogger;
import dev.raltelio.alarm.Alarm;
import dev.raltelio.alarm.AlarmDatabase;
import dev.raltelio.alarm.AlarmProvider;
import dev.raltelio.alarm.AlarmScheduler;
import dev.raltelio.alarm.AlarmUtils;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Utility;

import app.notif.listeners.AlarmCheckedListener;
import app.notif.listeners.AlarmClickListener;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;

import theme.ThemeColors;

import app.widgets.TimeFormatter;

import util.NotifChannelHelper;

/**
 * Lists the stored alarms from AlarmProvider, one notif_row_event row each, with a status that
 * can disable the row's switch.
 */
public final class EventNotifAdapter extends ResourceCursorAdapter {
	/**
	 * Supplies the permission summary string that is shown when notifications are blocked.
	 */
	private final NotifMgmtActivity activity;
	public static final class Companion extends TaggedLogger {
		private Companion() {
		}

	}

	public static final EventNotifAdapter.Companion Companion = new EventNotifAdapter.Companion();

	private static final void openAlarmEditor(Context context, Alarm alarm, View v) {
		NotifMgmtActivity mgmtActivity;
		// The editor only opens when the row's context is a NotifMgmtActivity; otherwise the click
		// has no effect.
		if ((context instanceof NotifMgmtActivity)) {
			mgmtActivity = (NotifMgmtActivity) context;
		} else {
			mgmtActivity = null;
		}

		if (mgmtActivity != null) {
			mgmtActivity.openAlarmSettings(alarm.rowId);
		}

	}

	private static final void toggleAlarm(Context context, Alarm alarm, CompoundButton v, boolean isChecked) {
		alarm.enabled = isChecked;
		// The new enabled state is saved before the alarm is rescheduled or cancelled.
		alarm.save(context);
		if (isChecked) {
			EventNotification.RecurringHelper.requestLocationIfNeeded(context, alarm);
		} else {
			AlarmScheduler.cancel(context, alarm.rowId);
		}

	}

	public EventNotifAdapter(NotifMgmtActivity activity) {
		// The cursor is queried once, here, with autoRequery set to true.
		super(activity, R.layout.notif_row_event, activity.getContentResolver().query(AlarmProvider.CONTENT_URI, AlarmDatabase.Columns.PROJECTION, null, null, null), true);
		this.activity = activity;
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		// The EventNotification with id -1 is only used to load an Alarm from the cursor's current
		// row.
		Alarm alarm = (new EventNotification(context, -1)).loadFromCursor(context, cursor);
		if (TaggedLogger.DEBUG) {
			Log.v(Companion.getTag(), "bindView " + alarm);
		}

		view.setOnClickListener(new AlarmClickListener(context, alarm));
		EventRowBinding binding = EventRowBinding.bind(view);
		String status = null;
		// Each later branch applies only if the earlier ones did not match. A geozone alarm
		// without permission therefore shows permission_needed even when a time could be computed,
		// and its time is dropped.
		Alarm.AlarmCreator.AlarmTime alarmTime = alarm.calculateDefault();
		DeviceLocation loc = DeviceLocation.getInstance(context);
		if (alarm.usesGeozoneEvent() && !loc.hasPermission(false)) {
			status = context.getString(R.string.permission_needed);
			alarmTime = null;
		} else if (alarmTime == null) {
			status = context.getString(R.string.no_location);
		} else if (!NotifChannelHelper.INSTANCE.isChannelEnabled(context, "notif_channel_recurring_" + alarm.rowId) || !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
			status = context.getString(this.activity.getPermissionSummary());
		}

		// A null status is only possible when alarmTime is non-null, because a null time sets
		// no_location above.
		if (status == null) {
			if (alarmTime == null) {
				binding.nextLabel.setVisibility(View.GONE);
			} else {
				binding.clock.setText(DateUtils.formatDateTime(context, alarmTime.getTime().getMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				binding.clock.setVisibility(View.VISIBLE);
			}

			binding.nextLabel.setVisibility(View.VISIBLE);
			binding.nextLabel.setText(context
							  .getString(R.string.colon, new Object[] {Utility.capitalize(context.getString(R.string.next)), ""}));
		} else {
			// INVISIBLE keeps the clock's space in the layout, whereas GONE removes it.
			binding.clock.setVisibility(View.INVISIBLE);
			binding.nextLabel.setVisibility(View.GONE);
		}

		binding.description.setVisibility(View.VISIBLE);
		binding.description
				.setTextColor(ThemeColors.INSTANCE
											.resolve(context, android.R.attr.textColorSecondary));
		binding.description.setText(AlarmUtils.formatEventDetails(context.getResources(), alarm,
										  context.getResources().getBoolean(R.bool.is_wide) ? Utility.AbbreviationType.ABBREV_MINUTES : Utility.AbbreviationType.ABBREV_ALL,
										  false));
		if (status != null) {
			// The listener is detached first, as below: a recycled row's listener is for the
			// alarm it showed before.
			binding.enabledSwitch.setOnCheckedChangeListener(null);
			binding.enabledSwitch.setChecked(false);
			binding.enabledSwitch.setClickable(false);
			binding.description
					.setTextColor(ThemeColors.INSTANCE
											.resolve(context, android.R.attr.textColorSecondary));
			binding.clock.setVisibility(View.INVISIBLE);
			binding.status.setText(status);
			binding.status.setVisibility(View.VISIBLE);
		} else {
			// Disabled alarms use the secondary text colour for both the description and the
			// clock.
			int textColor = alarm.enabled
								  ? ThemeColors.INSTANCE
									  .resolve(context, android.R.attr.textColorPrimary) : ThemeColors.INSTANCE
																  .resolve(context, android.R.attr.textColorSecondary);
			binding.description.setTextColor(textColor);
			binding.clock.setTextColor(textColor);
			binding.enabledSwitch.setClickable(true);
			binding.enabledSwitch.setOnCheckedChangeListener(null);
			// The checked state is set while no listener is attached, so binding does not count as
			// a user toggle and save the alarm.
			binding.enabledSwitch.setChecked(alarm.enabled);
			binding.enabledSwitch.setOnCheckedChangeListener(new AlarmCheckedListener(context, alarm));
			binding.status.setVisibility(View.GONE);
			TextView nextTimeView = binding.nextTime;
			BaseDateTime nextTime;
			// Without a time, the value falls back to 0 ms, which is the epoch.
			long time = alarmTime != null && (nextTime = alarmTime.getTime()) != null
							  ? nextTime.getMillis() : 0L;
			nextTimeView.setText(new TimeFormatter(context).formatTimeWithFlags(new DateTime(time), 0));
		}

	}

	public static void onRowClicked(Context context, Alarm alarm, View view) {
		openAlarmEditor(context, alarm, view);
	}

	public static void onAlarmToggled(Context context, Alarm alarm, CompoundButton button, boolean checked)
	{
		toggleAlarm(context, alarm, button, checked);
	}

}
