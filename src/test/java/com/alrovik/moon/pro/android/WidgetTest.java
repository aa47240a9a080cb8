/*
 * Exercises the home-screen widgets end to end. place binds a widget id to a provider with a 110
 * dp size, then a broadcast reaches the provider. runUpdater runs the WidgetUpdaterService that
 * the provider started, until the service stops itself, and the test then inspects the shadow
 * AppWidgetManager's view for the id. The tests cover the image URI and cached file for a manual
 * place, the info toggle by button or by tapping, updates after a place change, the image content
 * provider, which providers refreshWidgets reaches, and which widget settings are enabled.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import name.raltelio.common.DeviceLocation;
import name.raltelio.common.FileOperations;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager awm = AppWidgetManager.getInstance(app);

  @Before
  public void setUp() {
    // the device plays the click sounds
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    // Resetting first means every test starts with no place, unless it calls setPlace.
    DeviceLocation.reset(app);  // the place of this test's app, none yet
  }

  /** Binds a widget of the provider, 110 dp square, as a launcher does. */
  public static int place(AppWidgetManager awm, Class<?> provider) {
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider);
    // minHeight is set on the provider info, while the width is given only in the options bundle
    // below.
    info.minHeight = 110;
    shadowOf(awm).addInstalledProvider(info);
    // The id is always 7, so each test places a single widget.
    int id = 7;
    shadowOf(awm).bindAppWidgetId(id, info.provider);
    Bundle size = new Bundle();
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
    // The stored options are what the provider reads back as the widget's size.
    awm.updateAppWidgetOptions(id, size);
    return id;
  }

  /** Delivers what was broadcast, then runs the updater service the provider started. */
  private void runUpdater() throws InterruptedException {
    // Idling first lets the provider's onReceive run and start the service. getNextStartedService
    // then returns that intent, or null, which fails the next line.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(WidgetUpdaterService.class.getName(), started.getComponent().getClassName());
    ServiceController<WidgetUpdaterService> service =
        Robolectric.buildService(WidgetUpdaterService.class, started).create().startCommand(0, 1);
    // the update runs on its own thread, which stops the service when done
    for (int i = 0; i < 1200 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(50);
  }

  private void setPlace(double latitude, double longitude) {
    Address address = new Address(Locale.US);
    address.setLatitude(latitude);
    address.setLongitude(longitude);
    // commit writes the flag at once, before setManualAddress stores the address.
    MoonApp.getSharedPrefs(app).edit().putBoolean("location_manual", true).commit();
    DeviceLocation.setManualAddress(app, MoonApp.getSharedPrefs(app), address);
  }

  @Test
  public void placedWidgetShowsTheMoonOfNowHereAndOpensTheApp() throws Exception {
    setPlace(48.1, 11.6);
    int id = place(awm, SmallWidgetProvider.class);
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, SmallWidgetProvider.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
    runUpdater();

    View widget = shadowOf(awm).getViewFor(id);
    // mUri is ImageView's private field holding the URI set on the view. Reading it shows which
    // URI the RemoteViews applied.
    Uri image = ReflectionHelpers.getField(widget.findViewById(R.id.moon_face), "mUri");
    String prefix = "content://com.alrovik.moon.pro.android.imageprovider/" + ResizableWidgetProvider.IMAGE_DIAMETER + "/";
    assertTrue(image.toString(), image.toString().startsWith(prefix));
    // The last path segment is a time in milliseconds and must lie within 600000 ms, ten minutes,
    // of now.
    assertTrue(Math.abs(Long.parseLong(image.getLastPathSegment()) - System.currentTimeMillis()) < 600000);
    // the image served is the one drawn for this place and hour
    CharSequence name = ResizableWidgetProvider.getImageryName(app, new MoonGraphics(app), ResizableWidgetProvider.IMAGE_DIAMETER);
    // Worked example: 48.1 and 11.6 appear as 48 and 12 in the name, so 11.6 was rounded to 12
    // rather than truncated to 11.
    assertTrue(name.toString(), name.toString().contains("_48_12_"));
    // A missing file has length 0, so this check passes only once the updater has written the
    // image.
    assertTrue(new FileOperations(app, null).findFile(name).length() > 0);

    widget.findViewById(R.id.moon_face).performClick();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MoonActivity.class.getName(), opened.getComponent().getClassName());
  }

  @Test
  public void infoButtonTogglesTheMoonData() throws Exception {
    setPlace(48.1, 11.6);
    // Rise and set text needs a place, which setPlace provides. The expected text puts the lit
    // percentage line before a "Moon ↑" line.
    MoonApp.getSharedPrefs(app).edit().putBoolean("widget_text_moon_riset", true).commit();
    int id = place(awm, MedWidgetProvider.class);
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, MedWidgetProvider.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
    runUpdater();
    View widget = shadowOf(awm).getViewFor(id);
    // The data is INVISIBLE, not GONE, while hidden.
    assertEquals(View.INVISIBLE, widget.findViewById(R.id.moon_data).getVisibility());

    // The click sends the button's PendingIntent; the provider then starts the updater again, and
    // runUpdater must run before the view changes.
    widget.findViewById(R.id.info_button).performClick();
    runUpdater();
    // The view is fetched anew after each update rather than reusing widget.
    TextView data = shadowOf(awm).getViewFor(id).findViewById(R.id.moon_data);
    assertEquals(View.VISIBLE, data.getVisibility());
    assertTrue(data.getText().toString(), data.getText().toString().contains("% lit\nMoon ↑"));

    shadowOf(awm).getViewFor(id).findViewById(R.id.info_button).performClick();
    runUpdater();
    assertEquals(View.INVISIBLE, shadowOf(awm).getViewFor(id).findViewById(R.id.moon_data).getVisibility());
  }

  @Test
  public void tappingTheMoonTogglesTheDataWhenSetSo() throws Exception {
    MoonApp.getSharedPrefs(app).edit().putString("widget_tap", "toggle_info").commit();
    int id = place(awm, MedWidgetProvider.class);
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, MedWidgetProvider.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
    runUpdater();
    // With toggle_info the info button is GONE, and the moon face's click does the toggling
    // instead.
    assertEquals(View.GONE, shadowOf(awm).getViewFor(id).findViewById(R.id.info_button).getVisibility());
    shadowOf(awm).getViewFor(id).findViewById(R.id.moon_face).performClick();
    runUpdater();
    assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(id).findViewById(R.id.moon_data).getVisibility());
  }

  @Test
  public void placeChangeUpdatesTheWidgets() {
    int id = place(awm, LargeWidgetProvider.class);
    // The enable broadcast comes before the place change, so the provider is already enabled when
    // setPlace runs.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, LargeWidgetProvider.class));
    shadowOf(Looper.getMainLooper()).idle();

    setPlace(-33.9, 18.4);
    shadowOf(Looper.getMainLooper()).idle();
    // Only the place change can have started this service, since no update broadcast is sent in
    // this test; it carries id and the large layout.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(WidgetUpdaterService.class.getName(), started.getComponent().getClassName());
    assertEquals(id, started.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    assertEquals(R.layout.moonwidget_large, started.getIntExtra("com.alrovik.moon.pro.android.layoutId", 0));
    DeviceLocation.stopUpdates(app, LargeWidgetProvider.class, 0);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void imageProviderServesThePngOfTheAskedDiameterAndTime() throws Exception {
    long fullMoon = 1706205240000L;  // 2024-01-25 17:54 UTC
    // The URI path is diameter then time, /64/<millis>, and reuses the instant that
    // MoonGraphicsTest draws lit. Native graphics mode lets BitmapFactory decode the served PNG.
    try (ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(
        Uri.parse("content://com.alrovik.moon.pro.android.imageprovider/64/" + fullMoon), "r")) {
      Bitmap moon = BitmapFactory.decodeFileDescriptor(file.getFileDescriptor());
      assertEquals(64, moon.getWidth());
      // The centre pixel (32, 32) of the 64-pixel image must have a green value above 100, as in
      // MoonGraphicsTest.
      assertTrue(Color.green(moon.getPixel(32, 32)) > 100);
    }
  }

  @Test
  public void refreshReachesOnlyTheProvidersWithWidgets() {
    int id = place(awm, XLargeWidgetProvider.class);
    MoonActivity.refreshWidgets(app);
    // getBroadcastIntents lists every broadcast sent in this test. Exactly one means providers
    // without a bound widget got nothing.
    List<Intent> updates = shadowOf(app).getBroadcastIntents();
    assertEquals(1, updates.size());
    assertEquals(XLargeWidgetProvider.class.getName(), updates.get(0).getComponent().getClassName());
    assertEquals(id, updates.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
  }

  @Test
  public void settingsShowTheWidgetPreferences() {
    MoonApp.getSharedPrefs(app).edit().putString("widget_tap", "toggle_info").commit();
    WidgetSettings activity = Robolectric.buildActivity(WidgetSettings.class).setup().get();
    // The fragment is found by the tag moon_widget_settings; a null here would fail at the first
    // findPreference.
    PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("moon_widget_settings");
    // tapping shows the data, so the info button is not needed; rise and set need a place
    assertFalse(settings.findPreference("enable_info").isEnabled());
    assertFalse(settings.findPreference("widget_text_moon_riset").isEnabled());
    // After setUp's reset there is no place, yet the phase text stays enabled while rise and set
    // are disabled.
    assertTrue(settings.findPreference("widget_text_phase").isEnabled());
  }
}
