/*
 * Passes a preference click plus the stored NotifPrefScreen owner to the static
 * NotifPrefScreen.handlePreferenceClick, returning its result as the click-handled flag.
 */
package app.notif.listeners;

import androidx.preference.Preference;

import app.dravaza.notif.NotifPrefScreen;

public final class PreferenceThirdClickListener implements Preference.OnPreferenceClickListener
{
  public final NotifPrefScreen owner;

  public PreferenceThirdClickListener(final NotifPrefScreen owner)
  {this.owner = owner;}

  @Override
  public final boolean onPreferenceClick(final Preference preference)
  {return NotifPrefScreen.handlePreferenceClick(owner, preference);}
}
