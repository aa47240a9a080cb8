/*
 * Application class and static helper hub. It publishes the shared FLAGS object under several
 * names and types and wraps the shared-preference lookup. It also builds the widget text and the
 * centre-of-view label. On create, it sets the cache limit and a widget size cap taken from the
 * display. On upgrade, it clears cached moon images. getMoonText assembles widget lines from
 * preference toggles and calls riseSet for rise and set lines when a device location is known.
 */
package com.alrovik.moon.pro.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.location.Location;
import android.text.format.DateFormat;

import java.util.Locale;

import name.raltelio.common.AppConfig;
import name.raltelio.common.BaseApp;
import name.raltelio.common.DebugFlags;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utility;
import name.raltelio.common.compat.VersionedDisplay;
import name.raltelio.common.spacetime.AstroCalc;
import name.raltelio.common.spacetime.MoonPhase;

public class MoonApp extends DebugFlags
{

  /**
   * isDualPane defaults to the negation of isEnabled, so an implementer that does not override it
   * reports dual pane exactly when it is disabled.
   */
  static public interface MoonCallback {
    void setTime(long newTime);
    boolean isEnabled();
    void setTitle(CharSequence titleText);
    Context getApplicationContext();
    default boolean isDualPane() { return !isEnabled(); }
  }

  // Kotlin reads these through MoonApp; it does not reach a Java superclass's statics.
  public static final DebugFlags.DebugConfig logSettings = FLAGS;
  /**
   * Every one of these names refers to the same FLAGS object, so state changed through one is seen
   * through all of them.
   */
  public static final dev.raltelio.Utils.AppSettings SETTINGS = FLAGS, LOG_CONFIG = FLAGS, D = FLAGS,
      appSettings = FLAGS;
  public static final BaseApp.LogFlag DOLOG = FLAGS;
  public static final DebugFlags.DebugConfig DEBUG = FLAGS, debugConfig = FLAGS;
  /** No licence key is built in: the licence check refuses without one. */
  public static final String LICENSE_KEY = "";

  public static SharedPreferences getSharedPrefs(Context context) {
    return BaseApp.getSharedPrefs(context);
  }

  /**
   * Alias of getSharedPrefs; both return BaseApp's shared preferences.
   */
  public static SharedPreferences getPreferences(Context context) {
    return getSharedPrefs(context);
  }

  /** Screen density bucket: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 above. */
  public static int densityLevel(Resources resources) {
    // Each bucket includes its upper bound: 240 dpi equals DENSITY_HIGH and gives 2, while 260 dpi
    // gives 3.
    int dpi = resources.getDisplayMetrics().densityDpi;
    if (dpi <= DisplayMetrics.DENSITY_LOW) return 0;
    if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return 1;
    if (dpi <= DisplayMetrics.DENSITY_HIGH) return 2;
    if (dpi <= DisplayMetrics.DENSITY_XHIGH) return 3;
    if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return 4;
    return 5;
  }

  /** The moon-data text of the widgets: the items chosen in the widget settings, one a line. */
  public static StringBuilder getMoonText(Context context, MoonPhase phase) {
    SharedPreferences prefs = getSharedPrefs(context);
    Resources res = context.getResources();
    StringBuilder text = new StringBuilder();
    // The phase and illumination lines take their defaults from boolean resources; the age and
    // rise/set lines default to off.
    if (prefs.getBoolean("widget_text_phase", res.getBoolean(R.bool.pref_widget_text_phase_default)))
      text.append(phase.format(context, MoonPhase.Format.TEXT_ONLY)).append('\n');
    if (prefs.getBoolean("widget_text_illumination", res.getBoolean(R.bool.pref_widget_text_illumination_default)))
      text.append(context.getString(R.string.widget_text_lit,
          phase.format(context, MoonPhase.Format.PRECISE_PERCENTAGE))).append('\n');
    if (prefs.getBoolean("widget_text_age", false))
      text.append(context.getString(R.string.widget_text_age, Utility.formatDuration(
          phase.queryMillis - phase.newMoonTime, res, Utility.AbbreviationType.ABBREV_ALL))).append('\n');
    DeviceLocation here = DeviceLocation.getInstance(context);
    // Rise/set lines are skipped whenever no device location is known, even if they are enabled.
    if (here.hasLocation() && prefs.getBoolean("widget_text_moon_riset", false))
      text.append(riseSet(context, R.string.widget_text_moon_riset, AstroCalc.MoonCalc.class,
          AstroCalc.moonRiseAltitude, phase.queryMillis, here.getLocation()));
    if (here.hasLocation() && prefs.getBoolean("widget_text_sun_riset", false))
      text.append(riseSet(context, R.string.widget_text_sun_riset, AstroCalc.SunCalc.class,
          AstroCalc.sunriseAltitude, phase.queryMillis, here.getLocation()));
    if (text.length() > 0) text.setLength(text.length() - 1); // no line break after the last item
    return text;
  }

