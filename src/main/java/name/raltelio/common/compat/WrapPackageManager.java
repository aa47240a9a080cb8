/*
 * Answers whether the device has a given system feature: fixed answers for devices flagged in
 * BaseApp whose own reports are not used, and a reflective call to PackageManager.hasSystemFeature
 * otherwise. The Method is looked up once when the class loads, and the PackageManager is cached
 * on first use.
 */
package name.raltelio.common.compat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.lang.reflect.Method;

import name.raltelio.common.BaseApp;

public class WrapPackageManager {
  
  // test for feature. Handles anomalies
  public static boolean hasSystemFeature(Context context, String feature) {
    // Starts true, so a feature that no branch decides is reported present; for example, when
    // hasSystemFeature could not be found, every feature name returns true.
    boolean result = true;
    if (BaseApp.IS_NOOK && (feature.equals(PackageManager.FEATURE_CAMERA) ||
            feature.equals(PackageManager.FEATURE_LOCATION) ||
            feature.equals(PackageManager.FEATURE_LOCATION_GPS) ||
            feature.equals(PackageManager.FEATURE_LOCATION_NETWORK) ||
            feature.equals(PackageManager.FEATURE_BLUETOOTH) ||
            feature.equals(PackageManager.FEATURE_TELEPHONY) ||
            feature.equals(PackageManager.FEATURE_TELEPHONY_CDMA) ||
            feature.equals(PackageManager.FEATURE_TELEPHONY_GSM))) {
      // features reported as absent on Nook
      result = false;
    } else if (BaseApp.IS_BB && (feature.equals(PackageManager.FEATURE_LOCATION_NETWORK))) {
      // network location reported as absent on Blackberry
      result = false;
    } else if (Build.PRODUCT.equals("Archos 70 Internet Tablet") &&
            (feature.equals(PackageManager.FEATURE_LOCATION_GPS) || feature.equals(PackageManager.FEATURE_SENSOR_COMPASS))) {
      // GPS and compass reported as absent on Archos 70 tablets
      result = false;
    } else if (BaseApp.IS_EMULATOR) {
          if (feature.equals(PackageManager.FEATURE_SENSOR_COMPASS)) {
            result = false; // Not present in emulator
          } else if (feature.equals(PackageManager.FEATURE_LOCATION_GPS)) {
            // reported as present
          }
    } else if (BaseApp.IS_KINDLE_HD && (feature.equals(PackageManager.FEATURE_LOCATION_NETWORK) ||
              feature.equals(PackageManager.FEATURE_SENSOR_COMPASS))) {
        // Kindle HD: network location and compass reported as present without asking the package manager
        result = true;
    } else if (feature.equals(LocationManager.PASSIVE_PROVIDER)) {
      // The passive provider name is judged by platform version rather than by the package
      // manager: present from FROYO on, absent before.
      result = (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.FROYO);
    } else if (myHasSystemFeature != null) {
      if (myPkgMgr == null) {
        // Cached from the Context of the first call; later calls reuse it and ignore their own
        // context for this.
        myPkgMgr = context.getPackageManager();
      }
      try {
        // Any failure of the reflective call or of the cast is printed and reported as absent.
        result = (Boolean)myHasSystemFeature.invoke(myPkgMgr, feature);
      } catch (Exception e) {
        e.printStackTrace();
        result = false;
      }
    }

    return result;
  }

  private static Method myHasSystemFeature = null;
  private static PackageManager myPkgMgr = null;
  
  static {
    try {
      // If this lookup fails, myHasSystemFeature stays null and the remaining features fall back
      // to the default true.
      myHasSystemFeature = PackageManager.class.getMethod("hasSystemFeature", String.class);
    } catch (NoSuchMethodException e) {
      // method missing on this platform
    }
  }

}
