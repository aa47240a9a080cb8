package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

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
    assertTrue(tilesStarted.await(10, TimeUnit.SECONDS));
    renderer.onDrawFrame(gl);
    // the zoom-0 map, then a textured draw per tile in view (the server's tiles never come)
    long tiles = gl.getDraws().stream().filter(draw -> draw.getTexture() != 0).count() - 1;
    assertTrue("tiles drawn: " + tiles, tiles >= 4);
  }
}