  /**
   * Formats two RiseSetEvent values for the body, altitude, query time and location into the given
   * string resource. The trailing newline matches the other lines, so the trim at the end of
   * getMoonText also covers these.
   */
  private static String riseSet(Context context, int format, Class<? extends AstroCalc.BodyPosition> body,
                                double altitude, long near, Location where) {
    java.text.DateFormat time = DateFormat.getTimeFormat(context);
    return context.getString(format,
        time.format(new AstroCalc.RiseSetEvent(body, altitude, near, where, 2)),
        time.format(new AstroCalc.RiseSetEvent(body, altitude, near, where, 3))) + '\n';
  }

  public static void startCommService(Context context) {
    Intent svcIntent = new Intent(context, HandheldCommService.class);
    context.startService(svcIntent);
  }

  @SuppressLint("StringFormatInvalid")
  public static CharSequence formatCenterOfView (
      Resources resources,
      double latitude,
      double longitude,
      float zoom) {
    // A latitude past a pole is folded back. For example, 100 becomes 180 - 100 = 80, and the
    // longitude is shifted by 180 and passed through normalizeDegrees180.
    if (Math.abs(latitude) > 90) {
      longitude = Utility.normalizeDegrees180(longitude + 180);
      latitude = (latitude > 0 ? 180 : -180) - latitude;
    }
    String numFormat;
    // Zoom of 2 or less shows whole degrees, up to 4 shows one decimal, and above 4 shows two.
    if (zoom <= 2)      numFormat = "%1.0f\u00B0 ";
    else if (zoom <= 4) numFormat = "%1.1f\u00B0 ";
    else                numFormat = "%1.2f\u00B0 ";

    String coordinatesText =
        String.format(Locale.getDefault(), numFormat, Math.abs(latitude))
        + (latitude > 0 ? resources.getString(R.string.north_abbrev) : resources.getString(R.string.south_abbrev));
    coordinatesText = resources.getString(R.string.center_of_view,
        coordinatesText,
        String.format(Locale.getDefault(), numFormat, Math.abs(longitude))
        + (longitude > 0 ? resources.getString(R.string.east_abbrev) : resources.getString(R.string.west_abbrev)));
    // When zoom is above 1.1 or the layout is wide, line breaks from the format become spaces,
    // giving a single line.
    if (zoom > 1.1 || resources.getBoolean(R.bool.is_wide)) {
      coordinatesText = coordinatesText.replace('\n', ' ');
    }
    return coordinatesText;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    AppConfig.cacheLimit = 80000;
    VersionedDisplay sizeUtil = VersionedDisplay.getInstance(this);
    int shortestSide = (int)Math.min(sizeUtil.getWidth(), sizeUtil.getHeight());
    // Widgets are capped at 80% of the shortest display side; a 1080 by 1920 display gives 864.
    ResizableWidgetProvider.maxWidgetSize = (int)(0.8 * shortestSide);
  }

  @Override
  protected void onUpgrade(int count, int currentVersion) {
    FileOperations cache = new FileOperations(this, null);
    cache.clearCache("moon_face_", "");
    cache.clearCache("blank_moon_", "");
    cache.clearCache("provider_image_", "");
  }

  @Override
  public boolean isLiteVersion() {
    return false;
  }

}
