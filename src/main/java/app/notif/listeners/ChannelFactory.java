/*
 * Creates a NotificationChannel from an id, display name and importance level, passing all three
 * straight to the platform constructor.
 */
package app.notif.listeners;

import android.app.NotificationChannel;

public abstract class ChannelFactory
{
  public static NotificationChannel newChannel(final String id,
                                               final CharSequence name,
                                               final int importance)
  {return new NotificationChannel(id, name, importance);} // END newChannel
} // END class ChannelFactory
