package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Play services and the watch are absent here: the Play-services client is shadowed so that it
 * connects and records the data items the service puts, answering each as not delivered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HandheldCommServiceTest.ShadowApiClient.class)
public class HandheldCommServiceTest {

  /** The client GoogleApiClient.Builder builds (play-services-base 18.5.0). */
  @Implements(className = "com.google.android.gms.common.api.internal.zabe")
  public static class ShadowApiClient {
    static final List<PutDataRequest> sent = new CopyOnWriteArrayList<>();

    @Implementation
    protected ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
      return ConnectionResult.RESULT_SUCCESS;
    }

    @Implementation
    protected BaseImplementation.ApiMethodImpl enqueue(BaseImplementation.ApiMethodImpl call)
        throws IllegalAccessException {
      for (Field f : call.getClass().getDeclaredFields()) {
        if (f.getType() == PutDataRequest.class) {
          f.setAccessible(true);
          sent.add((PutDataRequest) f.get(call));
        }
      }
      call.setFailedResult(new Status(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED));
      return call;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void clear() {
    ShadowApiClient.sent.clear();
  }

  private List<PutDataRequest> awaitSent(int count) throws InterruptedException {
    for (int i = 0; i < 100 && ShadowApiClient.sent.size() < count; i++) Thread.sleep(100);
    assertEquals(count, ShadowApiClient.sent.size());
    return ShadowApiClient.sent;
  }

  @Test
  public void startSendsStyleImagesAndSettings() throws Exception {
    MoonApp.getSharedPrefs(app).edit().putBoolean("surface_shadows", true)
        .putBoolean("show_eclipses", false).commit();
    try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "moon_surface_2048.jpg"))) {
      out.write(new byte[] {1, 2, 3});
    }
    MoonApp.startCommService(app);
    Intent started = shadowOf(app).getNextStartedService();
    Robolectric.buildService(HandheldCommService.class, started).create().startCommand(0, 1);

    List<PutDataRequest> sent = awaitSent(2);
    PutDataRequest image = sent.get(0), settings = sent.get(1);
    assertEquals("/mpp/image", image.getUri().getPath());
    assertEquals("m", DataMap.fromByteArray(image.getData()).getString("image_style"));
    assertEquals(3, image.getAssets().get("decal_image").getData().length);
    // the normal map is not cached: an empty asset goes all the same
    assertEquals(0, image.getAssets().get("shadow_image").getData().length);
    assertEquals("/mpp/settings", settings.getUri().getPath());
    assertFalse(DataMap.fromByteArray(settings.getData()).getBoolean("show_eclipses", true));
  }

  @Test
  public void messageFromTheWatchSendsAgain() throws Exception {
    HandheldCommService service = Robolectric.buildService(HandheldCommService.class).create().get();
    service.onMessageReceived(new MessageEvent() {
      @Override public int getRequestId() { return 1; }
      @Override public String getPath() { return "/mpp/hello"; }
      @Override public byte[] getData() { return new byte[0]; }
      @Override public String getSourceNodeId() { return "watch"; }
    });

    List<PutDataRequest> sent = awaitSent(2);
    DataMap image = DataMap.fromByteArray(sent.get(0).getData());
    assertEquals("h", image.getString("image_style"));
    assertTrue(sent.get(0).getAssets().isEmpty());
    // never set: shown
    assertTrue(DataMap.fromByteArray(sent.get(1).getData()).getBoolean("show_eclipses", false));
  }
}
