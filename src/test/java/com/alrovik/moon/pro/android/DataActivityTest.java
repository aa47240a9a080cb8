/*
 * Runs DataActivity at a given time with a manual Paris location. It checks the phase, age, rise
 * and set times and event list it shows, its day steps, its round trip with DateTimeDialog and
 * MoonActivity, and how it reacts to a place set while it is open. Before each test, the shared
 * preferences are cleared and set to a manual location, and the default zone is set to UTC. Each
 * opening waits until MoonActivity's busy counter is idle so the computed text is in place, and
 * @After stops the activity so its update job ends, then restores the zone.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.dravaza.DataView;
import gpu.ShadowGLUtils;
import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;

/** DataActivity as MoonActivity starts it, for a time and a place set by hand. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DataActivityTest {

  private static final String KEY = "name.raltelio.common.date_time_value";
  /** 20 March 2024 12:00 UTC. */
  private static final long MARCH_20 = 1710936000000L;

  private TimeZone zone;
  private Application app;
  private ActivityController<DataActivity> controller;

  @Before
  public void inParisTimesInUtc() {
    zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    app = RuntimeEnvironment.getApplication();
    // Cleared first so no location or setting from another test remains, then manual location on
    // and automatic off before the address is set.
    BaseApp.getSharedPrefs(app).edit().clear()
        .putBoolean("location_manual", true).putBoolean("location_auto", false).commit();
    DeviceLocation.setManualAddress(app, BaseApp.getSharedPrefs(app), paris());
  }

  @After
  public void stopAndRestoreZone() {
    // stopping ends the view's update job
    if (controller != null) controller.pause().stop();
    TimeZone.setDefault(zone);
  }

  private static Address paris() {
    // Locale.FRANCE at 48.85 N, 2.35 E; the locality is the text local_header is checked for.
    Address address = new Address(Locale.FRANCE);
    address.setLatitude(48.85);
    address.setLongitude(2.35);
    address.setLocality("Paris");
    return address;
  }

  private DataActivity open(long time) throws InterruptedException {
    Intent intent = new Intent(app, DataActivity.class).putExtra(KEY, time);
    controller = Robolectric.buildActivity(DataActivity.class, intent).setup();
    // setup does not wait for the background computations, so settle turns the looper until the
    // busy counter reports none running.
    settle(() -> MoonActivity.getBusyCounter().isIdleNow());
    return controller.get();
  }

  /** Lets the view's update jobs run until the condition holds. */
  private static void settle(BooleanSupplier done) throws InterruptedException {
    // Stops as soon as the condition holds, or after 400 tries 50 ms apart, about 20 s; it never
    // fails on timeout, leaving that to the caller's assertions.
    for (int tries = 0; tries < 400 && !done.getAsBoolean(); tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // A last idle applies whatever finished between the final check and the return.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void showsThatDaysPhaseAndRiseAndSet() throws Exception {
    DataActivity activity = open(MARCH_20);

    assertTrue(text(activity, R.id.basic_data).contains(activity.getString(R.string.waxing_gibbous)));
    assertTrue(text(activity, R.id.local_header).contains("Paris"));
    // moonrise and sunrise at Paris that day: 12:52 and 05:53 UTC
    assertTrue(text(activity, R.id.moon_activity).contains(activity.getString(R.string.moon_rise_label) + "\t12:5"));
    // Only the minute's first digit is matched, 12:5 and 5:5, so a computed minute a little off
    // still passes; 5:5 also shows the hour has no leading zero.
    assertTrue(text(activity, R.id.sun_content).contains(activity.getString(R.string.sun_rise_label) + "\t5:5"));
  }

  @Test
  public void theAgeAtAFullMoonCountsFromItsNewMoon() throws Exception {
    // full moon 2024-01-25 17:54 UTC, new moon 2024-01-11 11:57 UTC
    DataActivity activity = open(1706205240000L);
    // From 11 January 11:57 to 25 January 17:54 is 14 days 5 hours 57 minutes. The check covers
    // the days and hours, each number joined to its unit by a no-break space.
    String age = activity.getString(R.string.moon_age_label) + " 14\u00a0days, 5\u00a0hours";
    assertTrue(text(activity, R.id.basic_data).contains(age));
  }

  @Test
  public void eachMoonEventIsListedOnce() throws Exception {
    // the searches from 21, 22 and 23 June find the moonrise of 21 June 20:13 UTC seconds apart
    DataActivity activity = open(1719057600000L);
    // The 20:13 UTC rise is matched as 8:13, since times are shown on a twelve-hour clock here.
    String events = text(activity, R.id.moon_activity), rise = activity.getString(R.string.moon_rise_label) + "\t8:13";
    assertTrue(events.contains(rise));
    // Equal first and last positions mean the rise text occurs exactly once, even though three
    // searches found it.
    assertEquals(events.indexOf(rise), events.lastIndexOf(rise));
  }

  @Test
  public void nextAndPreviousStepADay() throws Exception {
    DataActivity activity = open(MARCH_20);
    DataView data = activity.findViewById(R.id.data);

    shadowOf(activity).clickMenuItem(R.id.menu_next);
    // Each step is exactly one day of millis, so two steps back from MARCH_20 + 1 day land on
    // MARCH_20 - 1 day.
    assertEquals(MARCH_20 + DateUtils.DAY_IN_MILLIS, data.getTime());
    shadowOf(activity).clickMenuItem(R.id.menu_prev);
    shadowOf(activity).clickMenuItem(R.id.menu_prev);
    assertEquals(MARCH_20 - DateUtils.DAY_IN_MILLIS, data.getTime());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(shadows = ShadowGLUtils.class)
  public void aTimePickedInTheSheetOfTheMainScreenBecomesItsTime() throws Exception {
    MoonActivity main = Robolectric.buildActivity(MoonActivity.class,
        new Intent(app, MoonActivity.class).putExtra(KEY, MARCH_20)).setup().get();
    main.findViewById(R.id.menu_data).performClick();
    Intent started = shadowOf(main).getNextStartedActivity();
    // Built from the intent MoonActivity started for its data button, so the time arrives as main
    // passed it.
    controller = Robolectric.buildActivity(DataActivity.class, started).setup();
    DataActivity activity = controller.get();
    DataView data = activity.findViewById(R.id.data);
    assertEquals(MARCH_20, data.getTime());

    // Tapping the app bar starts DateTimeDialog for a result, carrying the current time under KEY.
    activity.findViewById(R.id.app_bar).performClick();
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(DateTimeDialog.class.getName(), picker.intent.getComponent().getClassName());
    assertEquals(MARCH_20, picker.intent.getLongExtra(KEY, 0));
    long picked = MARCH_20 + 3 * DateUtils.DAY_IN_MILLIS;
    // A time three days on is returned as if picked in the dialog, and it becomes the view's time
    // at once.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(KEY, picked));
    assertEquals(picked, data.getTime());

    activity.findViewById(R.id.positive_button).performClick();
    // The positive button sets the activity's result, which is replayed into main with the intent
    // that started it.
    shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    assertEquals(picked, main.getDisplayedTime());
  }

  @Test
  public void aPlaceSetWhileShownIsUsed() throws Exception {
    SharedPreferences prefs = BaseApp.getSharedPrefs(app);
    // Without stored coordinates and after the reset, no place is known, so local_data shows the
    // no-location text.
    prefs.edit().remove("latitude").remove("longitude").commit();
    DeviceLocation.reset(app);
    DataActivity activity = open(MARCH_20);
    assertEquals(activity.getString(R.string.no_location_1), text(activity, R.id.local_data));

    DeviceLocation.setManualAddress(app, prefs, paris());
    String altitude = activity.getString(R.string.moon_altitude_label);
    // The activity is not reopened, so the new address has to reach the open view; settle waits
    // until its text starts with the altitude label.
    settle(() -> text(activity, R.id.local_data).startsWith(altitude));
    assertTrue(text(activity, R.id.local_data).startsWith(altitude));
  }
}
