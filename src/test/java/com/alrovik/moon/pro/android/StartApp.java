/*
 * Builds an Intent from system properties, launches the named activity under Robolectric, pumps
 * the main looper for a few seconds and then dumps what is on screen. Visible non-empty TextViews
 * are printed depth-first, and the decor view is drawn into an ARGB_8888 bitmap. Every
 * GLSurfaceView found in the tree has its renderer driven once through create, change and draw on
 * a RecordingGL10, whose calls are printed. The bitmap is written as a PNG named after the
 * activity's simple name.
 */
package com.alrovik.moon.pro.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import gpu.RecordingGL10;
import gpu.ShadowGLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The start under Robolectric (README): launches an activity by name, prints the texts that the
 * screen shows and writes a PNG of it to target/screens/.
 * -Dstart.activity=MoonActivity -Dstart.action=ACTION -Dstart.extras="key=value;key=long:123"
 * (value types: long:, int:, float:, bool:; plain values are strings).
 * There is no GPU here: each GLSurfaceView's renderer draws one frame on the GL stand-in
 * (stubs/gpu/RecordingGL10), which records the draw calls and paints nothing, so the surface's
 * area stays blank in the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowGLUtils.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    String name = System.getProperty("start.activity", "MoonActivity");
    // A bare name is taken as a class in this app's package, so MoonActivity becomes
    // com.alrovik.moon.pro.android.MoonActivity; a name with a dot is used as given.
    if (!name.contains(".")) name = "com.alrovik.moon.pro.android." + name;
    @SuppressWarnings("unchecked")
    Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
    String action = System.getProperty("start.action", "");
    if (!action.isEmpty()) intent.setAction(action);
    // An empty property splits into one empty string, which has no '=' and is skipped, as is any
    // pair without '='. Example: "id=long:42;title=Moon" puts long 42 under id and the string Moon
    // under title. Only the first '=' splits a pair, so values may contain '='.
    for (String pair : System.getProperty("start.extras", "").split(";")) {
      int eq = pair.indexOf('=');
      if (eq < 0) continue;
      String key = pair.substring(0, eq), value = pair.substring(eq + 1);
      // The substring offsets 5, 4, 6 and 5 are the lengths of "long:", "int:", "float:" and
      // "bool:". A malformed number throws and ends the run.
      if (value.startsWith("long:")) intent.putExtra(key, Long.parseLong(value.substring(5)));
      else if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
      else if (value.startsWith("float:")) intent.putExtra(key, Float.parseFloat(value.substring(6)));
      else if (value.startsWith("bool:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
      else intent.putExtra(key, value);
    }
    try (ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(activityClass, intent).setup()) {
      // background work (the calendar's day discs...) posts its results meanwhile
      long until = System.currentTimeMillis() + Long.getLong("start.wait", 3) * 1000;
      do {
        // Idling before each sleep delivers whatever background threads posted to the main looper
        // during the previous sleep.
        ShadowLooper.idleMainLooper();
        Thread.sleep(100);
      } while (System.currentTimeMillis() < until);
      View root = controller.get().getWindow().getDecorView();
      System.out.println("== " + activityClass.getSimpleName() + " shows:");
      printTexts(root);
      List<GLSurfaceView> surfaces = new ArrayList<>();
      findSurfaces(root, surfaces);
      // createBitmap rejects a zero width or height, so a root that was never laid out ends the
      // run here.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      root.draw(canvas);
      // These frames go to a RecordingGL10, not to the canvas. They only add printed output, and
      // the surfaces' areas keep whatever root.draw painted.
      for (GLSurfaceView surface : surfaces) {
        drawSurface(surface);
      }
      File out = new File("target/screens/" + activityClass.getSimpleName() + ".png");
      // mkdirs' result is not checked; if the directory cannot be made, the failure shows when the
      // stream opens.
      out.getParentFile().mkdirs();
      try (FileOutputStream stream = new FileOutputStream(out)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      }
      System.out.println("== screen written to " + out.getAbsolutePath());
    }
  }

  private static void findSurfaces(View view, List<GLSurfaceView> surfaces) {
    // The walk is depth-first, with the parent before its children, so surfaces are collected in
    // child-index order.
    if (view instanceof GLSurfaceView) surfaces.add((GLSurfaceView) view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) findSurfaces(group.getChildAt(i), surfaces);
    }
  }

  /** One frame of the surface's renderer on the GL stand-in, which records what it draws. */
  private static void drawSurface(GLSurfaceView surface) throws Exception {
    // The renderer is read from GLSurfaceView's private field mRenderer by reflection. A view
    // whose renderer was never set holds null and is skipped.
    Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
    field.setAccessible(true);
    GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(surface);
    if (renderer == null) return;
    RecordingGL10 gl = new RecordingGL10();
    // The three calls follow the order a GL thread uses. The EGLConfig is null because no display
    // exists.
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, surface.getWidth(), surface.getHeight());
    renderer.onDrawFrame(gl);
    System.out.println("== GL stand-in: " + renderer.getClass().getSimpleName() + " made "
        + gl.getDraws().size() + " draw calls on " + surface.getWidth() + "x" + surface.getHeight()
        + "; its turns and lights: " + gl.getCalls());
  }

  private static void printTexts(View view) {
    // A view that is invisible or gone hides its whole subtree, so the walk stops at it.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
    }
  }
}
