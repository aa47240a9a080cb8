/*
 * Sets the user-visible description text on a notification channel through a single static call.
 */
package app.notif.listeners;

import android.app.NotificationChannel;

public abstract class ChannelDescriptionHelper
{
  public static void setChannelDescription(final NotificationChannel ch,
                                           final String desc)
  {ch.setDescription(desc);}
} // END class ChannelDescriptionHelper
