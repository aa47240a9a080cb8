/*
 * Redraws moon-phase home-screen widgets on background threads. Each start request carries widget
 * ids, a layout id and a provider class name as extras. handleStart packs these into an
 * UpdaterTask and runs it on its own thread, or falls back to MoonActivity.refreshWidgets when no
 * id is given. Each task caches a moon image through ImageProvider, points the widget at it by
 * content URI, sets the info text, colour and click targets, and pushes the RemoteViews through
 * AppWidgetManager. The static RUNNING_TASKS set tracks live tasks so the service stops itself
 * only after the last one ends, and an OutOfMemoryError reschedules the same request a minute
 * later.
 */
package com.alrovik.moon.pro.android;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.spacetime.MoonPhase;

public class WidgetUpdaterService extends Service {

    /**
     * Static but assigned in the constructor, so it stays null until the first service instance is
     * built.
     */
    public static String TAG;

    public static final BaseApp.LogFlag DOLOG = MoonApp.DOLOG;

    /**
     * Start ids of tasks not yet finished. It is synchronized because handleStart adds ids on the
     * calling thread while each UpdaterTask removes its own id on a worker thread.
     */
    private static Set<Integer> RUNNING_TASKS = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * settings, resources and density are set by handleStart and read by worker threads; a later
     * start request overwrites them for any task still running.
     */
    private SharedPreferences settings;
    private Resources resources;
    private float density = 1f; // virtual:actual pixel ratio

