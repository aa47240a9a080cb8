/*
 * Sets a notification channel's lock-screen visibility to the given platform visibility constant
 * via one static call.
 */
package app.notif.listeners;

import android.app.NotificationChannel;

public abstract class ChannelLockscreenHelper
{
  public static void setChannelLockscreenVisibility(final NotificationChannel ch,
                                                    final int v)
  {ch.setLockscreenVisibility(v);}
} // END class ChannelLockscreenHelper
