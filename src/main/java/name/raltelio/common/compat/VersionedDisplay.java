/*
 * Wraps the default display so size, metrics, rotation and bitmap density can be read on any
 * platform version. getInstance picks the subclass whose API level the platform reaches. Each
 * subclass supplies getRotation, which feeds getRotationDegrees. Width, height, metrics and
 * diagonal all read the Display that the Cupcake constructor stores.
 */
package name.raltelio.common.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import name.raltelio.common.BaseApp;

public abstract class VersionedDisplay {

	private static final String TAG = VersionedDisplay.class.getSimpleName();
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
	
	private static class CupcakeDisplay extends VersionedDisplay {
		
		private CupcakeDisplay(Context ctxt) {
			WindowManager wm = (WindowManager) ctxt.getSystemService(Context.WINDOW_SERVICE);
			myDisplay = wm.getDefaultDisplay();
		}
		
		@SuppressWarnings("deprecation")
		public int getRotation() { 
			// getOrientation is compared with ORIENTATION_PORTRAIT: a match reports ROTATION_90
			// and anything else ROTATION_0, so 180 and 270 never come from this version.
			return myDisplay.getOrientation() == Configuration.ORIENTATION_PORTRAIT
					? Surface.ROTATION_90
					: Surface.ROTATION_0;
		}

		@Override
		public int getBitmapDensity(Bitmap bitmap) {
			// The bitmap is ignored; the result is always the default density, 160.
			return DisplayMetrics.DENSITY_DEFAULT;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	private static class FroyoDisplay extends CupcakeDisplay {
		private FroyoDisplay(Context ctxt) {
			super(ctxt);
		}
		/**
		 * Display.getRotation is available from Froyo, so the platform value is returned
		 * unchanged.
		 */
		public int getRotation() { return myDisplay.getRotation(); }
		@Override
		public int getBitmapDensity(Bitmap bitmap) {
			return DisplayMetrics.DENSITY_DEFAULT;
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static class ICSDisplay extends FroyoDisplay {
		private ICSDisplay(Context ctxt) {
			super(ctxt);
		}
		
		@Override
		public int getRotation() { 
			int platOrientation = myDisplay.getRotation();
			// On Kindle HD, 90 and 270 are swapped and 0 and 180 pass through; for example, a
			// platform 90 becomes 270, and getRotationDegrees then gives 270.
			if (BaseApp.IS_KINDLE_HD) {
				switch (platOrientation) {
					case Surface.ROTATION_90: platOrientation = Surface.ROTATION_270; break;
					case Surface.ROTATION_270: platOrientation = Surface.ROTATION_90; break;
				}
			}
			return platOrientation;
		}
	}

	public static VersionedDisplay getInstance(Context ctxt) {
		VersionedDisplay result;
		// The newest level is tested first, since an ICS device also passes the Froyo test.
		if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			result = new ICSDisplay(ctxt);
		} else if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.FROYO) {
			result = new FroyoDisplay(ctxt);
		} else {
			result = new CupcakeDisplay(ctxt);
		}
        if (DOLOG.value) Log.d(TAG, "Created new "+result.getClass());
        return result;
	}
	
	/**
	 * Every subclass reads this, and it is set only by the Cupcake constructor that they all chain
	 * to.
	 */
	protected Display myDisplay;
	
	public int getWidth() {
		return myDisplay.getWidth();
	}

	public int getHeight() {
		return myDisplay.getHeight();
	}
	
	public void getMetrics(DisplayMetrics outMetrics) {
		myDisplay.getMetrics(outMetrics);
	}

	abstract public int getRotation();

	public int getDiagonal() {
		// Truncated hypotenuse of the pixel size; for example, 480x800 gives 932.9, returned as
		// 932.
		return (int) Math.hypot(getWidth(), getHeight());
	}
	
	public final int getRotationDegrees() {
		switch (getRotation()) {
			case Surface.ROTATION_90: return 90;
			case Surface.ROTATION_180: return 180;
			case Surface.ROTATION_270: return 270;
			// Any value that is not a known rotation constant, including ROTATION_0, gives 0.
			default: return 0;
		}
	}

	abstract public int getBitmapDensity(Bitmap bitmap);

}
