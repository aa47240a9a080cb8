/*
 * Routes a preference change to the static NotifPrefsFragment.onEclipseToggle with the owning
 * fragment; its boolean result goes back to the framework, which keeps the new value only when
 * true.
 */
package app.notif.listeners;

import androidx.preference.Preference;

import app.dravaza.notif.NotifPrefsFragment;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener
{
  public final NotifPrefsFragment owner;

  public PreferenceChangeListener(final NotifPrefsFragment owner) {this.owner = owner;}

  @Override
  public final boolean onPreferenceChange(final Preference preference,
                                          final Object newValue)
  {
    return NotifPrefsFragment.onEclipseToggle(owner, preference, newValue);
  }
} // END class PreferenceChangeListener
