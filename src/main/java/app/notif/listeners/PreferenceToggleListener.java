/*
 * Hands a preference click and the NotifPrefScreen owner kept from construction to the static
 * NotifPrefScreen.handleToggleClick, returning its boolean as the framework's handled flag.
 */
package app.notif.listeners;

import androidx.preference.Preference;

import app.dravaza.notif.NotifPrefScreen;

/**
 * calls {@link NotifPrefScreen#handleToggleClick}
 */
public final class PreferenceToggleListener implements Preference.OnPreferenceClickListener
{
  public final NotifPrefScreen owner;

  public PreferenceToggleListener(final NotifPrefScreen owner) {this.owner = owner;}

  @Override
  public final boolean onPreferenceClick(final Preference preference)
  {return NotifPrefScreen.handleToggleClick(owner, preference);}
}
