/*
 * Drives the LiveWallpaper engine through the calls a wallpaper host makes, then checks the
 * RecordingGL10 it draws into. Frames must be drawn when the engine is shown and again after an
 * on-demand broadcast, a time-change command, and a location fix far from the stored place.
 * ShadowGLUtils is installed for every test so GL utility calls work without a device. The last
 * test taps the rotate row in WallpaperSettings before the engine is built, so the setting is
 * stored before the renderer reads it.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import gl.GLWallpaperBase;
import gpu.RecordingGL10;
import gpu.ShadowGLUtils;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.spacetime.Geo;

/** The live wallpaper's engine on the GL stand-in, and the settings it reads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLUtils.class)
public class LiveWallpaperTest {

  /**
   * The broadcast below is sent with this action and limited to the app's own package.
   */
  private static final String ON_DEMAND = "com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND";

  /** An engine as the wallpaper host starts it: created, given a surface, shown. */
  private static GLWallpaperBase.GLEngine showEngine() {
    // setupService runs the service's create step so onCreateEngine builds an engine bound to a
    // created service.
    GLWallpaperBase.GLEngine engine = Robolectric.setupService(LiveWallpaper.class).onCreateEngine();
    engine.onCreate(null);
    engine.onSurfaceCreated(null);
    // Format 0 with a 120 by 200 surface gives the renderer a nonzero viewport.
    engine.onSurfaceChanged(null, 0, 120, 200);
    // The host's reported-visible field is set by reflection so the visibility change that follows
    // is taken as the engine being shown.
    ReflectionHelpers.setField(engine, "mReportedVisible", true);
    engine.onVisibilityChanged(true);
    return engine;
  }

  @Test
  public void drawsTheMoonAndRedrawsOnDemand() {
    GLWallpaperBase.GLEngine engine = showEngine();
    RecordingGL10 gl = engine.gl;
    assertFalse("no frame drawn", gl.getDraws().isEmpty());

    // Clears the recorded draws so any draw found afterwards comes from the broadcast alone.
    gl.getDraws().clear();
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(new Intent(ON_DEMAND).setPackage(app.getPackageName()));
    // The broadcast is delivered on the main looper, so it is idled before checking.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse("no redraw on demand", gl.getDraws().isEmpty());

    gl.getDraws().clear();
    engine.onCommand(Intent.ACTION_TIME_CHANGED, 0, 0, 0, null, false);
    assertFalse("no redraw on a time change", gl.getDraws().isEmpty());
  }

  @Test
  public void aFixFarFromThePlaceRedrawsTheMoon() {
    Application app = RuntimeEnvironment.getApplication();
    MoonApp.getPrefs(app).edit().putString("latitude", "-33.87").putString("longitude", "151.21").commit();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    // Rebuilds DeviceLocation from the preferences just written, so the engine starts with that
    // southern place.
    DeviceLocation.reset(app);  // Sydney
    RecordingGL10 gl = showEngine().gl;

    gl.getDraws().clear();
    // A fix on the other side of the world from the stored place, stamped with the current time.
    Location oslo = Geo.createLocation(59.91, 10.75, LocationManager.NETWORK_PROVIDER);
    oslo.setTime(System.currentTimeMillis());
    shadowOf(locationManager).simulateLocation(oslo);
    // The simulated fix reaches its listeners through the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse("no redraw for the new place", gl.getDraws().isEmpty());
  }

  @Test
  public void rotationTickedInSettingsTurnsTheGlobeWithThePanels() {
    WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
    PreferenceFragment fragment = (PreferenceFragment)
        settings.getFragmentManager().findFragmentByTag("moon_lwp_settings");
    PreferenceScreen screen = fragment.getPreferenceScreen();
    ListAdapter rows = screen.getRootAdapter();
    int rotate = -1;
    for (int i = 0; i < rows.getCount(); i++) {
      // Finds the rotate preference's row index by identity, since onItemClick takes a position,
      // not a preference.
      if (rows.getItem(i) == fragment.findPreference("wp_rotate")) rotate = i;
    }
    assertTrue("no rotate row", rotate >= 0);
    screen.onItemClick(null, null, rotate, 0);  // the user's tap on the row

    GLWallpaperBase.GLEngine engine = showEngine();
    // An x offset of 1 with a step of 0.5 describes three pages with the last one shown.
    engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, 0, 0);
    // Middle home panel, last page: rotated half a turn back, not the slide's small tilt.
    MoonRenderer renderer = ReflectionHelpers.getField(engine, "renderer");
    // The renderer is read from the engine's field by reflection and must exist for the angle
    // check.
    assertNotNull(renderer);
    assertEquals(90f, renderer.getAngleX(), 0.01f);
  }
}
