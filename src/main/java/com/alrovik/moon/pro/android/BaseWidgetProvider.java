/*
 * Receives app widget broadcasts and turns each into a small action: update requests are passed to
 * WidgetUpdaterService, and other events start or stop location updates, clear cached images, or
 * flip a per-widget preference. Requests without widget ids are expanded by updateAll, which finds
 * this class's instances and calls onReceive again with their ids. The call then reaches the
 * service branch. The same receiver serves subclasses, so getClass() decides which widgets are
 * found and which class name the service is given.
 */
package com.alrovik.moon.pro.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.FileOperations;

/**
 * This class handles both large and small widgets.
 * 
 * This class listens for the Intents that trigger the creation or update of the widgets and does
 * just enough to get in and out of the widget framework in a timely manner. Widget updates are
 * handed off to WidgetUpdaterService.
 */
public class BaseWidgetProvider extends BroadcastReceiver {

    protected static final String TAG = "MoonPhasePro.BaseWidgetProvider";
    protected static final BaseApp.LogFlag DOLOG = MoonApp.DOLOG;

    public static final String ACTION_MOTOBLUR_RESIZE     = "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE";
    /**
     * Broadcast sent when the user taps to show or hide a widget's extra data; handled by the last
     * branch of onReceive.
     */
    public static final String ACTION_TOGGLE_DATA         = "com.alrovik.moon.pro.android.action.DATA";
    public static final String ACTION_UPDATE              = "com.alrovik.moon.pro.android.action.APPWIDGET_UPDATE";
    public static final String PACKAGE_NAME               = "com.alrovik.moon.pro.android";
    
    /**
     * Extra keys added to the service intent: the class name is set here on every service request,
     * and the layout id is added by subclasses such as LargeWidgetProvider.
     */
    protected static final String CLASS_NAME_KEY = "com.alrovik.moon.pro.android.className";
    protected static final String LAYOUT_ID_KEY  = "com.alrovik.moon.pro.android.layoutId";
    
    /**
     * Main entry point of the widget and heart of the class. Determines which of the possible
     * intents was received and how to respond. 
     */
    
	@Override
	public void onReceive(Context context, Intent intent) {
	    if (DOLOG.value) Log.d(TAG, "onReceive, intent=" + intent);
	    if (DOLOG.value) Log.v(TAG, "context=" + context.getPackageName());
	    
	    if (context == null || intent == null) return;
	 
	    final String action = intent.getAction();
        // Read before the action is checked, but only the disabled branch uses it.
        boolean resizableWidgets = context.getResources().getBoolean(R.bool.resizable_widgets);
        if (   action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            || action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            || action.equals(ACTION_MOTOBLUR_RESIZE)) {
            // A broadcast without an id list goes through updateAll. That call comes back here
            // with the ids filled in and takes the else branch.
            if (intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) == null) {
                updateAll(context);
            } else {
                // The extras are copied so the ids, the widget options and any layout id from a
                // subclass all reach the service. The runtime class name tells the service which
                // provider sent the request.
                Bundle bundle = new Bundle(intent.getExtras());
                bundle.putString(CLASS_NAME_KEY, getClass().getName());
                Intent serviceIntent = new Intent(context, WidgetUpdaterService.class);
                serviceIntent.putExtras(bundle);
                serviceIntent.setAction(ACTION_UPDATE);
                context.startService(serviceIntent);
            }
        } 
	    else if ( action.equals(Intent.ACTION_TIME_CHANGED) ) {
	        updateAll(context);
	    }
	
        else if ( action.equals(context.getPackageName() + ".action.GEO_LOCATION_CHANGE") ) {
            updateAll(context);
        } 
        
