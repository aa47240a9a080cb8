/*
 * Receives a place chosen through CoordinateFormatter's LocationListener2 callback and passes it,
 * with the NotifPrefScreen owner saved at construction, to the static
 * NotifPrefScreen.onPlaceChanged.
 */
package app.notif.listeners;

import dev.raltelio.geo.CoordinateFormatter;
import dev.raltelio.geo.NamedPlace;

import app.dravaza.notif.NotifPrefScreen;

/** calls {@link NotifPrefScreen#onPlaceChanged} with the selected place **/
public final class PlaceChangeListener implements CoordinateFormatter.LocationListener2
{
  public final NotifPrefScreen owner;

  public PlaceChangeListener(final NotifPrefScreen owner) {this.owner = owner;}

  @Override
  public final void onPlaceSelected(final NamedPlace namedPlace)
  {NotifPrefScreen.onPlaceChanged(owner, namedPlace);}
} // END class PlaceChangeListener
