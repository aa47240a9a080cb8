/*
 * Takes a one-time snapshot of orientation, screen layout and touchscreen type from the context's
 * resource configuration. The values are copied in the constructor and not refreshed afterwards.
 * Below Donut the screen layout is a fixed default; from Donut it is the real value.
 */
package name.raltelio.common.compat;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import name.raltelio.common.BaseApp;

public abstract class VersionedConfiguration {
	
	private static class CupcakeConfiguration extends VersionedConfiguration {
		private CupcakeConfiguration(Context ctxt) {
			myConfiguration = ctxt.getResources().getConfiguration();
			orientation = myConfiguration.orientation;
			// Configuration.screenLayout only exists from Donut, so older devices report a
			// normal-size, not-long screen.
			screenLayout = Configuration.SCREENLAYOUT_SIZE_NORMAL |
					   	   Configuration.SCREENLAYOUT_LONG_NO; 
			touchscreen = myConfiguration.touchscreen;
		}
	}
	
	private static class DonutConfiguration extends CupcakeConfiguration {
		private DonutConfiguration(Context ctxt) {
			super(ctxt);
			// This runs after super(), so it overwrites the fixed default with the device's own
			// layout.
			screenLayout = myConfiguration.screenLayout;
		}
	}
	
	public static VersionedConfiguration getInstance(Context ctxt) {
		return BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.DONUT
				? new DonutConfiguration(ctxt)
				: new CupcakeConfiguration(ctxt);
	}

	/**
	 * Set first in the Cupcake constructor so subclass constructors can read it after super().
	 */
	protected Configuration myConfiguration;
	public int screenLayout;
	public int touchscreen;
	public int orientation;
}
