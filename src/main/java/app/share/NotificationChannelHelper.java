/*
 * Static wrapper that deletes the channel with the given id through the supplied
 * NotificationManager.
 */
package app.share;

import android.app.NotificationManager;

public abstract class NotificationChannelHelper {
    public static void deleteChannel(NotificationManager manager, String channelId) {
        manager.deleteNotificationChannel(channelId);
    }
}
