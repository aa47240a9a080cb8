/*
 * Sends a preference click to the static EventNotifFragment.handleEventClick with the stored
 * fragment and returns its boolean, which tells the framework whether the click was handled.
 */
package app.notif.listeners;

import androidx.preference.Preference;

import app.dravaza.notif.EventNotifFragment;

/**
 * delegates event click to {@link EventNotifFragment#handleEventClick}.
 **/
public final class PreferenceClickListener implements Preference.OnPreferenceClickListener
{
  public final EventNotifFragment owner;

  public PreferenceClickListener(final EventNotifFragment owner) {this.owner = owner;}

  @Override
  public final boolean onPreferenceClick(final Preference preference)
  {return EventNotifFragment.handleEventClick(owner, preference);}
}
