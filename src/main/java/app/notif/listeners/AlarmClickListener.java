/*
 * Routes a click on a view to the static EventNotifAdapter.onRowClicked, handing over the context
 * and alarm fixed when the listener was built, plus the clicked view.
 */
package app.notif.listeners;

import android.content.Context;
import android.view.View;

import app.dravaza.notif.EventNotifAdapter;
import dev.raltelio.alarm.Alarm;

/** calls {@link EventNotifAdapter#onRowClicked} **/
public final class AlarmClickListener implements View.OnClickListener
{
  public final Context context;
  public final Alarm   alarm;

  public AlarmClickListener(final Context context, final Alarm alarm) {
    this.context = context;
    this.alarm   = alarm;
  }

  @Override
  public final void onClick(View v)
  {EventNotifAdapter.onRowClicked(context, alarm, v);}
} // END class AlarmClickListener
