/*
 * Starts HelpActivity through its full Robolectric lifecycle and checks that the bundled help.html
 * is loaded into its WebView and that the title is the help title with the version appended in
 * parentheses.
 */
package name.raltelio.common.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.alrovik.moon.pro.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

  @Test
  public void loadsTheHelpPageAndPutsTheVersionInTheTitle() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
    HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    // Lets main-looper tasks due within the next 10 ms run before the WebView and title are read.
    ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);

    WebView page = activity.findViewById(R.id.help_content);
    assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
    assertEquals(activity.getString(R.string.help_title) + " (1.0)", activity.getTitle().toString());
  }
}
