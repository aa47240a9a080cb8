/*
 * Posts a low-importance notification for the coming moon phase and keeps it current through a
 * chain of one-shot RTC alarms that call back into onReceive. Each pass checks the channel and the
 * "notify" preference, then looks up phases over a window that starts one day back. It drops a
 * phase the user dismissed, and then either sleeps until a day before the next phase or builds and
 * posts the notification. Shared preferences tie the pieces together: notification_set holds the
 * phase time last posted, and notification_dismissed holds the one to skip. markDismissed and
 * DismissReceiver write notification_dismissed, and stopNotifying removes it.
 */
package com.alrovik.moon.pro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;


import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import name.raltelio.common.AppConfig;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Utility;
import name.raltelio.common.spacetime.AstroCalc;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.MoonPhase;

import app.dravaza.eclipse.OngoingNotifReceiver;

/**
 * Posts a notification for the upcoming moon phase and schedules alarms to refresh it.
 */
public class NotifyReceiver extends BroadcastReceiver {
    /**
     * Gates every debug and info log call in this class and in DismissReceiver.
     */
    private static final AppConfig.LogSettings logConfig = MoonApp.logSettings;

    private static final String REFRESH_ACTION = "com.alrovik.moon.pro.android.REFRESH_NOTIFICATION";
    private static final String CANCEL_ACTION = "com.alrovik.moon.pro.android.CLEAR_NOTIFICATION";
    private static final String PHASE_TIME_EXTRA = "com.alrovik.moon.pro.android.notif_phase_time";
    /**
     * Also passed to OngoingNotifReceiver's channel check, so the user can switch off this channel
     * on its own.
     */
    static final String PHASE_CHANNEL = "notif_channel_phase";

