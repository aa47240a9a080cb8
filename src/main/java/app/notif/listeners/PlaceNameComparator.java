/*
 * Orders two items by casting both to CharSequence and deferring to
 * EventNotifFragment.compareEventTypes; elements of any other type raise ClassCastException.
 */
package app.notif.listeners;

import java.util.Comparator;

import app.dravaza.notif.EventNotifFragment;

/**
 * returns {@link EventNotifFragment#compareEventTypes}.
 **/
public final class PlaceNameComparator implements Comparator
{
  @Override
  public final int compare(final Object o1, final Object o2)
  {return EventNotifFragment.compareEventTypes((CharSequence) o1, (CharSequence) o2);}
}