    public WidgetUpdaterService() {
        TAG = "MoonPhase." + getClass().getSimpleName();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    /** Calls handleStart() */
    public void onStart(Intent intent, int startId) {

        if (DOLOG.value) Log.d(TAG, "onStart, intent=" + intent);
        handleStart(intent, startId);

    }


    @Override
    /** Calls handleStart() */
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (DOLOG.value) Log.d(TAG, "onStartCommand, flags=" + flags + ", startId=" + startId + ", intent=" + intent);
        if (intent == null) {
            // restarted without an intent, so refresh all widgets
            MoonActivity.refreshWidgets(this);
        } else {
            handleStart(intent, startId);
            // A first delivery (flags 0) asks to be sticky; a redelivered or retried intent
            // (nonzero flags) does not.
            return (flags == 0 ? START_STICKY : START_NOT_STICKY);
        }
        return START_NOT_STICKY;
       }


private void handleStart(Intent intent, int startId) {

        if (DOLOG.value) Log.d(TAG, "handleStart, startId=" + startId + ", intent=" + intent);
        if (intent == null) return;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
 
        settings = MoonApp.getSharedPrefs(this);
        resources = getResources();
 
        // Requests with a single EXTRA_APPWIDGET_ID instead of an array are wrapped into a
        // one-element array, and a missing id becomes 0.
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            appWidgetIds = new int[] { intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) };
        }
        // Only the first id is checked, and 0 here means the caller gave no usable widget id.
        if (appWidgetIds[0] == 0) {
            MoonActivity.refreshWidgets(this); // missing instructions, do it the expensive way
        } else { // have widget id(s) to update
            UpdaterTask newTask = new UpdaterTask();
            newTask.startId = startId;
            // The id is registered before the thread starts, so a fast task finishing elsewhere
            // cannot find the set empty and stop the service while this one is being launched.
            RUNNING_TASKS.add(newTask.startId);
            // Both extras may be absent, which gives layout 0 and a null class name.
            newTask.layoutId = intent.getIntExtra("com.alrovik.moon.pro.android.layoutId", 0); 
            newTask.widgetClass = intent.getStringExtra("com.alrovik.moon.pro.android.className"); 
            // The Integer[] form is what TextUtils.join logs in run(); the retry path converts it
            // back to int[].
            newTask.appWidgetIds = new Integer[appWidgetIds.length]; // convert int[] to Integer[]
            for (int ii = 0; ii < appWidgetIds.length; ii++) {
                newTask.appWidgetIds[ii] = appWidgetIds[ii];
            }
            Thread newThread = new Thread(null, newTask, TAG);
            newThread.start(); // run new task in new thread
        }

}  // handleStart()

    /** Draws the moon into each given widget and sets its click handlers;
     * schedules a retry if memory runs out.
     */

    class UpdaterTask implements Runnable {
        /**
         * Filled in by handleStart before the thread starts and not changed afterwards.
         */
        Integer[] appWidgetIds;
        String widgetClass;
        int layoutId;
        Integer startId;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void run() {
            if (DOLOG.value) Log.d(TAG, "updaterTask running, class=" + widgetClass + ", ids=" + TextUtils.join(",", appWidgetIds));
            boolean resizable = resources.getBoolean(R.bool.resizable_widgets);
            try {
                // One phase calculation for the current time is shared by every widget id in this
                // task.
                MoonPhase moonPhase = new MoonPhase(WidgetUpdaterService.this, Calendar.getInstance(), true); // calculate phases
                // minfo and moonColor are computed lazily by the first widget that shows data,
                // then reused for the rest of the loop.
                String minfo = null;
                int moonColor = Color.WHITE;
                AppWidgetManager awm = AppWidgetManager.getInstance(WidgetUpdaterService.this);
 
                for (int ii = 0 ; ii < appWidgetIds.length; ii++) { // update widgets of this type
                    // Now construct the components of the widget elements (views)
                    RemoteViews views = new RemoteViews(WidgetUpdaterService.this.getPackageName(), layoutId);
 
                    int id = appWidgetIds[ii];
                    AppWidgetProviderInfo info = awm.getAppWidgetInfo(id);
                    if (info == null) { // widget has been removed
                        continue; // to next id
                    }
 
                    // The same timestamp goes into the image cache call and the URI path, so each
                    // update produces a distinct URI for that diameter.
                    long requestTime = System.currentTimeMillis();
                    int diameter;
                    if (resizable) { // resizable widgets use a fixed image size
                        diameter = ResizableWidgetProvider.IMAGE_DIAMETER;
                    } else { // non-resizable widgets use their configured height
                        diameter = info.minHeight;
                    }
                    ImageProvider.cacheMoon(WidgetUpdaterService.this, diameter, requestTime);
                    Uri uri = Uri.parse("content://" + getPackageName() + ".imageprovider/" + diameter + "/" + requestTime); 
                    views.setUri(R.id.moon_face, "setImageURI", uri);
                    // set pending intent for clicks on moon image
                    Uri widget_uri = Uri.parse("custom://" + widgetClass + "/" + id);
                    // The per-widget data URI keeps this PendingIntent distinct from those of
                    // other widgets, even though all use request code 0.
                    Intent clickIntent = new Intent(WidgetUpdaterService.this, MoonActivity.class);
                    clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    clickIntent.setData(widget_uri);
                    clickIntent.putExtra("com.alrovik.moon.pro.android.displayed_date", 0L);
                    views.setOnClickPendingIntent(R.id.moon_face, PendingIntent.getActivity(WidgetUpdaterService.this, 0, clickIntent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE));

                    float pixelSize;
                    if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.JELLY_BEAN && awm != null) {
                        pixelSize = ResizableWidgetProvider.getSize(awm, id);
                    } else {
                        // For example, a minHeight of 240 px at density 2.0 gives a size of 120.
                        pixelSize = diameter / density;
                    }
                    // "toggle_info": a tap on the moon shows or hides the data, in place of the button
                    boolean tapToggles = "toggle_info".equals(settings.getString("widget_tap", resources.getString(R.string.pref_widget_tap_default)));
                    // For example, size 120 with tap set to toggle_info gives a button. Size 80
                    // never does, whatever the settings.
                    boolean doButton = pixelSize >= 100 && (tapToggles || settings.getBoolean("enable_info", resources.getBoolean(R.bool.pref_enable_info_default)));
                    if (!doButton) { // widget too small for info button
                        views.setViewVisibility(R.id.moon_data, View.GONE);
                        views.setViewVisibility(R.id.info_button, View.GONE);
                    } else { // turn on text elements and info button, with data depending on its state
                        // Per-widget on/off state is stored under "widget_data_" plus the widget
                        // id.
                        boolean doData = settings.getBoolean("widget_data_" + id, false); // show moon data?
                        int infoButton;
                        if (doData) {
                            if (DOLOG.value) Log.v(TAG, "Widget data is ON for #" + id);
                            if (minfo == null) {
                                minfo = MoonApp.getMoonText(WidgetUpdaterService.this, moonPhase).toString();
                                int gr, gg, gb;
                                // These set the base tint of the data text for each platform
                                // generation; the phase fraction then blends it toward white.
                                if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    gr=0x33; gg=0xC0; gb=0xE5;
                                } else if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
                                    gr=0x00; gg=0x60; gb=0xC0;
                                } else { // GINGERBREAD or less
                                    gr=0x00; gg=0xC0; gb=0xC0;
                                }
                                double fract = MoonPhase.getPercent(moonPhase.fraction);
                                // Each channel is base + (255 - base) * fract. For the newest base
                                // red of 0x33 (51) and a fract of 0.5, this gives 102 + 51 = 153.
                                // A fract of 0 keeps the base colour.
                                int red = (int)((255 - gr)*fract) + gr;
                                int green = (int)((255 - gg)*fract) + gg;
                                int blue = (int)((255 - gb)*fract) + gb;
                                moonColor = Color.rgb(red, green, blue);
                            }
                            infoButton = R.drawable.button_x;
                            views.setViewVisibility(R.id.moon_data, View.VISIBLE);
                            views.setTextColor(R.id.moon_data, moonColor);
                        } else {
                            if (DOLOG.value) Log.v(TAG, "Widget data is OFF for #" + id);
                            infoButton = R.drawable.button_i;
                            views.setViewVisibility(R.id.moon_data, View.INVISIBLE);
                        }
                        // When data is off and no earlier widget computed it, minfo is still null
                        // here.
                        views.setTextViewText(R.id.moon_data, minfo);
                        views.setImageViewResource(R.id.info_button, infoButton);
                        // In toggle mode the moon face itself is the tap target, so the button is
                        // removed from the layout.
                        views.setViewVisibility(R.id.info_button, tapToggles ? View.GONE : View.VISIBLE);
                        // Only an exact size of 100 gets the extra 24-dp padding.
                        if (pixelSize == 100 && BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.JELLY_BEAN) {
                            int pad = (int)(24*density);   // move button in from corner
                            views.setViewPadding(R.id.info_button, pad, 0, 0, pad);
                        }
 
                        Intent intent = new Intent("com.alrovik.moon.pro.android.action.DATA");
                        intent.setData(widget_uri);
                        intent.setClassName(WidgetUpdaterService.this, widgetClass);
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
                        // In toggle mode this replaces the activity-launching intent set on
                        // moon_face above. The broadcast goes to the widget's own provider class
                        // with just this widget's id.
                        views.setOnClickPendingIntent(tapToggles ? R.id.moon_face : R.id.info_button,  PendingIntent.getBroadcast(WidgetUpdaterService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
  
                    } // inside widget is large enough
                    // Instruct the widget manager to update the widget
                    if (DOLOG.value) Log.d(TAG, "awm.updateAppWidget, class=" + widgetClass + ", id = " + id);
                    if (DOLOG.value) Log.v(TAG, "context = " + WidgetUpdaterService.this);
                    awm.updateAppWidget(id, views);
                } // for each appwidgetid
            } catch (OutOfMemoryError e) {
                // Only OutOfMemoryError is caught; other exceptions still run the finally block.
                Log.e(TAG, "Error drawing widget (will retry): " + e.getMessage());           
                Intent serviceIntent = new Intent (WidgetUpdaterService.this, WidgetUpdaterService.class);
                int[] ids = new int[appWidgetIds.length]; // convert Integer[] back to int[]
                for (int ii = 0; ii < ids.length; ii++) ids[ii] = appWidgetIds[ii];
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                        .putExtra("com.alrovik.moon.pro.android.layoutId", layoutId)
                        .putExtra("com.alrovik.moon.pro.android.className", widgetClass);
                AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                // The retry fires 60 s after now on the elapsed-time clock and wakes the device.
                // It sends the same ids, layout and class back through onStartCommand.
                mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000L,
                        PendingIntent.getService(getApplicationContext(), 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE));
            } finally {
                // The task always deregisters itself, and the service stops only when no other
                // task is still running.
                RUNNING_TASKS.remove(startId);
                if (RUNNING_TASKS.isEmpty()) {
                    WidgetUpdaterService.this.stopSelf();
                }
            }
        } // public void run()

    } // UpdaterTask
    
}
