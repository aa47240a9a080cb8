/*
 * Robolectric test of DataActivity's busy counter. The sheet is opened at a fixed time and stepped
 * forward twice in quick succession, and it must go idle once the main looper runs on. A third
 * step cut off by pause and stop must leave the counter idle at once.
 */
package app.dravaza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.test.espresso.idling.CountingIdlingResource;

import com.alrovik.moon.pro.android.DataActivity;
import com.alrovik.moon.pro.android.MoonActivity;
import com.alrovik.moon.pro.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The data sheet's updates and the busy counter they keep. */
@RunWith(RobolectricTestRunner.class)
public class DataViewTest {

  @Test
  public void quickDayStepsAndAStopLeaveTheSheetIdle() throws Exception {
    CountingIdlingResource busy = MoonActivity.getBusyCounter();
    // the counter is static: what other tests' sheets left does not count here
    while (!busy.isIdleNow()) busy.decrement();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataActivity.class)
        .putExtra("name.raltelio.common.date_time_value", 1710936000000L);
    ActivityController<DataActivity> controller = Robolectric.buildActivity(DataActivity.class, intent).setup();
    DataActivity activity = controller.get();

    // two steps within the half second: one redraw for both
    shadowOf(activity).clickMenuItem(R.id.menu_next);
    shadowOf(activity).clickMenuItem(R.id.menu_next);
    // Advancing the paused clock by a second lets the delayed redraw run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Real sleeps give work outside the main looper up to 10 seconds to finish, and each idle call
    // runs whatever it posted back.
    for (int tries = 0; tries < 200 && !busy.isIdleNow(); tries++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(busy.isIdleNow());

    // a step whose redraw the stop cancels
    shadowOf(activity).clickMenuItem(R.id.menu_next);
    controller.pause().stop();
    // Checked with no looper run after the stop, so stopping alone must clear the pending step's
    // count.
    assertTrue(busy.isIdleNow());
  }
}
