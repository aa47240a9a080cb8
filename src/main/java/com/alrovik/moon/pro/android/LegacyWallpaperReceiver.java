/*
 * Drives the static wallpaper: boot, on-demand and disable broadcasts set or cancel an hourly
 * alarm, and alarm, time and location broadcasts ask LegacyWallpaperService to redraw. A live
 * wallpaper, or the wallpaper preference being off, stops all of this. Setting an alarm also
 * refreshes the notification at boot.
 */
package com.alrovik.moon.pro.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.compat.VersionedWallpaperManager;

/**
 * Receives the broadcasts that drive the legacy (static) wallpaper: schedules periodic
 * updates, and spins off the real drawing work to the wallpaper service.
 */
public class LegacyWallpaperReceiver extends BroadcastReceiver {
    
    private static final String TAG = "MoonPhase.LegacyWallpaperReceiver";
    private static final BaseApp.LogFlag DOLOG = MoonApp.DOLOG;

    public static final String ACTION_DISABLE         = "com.alrovik.moon.pro.android.action.MOON_DISABLE";
    public static final String ACTION_UPDATE_ON_DEMAND  = "com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND";
    public static final String ACTION_UPDATE_PERIODIC = "com.alrovik.moon.pro.android.action.MOON_UPDATE_PERIODIC";
    public static final String ACTION_UPDATE_ONE_SHOT = "com.alrovik.moon.pro.android.action.MOON_UPDATE_ONE_SHOT";
    
    /**
     * Creates the intent used when scheduling periodic updates of the Moon.
     */
    
    public static PendingIntent getUpdaterIntent(Context c) {
        // The intent always has request code 0, the same action and the same empty-parts data Uri,
        // so the PendingIntent built for cancel matches the one given to the alarm.
        return PendingIntent
            .getBroadcast(c, 0, new Intent(   ACTION_UPDATE_PERIODIC, 
                                              Uri.fromParts("", "", ""), 
                                              c, LegacyWallpaperReceiver.class), PendingIntent.FLAG_IMMUTABLE); 
    }
	
    /**
     * Matches the three update actions and time changes; the location-change action handled in
     * onReceive is not part of this test.
     */
    public static boolean isUpdate(String action) {
        return    action.equals(ACTION_UPDATE_ON_DEMAND)
               || action.equals(ACTION_UPDATE_PERIODIC)
               || action.equals(ACTION_UPDATE_ONE_SHOT)
               || action.equals(Intent.ACTION_TIME_CHANGED);
    }
	    
	/**
	 * Main entry point.
	 * @param context a Context of the application package implementing this class.
	 * @param intent information describing the update request.
	 */

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if (DOLOG.value) Log.d(TAG, "received intent, action=" + action);
	    if (DOLOG.value) Log.v(TAG, "context=" + context.getPackageName());
	    
	    Context c = context.getApplicationContext();

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = c.getResources();

	    // The notification refresh at boot runs before the wallpaper preference is checked, so it
	    // happens even when the wallpaper is off.
	    if (action.equals(Intent.ACTION_BOOT_COMPLETED)
	        && prefs.getBoolean("notify", res.getBoolean(R.bool.pref_notify_default))) 
	    {
            c.sendBroadcast(new Intent(c, NotifyReceiver.class).setAction("com.alrovik.moon.pro.android.REFRESH_NOTIFICATION"));
        }
		if (!prefs.getBoolean("wallpaper", res.getBoolean(R.bool.pref_wallpaper_default)))
		    return;
		
		// If any live wallpaper is set (ours or another), disable the legacy wallpaper. 
		
		if (VersionedWallpaperManager.supportsLiveWallpaper(c)) {
		    final VersionedWallpaperManager wm = VersionedWallpaperManager.getInstance(c);
		    String wallPkgName = wm.getPackageName();
		    if (DOLOG.value) Log.v(TAG, "wallpaperMgr.getPackageName=" + wm.getPackageName());
		    // Any non-empty live wallpaper package, whether this app or another, turns the action
		    // into a disable; an empty name means no live wallpaper is set.
		    if (wallPkgName.equals("com.alrovik.moon.pro.android")) {
			    action = ACTION_DISABLE; 
		    }
		    else if (!wm.getPackageName().equals("")) {
		        action = ACTION_DISABLE;
		    }
		}
		
		if (   action.equals(ACTION_DISABLE)
			|| action.equals(ACTION_UPDATE_ON_DEMAND)
			|| action.equals(Intent.ACTION_BOOT_COMPLETED) )
		{
		    final AlarmManager alarms = 
		        (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		    final PendingIntent updaterIntent = getUpdaterIntent(c);
		    if (action.equals(ACTION_DISABLE)) {
		        // The preference is stored as false, so later broadcasts stop at the preference
		        // check above until the user turns it on again.
		        prefs.edit().putBoolean("wallpaper", false).commit();
		        alarms.cancel(updaterIntent);
		    } else {
		        long when;
		        // At boot the first alarm fires after one minute, since fifteen minutes divided by
		        // 15 is one minute. Otherwise it fires after an hour. It then repeats hourly, with
		        // inexact timing.
		        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
		            when = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES/15;
		        else
		            when = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR;

                alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                                           when, 
                                           AlarmManager.INTERVAL_HOUR, 
                                           updaterIntent);
		        
		        // Request notification when the location changes
		        
		        DeviceLocation.startUpdates(context, this.getClass(), 0);
	            
		        // unless booting, draw and broadcast an update right now
		        
                if ( ! action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			        Intent onDemandDraw = new Intent(c, LegacyWallpaperService.class);
			        onDemandDraw.putExtra("mode", LegacyWallpaperService.MODE_ON_DEMAND); 
			        c.startService(onDemandDraw);
			    }
			}
		}


		else if (action.equals(ACTION_UPDATE_PERIODIC) 
		         || action.equals(ACTION_UPDATE_ONE_SHOT)
		         || action.equals(Intent.ACTION_TIME_CHANGED)
                 || action.equals(context.getPackageName() + ".action.GEO_LOCATION_CHANGE")) {
			Intent draw = new Intent(c, LegacyWallpaperService.class);
			draw.putExtra("mode", LegacyWallpaperService.MODE_PERIODIC);
			c.startService(draw);
		}
		
	}
	

}
