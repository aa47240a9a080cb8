/*
 * Attaches a RemoteViews layout as the builder's collapsed content view and returns the builder so
 * further calls can chain.
 */
package app.notif.listeners;

import android.app.Notification;
import android.widget.RemoteViews;

public abstract class CustomContentViewHelper
{
  public static Notification.Builder setCustomContentView(
          final Notification.Builder builder,
          final RemoteViews rv) {return builder.setCustomContentView(rv);}
} // END class CustomContentViewHelper
