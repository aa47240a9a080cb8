/*
 * Assigns a channel id to a Notification.Builder and returns that builder so calls can chain.
 */
package app.notif.listeners;

import android.app.Notification;

public abstract class ChannelIdHelper
{
  public static Notification.Builder setChannelId(
          final Notification.Builder builder,
          final String channelId)
  {return builder.setChannelId(channelId);}
} // END class ChannelIdHelper
