/*
 * Serves a 128x128 moon image to a connected display through the plug-in base class, which
 * supplies the adapter, plug-in id and preferences. onCreate draws the image at once, and a
 * handler discards it an hour later. startPlugin redraws a discarded image and sends it only while
 * the "pluginEnabled" preference is on. A left or right button press toggles between the image and
 * a text bitmap of phase details drawn with LegacyWallpaperService.writeOnWall, and showingMoon
 * records which of the two was last sent.
 */
package com.alrovik.moon.pro.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;

import com.sonyericsson.extras.liveview.plugins.AbstractPluginService;

import java.util.Calendar;

import name.raltelio.common.spacetime.MoonPhase;
import name.raltelio.common.BaseApp;

/**
 * Live View plug-in showing the current moon image; the left and right buttons
 * toggle between the image and the phase details.
 */
public class LiveViewService extends AbstractPluginService {
    private static String TAG;
	private static final BaseApp.LogFlag DOLOG = MoonApp.DOLOG;
	/**
	 * Moon diameter drawn inside each 128 by 128 image.
	 */
	private static final int DIAMETER = 112;
	private MoonGraphics moonGraphics;
	/**
	 * Decides what the next left or right press shows.
	 */
	private boolean showingMoon = true;
	/**
	 * Cached drawing; it becomes null after the hourly expiry and stays null until startPlugin
	 * redraws it.
	 */
	private Bitmap moonImage = null;
	private Handler expiryHandler;

    public LiveViewService() {
        TAG = "MoonPhase." + getClass().getSimpleName();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (DOLOG.value) Log.d(TAG, "onStart");
    }

    /*
     * Draws the moon image up front and discards it after an hour so it gets redrawn.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (DOLOG.value) Log.d(TAG, "onCreate");

        moonGraphics = new MoonGraphics(this);
        moonGraphics.appInForeground = true;

        moonImage = moonGraphics.draw(DIAMETER, 128, 128, System.currentTimeMillis());

        // The handler only clears the cache; it does not redraw or resend anything.
        expiryHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                moonImage = null;
            }

        };
        // Only one message is ever sent, so the cache expires once, an hour after creation, and
        // later redraws in startPlugin have no expiry.
        expiryHandler.sendEmptyMessageDelayed(0, DateUtils.HOUR_IN_MILLIS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending expiry so that it cannot run after the service is gone.
        expiryHandler.removeMessages(0);

        if (DOLOG.value) Log.d(TAG, "onDestroy");
    }

    @Override
    protected boolean isSandboxPlugin() {
        return true;
    }

    @Override
    protected void startWork() {
        if (DOLOG.value) Log.d(TAG, "startWork");

        mSharedPreferences.getBoolean("pluginEnabled", false);
    }

    @Override
    protected void stopWork() {
        if (DOLOG.value) Log.d(TAG, "stopWork");
    }

    @Override
    protected void onServiceConnectedExtended(ComponentName className, IBinder service) {
        if (DOLOG.value) Log.d(TAG, "onServiceConnectedExtended");
    }

    @Override
    protected void onServiceDisconnectedExtended(ComponentName className) {
        if (DOLOG.value) Log.d(TAG, "onServiceDisconnectedExtended");
    }

    @Override
    protected void onSharedPreferenceChangedExtended(SharedPreferences prefs,
            String key) {
        if (DOLOG.value) Log.d(TAG, "onSharedPreferenceChangedExtended");
    }

    /**
     * Sends the moon image to the display, redrawing it first if it has been discarded.
     */
    @Override
    protected void startPlugin() {
        Log.d(TAG, "startPlugin");

        boolean sendBitMap = mSharedPreferences.getBoolean("pluginEnabled", false);

        if (sendBitMap) {
        	if (moonImage == null) {
        		moonImage = moonGraphics.draw(DIAMETER, 128, 128, System.currentTimeMillis());
        	}
	        // Drawn at the display's top-left corner.
	        mLiveViewAdapter.sendImageAsBitmap(mPluginId, 0, 0, moonImage);
	        // When the preference is off, nothing is sent and showingMoon keeps its value, so a
	        // press from the text view leaves the text on screen.
	        showingMoon = true;
        }   
    }

