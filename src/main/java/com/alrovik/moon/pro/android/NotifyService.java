/*
 * Shows a moon phase notification around each of the four main lunar phases and keeps itself
 * running by setting alarms that restart this IntentService. startNotifying finds the next phase
 * from a start time through getNextPhaseTime. If that phase is within a day of now, it runs the
 * service at once; otherwise it sets an alarm for one day before the phase. onHandleIntent picks a
 * title and icon from the current phase fraction and posts the notification when the next phase is
 * under two days away, then calls startNotifying from one day after that phase, which closes the
 * loop. stopNotifying ends the loop by cancelling the alarm and the notification and removing the
 * stored last_notification value that getNextPhaseTime reads.
 */
package com.alrovik.moon.pro.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Utility;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.MoonPhase;

import androidx.core.app.NotificationCompat;

public class NotifyService extends IntentService {
    public static final BaseApp.LogFlag DOLOG = MoonApp.DOLOG;
    static String TAG;
    public static final String PHASE_NOTIFICATION_KEY = "com.alrovik.moon.pro.android.phase_notification";
    /**
     * The notification always uses this one id, so each new one replaces the last and
     * clearNotification can remove it.
     */
    private static final int PHASE_NOTIFICATION_ID = 1001;

    /**
     * IntentService uses this name for its worker thread, and onHandleIntent runs on that thread
     * one intent at a time.
     */
    public NotifyService() {
        super(NotifyService.class.getName());
        TAG = "MoonPhase." + getClass().getSimpleName();
    }

