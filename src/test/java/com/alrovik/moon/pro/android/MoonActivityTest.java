/*
 * Checks MoonActivity from start to frame under Robolectric: the phase text for a given time, the
 * GL frame its renderer draws, the date and location buttons, an eclipse notification intent,
 * zoom, sharing and a tap on a lunar feature. Frames are drawn by calling the renderer's surface
 * and draw callbacks by hand on a RecordingGL10. sunlight rebuilds the light direction as a vector
 * from the recorded rotations. withTexEnvModes wraps the recorder in a dynamic proxy to capture
 * each draw's texture mode, which the recorder does not keep. ShadowGLUtils is installed for all
 * tests.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.dravaza.map.Placemark;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import name.raltelio.common.DeviceLocation;

import gpu.RecordingGL10;
import gpu.ShadowGLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGLUtils.class)
public class MoonActivityTest {

  /** 2023-11-27 09:16 UTC, a full moon; 2023-11-13 09:27 UTC, a new moon. */
  private static final long FULL_MOON = 1701076560000L, NEW_MOON = 1699867620000L;

  /**
   * Runs the full setup with the time passed as an extra, as another screen would open the
   * activity.
   */
  private static MoonActivity start(long time) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoonActivity.class)
        .putExtra(MoonActivity.EXTRA_DATE_TIME, time);
    return Robolectric.buildActivity(MoonActivity.class, intent).setup().get();
  }

  /** One frame of the activity's renderer on the GL stand-in, at the size of its view. */
  private static RecordingGL10 drawFrame(MoonActivity activity) {
    RecordingGL10 gl = new RecordingGL10();
    drawFrame(activity, gl);
    return gl;
  }

  /**
   * Calls come in the order a GL surface gives them: created, sized to 360 by 560, then one frame.
   */
  private static void drawFrame(MoonActivity activity, GL10 gl) {
    activity.renderer.onSurfaceCreated(gl, null);
    activity.renderer.onSurfaceChanged(gl, 360, 560);
    activity.renderer.onDrawFrame(gl);
  }

  /** The GL stand-in, telling modes the texture environment mode of each draw, which it doesn't record. */
  private static GL10 withTexEnvModes(RecordingGL10 gl, List<Float> modes) {
    // Starts at GL_MODULATE, GL's default texture environment mode, and changes as calls set it.
    float[] mode = {GL10.GL_MODULATE};
    return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
      // Only glTexEnv calls whose second argument is GL_TEXTURE_ENV_MODE change the mode; the
      // value is read as a Number because the float and int variants box differently.
      if (method.getName().startsWith("glTexEnv") && (int) args[1] == GL10.GL_TEXTURE_ENV_MODE) mode[0] = ((Number) args[2]).floatValue();
      // Each glDrawElements appends the mode in force, so the list lines up index by index with
      // the recorded draws.
      if (method.getName().equals("glDrawElements")) modes.add(mode[0]);
      // Every call is still passed on, so the recorder's call and draw lists stay complete.
      return method.invoke(gl, args);
    });
  }

  /**
   * The direction of the sun's light in the view (x right, y up, z towards the viewer): its
   * position (0, 0, 400) turned by the rotation about the x axis that comes just before it, then by
   * the rotations about the z axis before that (the moon's tilt and the light's own quarter turn).
   */
  private static double[] sunlight(RecordingGL10 gl) {
    double a = Double.NaN, z = 0;
    for (RecordingGL10.Call call : gl.getCalls()) {
      List<Float> args = call.getArgs();
      // glRotatef's arguments are angle, x, y, z: an x component of 1 marks a turn about the x
      // axis and only the latest one is kept, while every turn about z is added up.
      if (call.getName().equals("glRotatef") && args.get(1) == 1f) a = Math.toRadians(args.get(0));
      if (call.getName().equals("glRotatef") && args.get(3) == 1f) z += Math.toRadians(args.get(0));
      // Stops at the first position given to GL_LIGHT0; the position's x, y, z follow at indexes 2
      // to 4, and z must be 400 for the formula below to hold.
      if (call.getName().equals("glLightfv") && args.get(0) == GL10.GL_LIGHT0 && args.get(1) == GL10.GL_POSITION) {
        assertEquals(400f, args.get(4), 0f);
        // Turning (0, 0, 1) by a about x gives (0, -sin a, cos a), and turning that by z about the
        // z axis gives these x and y; for example a = 0 gives (0, 0, 1), light straight from the
        // viewer.
        return new double[] {Math.sin(a) * Math.sin(z), -Math.sin(a) * Math.cos(z), Math.cos(a)};
      }
    }
    throw new AssertionError("no sunlight given");
  }

  @Test
  public void showsThePhaseOfTheSentTimeUnderItsAppBar() {
    // Confirms Robolectric built the app's own application class from the manifest.
    assertTrue(RuntimeEnvironment.getApplication() instanceof MoonApp);
    MoonActivity activity = start(FULL_MOON);
    TextView title = activity.findViewById(R.id.app_title);
    assertEquals(activity.getString(R.string.app_title), title.getText().toString());
    assertEquals(FULL_MOON, activity.getDisplayedTime());
    String phase = ((TextView) activity.findViewById(R.id.phase_text)).getText().toString();
    // The text starts with the full moon's name, followed by a value starting with 99.
    assertTrue(phase, phase.startsWith(activity.getString(R.string.full_moon) + ", 99."));
  }

  @Test
  public void drawsTheFullMoonLitAndTheNewMoonDark() {
    for (long time : new long[] {FULL_MOON, NEW_MOON}) {
      RecordingGL10 gl = drawFrame(start(time));
      // the stars, then the moon with its uploaded surface texture in the sunlight, no shadow over it
      RecordingGL10.Draw moon = gl.getDraws().get(gl.getDraws().size() - 1);
      assertTrue(gl.getTextures().containsKey(moon.getTexture()));
      assertTrue(moon.getLighting() && moon.getLights().contains(GL10.GL_LIGHT0) && !moon.getBlend());
      // The z component of the light: near +1, towards the viewer, for the full moon, and near -1,
      // from behind, for the new moon.
      double sun = sunlight(gl)[2];
      assertTrue(time + ": " + sun, time == FULL_MOON ? sun > 0.99 : sun < -0.99);
    }
  }

  @Test
  public void dateIconPicksTheShownTimeAndLocationIconOpensTheLocationScreen() {
    MoonActivity activity = start(FULL_MOON);
    activity.findViewById(R.id.menu_date_time).performClick();
    // The date button starts DateTimeDialog carrying the time now shown, and its result is fed
    // back below.
    Intent picker = shadowOf(activity).getNextStartedActivity();
    assertEquals(DateTimeDialog.class.getName(), picker.getComponent().getClassName());
    assertEquals(FULL_MOON, picker.getLongExtra(MoonActivity.EXTRA_DATE_TIME, 0L));
    // A result with the other time must update the phase text in place.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().putExtra(MoonActivity.EXTRA_DATE_TIME, NEW_MOON));
    String phase = ((TextView) activity.findViewById(R.id.phase_text)).getText().toString();
    assertTrue(phase, phase.startsWith(activity.getString(R.string.new_moon)));
    activity.findViewById(R.id.menu_location).performClick();
    assertEquals(LocationSettings.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void anEclipseNotificationOpensTheMoonInTheEarthsShadow() {
    long peak = 1667905151000L;  // total lunar eclipse of 2022-11-08
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoonActivity.class)
        .setAction(Intent.ACTION_RUN).putExtra(MoonActivity.EXTRA_ECLIPSE_PEAK_TIME, peak);
    MoonActivity activity = Robolectric.buildActivity(MoonActivity.class, intent).setup().get();
    assertEquals(peak, activity.getDisplayedTime());
    // The activity marks the eclipse as total on the renderer; the drawn frame below checks what
    // that changes.
    assertTrue(activity.renderer.totalEclipse);
    RecordingGL10 gl = new RecordingGL10();
    List<Float> modes = new ArrayList<>();
    drawFrame(activity, withTexEnvModes(gl, modes));
    // in totality the partial shadow replaces the moon outright
    assertEquals(GL10.GL_REPLACE, modes.get(2), 0f);
    // the stars, the moon, then the partial and the total shadow and the decal blended over it,
    // none turned by NaN
    List<RecordingGL10.Draw> draws = gl.getDraws();
    assertEquals(5, draws.size());
    // Index 1 is the moon, so each draw from index 2 on is an overlay checked against the moon's
    // texture.
    for (RecordingGL10.Draw shadow : draws.subList(2, draws.size())) {
      assertTrue(shadow.getBlend() && shadow.getTexture() != draws.get(1).getTexture()
          && gl.getTextures().containsKey(shadow.getTexture()));
    }
    // Any NaN argument in any recorded call fails the test.
    assertTrue(gl.getCalls().stream().noneMatch(call -> call.getArgs().stream().anyMatch(arg -> arg.isNaN())));
  }

  @Test
  public void withoutAPlaceNorthIsUpAndTheFirstQuarterIsLitOnTheRight() {
    // Clears any stored place so the renderer has no observer location.
    DeviceLocation.reset(RuntimeEnvironment.getApplication());
    RecordingGL10 gl = drawFrame(start(1705549920000L));  // 2024-01-18 03:52 UTC
    // The first turn about z is the moon's tilt; zero means north stays up when there is no place.
    RecordingGL10.Call tilt = gl.getCalls().stream()
        .filter(call -> call.getName().equals("glRotatef") && call.getArgs().get(3) == 1f).findFirst().get();
    assertEquals(0f, tilt.getArgs().get(0), 0.01f);
    // An x component near +1 means the light comes from the right.
    assertTrue(sunlight(gl)[0] > 0.99);
  }

  @Test
  public void withAPlaceTheWidgetImageIsLitFromTheSideTheMainScreenLightsIt() {
    Application app = RuntimeEnvironment.getApplication();
    MoonApp.getPrefs(app).edit().putString("latitude", "59.91").putString("longitude", "10.75").commit();
    DeviceLocation.reset(app);  // Oslo
    long time = 1797382800000L;  // 2026-12-16 01:00 UTC
    double[] sun = sunlight(drawFrame(start(time)));
    // MoonGraphics draws the 64-pixel widget image for the same time, without GL.
    Bitmap image = new MoonGraphics(app).draw(64, time);
    double x = 0, y = 0;
    // Sums each pixel's offset from the image centre at 31.5, weighted by its green value, giving
    // a vector towards the lit side; y is flipped so up is positive, as in the GL view.
    for (int i = 0; i < 64; i++) {
      for (int j = 0; j < 64; j++) {
        int green = Color.green(image.getPixel(i, j));
        x += green * (i - 31.5);
        y += green * (31.5 - j);
      }
    }
    // The angle between the two directions in degrees; IEEEremainder folds it into -180 to 180, so
    // 358 counts as -2 and passes the 5-degree limit.
    double difference = Math.toDegrees(Math.atan2(y, x) - Math.atan2(sun[1], sun[0]));
    assertEquals(0, Math.IEEEremainder(difference, 360), 5);
  }

  @Test
  public void zoomButtonsZoomInAndOut() {
    MoonActivity activity = start(FULL_MOON);
    // At the starting scale of 1 there is nothing to zoom out of, so the button is disabled.
    assertFalse(activity.findViewById(R.id.zoom_out).isEnabled());
    activity.findViewById(R.id.zoom_in).performClick();
    assertTrue(activity.renderer.getScale() > 1);
    activity.findViewById(R.id.zoom_out).performClick();
    // One zoom out after one zoom in brings the scale back to exactly 1.
    assertEquals(1f, activity.renderer.getScale(), 1e-6f);
  }

  @Test
  public void shareSendsTheDrawnMoonAsAContentUri() {
    MoonActivity activity = start(FULL_MOON);
    activity.findViewById(R.id.menu_share).performClick();
    // Sharing waits for a screenshot of the next frame, so a frame is drawn and the looper idled
    // before looking for the chooser.
    drawFrame(activity);
    ShadowLooper.idleMainLooper();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertNotNull(image);
    assertEquals("content", image.getScheme());
    // The image is offered through the app's own content provider authority, not as a file URI.
    assertEquals("com.alrovik.moon.pro.android.shareprovider", image.getAuthority());
    activity.findViewById(R.id.menu_share).performClick();
    // A null bitmap from the screenshot callback is the failure path and must show a dialog with
    // the cant_share message.
    activity.renderer.screenshotCallback.onBitmapReady(null);  // the screen could not be read
    TextView failure = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertEquals(activity.getString(R.string.cant_share), failure.getText().toString());
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void aTapOnTheMoonNearAFeatureShowsItsDetails() throws InterruptedException {
    // Spin and zoom extras fix the starting view so a known feature lies under the tapped point.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoonActivity.class)
        .putExtra(MoonActivity.EXTRA_SPIN_X, -20.5f).putExtra(MoonActivity.EXTRA_SPIN_Y, 10f)
        .putExtra(MoonActivity.EXTRA_ZOOM, 3f);
    MoonActivity activity = Robolectric.buildActivity(MoonActivity.class, intent).setup().get();
    drawFrame(activity);
    View moon = activity.findViewById(R.id.moon_view);
    // A down and an up at the same point, the centre of the 360 by 560 surface given to the
    // renderer, are read as a tap.
    moon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 180, 280, 0));
    moon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 180, 280, 0));
    // The details dialog may appear only later, so this polls up to 100 times at 50 ms.
    for (int i = 0; i < 100 && activity.getSupportFragmentManager().findFragmentByTag("PlaceDetailsDialog") == null; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    DialogFragment details = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PlaceDetailsDialog");
    // The dialog's arguments carry the Placemark found at the tap, and its name identifies the
    // expected feature.
    assertEquals("Copernicus", ((Placemark) details.requireArguments().getParcelable("place")).getName());
  }
}
