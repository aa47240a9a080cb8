/*
 * Picks a build-info object by platform version so the device manufacturer can be read on every
 * version.
 */
package name.raltelio.common.compat;

import android.annotation.TargetApi;
import android.os.Build;

import name.raltelio.common.BaseApp;

public abstract class VersionedBuild {
	public String manufacturer;

	private static class CupcakeBuild extends VersionedBuild {
		private CupcakeBuild() {
			// Build.MANUFACTURER only exists from Donut, so older devices get this fixed value.
			manufacturer = "htc";
		}
	}
	
    @TargetApi(Build.VERSION_CODES.DONUT)
	private static class DonutBuild extends CupcakeBuild {
		private DonutBuild() {
			manufacturer = Build.MANUFACTURER;
		}
	}
	
	public static VersionedBuild getInstance() {
		return BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.DONUT
				? new DonutBuild()
				: new CupcakeBuild();
	}
}
