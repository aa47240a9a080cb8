/*
 * Reads wallpaper sizing and live-wallpaper details across platform versions. getInstance picks
 * the Cupcake, Eclair or ICS subclass, which supply the desired minimum width and height. The base
 * getSize turns those into a usable size. The Eclair subclass also reports the live wallpaper's
 * package and service and forwards wallpaper commands. Below Eclair those calls return "" or do
 * nothing. The static helpers check for live-wallpaper support, build the chooser intent, and get
 * a size with a fallback when the manager fails.
 */
package name.raltelio.common.compat;

import android.annotation.TargetApi;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;

import name.raltelio.common.BaseApp;

public abstract class VersionedWallpaperManager {

	private static final String TAG = VersionedWallpaperManager.class.getSimpleName();
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
	
	private static class CupcakeWallpaperManager extends VersionedWallpaperManager {
		
		private CupcakeWallpaperManager(Context ctxt) {
			// The application context is kept so the instance does not hold on to an Activity.
			appContext = ctxt.getApplicationContext();
		}

		@Override
		public int getDesiredMinimumWidth() {
			return appContext.getWallpaperDesiredMinimumWidth();
		}

		@Override
		public int getDesiredMinimumHeight() {
			return appContext.getWallpaperDesiredMinimumHeight();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	private static class EclairWallpaperManager extends CupcakeWallpaperManager {

		protected WallpaperManager myWallpaperManager;

		private EclairWallpaperManager(Context ctxt) {
			super(ctxt);
			myWallpaperManager = WallpaperManager.getInstance(ctxt);
		}
		
		/**
		 * Cached on first read by getPackageName or getServiceName and never refreshed, so a later
		 * wallpaper change is not seen. While it is null (no live wallpaper), both return "" and
		 * the next call asks again.
		 */
		protected WallpaperInfo info = null;

		@Override
		public int getDesiredMinimumWidth() {
			return myWallpaperManager.getDesiredMinimumWidth();
		}
		
		@Override
		public int getDesiredMinimumHeight() {
			return myWallpaperManager.getDesiredMinimumHeight();
		}
		
		@Override
		public String getPackageName() {
			if (info == null && myWallpaperManager != null)
	    		info = myWallpaperManager.getWallpaperInfo();
	    	return info == null ? "" : info.getPackageName();
		}
		
		@Override
		public String getServiceName() {
			if (info == null && myWallpaperManager != null)
	    		info = myWallpaperManager.getWallpaperInfo();
	    	return info == null ? "" : info.getServiceName();
		}
		
		@Override
		public void sendWallpaperCommand(IBinder windowToken, String action, int x, int y,
		                int z, Bundle extras) {
			if (DOLOG.value) Log.d(TAG, "sendWallpaperCommand, windowToken = "+windowToken+
											", action = "+action);
            // Forwarded only from Eclair on; the base version does nothing.
            myWallpaperManager.sendWallpaperCommand(windowToken, action, x, y, z, extras);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static class ICSWallpaperManager extends EclairWallpaperManager {
		
		private ICSWallpaperManager(Context ctxt) {
			super(ctxt);
		}
		
		/**
		 * Created lazily once per instance and used only to read the largest bitmap size.
		 */
		private Canvas sizeTestCanvas = null;

		@Override
		public int getDesiredMinimumWidth() {
			if (sizeTestCanvas == null) 
				sizeTestCanvas = new Canvas();
			// Caps the desired width at the largest drawable bitmap; for example, desired 4096
			// with a 2048 limit gives 2048.
			return Math.min(super.getDesiredMinimumWidth(), 
							sizeTestCanvas.getMaximumBitmapWidth());
		}

		@Override
		public int getDesiredMinimumHeight() {
			if (sizeTestCanvas == null) 
				sizeTestCanvas = new Canvas();
			return Math.min(super.getDesiredMinimumHeight(), 
							sizeTestCanvas.getMaximumBitmapHeight());
		}
	}

	public static VersionedWallpaperManager getInstance(Context ctxt) {
		VersionedWallpaperManager wallpaperMgr;
		// The newest level is tested first, since an ICS device also passes the Eclair test.
		if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			wallpaperMgr = new ICSWallpaperManager(ctxt);
		} else if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.ECLAIR_MR1) {
			wallpaperMgr = new EclairWallpaperManager(ctxt);
		} else {
			wallpaperMgr = new CupcakeWallpaperManager(ctxt);
		}
		return wallpaperMgr;
	}

    public static boolean supportsLiveWallpaper(Context context) {
       	// Nook and Kindle answers are fixed by device flag before any lookup.
       	if (BaseApp.IS_NOOK) return true;
    	if (BaseApp.IS_KINDLE) return false;
		final Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
		final PackageManager packageManager = context.getPackageManager();
		// No activity resolves the chooser action, so live wallpapers cannot be picked.
		ComponentName cn = intent.resolveActivity(packageManager);
		if (cn == null) return false;
		Class<?> wallpaperManagerClass;
		Object mgr;
		try {
			// WallpaperManager is looked up by reflection, so any failure to find or call it
			// returns false instead of throwing.
			wallpaperManagerClass = Class.forName("android.app.WallpaperManager");
			Method getInstanceMethod = wallpaperManagerClass.getDeclaredMethod("getInstance", Context.class);
			mgr = getInstanceMethod.invoke(null, context);
		} catch (Exception e) {
			return false;
		}
		return mgr != null;
 	}
    
    public static Intent getChooserIntent() {
        Intent result = new Intent();
       	// Nook devices below ICS use their own wallpaper-change action.
       	if (BaseApp.IS_NOOK && BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		result.setAction("com.bn.nook.CHANGE_WALLPAPER");  
    	} else {
    		result.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
    	}
       	return result;
    }
	
	public static Point getSize(Context context) {
		Point result;
		try {
			VersionedWallpaperManager wallpaperMgr = VersionedWallpaperManager.getInstance(context);
			result = wallpaperMgr.getSize();
		} catch (Exception e) {
			// If building the manager or reading its size throws, the context's raw desired
			// minimums are used without the square-or-wider rule.
			result = new Point(context.getWallpaperDesiredMinimumWidth(), context.getWallpaperDesiredMinimumHeight());
		}
		return result;
	}

	protected Context appContext;
	
	public Point getSize() {
		// If either dimension is zero or negative, both become the longer screen side; for
		// example, a 480x800 screen gives 800x800. Width is then raised to at least the height, so
		// 400x800 becomes 800x800 while 960x800 stays.
		Point result = new Point(getDesiredMinimumWidth(), getDesiredMinimumHeight());
		if (result.x <= 0 || result.y <= 0) {
			DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
			result.x = Math.max(metrics.widthPixels, metrics.heightPixels);;
			result.y = Math.max(metrics.widthPixels, metrics.heightPixels);
		}
		if (result.x < result.y) {
			result.x = result.y;
		}
		return result;
	}

	abstract public int getDesiredMinimumWidth();

	abstract public int getDesiredMinimumHeight();

	/**
	 * Below Eclair there is no wallpaper info, so the name is empty.
	 */
	public String getPackageName() {
		return "";
	}

	public String getServiceName() {
		return "";
	}

	public void sendWallpaperCommand(IBinder windowToken, String action, int x, int y,
	                int z, Bundle extras) { /* nothing to do */ }
}
