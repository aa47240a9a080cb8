/*
 * Forwards a place picked via CoordinateFormatter's LocationListener2 callback to the static
 * EventNotifFragment.notifyPlaceChanged, together with the fragment captured at construction, so
 * the static method knows which fragment it belongs to.
 */
package app.notif.listeners;

import dev.raltelio.geo.CoordinateFormatter;
import dev.raltelio.geo.NamedPlace;

import app.dravaza.notif.EventNotifFragment;

/** passes the selected place to {@link EventNotifFragment#notifyPlaceChanged} */
public final class PlaceSelectedListener implements CoordinateFormatter.LocationListener2
{
  public final EventNotifFragment owner;

  public PlaceSelectedListener(final EventNotifFragment owner) {this.owner = owner;}

  @Override
  public final void onPlaceSelected(final NamedPlace namedPlace)
  {EventNotifFragment.notifyPlaceChanged(owner, namedPlace);}
} // END class PlaceSelectedListener
