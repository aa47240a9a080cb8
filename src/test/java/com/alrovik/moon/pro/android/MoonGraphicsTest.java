/*
 * Checks MoonGraphics by reading pixels under Robolectric's native graphics. draw(size, time) must
 * return a square bitmap whose centre green value is bright at one instant and dark at another. At
 * a third instant, after the stored place is reset, the right side must outshine the left. The
 * second test calls load with a callback and pumps the main looper until the callback reports,
 * expecting FAILURE when no server answers.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import static org.robolectric.Shadows.shadowOf;

import name.raltelio.common.DeviceLocation;
import name.raltelio.common.spacetime.Imagery;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoonGraphicsTest {

  @Test
  public void fullMoonIsLitNewMoonDarkAndTheFirstQuarterOnTheRight() {
    MoonGraphics graphics = new MoonGraphics(RuntimeEnvironment.getApplication());
    Bitmap full = graphics.draw(64, 1706205240000L);  // 2024-01-25 17:54 UTC
    Bitmap dark = graphics.draw(64, 1704974220000L);  // 2024-01-11 11:57 UTC
    assertEquals(64, full.getWidth());
    assertEquals(64, full.getHeight());
    // Only the green channel is compared, at the centre pixel (32, 32) of the 64-pixel image; the
    // thresholds 100 and 50 leave a wide band between lit and dark.
    int lit = Color.green(full.getPixel(32, 32)), unlit = Color.green(dark.getPixel(32, 32));
    assertTrue(lit + " vs " + unlit, lit > 100 && unlit < 50);
    // without a place, north up: the first quarter is lit on the right
    DeviceLocation.reset(RuntimeEnvironment.getApplication());
    Bitmap quarter = graphics.draw(64, 1705549920000L);  // 2024-01-18 03:52 UTC
    // The sample points lie 20 pixels either side of the centre, and the right must exceed the
    // left by more than 40.
    int right = Color.green(quarter.getPixel(52, 32)), left = Color.green(quarter.getPixel(12, 32));
    assertTrue(right + " vs " + left, right > left + 40);
  }

  @Test
  public void imageryDownloadFailsCleanlyWithoutAServer() throws InterruptedException {
    MoonGraphics graphics = new MoonGraphics(RuntimeEnvironment.getApplication());
    // The one-element array gives the lambda a slot it may write, since a captured local must stay
    // effectively final.
    Imagery.ImageryResult[] result = new Imagery.ImageryResult[1];
    graphics.load(RuntimeEnvironment.getApplication(), r -> result[0] = r);
    // The loop runs at most 100 rounds of 100 ms, about ten seconds. Each round idles the main
    // looper so that a result posted there can reach the callback.
    for (int i = 0; i < 100 && result[0] == null; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(Imagery.ImageryResult.FAILURE, result[0]);
  }
}
