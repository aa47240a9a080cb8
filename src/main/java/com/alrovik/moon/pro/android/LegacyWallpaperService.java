/*
 * Builds the moon wallpaper on a worker thread, sets it through the older setWallpaper call, then
 * stops the service. Each start command stores a mode from the intent's "mode" extra in a field
 * that the worker thread later reads. Only boot mode asks the system to restart the service. The
 * task sizes the moon from the screen and wallpaper dimensions and may first show a "loading"
 * placeholder drawn by writeOnWall. If it runs out of memory it schedules a one-shot broadcast to
 * retry, and writeOnWall is also reused elsewhere to render text as a bitmap.
 */
package com.alrovik.moon.pro.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import name.raltelio.common.BaseApp;
import name.raltelio.common.FileOperations;
import name.raltelio.common.compat.VersionedWallpaperManager;

public class LegacyWallpaperService extends Service {
	static String TAG;
	
	public static final BaseApp.LogFlag DOLOG = MoonApp.DOLOG;
	
	public static final int MODE_BOOT = 0;
	public static final int MODE_ON_DEMAND = 1;
	public static final int MODE_PERIODIC = 2;
	private static final int DEFAULT_TEXT_SIZE = 12;
	
	/**
	 * Wallpaper size in pixels, refreshed by setSize at the start of every run of the task.
	 */
	private static int wallWidth;
	private static int wallHeight;
	
