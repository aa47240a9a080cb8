/*
 * Runs CalendarActivity under Robolectric at a fixed time zone and start time, and checks what it
 * shows and where a tapped day leads. Helpers open the activity with the date_time_value extra and
 * keep its controller in opened so @After can destroy it. Others read the visible month's 42
 * cells, wait for their moon images to be drawn, find a cell by month and day from the millis in
 * its tag, and tap it with a down/up pair. The zone is set to UTC in both java.util and Joda
 * before each test and restored after, since cell dates and month titles depend on it.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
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

import app.dravaza.CalendarView;
import gpu.ShadowGLUtils;

/** CalendarActivity as MoonActivity and the launcher start it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarActivityTest {

  /**
   * Extra key that carries the millis to show, both into the activity and back out of it.
   */
  private static final String KEY = "name.raltelio.common.date_time_value";
  /** 20 March 2024 12:00 UTC; that month's new moon is on the 10th, its full moon on the 25th. */
  private static final long MARCH_20 = 1710936000000L;

  private TimeZone zone;
  private DateTimeZone jodaZone;
  private static final List<ActivityController<?>> opened = new ArrayList<>();

  @Before
  public void inUtc() {
    zone = TimeZone.getDefault();
    jodaZone = DateTimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    DateTimeZone.setDefault(DateTimeZone.UTC);
  }

  @After
  public void closeAndRestoreZone() {
    // closed months stop their render tasks, so none runs on into the next test
    for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    opened.clear();
    TimeZone.setDefault(zone);
    DateTimeZone.setDefault(jodaZone);
  }

  private static CalendarActivity open(String action, long time) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)
        .setAction(action).putExtra(KEY, time);
    return start(intent);
  }

  private static CalendarActivity start(Intent intent) {
    // setup runs create through resume, and the controller is kept so the activity can be torn
    // down later.
    ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class, intent).setup();
    opened.add(controller);
    // Idled so work posted during start-up has run before the activity is handed back.
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  /** The shown month's cells, row by row. */
  private static ViewGroup[] cells(Activity activity) {
    ViewGroup area = activity.findViewById(R.id.month_area);
    ViewGroup month = null;
    // Several month views can sit in month_area; scanning them all keeps the last visible one,
    // which is the month shown.
    for (int i = 0; i < area.getChildCount(); i++) {
      if (area.getChildAt(i).getVisibility() == View.VISIBLE) month = (ViewGroup) area.getChildAt(i);
    }
    // Six week rows of seven days give 42 cells at index r * 7 + c. Cells can hold neighbouring
    // months' days, which is why cellOf checks the month as well as the day.
    ViewGroup[] cells = new ViewGroup[42];
    for (int r = 0; r < 6; r++) {
      View row = month.findViewById(CalendarView.weekRowIds[r]);
      for (int c = 0; c < 7; c++) cells[r * 7 + c] = row.findViewById(CalendarView.dayCellIds[c]);
    }
    return cells;
  }

  /** Waits until the render tasks have drawn every cell's moon. */
  private static ViewGroup[] drawn(Activity activity) throws InterruptedException {
    // Up to 400 tries 50 ms apart, about 20 s, idling the looper each time so finished renders are
    // applied before the check.
    for (int tries = 0; tries < 400; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean done = true;
      for (ViewGroup cell : cells(activity)) {
        // Hidden cells are ignored; a visible cell whose day_image has no drawable yet means
        // rendering is unfinished.
        if (cell.getVisibility() == View.VISIBLE
            && ((ImageView) cell.findViewById(R.id.day_image)).getDrawable() == null) done = false;
      }
      if (done) return cells(activity);
      Thread.sleep(50);
    }
    throw new AssertionError("days not drawn");
  }

  private static ViewGroup cellOf(ViewGroup[] cells, int month, int day) {
    // Splits each tag's millis into month and day in the default zone, UTC here; a cell without a
    // Long tag would throw when unboxed.
    Calendar date = Calendar.getInstance();
    for (ViewGroup cell : cells) {
      date.setTimeInMillis((Long) cell.getTag());
      if (date.get(Calendar.MONTH) == month && date.get(Calendar.DAY_OF_MONTH) == day) return cell;
    }
    // Null when no cell holds that date, which fails the caller at its first use of the cell.
    return null;
  }

  /** The cell has the principal-phase background. */
  private static boolean marked(View cell) {
    // Compares colours rather than drawables, because the freshly loaded drawable is never the
    // cell's own instance.
    Drawable phaseDay = ContextCompat.getDrawable(cell.getContext(), R.drawable.calendar_day_phase);
    return color(phaseDay) == color(cell.getBackground());
  }

  private static int color(Drawable background) {
    // getCurrent picks the drawable shown in the current state, so a state-list background is
    // compared by that shape's colour.
    return ((GradientDrawable) background.getCurrent()).getColor().getDefaultColor();
  }

  private static void tap(View cell) {
    long now = SystemClock.uptimeMillis();
    // Down and up share one down time and land 50 ms apart at 5,5 inside the cell, so the view
    // treats them as a click.
    cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void showsTheMonthWithItsNewAndFullMoonMarked() throws Exception {
    // A null action opens the calendar as MoonActivity does, not in standalone mode.
    CalendarActivity activity = open(null, MARCH_20);
    ViewGroup[] cells = drawn(activity);

    assertEquals("March 2024", activity.getTitle().toString());
    assertTrue(marked(cellOf(cells, Calendar.MARCH, 10)));
    assertTrue(marked(cellOf(cells, Calendar.MARCH, 25)));
    assertTrue(!marked(cellOf(cells, Calendar.MARCH, 21)));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(shadows = ShadowGLUtils.class)
  public void aDayTappedInTheCalendarOfTheMainScreenBecomesItsTime() {
    // The main screen is built at MARCH_20, and the intent its calendar button starts is replayed
    // into a real CalendarActivity.
    MoonActivity main = Robolectric.buildActivity(MoonActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), MoonActivity.class).putExtra(KEY, MARCH_20)).setup().get();
    main.findViewById(R.id.menu_calendar).performClick();
    Intent started = shadowOf(main).getNextStartedActivity();
    // start keeps the controller, so @After closes this activity too; no wait for drawing is
    // needed, since only the cell's tag is used.
    CalendarActivity activity = start(started);
    View day = cellOf(cells(activity), Calendar.MARCH, 12);
    tap(day);

    ShadowActivity shadow = shadowOf(activity);
    assertTrue(activity.isFinishing());
    // The calendar's result is handed to main by hand with the intent that started it, after which
    // main shows the tapped cell's millis.
    shadowOf(main).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    assertEquals(day.getTag(), main.getDisplayedTime());
  }

  @Test
  public void standaloneTapOpensTheMainScreenAtThatDay() {
    // With the standalone action, a tap starts MoonActivity itself with the day's millis, then
    // finishes.
    CalendarActivity activity = open("com.alrovik.moon.pro.android.ACTION_STANDALONE", MARCH_20);
    View day = cellOf(cells(activity), Calendar.MARCH, 12);
    tap(day);

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(MoonActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(day.getTag(), started.getLongExtra(KEY, 0));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void quickStepsMoveFromTheShownMonth() {
    // March 2020; the second quick step finds no spare month ready and builds one
    CalendarActivity activity = open(null, 1584273600000L);
    // Two steps from March reach May; the step back then starts from the month just built.
    shadowOf(activity).clickMenuItem(R.id.menu_next);
    shadowOf(activity).clickMenuItem(R.id.menu_next);
    assertEquals("May 2020", activity.getTitle().toString());
    shadowOf(activity).clickMenuItem(R.id.menu_prev);
    assertEquals("April 2020", activity.getTitle().toString());
  }

  @Test
  public void aStepAfterAJumpLeavesTheOldNeighbours() throws Exception {
    CalendarActivity activity = open(null, MARCH_20);
    drawn(activity);
    shadowOf(Looper.getMainLooper()).idle();
    CalendarView calendar = activity.findViewById(R.id.calendar_view);
    // Jumps back to a March 2020 time after the March 2024 month is drawn; the next step must
    // start from the new month, not from neighbours built around March 2024, giving April 2020.
    calendar.setDate(1584273600000L);
    shadowOf(activity).clickMenuItem(R.id.menu_next);
    assertEquals("April 2020", activity.getTitle().toString());
  }
}
