/*
 * Says whether the device can vibrate, and keeps the Vibrator service from the given context.
 * getInstance picks the Honeycomb subclass, which asks the service directly, or the Cupcake
 * subclass, which relies on device flags.
 */
package name.raltelio.common.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import name.raltelio.common.BaseApp;

abstract public class VersionedVibrator {
	
	protected Vibrator myVibrator = null;
	
	private static class CupcakeVibrator extends VersionedVibrator {
		
		private CupcakeVibrator(Context ctxt) {
			myVibrator = (Vibrator) ctxt.getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		public boolean hasVibrator() {
			// Below Honeycomb there is no hardware query, so the result is true unless the Nook or
			// Kindle flag is set.
			return !BaseApp.IS_NOOK && !BaseApp.IS_KINDLE;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class HoneycombVibrator extends CupcakeVibrator {
		
		public HoneycombVibrator(Context ctxt) {
			super(ctxt);
		}
		
		public boolean hasVibrator() {
			// Vibrator.hasVibrator exists only from Honeycomb.
			return myVibrator.hasVibrator();
		}
	}
	
	public static VersionedVibrator getInstance(Context ctxt) {
		return BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.HONEYCOMB 
				? new HoneycombVibrator(ctxt)
				: new CupcakeVibrator(ctxt);
	}

	abstract public boolean hasVibrator();

}
