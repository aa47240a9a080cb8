/*
 * Checks that TimeFormatter follows the system 12/24-hour setting: 21:05:07 comes out as 21:05:07
 * with setting 24 and flag 1, and as 9:05 PM with setting 12 and flag 0.
 */
package app.widgets;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

  @Test
  public void followsTheTwelveOrTwentyFourHourSetting() {
    Context context = RuntimeEnvironment.getApplication();
    DateTime time = new DateTime(2024, 5, 10, 21, 5, 7);
    Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
    assertEquals("21:05:07", new TimeFormatter(context).formatTimeWithFlags(time, 1));
    Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
    // A new formatter is built after the change, and PM is preceded by a no-break space, U+00A0,
    // not an ordinary space.
    assertEquals("9:05\u00a0PM", new TimeFormatter(context).formatTimeWithFlags(time, 0));
  }
}
