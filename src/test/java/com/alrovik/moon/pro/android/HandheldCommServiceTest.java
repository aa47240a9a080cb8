/*
 * Checks what HandheldCommService sends to a watch, with Play services replaced by two Robolectric
 * shadows. The client shadow connects at once, fails every enqueued call as not connected while
 * counting it, and counts disconnects. The request shadow records each PutDataMapRequest turned
 * into a PutDataRequest, then runs the real conversion. Each test sends once, by start command or
 * by a watch message, and awaitSent waits for the disconnect, then expects two requests, image
 * then settings; the counters are static, so @Before zeroes them.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.WearableStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Play services and the watch are absent here: the Play-services client is shadowed so that it
 * connects and counts the data items put, answering each as not delivered; the data map requests
 * the service builds are recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HandheldCommServiceTest.ShadowApiClient.class,
    HandheldCommServiceTest.ShadowPutDataMapRequest.class})
public class HandheldCommServiceTest {

  /** The client GoogleApiClient.Builder builds (play-services-base 18.5.0). */
  @Implements(className = "com.google.android.gms.common.api.internal.zabe")
  public static class ShadowApiClient {
    /**
     * Atomic because the test polls them from its own thread while the sending happens.
     */
    static final AtomicInteger sent = new AtomicInteger(), disconnected = new AtomicInteger();

    @Implementation
    protected ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
      // Always succeeds, so the service goes on to put its data with no Play services present.
      return ConnectionResult.RESULT_SUCCESS;
    }

    @Implementation
    protected BaseImplementation.ApiMethodImpl enqueue(BaseImplementation.ApiMethodImpl call) {
      // Each call gets a failed result straight away, so nothing waits for delivery, and the count
      // still rises.
      call.setFailedResult(new Status(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED));
      sent.incrementAndGet();
      return call;
    }

    @Implementation
    protected void disconnect() {
      // Counted only; awaitSent takes the first disconnect as the end of a send.
      disconnected.incrementAndGet();
    }
  }

  @Implements(PutDataMapRequest.class)
  public static class ShadowPutDataMapRequest {
    /**
     * Copy-on-write so the test can read the list while another thread adds to it.
     */
    static final List<PutDataMapRequest> built = new CopyOnWriteArrayList<>();
    @RealObject PutDataMapRequest real;

    @Implementation
    protected PutDataRequest asPutDataRequest() {
      built.add(real);
      // The direct reflector call runs the real method instead of this shadow again, which would
      // recurse forever.
      return reflector(Direct.class, real).asPutDataRequest();
    }

    @ForType(PutDataMapRequest.class)
    interface Direct {
      @org.robolectric.util.reflector.Direct PutDataRequest asPutDataRequest();
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void clear() {
    ShadowApiClient.sent.set(0);
    ShadowApiClient.disconnected.set(0);
    ShadowPutDataMapRequest.built.clear();
  }

  /** The two requests, once both are put and the client is let go. */
  private List<PutDataMapRequest> awaitSent() throws InterruptedException {
    // Polls up to 100 times at 100 ms, about 10 s, for the disconnect; the asserts then fail if it
    // never came or if the puts were not exactly two.
    for (int i = 0; i < 100 && ShadowApiClient.disconnected.get() < 1; i++) Thread.sleep(100);
    assertEquals(2, ShadowApiClient.sent.get());
    assertEquals(1, ShadowApiClient.disconnected.get());
    return ShadowPutDataMapRequest.built;
  }

  @Test
  public void startSendsStyleImagesAndSettings() throws Exception {
    // commit, not apply, so the values are stored before the service reads them.
    MoonApp.getSharedPrefs(app).edit().putBoolean("surface_shadows", true)
        .putBoolean("show_eclipses", false).commit();
    // Three bytes stand in for a cached decal image, and the asset must carry exactly them.
    try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "moon_surface_2048.jpg"))) {
      out.write(new byte[] {1, 2, 3});
    }
    MoonApp.startCommService(app);
    // startCommService only asks for the service; its intent is taken and the service is built and
    // started by hand.
    Intent started = shadowOf(app).getNextStartedService();
    Robolectric.buildService(HandheldCommService.class, started).create().startCommand(0, 1);

    List<PutDataMapRequest> sent = awaitSent();
    // The first put is the image item, the second the settings item.
    assertEquals("/mpp/image", sent.get(0).getUri().getPath());
    DataMap image = sent.get(0).getDataMap();
    // With these settings the style is m; the watch-message test, which sets none, gets h.
    assertEquals("m", image.getString("image_style"));
    assertEquals(Asset.createFromBytes(new byte[] {1, 2, 3}), image.getAsset("decal_image"));
    // the normal map is not cached: an empty asset goes all the same
    assertEquals(Asset.createFromBytes(new byte[0]), image.getAsset("shadow_image"));
    assertEquals("/mpp/settings", sent.get(1).getUri().getPath());
    // The default of true makes the check prove the stored false was sent.
    assertFalse(sent.get(1).getDataMap().getBoolean("show_eclipses", true));
  }

  @Test
  public void messageFromTheWatchSendsAgain() throws Exception {
    HandheldCommService service = Robolectric.buildService(HandheldCommService.class).create().get();
    // A hand-built MessageEvent on the hello path, which leads to the same two puts.
    service.onMessageReceived(new MessageEvent() {
      @Override public int getRequestId() { return 1; }
      @Override public String getPath() { return "/mpp/hello"; }
      @Override public byte[] getData() { return new byte[0]; }
      @Override public String getSourceNodeId() { return "watch"; }
    });

    List<PutDataMapRequest> sent = awaitSent();
    DataMap image = sent.get(0).getDataMap();
    // The image item holds image_style alone, without the asset keys found in the first test.
    assertEquals("[image_style]", image.keySet().toString());
    assertEquals("h", image.getString("image_style"));
    // never set: shown
    assertTrue(sent.get(1).getDataMap().getBoolean("show_eclipses", false));
  }
}
