/*
 * Bridges a compound button's check toggle to the static EventNotifAdapter.onAlarmToggled handler,
 * supplying the context and alarm captured at construction so one shared handler can tell which
 * alarm changed.
 */
package app.notif.listeners;

import android.content.Context;
import android.widget.CompoundButton;

import app.dravaza.notif.EventNotifAdapter;
import dev.raltelio.alarm.Alarm;

/** calls {@link EventNotifAdapter#onAlarmToggled} **/
public final class AlarmCheckedListener implements CompoundButton.OnCheckedChangeListener
{
  public final Context context;
  public final Alarm   alarm;

  public AlarmCheckedListener(final Context context, final Alarm alarm) {
    this.context = context;
    this.alarm   = alarm;
  }

  @Override
  public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
  {EventNotifAdapter.onAlarmToggled(context, alarm, buttonView, isChecked);}
} // END class AlarmCheckedListener
