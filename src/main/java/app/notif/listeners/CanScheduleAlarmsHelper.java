/*
 * Wraps the AlarmManager query that reports whether exact alarms may be scheduled.
 */
package app.notif.listeners;

import android.app.AlarmManager;

public abstract class CanScheduleAlarmsHelper
{
  public static boolean canScheduleExactAlarms(final AlarmManager am)
  {return am.canScheduleExactAlarms();} // END canScheduleExactAlarms
} // END class CanScheduleAlarmsHelper
