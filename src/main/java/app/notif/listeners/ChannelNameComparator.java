package app.notif.listeners;

import java.util.Comparator;

import app.dravaza.notif.NotifSortUtil;

/** Compares two CharSequences through {@link NotifSortUtil#compareNames} */
public final class ChannelNameComparator implements Comparator
{
  /**
   * Raw Comparator: both arguments are cast to CharSequence, so any other element type throws
   * ClassCastException.
   */
  @Override
  public final int compare(final Object arg1, final Object arg2)
  {
    return NotifSortUtil.compareNames((CharSequence) arg1, (CharSequence) arg2);
  } // END method compare
} // END class ChannelNameComparator
