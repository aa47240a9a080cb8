package app.dravaza.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.alrovik.moon.pro.android.MoonApp;

import name.raltelio.common.DebugFlags;
import name.raltelio.common.LicenseChecker;
import name.raltelio.common.channel.Channel;

/**
 * Runs the license check through the distribution channel and passes the result
 * on to the widget provider named in the start intent.
 */

public final class LicenseService extends Service implements LicenseChecker.Callback {
	public static final Companion Companion = new Companion();

	private Bundle extras;	/* input data */
	private Channel channel;

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (DebugFlags.DEBUG.enabled) Log.d("LicenseService", "onStartCommand: " + intent);

		WidgetImageryService.Companion.prepareService((Service)this);

		extras = (intent == null) ? null : intent.getExtras();
		channel = Channel.getInstance();
		channel.checkLicense(this, this, MoonApp.LICENSE_KEY);

		// If the process is killed, the check is not rerun with a null intent.
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(final Intent intent) { return null; }	// not bound

	/** How to clean up when the checker is done. */
	@Override public void onLicenseChecked(boolean test, String session) {
		if (DebugFlags.DEBUG.enabled) Log.d("LicenseService", "onLicenseChecked: " + test);
		// A null intent, or one without extras, gets an empty bundle, which then names no widget
		// class.
		Bundle b = extras != null ? extras : new Bundle();
		b.putBoolean("com.alrovik.moon.pro.android.extra.CHECKER_RESULT", test);
		String name = b.getString("com.alrovik.moon.pro.android.extra.WIDGET_CLASS");
		// With no WIDGET_CLASS extra the result is dropped; otherwise only that named provider
		// receives it.
		if (name != null) sendBroadcast(
			new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
			.setClassName(getApplicationContext(), name).putExtras(b));
		// channel is set in onStartCommand before this callback runs.
		channel.disconnect();
		stopSelf();
	}

	public static final class Companion {
		private Companion() {}
	}
}
