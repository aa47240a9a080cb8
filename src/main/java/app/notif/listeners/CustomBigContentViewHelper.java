/*
 * Attaches a RemoteViews layout as the builder's expanded content view and returns the builder,
 * keeping the call chainable.
 */
package app.notif.listeners;

import android.app.Notification;
import android.widget.RemoteViews;

public abstract class CustomBigContentViewHelper
{
  public static Notification.Builder setCustomBigContentView(
          final Notification.Builder builder,
          final RemoteViews rv) {return builder.setCustomBigContentView(rv);}
} // END CustomBigContentViewHelper