    @Override
    protected void stopPlugin() {
        Log.d(TAG, "stopPlugin");
        this.stopWork();
    }

    /**
     * Left or right toggles between the moon image and a text view of the phase,
     * including the time since the last and until the next named phase.
     */
    @Override
    protected void button(String buttonType, boolean doublepress, boolean longpress) {
        Log.d(TAG, "button - type " + buttonType + ", doublepress " + doublepress + ", longpress "
                + longpress);
        if (buttonType.equals("left") || buttonType.equals("right")) {
        	if (showingMoon) {
        		mLiveViewAdapter.clearDisplay(mPluginId);
        		// A single calendar instant serves the phase and both time differences, so they
        		// agree.
        		Calendar displayCal = Calendar.getInstance();
        		final MoonPhase mp = new MoonPhase(this, displayCal, true);

        		StringBuilder msg = MoonApp.getMoonText(this, mp);

        		Resources r = getResources();

        		msg.append('\n').append('\n');
        		// timeDelta takes the absolute value, so the sign of either difference does not
        		// matter.
        		msg.append(getString(R.string.ago,
        				getString(mp.lastNameID),
        				timeDelta((mp.lastTime - displayCal.getTimeInMillis()), r)));
        		msg.append('\n');
        		msg.append(getString(R.string.in,
        				getString(mp.nextNameID),
        				timeDelta((mp.nextTime - displayCal.getTimeInMillis()), r)));
        		// At height 128 the configured text size is kept, because 128 / 480 is below one
        		// in writeOnWall's scaling.
        		Bitmap text = LegacyWallpaperService.writeOnWall(msg.toString(), 128, 128,
        				r.getInteger(R.integer.liveview_text_size));

        		mLiveViewAdapter.sendImageAsBitmap(mPluginId, 0, 0, text);
        		showingMoon = false;
        	} else {
        		// Coming back from the text view resends the moon image.
        		startPlugin();
        	}
        }
    }

    /**
     * Formats the absolute difference as whole days and rounded hours, leaving the days out when
     * there are fewer than one. For 1.5 days (129,600,000 ms) it gives 1, day_abbrev, a space, 12
     * and hour_abbrev. When the hours round to 24, as 0.99 days (23.76 hours) does, the day count
     * goes up by one and the hours become 0, giving 1 day and 0 hours.
     */
    static String timeDelta(long delta, Resources rez) {
    	float days = Math.abs(delta) / 8.64E07F;
    	int hours = (int) Math.round((days - Math.floor(days)) * 24.0);
    	String fine = "";
    	if (Math.floor(hours) == 24.0) {
    		++days;
    		hours = 0;
    	}
    	if (days >= 1) {
    		fine = (int) Math.floor(days) + rez.getString(R.string.day_abbrev) + ' ';
    	}
    	fine += Math.round(hours) + rez.getString(R.string.hour_abbrev);
    	return fine;
    }
    
    /**
     * Upper-cases only the first character, and the string must not be empty.
     */
    static String capitalize(String s) {
    	return (String.valueOf(s.charAt(0)).toUpperCase() + s.substring(1));
    }

    @Override
    protected void displayCaps(int displayWidthPx, int displayHeigthPx) {
        Log.d(TAG, "displayCaps - width " + displayWidthPx + ", height " + displayHeigthPx);
    }

    @Override
    protected void onUnregistered() {
        Log.d(TAG, "onUnregistered");
        stopWork();
    }

    @Override
    protected void openInPhone(String openInPhoneAction) {
        Log.d(TAG, "openInPhone: " + openInPhoneAction);
    }

    @Override
    protected void screenMode(int mode) {
        Log.d(TAG, "screenMode: screen is now " + (mode == 0 ? "OFF" : "ON"));
    }

}
