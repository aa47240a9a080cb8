/*
 * Drives MoonRenderer in the order a GLSurfaceView would: onResume, onSurfaceCreated,
 * onSurfaceChanged, then onDrawFrame. RecordingGL10 collects the draw calls, and ShadowGLUtils is
 * installed. The listener's tile callbacks serve as latches: the first test waits for onTileTotal
 * after zooming to the maximum scale, and the second waits for one final onTileProgress value
 * after pausing offline. The third test needs no surface and checks how getScreenLocation turns a
 * tilt and a turn into a longitude.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import gpu.RecordingGL10;
import gpu.ShadowGLUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import name.raltelio.common.spacetime.Imagery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLUtils.class)
public class MoonRendererTest {

  @Test
  public void zoomedInWithoutATileServerTheTilesComeFromTheBundledMap() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    CountDownLatch tilesStarted = new CountDownLatch(1);
    MoonRenderer renderer = new MoonRenderer(context, new MoonRenderer.ImageryListener() {
      @Override public void onImageryLoaded(Imagery.ImageryResult result) {}
      @Override public void onTileTotal(int tileTotal) { tilesStarted.countDown(); }
      @Override public void onTileProgress(int tileProgress) {}
    });
    renderer.onResume(context);
    RecordingGL10 gl = new RecordingGL10();
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 360, 560);
    renderer.setScale(renderer.getMaxScale());
    // setScale must lead to onTileTotal within ten seconds. await returns false on timeout, so the
    // assertion fails instead of hanging.
    assertTrue(tilesStarted.await(10, TimeUnit.SECONDS));
    renderer.onDrawFrame(gl);
    // the zoom-0 map, then a textured draw per tile in view (the server's tiles never come)
    long tiles = gl.getDraws().stream().filter(draw -> draw.getTexture() != 0).count() - 1;
    assertTrue("tiles drawn: " + tiles, tiles >= 4);
  }

  @Test
  public void tilesThatFailOfflineAfterThePauseStillEnd() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // A null active network makes the device look offline to any code that asks
    // ConnectivityManager.
    shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    CountDownLatch tilesEnded = new CountDownLatch(1);
    MoonRenderer renderer = new MoonRenderer(context, new MoonRenderer.ImageryListener() {
      @Override public void onImageryLoaded(Imagery.ImageryResult result) {}
      @Override public void onTileTotal(int tileTotal) {}
      // Only the progress value 261 * 261 releases the latch; every other progress value is
      // ignored.
      @Override public void onTileProgress(int tileProgress) { if (tileProgress == 261 * 261) tilesEnded.countDown(); }
    });
    renderer.onResume(context);
    RecordingGL10 gl = new RecordingGL10();
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 360, 560);
    // While this block holds the renderer's lock, no code that synchronizes on the renderer can
    // run between setScale and onPause.
    synchronized (renderer) {  // the screen pauses before the new zoom level's tiles are fetched
      renderer.setScale(renderer.getMaxScale());
      renderer.onPause();
    }
    assertTrue(tilesEnded.await(10, TimeUnit.SECONDS));
  }

  @Test
  public void zoomedOutTheCentreOfATurnedViewWeighsItsSpinInDegrees() {
    // A null listener is used because this test touches only the view angles and
    // getScreenLocation, never tiles or a surface.
    MoonRenderer renderer = new MoonRenderer(RuntimeEnvironment.getApplication(), null);
    renderer.setTilt(0);  // north to the right
    renderer.setAngleY(10);
    // at scale 1 the spin left after the 10 degree turn is 80 degrees; its sine carries the turn into longitude
    assertEquals(10 * Math.sin(Math.toRadians(80)), renderer.getScreenLocation().getLongitude(), 0.001);
  }
}
