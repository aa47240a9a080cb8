/*
 * Directs a preference click to the static EventNotifFragment.handleSettingsClick with the
 * fragment captured at construction, returning its boolean so the framework knows whether the
 * click was consumed.
 */
package app.notif.listeners;

import androidx.preference.Preference;

import app.dravaza.notif.EventNotifFragment;

/** calls {@link EventNotifFragment#handleSettingsClick} **/
public final class PreferenceSecondClickListener implements Preference.OnPreferenceClickListener
{
  public final EventNotifFragment owner;

  public PreferenceSecondClickListener(final EventNotifFragment owner)
  {this.owner = owner;}

  @Override
  public final boolean onPreferenceClick(final Preference preference)
  {return EventNotifFragment.handleSettingsClick(owner, preference);}
}
