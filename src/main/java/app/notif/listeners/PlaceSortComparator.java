/*
 * Compares two elements by casting each to CharSequence and returning
 * EventNotifFragment.compareReverseOrder's result; arguments that are not CharSequences throw
 * ClassCastException.
 */
package app.notif.listeners;

import java.util.Comparator;

import app.dravaza.notif.EventNotifFragment;

/** returns {@link EventNotifFragment#compareReverseOrder} **/
public final class PlaceSortComparator implements Comparator
{
  @Override
  public final int compare(final Object lhs, final Object rhs)
  {return EventNotifFragment.compareReverseOrder((CharSequence) lhs, (CharSequence) rhs);}
} // END PlaceSortComparator
