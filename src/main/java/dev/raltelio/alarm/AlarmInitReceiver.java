/*
 * Handles broadcasts by logging the action when logging is on, then handing control to
 * AlarmScheduler: a boot broadcast first gets scheduleNext with -1 arguments, and every broadcast
 * then gets refresh.
 */
package dev.raltelio.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dev.raltelio.Utils;

public final class AlarmInitReceiver extends BroadcastReceiver {

    /**
     * Schedules alarms on ACTION_BOOT_COMPLETED and refreshes them on every
     * broadcast received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (debugFlags.logEnabled) Log.d("AlarmInitReceiver", "onReceive: " + (intent != null ? intent.getAction() : null));
        String action = intent != null ? intent.getAction() : null;
        // A null intent or action fails this check, so only the refresh below runs.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            AlarmScheduler.scheduleNext(context, -1, -1L);
        }

        AlarmScheduler.refresh(context);

    }

    /**
     * Copied from Utils.settings once at class load, so a later reassignment of Utils.settings is
     * not seen here.
     */
    private final static Utils.AppSettings debugFlags;

    static {
        debugFlags = Utils.settings;
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

    }
}
