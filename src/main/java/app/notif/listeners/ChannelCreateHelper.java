/*
 * Registers a notification channel with the given NotificationManager through one static call.
 */
package app.notif.listeners;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class ChannelCreateHelper
{
  public static void createChannel(final NotificationManager nm, final NotificationChannel ch)
  {nm.createNotificationChannel(ch);}
}