	/**
	 * One of the MODE_ constants, written by the start callbacks and read by the worker thread.
	 */
	private int mode;
	public Runnable changePaperTask = new Runnable() {
		public void run() {
			if (DOLOG.value) Log.d(TAG, "changePaperTask.run");
			Bitmap paperBitmap = null;
			boolean placeholder = false;
			final Service svcContext = LegacyWallpaperService.this;
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(svcContext);
			
			Resources r = svcContext.getResources();
			
			MoonGraphics moonGraphics = new MoonGraphics(svcContext);
			moonGraphics.appInForeground = (mode == MODE_ON_DEMAND);
		
			moonGraphics.showStars = mPrefs.getBoolean(
					"wp_stars",
					r.getBoolean(R.bool.wp_pref_stars_default));
			
			setSize(svcContext);
			
			DisplayMetrics dm = svcContext.getResources().getDisplayMetrics();
			int min = Math.min(dm.widthPixels, dm.heightPixels);
			int minWall = Math.min(wallWidth, wallHeight);		
			// The diameter is 95% of the smallest screen or wallpaper side: a 480x800 screen with
			// a 960x800 wallpaper gives min(480, 800) * 0.95 = 456, so the file looked for is
			// blank_moon_456.png.
			int moonDiameter = (int) (Math.min(min,  minWall) * 0.95);
			StringBuilder blankFile = new StringBuilder("blank_moon_").append(moonDiameter).append(".png");
			
			// An empty result counts as the surface image not being available yet; periodic runs
			// skip the placeholder, and other modes show it.
			StringBuilder src = new FileOperations(svcContext, "http://cdn.moonimages.example/moon/images/pro/").findFile(blankFile);
			// Show a placeholder while the moon surface image is not yet available
			if (mode != MODE_PERIODIC && src.length() <= 0) {
				final String msg = svcContext.getString(R.string.loading_paper) + "...";			
				paperBitmap = writeOnWall(msg, wallWidth, wallHeight, DEFAULT_TEXT_SIZE);
				if (DOLOG.value) Log.i(TAG,"Setting placeholder wallpaper: " + paperBitmap.toString());
				
				try {
					svcContext.setWallpaper(paperBitmap);
				} catch (Exception e) {
					Log.e(TAG, "Unable to set placeholder wallpaper", e);
				}
				placeholder = true;
				// The bitmap is recycled once handed over, but paperBitmap still refers to it,
				// which matters on the out-of-memory path below.
				paperBitmap.recycle();
				System.gc();
				
				try {
					// Leaves the placeholder visible briefly before the real drawing replaces it.
					Thread.sleep(1500);
				} catch (InterruptedException e) {}
			}
			try {
				paperBitmap = moonGraphics.draw(moonDiameter, wallWidth, wallHeight, System.currentTimeMillis());
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Error drawing wallpaper (will retry): " + e.getMessage());
				// Retries in five minutes through a one-shot broadcast to the receiver; the wakeup
				// alarm fires even while the device sleeps.
				Intent alarm = new Intent("com.alrovik.moon.pro.android.action.MOON_UPDATE_ONE_SHOT").setClass(LegacyWallpaperService.this, LegacyWallpaperReceiver.class);
				AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + 5 * 60 * 1000L),
						PendingIntent.getBroadcast(LegacyWallpaperService.this, 0, alarm, PendingIntent.FLAG_IMMUTABLE));
				
				// After a placeholder, paperBitmap still holds the recycled placeholder, so it is
				// replaced by an error message; without a placeholder it stays null and nothing is
				// set.
				if (placeholder) {
					paperBitmap = LegacyWallpaperService.writeOnWall(getString(R.string.cant_display_moon), wallWidth, wallHeight, DEFAULT_TEXT_SIZE);
				}
			}
			if (paperBitmap != null) {
				Log.i(TAG,"Setting wallpaper: " + paperBitmap.toString());
				
				try {
					svcContext.setWallpaper(paperBitmap);
				} catch (Exception e) {
					Log.e(TAG, "Unable to set wallpaper", e);
					e.printStackTrace();
				}
				
				paperBitmap.recycle();
				System.gc();
			} else {
				Log.w(TAG,"Unable to create wallpaper source image");
			}
			// One request is handled per start, and the service stops once the task ends, whether
			// or not a wallpaper was set.
			svcContext.stopSelf();
		}
	};
	
	public LegacyWallpaperService() {
		TAG = "MoonPhase." + getClass().getSimpleName();
	}

	@Override
	public IBinder onBind(Intent arg) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (DOLOG.value) Log.d(TAG, "onStart, intent=" + intent);
		handleStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DOLOG.value) Log.d(TAG, "onStartCommand, flags=" + flags + ", startId=" + startId + ", intent=" + intent);
		int rc;
		// A null intent arrives when the system restarts a sticky service; it is handled as a boot
		// request, but the return value no longer asks for a further restart.
		if (intent == null) {
			intent = new Intent();
			mode = MODE_BOOT;
			intent.putExtra("mode", mode);
			rc = START_NOT_STICKY;
		} else {
			mode = intent.getIntExtra("mode", MODE_BOOT);
			rc = (mode == MODE_BOOT ? START_STICKY : START_NOT_STICKY);
		}
		handleStart(intent, startId);
		return rc;
	}
	
	private void handleStart(Intent intent, int startId) {		
		// The mode is read again here so that the older onStart path, which does not go through
		// onStartCommand, also sets it.
		mode = intent.getIntExtra("mode", MODE_BOOT);
		if (DOLOG.value) Log.d(TAG, "handleStart, mode = " + mode);
		if (DOLOG.value) Log.v(TAG, "maxMemory = " + Runtime.getRuntime().maxMemory());
		
		// Each start launches its own thread running the same task, named with TAG.
		Thread thr = new Thread(null, changePaperTask, TAG);
		thr.start();
	}
	
	/**
	 * Draws the message as centered gray lines on a bitmap. If width or height is not positive,
	 * the bitmap is sized to fit the text.
	 */
	public static Bitmap writeOnWall(String message, int width, int height, float textSize) {
		Bitmap paperBitmap = null;

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	textPaint.setColor(Color.GRAY);
    	// Scales text with height relative to 480 pixels and never shrinks it: size 12 at height
    	// 960 becomes max(12, 12 * 960 / 480) = 24; a non-positive height leaves the size
    	// unchanged.
    	textSize = Math.max(textSize, (textSize * height) / 480.0F);
    	textPaint.setTextSize(textSize);
    	float lineHeight = textSize * 1.2F;
    	
    	String[] lines = message.split("\n");
		int[] lineWidths = new int[lines.length];
		int maxWidth = 0;
    	for (int ix = 0; ix < lines.length; ++ix) {
    		lineWidths[ix] = Math.round(textPaint.measureText(lines[ix]));
    		maxWidth = Math.max(maxWidth, lineWidths[ix]);
    	}
    	if (width <= 0 || height <= 0) {
	    	width = maxWidth;
	    	// Each line gets the ceiling of 1.2 times the text size, so two lines at size 24 give
	    	// a height of 2 * ceil(28.8) = 58.
	    	height = ((int) Math.ceil(lineHeight)) * lines.length;
    	}
    	paperBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    	Canvas draw = new Canvas(paperBitmap);

    	for (int ix = 0; ix < lines.length; ++ix) {
    		int x = (draw.getWidth() - Math.round(textPaint.measureText(lines[ix]))) / 2;
    		// Baselines spread around the vertical centre: one line sits at centre + 0.3 *
    		// lineHeight, and two lines sit at centre - 0.2 and centre + 0.8 line heights.
    		float y = (draw.getHeight() / 2 - ((lines.length / 2.0f) - (ix + 0.8F)) * lineHeight);
    		draw.drawText(lines[ix], x, y, textPaint);
    	}
		return paperBitmap;
	}
    
    private static void setSize(Context context) {
		VersionedWallpaperManager wpm = VersionedWallpaperManager.getInstance(context);
		// The size from VersionedWallpaperManager goes into the shared static fields that the task
		// reads.
		Point wallpaperSize = wpm.getSize();
		wallWidth  = wallpaperSize.x;
		wallHeight = wallpaperSize.y;
    }

}
