/*
 * Checks the static wallpaper path under Robolectric with native graphics. A broadcast to
 * LegacyWallpaperReceiver should schedule an hourly repeating alarm and start
 * LegacyWallpaperService, and the service then sets a bitmap as the system wallpaper. Every test
 * begins in wallpaperOn, which writes the "wallpaper" preference as true so the receiver sees the
 * feature switched on. The second test first records a live wallpaper component and expects the
 * receiver to clear that preference and start nothing.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import name.raltelio.common.compat.VersionedWallpaperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The static wallpaper: the receiver schedules and starts the service, which sets the moon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyWallpaperTest {

  private Application app;

  @Before
  public void wallpaperOn() {
    app = RuntimeEnvironment.getApplication();
    // commit returns only after the write is done, so the value is in place before any receiver
    // runs.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wallpaper", true).commit();
  }

  /**
   * Calls a new receiver directly on the test thread rather than through the broadcast queue, so
   * its effects can be checked as soon as it returns.
   */
  private void receive(String action) {
    new LegacyWallpaperReceiver().onReceive(app, new Intent(action));
  }

  @Test
  public void onDemandSchedulesHourlyAndTheServiceSetsTheMoon() throws Exception {
    receive(LegacyWallpaperReceiver.ACTION_UPDATE_ON_DEMAND);

    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    // A nonzero repeat interval equal to one hour shows the receiver set a repeating hourly alarm.
    assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(alarms).getNextScheduledAlarm().interval);
    // Robolectric records started services instead of running them, so the intent is taken here
    // and run by hand below.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(LegacyWallpaperService.class.getName(), started.getComponent().getClassName());

    // The hourly run (mode 2) draws without the loading placeholder.
    Robolectric.buildService(LegacyWallpaperService.class, started.putExtra("mode", 2))
        .create().startCommand(0, 1);
    WallpaperManager wm = WallpaperManager.getInstance(app);
    Bitmap paper = null;
    // The wallpaper may appear only after startCommand returns, so this polls every 50 ms for up
    // to 200 tries, about 10 seconds.
    for (int i = 0; i < 200 && paper == null; i++) {
      Thread.sleep(50);
      paper = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }
    assertNotNull("no wallpaper set", paper);
    // The bitmap's width must equal the width VersionedWallpaperManager reports for this device.
    assertEquals(VersionedWallpaperManager.getSize(app).x, paper.getWidth());
  }

  @Test
  public void standsDownWhenALiveWallpaperIsSet() {
    // Registers an activity answering the live wallpaper chooser and grants the component
    // permission, so the reflective setWallpaperComponent call, which is not in the public SDK,
    // can record the app's LiveWallpaper as current.
    ComponentName picker = new ComponentName("android", "android.Picker");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
    IntentFilter chooser = new IntentFilter("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
    chooser.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, chooser);
    shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
    ReflectionHelpers.callInstanceMethod(WallpaperManager.getInstance(app), "setWallpaperComponent",
        ClassParameter.from(ComponentName.class, new ComponentName(app, "com.alrovik.moon.pro.android.LiveWallpaper")));

    // A time change is an ordinary trigger that would otherwise lead to an update.
    receive(Intent.ACTION_TIME_CHANGED);

    // The default of true makes this fail if the key were merely absent, so the receiver must have
    // written false.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("wallpaper", true));
    assertNull(shadowOf(app).getNextStartedService());
  }
}
