/*
 * A Notification whose full-screen intent can be set through one call on any platform. getInstance
 * builds it from the icon, ticker text and time. setFullScreenIntent stores the intent only from
 * Gingerbread and silently drops it below that.
 */
package name.raltelio.common.compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.util.Log;

import name.raltelio.common.BaseApp;

public abstract class VersionedNotification extends Notification {
	
	private static final String TAG = VersionedNotification.class.getSimpleName();
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
	
	/**
	 * Private, so only the nested subclasses can extend this, and getInstance is the only way to
	 * create one.
	 */
	private VersionedNotification(int icon, CharSequence tickerText, long when) {
		super(icon, tickerText, when);
	}
	
	private static class CupcakeNotification extends VersionedNotification {
		
		public CupcakeNotification(int icon, CharSequence tickerText, long when) {
			super(icon, tickerText, when);
		}

		public void setFullScreenIntent(PendingIntent intent) {
			// does nothing on Cupcake
		}
	}
	
	private static class GingerbreadNotification extends CupcakeNotification {
		public GingerbreadNotification(int icon, CharSequence tickerText, long when) {
			super(icon, tickerText, when);
		}

		public void setFullScreenIntent(PendingIntent intent) {
			// Notification.fullScreenIntent only exists from Gingerbread, which is why getInstance
			// uses this subclass only there.
			fullScreenIntent = intent;
		}
	}
	
	public static VersionedNotification getInstance(int icon, CharSequence tickerText, long when) {
		VersionedNotification result;
		if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.GINGERBREAD) {
			result = new GingerbreadNotification(icon, tickerText, when);
		} else {
			result = new CupcakeNotification(icon, tickerText, when);
		}
        if (DOLOG.value) Log.d(TAG, "Created new "+result.getClass());
        return result;
	}
	
	/**
	 * Sets the notification's full-screen intent where the platform supports it.
	 *
	 * @param intent The pending intent to launch.
	 */
	public abstract void setFullScreenIntent(PendingIntent intent);
}
