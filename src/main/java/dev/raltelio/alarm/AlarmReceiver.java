/*
 * Handles the broadcast an alarm's PendingIntent fires: it reloads the alarm by the id extra and
 * posts a notification built from its label and event details. It then works out the alarm's next
 * firing and hands it to AlarmScheduler. Clock alarms ("at") take their own next trigger time, and
 * event alarms search for the next event of their type. A found time is stored as expectedDate
 * before scheduleNext sets it, and a time of 0 cancels the alarm instead.
 */
package dev.raltelio.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alrovik.moon.pro.android.R;

import name.raltelio.common.Utility;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * An alarm has come: posts its notification on its own channel, notif_channel_recurring_<row id>,
 * and schedules its next time.
 */
public final class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Alarm alarm = AlarmScheduler.load(context, intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_ID, -1));
        // deleted or switched off since it was scheduled
        if (alarm == null || !alarm.enabled) return;

        Resources res = context.getResources();
        CharSequence details = AlarmUtils.formatEventDetails(res, alarm, Utility.AbbreviationType.ABBREV_NONE, false);
        // The channel id carries the row id, so each alarm posts on its own channel. The row id is
        // also the notification id, so the next firing of the same alarm replaces its earlier
        // notification.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "notif_channel_recurring_" + alarm.rowId)
                        .setSmallIcon(R.drawable.ic_notif_generic)
                        .setContentTitle(TextUtils.isEmpty(alarm.label) ? details : alarm.label)
                        .setContentText(TextUtils.isEmpty(alarm.label) ? null : details)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setAutoCancel(true);
        // below Android 8 the notification itself carries the sound and vibration
        if (alarm.vibrate) builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        // The stored value "default" picks the system notification sound; any other non-empty text
        // is parsed as a sound URI.
        if (!TextUtils.isEmpty(alarm.sound)) builder.setSound("default".equals(alarm.sound)
                ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(alarm.sound));
        NotificationManagerCompat.from(context).notify(alarm.rowId, builder.build());

        long next;
        if ("at".equals(alarm.type)) {
            next = alarm.nextTriggerMillis();
        } else {
            // A new search may find the event that has just come once more, seconds later (the
            // engine settles to within 5 minutes), so the next one is looked for from 5 minutes on.
            Alarm.AlarmCreator.AlarmTime time = Alarm.CREATOR.calculateForEvent(alarm.type, alarm.splitEventParams(),
                    alarm.alarmOffset, alarm.daysOfWeek, alarm.geozone, new DateTime().plusMinutes(5));
            // No event found gives 0, so nothing is saved and scheduleNext cancels the alarm.
            next = time == null ? 0 : time.getTime().getMillis();
        }
        if (next > 0) {
            // kept for the reschedule after a reboot
            alarm.expectedDate = new LocalDate(next, alarm.geozone != null ? alarm.geozone.getTimeZone() : null);
            alarm.save(context);
        }
        AlarmScheduler.scheduleNext(context, alarm.rowId, next);
    }
}
