/*
 * Checks LiveViewService: with the plugin enabled, startPlugin sends a 128 by 128 moon bitmap, the
 * left button replaces it with a drawn phase text and the right button brings back the very same
 * moon bitmap. timeDelta formats a signed span in milliseconds as days and hours.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sonyericsson.extras.liveview.plugins.LiveViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewServiceTest {

  @Test
  public void sendsTheMoonAndTogglesToThePhaseText() {
    MoonApp.getSharedPrefs(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("pluginEnabled", true).commit();
    LiveViewService service = Robolectric.buildService(LiveViewService.class).create().get();

    service.startPlugin();
    // The adapter's display field is read after each call to see which bitmap was sent.
    Bitmap moon = LiveViewAdapter.display;
    assertEquals(128, moon.getWidth());
    assertEquals(128, moon.getHeight());

    service.button("left", false, false);
    Bitmap text = LiveViewAdapter.display;
    assertNotSame(moon, text);
    assertEquals(128, text.getHeight());
    boolean written = false;
    // Stops at the first pixel that isn't black, which shows text was drawn on the frame.
    for (int y = 0; y < 128 && !written; y++) {
      for (int x = 0; x < 128 && !written; x++) written = text.getPixel(x, y) != Color.BLACK;
    }
    assertTrue(written);

    service.button("right", false, false);
    // assertSame rather than equals: the moon sent again is the same bitmap object, not a new
    // drawing.
    assertSame(moon, LiveViewAdapter.display);
  }

  @Test
  public void timeDeltaCarriesRoundedHoursIntoDays() {
    Resources r = RuntimeEnvironment.getApplication().getResources();
    String d = r.getString(R.string.day_abbrev), h = r.getString(R.string.hour_abbrev);
    // A negative span is shown by its size: -36 h gives 1 day 12 hours. 47.9 h rounds to 48 h and
    // carries into 2 days 0 hours, and a span under a day shows hours only.
    assertEquals("1" + d + " 12" + h, LiveViewService.timeDelta(-36 * 3600000L, r));
    assertEquals("2" + d + " 0" + h, LiveViewService.timeDelta((long) (47.9 * 3600000L), r));
    assertEquals("5" + h, LiveViewService.timeDelta(5 * 3600000L, r));
  }
}