    /**
     * The intent always has the same component, the same action and request code 0, so the alarm
     * in scheduleAlarm and the cancel in stopNotifying use equivalent PendingIntents;
     * FLAG_CANCEL_CURRENT drops any earlier one before building a new one.
     */
    private static PendingIntent getNotifyIntent(final Context context) {
        if (DOLOG.value) Log.d(TAG, "getNotifyIntent");
        final Intent baseIntent = new Intent(context, NotifyService.class);
        baseIntent.setAction(Intent.ACTION_RUN);
        return PendingIntent.getService(context, 0, baseIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Long getNextPhaseTime(final Context context, final MoonPhase moonPhase, final Date from) {
        if (DOLOG.value) Log.v(TAG, "getNextPhaseTime");
        // Only phases between from and ten days later are looked up; with from set to a day ago,
        // that reaches about nine days ahead.
        final SparseArray<Long> phaseArray = MoonPhase.getPhases(context, from.getTime(), from.getTime() + (DateUtils.DAY_IN_MILLIS * 10), TimeZone.getDefault(), 1);
        final Long result;
        if (phaseArray.size() == 0) {
            if (DOLOG.value) Log.w(TAG, "Empty array in MoonPhasePro.NotifyService.getNextPhaseTime()");
            result = null;
        } else {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            final int lastDay = settings.getInt("last_notification", 0);
            // SparseArray.remove does nothing when the key is absent, so with no stored value this
            // only drops an entry keyed 0 if one exists.
            phaseArray.remove(lastDay);
            // SparseArray keeps its keys sorted, so valueAt(0) is the value of the lowest
            // remaining key; null means nothing was left after the removal.
            result = (phaseArray.size() == 0 ? null : phaseArray.valueAt(0));
        }
        return result;
    }

    private static void scheduleAlarm(final Context context, final long when) {
        if (DOLOG.value) Log.d(TAG, "scheduleAlarm");
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC is wall-clock time and does not wake a sleeping device, so the alarm may be
        // delivered only when the device next wakes.
        alarmMgr.set(AlarmManager.RTC, when, getNotifyIntent(context));
    }

    public static void startNotifying(final Context context, final long from) {
        if (DOLOG.value) Log.d(TAG, "startNotifying from " + new Date(from));
        // A from of 0 starts the search a day back, so a phase from the last 24 hours is still
        // found.
        final long startTime = (from == 0 ? System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS : from);
        final PendingIntent notifyIntent = getNotifyIntent(context);
        final Calendar fromDate = Calendar.getInstance();
        fromDate.setTimeInMillis(startTime);
        final MoonPhase moonPhase = new MoonPhase(null, fromDate, false);
        final Long phaseTime = getNextPhaseTime(context, moonPhase, fromDate.getTime());
        if (phaseTime != null) {
            final long timeToNext = phaseTime - System.currentTimeMillis();
            // A phase within a day either side of now counts as current. For example, a phase 10
            // hours ahead gives timeToNext = 36,000,000 ms, which is under 86,400,000, so the
            // notification runs now.
            if (Math.abs(timeToNext) < DateUtils.DAY_IN_MILLIS) {
                try {
                    if (DOLOG.value) Log.v(TAG, "send() of: " + notifyIntent.toString());
                    // Sending the PendingIntent starts this service, so onHandleIntent builds the
                    // notification straight away instead of waiting for an alarm.
                    notifyIntent.send();
                } catch (final PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                // This backup alarm, one day after the phase, keeps the chain going if the
                // immediate run does not reschedule.
                scheduleAlarm(context, phaseTime + DateUtils.DAY_IN_MILLIS);
            } else {
                // 2.5514428768992E9 ms is the synodic month
                if (timeToNext < (2.5514428768992E9 / 4.0) - DateUtils.DAY_IN_MILLIS) {
                    // A quarter of a synodic month is about 637,860,719 ms (7.38 days), and minus
                    // one day that is about 551,460,719 ms. A next phase closer than this, or one
                    // more than a day past, means a shown notification belongs to an earlier
                    // phase, so it is cleared.
                    clearNotification(context);
                }
                // Waking one day before the phase places it inside onHandleIntent's two-day
                // window.
                scheduleAlarm(context, phaseTime - DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    public static void clearNotification(final Context context) {
        if (DOLOG.value) Log.d(TAG, "clearNotification");
        final NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(PHASE_NOTIFICATION_ID);
    }

    public static void stopNotifying(final Context context) {
        if (DOLOG.value) Log.d(TAG, "stopNotifying");
        clearNotification(context);
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(getNotifyIntent(context));
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes at once, so a later getNextPhaseTime no longer skips the removed entry.
        settings.edit().remove("last_notification").commit();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (DOLOG.value) Log.d(TAG, "onHandleIntent");
        // If "notify" is off, the method does nothing, including rescheduling, so the alarm chain
        // stops there.
        final SharedPreferences settings = MoonApp.getSharedPrefs(this);
        final Resources resources = getResources();
        //
        // If notifications are turned on, create a notification, then reschedule the watch.
        //
        if (settings.getBoolean("notify", resources.getBoolean(R.bool.pref_notify_default))) {
            final int icon;
            String title = "";
            String message = "";

            // The location is only used for its latitude, which decides which way the quarter
            // icons face.
            Geo.NamedLocation here = DeviceLocation.getInstance(this);
            if (here == null) {
                here = new Geo.NamedLocation("default");
                //
                // Set the default latitude to +- 45 based on the 'hemisphere' setting.
                //
                if (settings.getString("hemisphere", "north").startsWith("south")) {
                    here.setLatitude(-45.0);
                } else {
                    here.setLatitude(45.0);
                }
            }
            final Calendar now = Calendar.getInstance();
            //
            // Get the phase and phase angle for right now.
            //
            final MoonPhase moonPhase = new MoonPhase(null, now, true);
            // Each phase covers a band of 0.25 around 0 (wrapping at 1), .25, .5 and .75. For
            // example, a fraction of 0.9 gives new moon and 0.3 gives first quarter.
            if ((moonPhase.fraction < .125) || (moonPhase.fraction > .875)) {
                title = getString(R.string.new_moon);
                message = getString(R.string.new_only);
                icon = (BaseApp.IS_KINDLE ? R.drawable.stat_kindle_new : R.drawable.stat_new);
            } else if (moonPhase.fraction < .375) {
                title = getString(R.string.first_quarter_moon);
                message = getString(R.string.first_quarter);
                // South of the equator the lit side of the moon looks reversed, so the left and
                // right quarter icons swap when latitude is negative; a latitude of 0 uses the
                // northern ones.
                icon = (here.getLatitude() >= 0 ? (BaseApp.IS_KINDLE ? R.drawable.stat_kindle_r_qtr : R.drawable.stat_r_qtr) : (BaseApp.IS_KINDLE ? R.drawable.stat_kindle_l_qtr : R.drawable.stat_l_qtr));
            } else if (moonPhase.fraction < .625) {
                title = getString(R.string.full_moon);
                message = getString(R.string.full);
                icon = (BaseApp.IS_KINDLE ? R.drawable.stat_kindle_full : R.drawable.stat_full);
            } else {
                title = getString(R.string.last_quarter_moon);
                message = getString(R.string.last_quarter);
                icon = (here.getLatitude() >= 0 ? (BaseApp.IS_KINDLE ? R.drawable.stat_kindle_l_qtr : R.drawable.stat_l_qtr) : (BaseApp.IS_KINDLE ? R.drawable.stat_kindle_r_qtr : R.drawable.stat_r_qtr));
            }
            //
            // Capitalize the message.
            //
            message = Utility.capitalize(message);
            // Starting the search a day ago lets a phase that has just passed still be named in
            // the message.
            final Long phaseTime = getNextPhaseTime(this, moonPhase, new Date(now.getTimeInMillis() - DateUtils.DAY_IN_MILLIS));
            if (phaseTime != null) {
                // Notifies only when the phase is less than two days ahead, or already past. For
                // example, a phase 30 hours ahead passes, but one 50 hours ahead shows nothing and
                // only reschedules.
                if (phaseTime - now.getTimeInMillis() < DateUtils.DAY_IN_MILLIS * 2) {
                    String timeFormat = " ";
                    if (DateFormat.is24HourFormat(this)) {
                        timeFormat += getString(R.string.format_24_hour);
                    } else {
                        timeFormat += getString(R.string.format_12_hour);
                    }
                    timeFormat += ", ";
                    // The 12 or 24 hour pattern from resources is applied to the phase time in
                    // milliseconds, followed by the short date string built from the same value.
                    message += " " + getString(R.string.at) + String.format(timeFormat, phaseTime) + getString(R.string.short_date, phaseTime);
                    if (!message.endsWith(".")) message += ".";
                    //
                    // The PendingIntent to launch our activity if the user selects this notification
                    //
                    final Intent baseIntent = new Intent(this, MoonActivity.class);
                    final Bundle extras = new Bundle();
                    // The activity gets the phase instant and its numeric date through these
                    // extras.
                    extras.putLong("name.raltelio.common.date_time_value", phaseTime);
                    final Calendar phaseCal = Calendar.getInstance();
                    phaseCal.setTimeInMillis(phaseTime);
                    extras.putInt(PHASE_NOTIFICATION_KEY, Utility.numericDate(phaseCal));
                    baseIntent.setAction(Intent.ACTION_RUN).putExtras(extras);
                    // FLAG_UPDATE_CURRENT puts the new extras into any existing PendingIntent with
                    // request code 0 for this activity.
                    final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    //
                    // Build the notification and show it.
                    //
                    final Notification notification = new NotificationCompat.Builder(this, NotifyReceiver.PHASE_CHANNEL)
                            .setSmallIcon(icon).setContentTitle(title).setContentText(message)
                            .setContentIntent(contentIntent).setWhen(now.getTimeInMillis()).build();
                    // FLAG_ONLY_ALERT_ONCE keeps a replacement notification from alerting again,
                    // and FLAG_AUTO_CANCEL removes the notification when it is tapped.
                    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
                    if (settings.getBoolean("notify_sound", resources.getBoolean(R.bool.pref_notify_sound_default))) {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }
                    final NotificationManager notifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    notifyMgr.notify(PHASE_NOTIFICATION_ID, notification);
                }
            }
            //
            // Schedule the next notification, starting one day after this phase.
            //
            if (phaseTime != null) {
                // Searching from one day after this phase keeps the next run from finding it
                // again. For a phase at T, the next search covers T+1 day to T+11 days.
                startNotifying(this, phaseTime + DateUtils.DAY_IN_MILLIS);
            }
        }
    }
}