    /* Ensure the notification channel is set up*/
    @TargetApi(Build.VERSION_CODES.O)
    public static void ensureChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            Log.wtf("NotifyReceiver", "Null NotificationManager returned from context " + context);
            return;
        }
        // An existing channel is left untouched, so user edits to its importance or sound survive
        // later calls.
        NotificationChannel channel = nm.getNotificationChannel(PHASE_CHANNEL);
        if (channel == null) {
            channel = new NotificationChannel(PHASE_CHANNEL,
                    context.getString(R.string.phase_notif_title), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.pref_notify_summary));
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Request code 0 and a fixed action give an equal PendingIntent on every call. A new alarm
     * therefore replaces the pending one, and stopNotifying's cancel matches it.
     */
    private static PendingIntent getRefreshIntent(Context context) {
        if (logConfig.enabled)
            Log.d("NotifyReceiver", "getNotifyIntent");
        return PendingIntent.getBroadcast(context, 0, new Intent(context, NotifyReceiver.class)
                .setAction(REFRESH_ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * RTC is not a wakeup alarm, so a sleeping device handles it only when it next wakes.
     */
    private static void scheduleAlarm(Context context, long time) {
        if (logConfig.enabled)
            Log.d("NotifyReceiver", "scheduleAlarm for " + new Date(time));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null)
            am.set(AlarmManager.RTC, time, getRefreshIntent(context));
    }

    /**
     * Cancels the refresh chain as well as the visible notification. The dismissed marker is
     * removed only when an AlarmManager was obtained.
     */
    public static void stopNotifying(Context context) {
        if (logConfig.enabled)
            Log.d("NotifyReceiver", "stopNotifying");
        clearNotification(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(getRefreshIntent(context));
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove("com.alrovik.moon.pro.android.notification_dismissed").apply();
        }
    }

    public static void clearNotification(Context context) {
        if (logConfig.enabled)
            Log.d("NotifyReceiver", "clearNotification");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1001 is the same id onReceive posts with, so this removes only the phase notification.
        if (nm != null) nm.cancel(1001);
    }

    /**
     * Copies the posted phase time into the dismissed key, so the next onReceive drops that
     * phase's date. If nothing was ever posted, nothing is recorded.
     */
    public static void markDismissed(Context context) {
        clearNotification(context);
        SharedPreferences prefs = MoonApp.getSharedPrefs(context);
        if (prefs.contains("com.alrovik.moon.pro.android.notification_set"))
            prefs.edit().putLong("com.alrovik.moon.pro.android.notification_dismissed",
                    prefs.getLong("com.alrovik.moon.pro.android.notification_set", 0))
                    .apply();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        if (logConfig.enabled)
            Log.d("NotifyReceiver", "onReceive, intent = " + intent);

        // If the channel is blocked or the preference is off, this returns without scheduling
        // another alarm, so the refresh chain stops.
        SharedPreferences prefs = MoonApp.getSharedPrefs(context);
        Resources resources = context.getResources();
        if (!OngoingNotifReceiver.Companion.isChannelEnabled(context, PHASE_CHANNEL)
                || !prefs.getBoolean("notify",
                resources.getBoolean(R.bool.pref_notify_default))) {

            clearNotification(context);
            return; // notification is not enabled
        }

        long now = System.currentTimeMillis();
        // Starting a day back keeps a phase that passed within the last 24 hours first in the
        // list. This lets its notification stay until the alarm set a day after it.
        long startTime = now - DateUtils.DAY_IN_MILLIS; // include the current phase
        SparseArray<Long> phases = null;

        // The window is 864000000 ms, which is ten days from startTime.
        try {
            // look ahead ten days
            phases = MoonPhase.getPhases(context.getApplicationContext(), startTime, startTime + 864000000L,
                    TimeZone.getDefault(), 1);
        } catch (SQLiteCantOpenDatabaseException e) {
            // Returns without rescheduling, so no further refresh happens until something else
            // sends the broadcast.
            Log.e("NotifyReceiver", "onReceive: getPhases failed (SQLiteCantOpenDatabaseException); intent = " +
                    intent + ", context = " + context);
            return;
        }

        // Skip the phase whose notification the user dismissed
        if (prefs.contains("com.alrovik.moon.pro.android.notification_dismissed")) {
            // The removal assumes phases is keyed by Utility.numericDate of each phase's local
            // day. Only an entry on the dismissed time's calendar day is dropped.
            Calendar disabledDay = Calendar.getInstance();
            disabledDay.setTimeInMillis(prefs.getLong("com.alrovik.moon.pro.android.notification_dismissed", 0));
            phases.remove(Utility.numericDate(disabledDay));
        }

        // With no phase left in the window, for instance when the only one was dismissed, it
        // retries in 172800000 ms, which is two days.
        if (phases.size() == 0) {
            scheduleAlarm(context, now + 172800000L);
            return;
        }

        // SparseArray keeps keys sorted ascending, so index 0 is the earliest remaining date.
        long nextPhaseTime = phases.valueAt(0);

        // notification_set holds a phase time, so the inner check clears a notice whose phase is
        // more than a day past. Example: a phase 3 days ahead sets an alarm 2 days out, and on
        // that pass the gap is at most a day, so it gets posted.
        if (nextPhaseTime - now > DateUtils.DAY_IN_MILLIS) {
            // Next phase is more than a day away; wake up again a day before it
            if (now - MoonApp.getSharedPrefs(context)
                    .getLong("com.alrovik.moon.pro.android.notification_set", 0) > DateUtils.DAY_IN_MILLIS) {
                // Clear the notification if it was posted over a day ago
                clearNotification(context);
            }
            scheduleAlarm(context, nextPhaseTime - DateUtils.DAY_IN_MILLIS);
            return;
        }

        String phaseName;

        Geo.NamedLocation dl = DeviceLocation.getInstance(context);
        // Without a valid device location, a ±45° latitude from the hemisphere preference stands
        // in. Its sign picks the quarter icons, and the location also feeds the elevation
        // calculation below.
        if (!dl.isValid()) { // if no location, display something that makes sense for the hemisphere.
            dl = new Geo.NamedLocation("default");
            if (prefs.getString("hemisphere", "north").startsWith("south"))
                dl.setLatitude(-45);
            else
                dl.setLatitude(45);
        }
        MoonPhase mp = new MoonPhase(nextPhaseTime);

        int icon;
        String secondaryText;
        // The fraction is bucketed around the four phases: below .125 or above .875 is new, below
        // .375 first quarter, below .625 full, and the rest last quarter. For example, .5 is full.
        if (mp.fraction < .125 || mp.fraction > .875) {
            // Before API 24 the full name becomes the content title and a short word leads the
            // text. From API 24 the custom view has no title, so the full name goes in the text.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                secondaryText = resources.getString(R.string.new_moon);
                phaseName = resources.getString(R.string.new_only);
            } else {
                secondaryText = null;
                phaseName = resources.getString(R.string.new_moon);
            }
            icon = (AppConfig.isKindle || AppConfig.isKindleFire) ?
                    R.drawable.stat_kindle_new :
                    R.drawable.stat_new;

        } else if (mp.fraction < .375) {
            secondaryText = resources.getString(R.string.first_quarter_moon);
            phaseName = resources.getString(R.string.first_quarter);
            // Quarter icons mirror by hemisphere: the north uses r_qtr for first quarter and l_qtr
            // for last, and the south swaps them.
            if (dl.getLatitude() >= 0) {
                icon = (AppConfig.isKindle || AppConfig.isKindleFire) ?
                        R.drawable.stat_kindle_r_qtr :
                        R.drawable.stat_r_qtr;
            } else {
                icon = (AppConfig.isKindle || AppConfig.isKindleFire) ?
                        R.drawable.stat_kindle_l_qtr :
                        R.drawable.stat_l_qtr;
            }
        } else if (mp.fraction < .625) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                secondaryText = resources.getString(R.string.full_moon);
                phaseName = resources.getString(R.string.full);
            } else {
                secondaryText = null;
                phaseName = resources.getString(R.string.full_moon);
            }
            icon = (AppConfig.isKindle || AppConfig.isKindleFire) ?
                    R.drawable.stat_kindle_full :
                    R.drawable.stat_full;

        } else {
            secondaryText = resources.getString(R.string.last_quarter_moon);
            phaseName = resources.getString(R.string.last_quarter);
            if (dl.getLatitude() >= 0) {
                icon = (AppConfig.isKindle || AppConfig.isKindleFire) ?
                        R.drawable.stat_kindle_l_qtr :
                        R.drawable.stat_l_qtr;
            } else {
                icon = (AppConfig.isKindle || AppConfig.isKindleFire) ?
                        R.drawable.stat_kindle_r_qtr :
                        R.drawable.stat_r_qtr;
            }
        }
        phaseName = Utility.capitalize(phaseName);

        // check for eclipses
        MoonPhase.EventList eclipses = mp.getEclipses(context, 3);

        // An eclipse moves the shown time to its rounded maximum. This time is also stored as
        // notification_set and used for the image and the extras.
        if (!eclipses.isEmpty()) {
            if (eclipses.eclipse != null)
                nextPhaseTime = Utility.roundToInterval(eclipses.eclipse.maxTime, 60);
            // From API 24, whose custom layout shows no secondary text, the eclipse name replaces
            // the title. Lower APIs put it in the secondary text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                phaseName = resources.getString(eclipses.get(0));
            } else {
                secondaryText = resources.getString(eclipses.get(0));
                if (eclipses.eclipse != null)
                    phaseName = resources.getString(R.string.maximum_eclipse);
            }
        }

        // Create the notification text.
        String timeFormat = " " + resources.getString(
                DateFormat.is24HourFormat(context) ? R.string.format_24_hour : R.string.format_12_hour) + ", ";
        // Yields phase name, the "at" string, the formatted time and ", ", then the short date.
        // The date's spaces become no-break spaces so it doesn't wrap. Both format strings are
        // applied to the long nextPhaseTime.
        String notifText = phaseName + " " + resources.getString(R.string.at)
                + String.format(timeFormat, nextPhaseTime)
                + resources.getString(R.string.short_date, nextPhaseTime).replace(' ', '\u00A0');


        // Set up an intent to handle tapping on the notification
        Bundle extras = new Bundle();
        // The same extras go to both the tap intent and the delete intent, so DismissReceiver
        // reads PHASE_TIME_EXTRA from here.
        extras.putLong("name.raltelio.common.date_time_value", nextPhaseTime);
        extras.putLong(PHASE_TIME_EXTRA, nextPhaseTime);
        PendingIntent tap = PendingIntent.getActivity(context, 0, new Intent(context, MoonActivity.class)
                .setAction(Intent.ACTION_RUN).putExtras(extras), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On API 26+ sound is governed by the channel, so the app preference only matters on older
        // versions.
        boolean notifySound =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                        prefs.getBoolean("notify_sound", resources.getBoolean(R.bool.pref_notify_sound_default))
                        : true;
        // The channel must exist before posting on API 26+, or the notification is not shown
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ensureChannel(context);

        // setOnlyAlertOnce keeps each hourly or daily repost under id 1001 from sounding again.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, PHASE_CHANNEL)
                .setSmallIcon(icon)
                .setContentIntent(tap)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        if (notifySound)
            nb.setDefaults(NotificationCompat.DEFAULT_SOUND);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setVisibility & setColor for lockscreen and heads-up
            nb.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setColor(0xFFFFFFFF);
        }

        RemoteViews smallView = null;
        // smallView stays null below API 24, and only the API 24+ image branch dereferences it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            smallView = new RemoteViews(context.getPackageName(),
                    AppConfig.isChromeOs ? R.layout.phase_notification_chrome_os : R.layout.phase_notification);
            smallView.setTextViewText(R.id.phase_text, notifText);
            smallView.setImageViewResource(R.id.icon, icon);
            nb.setCustomContentView(smallView);
        } else {
            nb.setContentTitle(secondaryText).setContentText(notifText)
                    .setWhen(nextPhaseTime).setShowWhen(true);
        }

        // Check whether the Wear OS companion app is installed
        boolean isWearAppInstalled = true;
        // Wear extras are rendered only when this package is present, which skips the extra bitmap
        // work otherwise.
        try {
            context.getPackageManager().getPackageInfo("com.google.android.wearable.app", 0);
        } catch (PackageManager.NameNotFoundException e) {
            isWearAppInstalled = false;
        }

        // Any rendering failure is swallowed, and the notification is still posted with whatever
        // style was already applied.
        try {
            MoonGraphics renderer = new MoonGraphics(context);

            NotificationCompat.WearableExtender wExt = new NotificationCompat.WearableExtender();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                nb.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(renderer.draw(260, 560, 280, nextPhaseTime)).setSummaryText(notifText));
                if (isWearAppInstalled) {
                    wExt.setBackground(renderer.draw(306, 585, 452, nextPhaseTime));
                }
            } else {
                // Elevation is the moon's altitude in degrees at the phase time, seen from dl.
                double elevation = Math.toDegrees(new AstroCalc.MoonCalc(nextPhaseTime, dl.getLocation()).getAltitude());
                int wide = resources.getDimensionPixelSize(R.dimen.notif_image_size);
                RemoteViews imageView;
                // Math.round(fraction*4) is 1 for fractions from .125 to just under .375 and 3 for
                // .625 to .875. Example: .25 gives 1, so with |elevation| < 90 the image sits at
                // the top; every other case uses the bottom layout.
                if (Math.round(mp.fraction * 4) == 1L && Math.abs(elevation) < 90
                    || Math.round(mp.fraction * 4) == 3L && Math.abs(elevation) > 90)
                    imageView = new RemoteViews(context.getPackageName(), R.layout.notif_image_top);
                else
                    imageView = new RemoteViews(context.getPackageName(), R.layout.notif_image_bottom);
                imageView.setImageViewBitmap(R.id.moon_image,
                        renderer.draw(wide, nextPhaseTime));

                // Clears whatever the layout placed in the frame, so only the rendered image is
                // shown.
                smallView.removeAllViews(R.id.moon_image_frame);
                smallView.addView(R.id.moon_image_frame, imageView);

                if (isWearAppInstalled) {
                    // The Wear page is built on the "miscellaneous" channel id and shares the tap
                    // intent for its open-on-phone action.
                    wExt.addAction(new NotificationCompat.Action(R.drawable.common_full_open_on_phone,
                            context.getString(R.string.common_open_on_phone), tap))
                            .addPage(new NotificationCompat.Builder(context, "miscellaneous")
                                    .setStyle(new NotificationCompat.BigPictureStyle()
                                            .bigPicture(renderer.draw(260, 320, 320, nextPhaseTime))
                                            .setSummaryText(notifText))
                                    .build());
                }
            }

            nb.extend(wExt);
        } catch (Exception e) {
            // the images are optional; show the notification without them
        }

        // FLAG_UPDATE_CURRENT swaps in this pass's extras, so a dismissal always reports the
        // currently posted phase time.
        nb.setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent(context, DismissReceiver.class)
                .setAction(CANCEL_ACTION).putExtras(extras), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // display the notification
        if (logConfig.enabled) {
            Log.i("NotifyReceiver", "Showing notification for " + notifText);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // notification_set is written only when a manager was available to post. This keeps
            // markDismissed and the stale-clear check tied to what was shown.
            nm.notify(1001, nb.build());
            prefs.edit().putLong("com.alrovik.moon.pro.android.notification_set", nextPhaseTime).apply();
        }

        // Waking a day after the phase lets the one-day look-back drop it and move on to the next
        // phase.
        scheduleAlarm(context, nextPhaseTime + DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Receives the user's dismissal of the phase notification, remembers the
     * dismissed phase and schedules the next check a day later.
     */
    public static class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (logConfig.enabled)
                Log.d("NotifyReceiver", "DismissReceiver received intent " + intent);
            // A missing extra yields 0, which marks a 1970 date and so matches no upcoming phase.
            long phaseTime = intent.getLongExtra(PHASE_TIME_EXTRA, 0);

            MoonApp.getSharedPrefs(context).edit()
                    .putLong("com.alrovik.moon.pro.android.notification_dismissed", phaseTime).apply();

            // The next pass runs a day later and skips the dismissed phase's date, so the
            // following phase is announced when it comes within a day.
            scheduleAlarm(context, System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        }
    }
}
