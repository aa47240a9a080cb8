/*
 * Captures a preference, its owning fragment and a value so that a later run() calls
 * EventNotifFragment.handlePreferenceChange with them; the final fields mean each run uses exactly
 * the values given at construction.
 */
package app.notif.listeners;

import androidx.preference.Preference;

import app.dravaza.notif.EventNotifFragment;

/** calls {@link EventNotifFragment#handlePreferenceChange} **/
public final class PreferenceUpdateTask implements Runnable
{
  public final          Preference       preference;
  public final          EventNotifFragment owner;
  public final          Object        value;

  public PreferenceUpdateTask(
          final Preference preferenceInstance,
          final EventNotifFragment ownerInstance,
          final Object finalValue)
  {
    preference = preferenceInstance;
    owner = ownerInstance;
    value      = finalValue;
  } // END constructor

  @Override
  public final void run()
  {EventNotifFragment.handlePreferenceChange(preference, owner, value);}
} // END PreferenceUpdateTask
