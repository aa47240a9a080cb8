/*
 * Runs Channel's licence check from the main thread and expects exactly one callback, after the
 * looper is idled, answering not licensed.
 */
package name.raltelio.common.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alrovik.moon.pro.android.MoonApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

  @Test
  public void licenceCheckIsRefusedOnTheMainThread() {
    List<Boolean> answers = new ArrayList<>();
    Channel.getInstance().checkLicense(RuntimeEnvironment.getApplication(),
        (licensed, reason) -> answers.add(licensed), MoonApp.LICENSE_KEY);
    // The answer comes back through the main looper, so it is counted only after idling.
    ShadowLooper.idleMainLooper();

    assertEquals(1, answers.size());
    assertFalse(answers.get(0));
  }
}