        else if ( action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED) ) {
            // The first instance of this provider was placed, so location updates are registered
            // for this receiver class.
            DeviceLocation.startUpdates(context, this.getClass(), 0);
        }
        else if ( action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED) ) {
            DeviceLocation.stopUpdates(context, this.getClass(), 0);
            // After the last instance is removed, resizable builds also drop the images cached at
            // ResizableWidgetProvider.IMAGE_DIAMETER.
            if (resizableWidgets) clearCache(context, ResizableWidgetProvider.IMAGE_DIAMETER);
        }
        else if ( action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            if (intent.getExtras() == null || intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) == null) {
                // diameter unknown, so clear everything
                clearCache(context, null);
            }
            else {
                // Only the first id is used. Deleting ids {7, 9} clears the cache for widget 7's
                // size and removes only widget_data_7.
                int widgetId = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0];
                AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
                // Cached images are tagged with the widget's minHeight as their diameter. Without
                // provider info the size is unknown, so every size is cleared.
                if (info == null)
                    clearCache(context, null);
                else
                    clearCache(context, info.minHeight);
                MoonApp.getSharedPrefs(context).edit().remove("widget_data_" + widgetId).commit();
            }
        }
		 else if ( action.equals(ACTION_TOGGLE_DATA)) {
            // Toggling needs a widget id. An intent without one does nothing.
            if (intent.getExtras() != null && intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) != null) {
                MediaPlayer mp;
                final int widgetId = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0];
                SharedPreferences sp = MoonApp.getSharedPrefs(context);
                SharedPreferences.Editor ed = sp.edit();
                // A missing key reads as false, so the first tap on a widget turns its data on.
                if (sp.getBoolean("widget_data_" + widgetId, false)) {
                    if (DOLOG.value) Log.v(TAG,"Turning widget data OFF for #" + widgetId);
                    ed.putBoolean("widget_data_" + widgetId, false);
                    mp = MediaPlayer.create(context, R.raw.keypress_delete);
                } 
                else {
                    if (DOLOG.value) Log.v(TAG,"Turning widget data ON for #" + widgetId);
                    ed.putBoolean("widget_data_" + widgetId, true);
                    mp = MediaPlayer.create(context, R.raw.keypress_standard);
                }
                // The flag is committed synchronously, so it is stored before the update request
                // below is sent.
                ed.commit();
                // The same intent, still holding its ids, is sent through the update branch, so
                // the redrawn widget reflects the new flag.
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                onReceive(context, intent);
            
                // play the click at the ringer volume
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                float volume = (float) am.getStreamVolume(AudioManager.STREAM_RING);
                // Ring volume as a fraction of its maximum. At level 5 of 7 the click plays at
                // about 0.71.
                volume /= (float) am.getStreamMaxVolume(AudioManager.STREAM_RING);
                if (DOLOG.value) Log.v(TAG, "volume = " + volume);
                mp.setVolume(volume, volume);
                // The player is released once the click finishes, so each tap's player is freed
                // after playing.
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }
        }
    }

    /**
     * Every image used on a widget is tagged with its diameter and cached. When the widget is deleted, 
     * the cache for its size is cleared. If the size is unknown, all image files are cleared.
     */
    private void clearCache(Context c, Integer diam) {
        // Files are matched by prefix, and the diameter is part of the prefix. For diam 150 the
        // prefixes are blank_moon_150, moon_face_150 and provider_image_150.
        final FileOperations files = new FileOperations(c, null);
        if (diam == null) {
            files.clearCache("blank_moon_", "");
            files.clearCache("moon_face_",  "");
            files.clearCache(ImageProvider.FILE_PREFIX, ""); // for widgets
        } else {
            files.clearCache("blank_moon_" + diam, "");
            files.clearCache("moon_face_"  + diam, "");
            files.clearCache(ImageProvider.FILE_PREFIX + diam, ""); // for widgets
        }
    }

    /**
     * Handles an update intent that contains no data indicating which instances should be
     * updated: all instances of this widget class get updated.
     * 
     * @param c            Context where receiver was found.
     */
    
    private void updateAll(Context c) {
        if (DOLOG.value) Log.d(TAG, "updateAll");
        final AppWidgetManager awm = AppWidgetManager.getInstance(c);
        // Built from the runtime class, so a subclass finds only its own widget instances.
        ComponentName appWidget = new ComponentName(c, this.getClass());
        int[] ids = awm.getAppWidgetIds(appWidget);
        // With no placed instances, nothing is sent.
        if (ids.length > 0) {
            if (DOLOG.value) Log.d(TAG,"updateAll found ids " + ids[0]);
            Bundle b = new Bundle(4);
            b.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtras(b);
            // Re-entry ends here because the new intent always carries a non-null id array.
            onReceive(c, intent);
        }
    }
}
