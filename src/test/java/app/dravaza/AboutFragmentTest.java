/*
 * Robolectric tests of the About screen. Each builds a plain Activity and adds the fragment named
 * app.dravaza.AboutFragment. The first checks the version, build id and last system info
 * summaries; the second checks that clicking the permissions entry starts HelpActivity with a help
 * page url.
 */
package app.dravaza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.alrovik.moon.pro.android.R;

import name.raltelio.common.ui.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

  /** Nothing hosts the About screen yet, so it is started by name in a plain activity. */
  private static PreferenceFragment startAbout(Activity host) {
    Fragment about = Fragment.instantiate(host, "app.dravaza.AboutFragment");
    // commitNow runs the fragment's creation at once, so its preferences exist before
    // findPreference is called.
    host.getFragmentManager().beginTransaction().add(android.R.id.content, about).commitNow();
    return (PreferenceFragment) about;
  }

  @Test
  public void showsVersionBuildAndTextureSize() {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    PreferenceFragment about = startAbout(host);

    assertEquals("1.0", about.findPreference("version").getSummary());
    assertEquals("1/1.0/release", about.findPreference("build_id").getSummary());
    PreferenceCategory info = (PreferenceCategory) about.findPreference("system_info");
    // The last row of system_info is the one added for the last key in the list.
    assertEquals("N/A", info.getPreference(info.getPreferenceCount() - 1).getSummary());
  }

  @Test
  public void permissionsEntryOpensItsHelpPage() {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    PreferenceFragment about = startAbout(host);

    // The click goes straight through onPreferenceTreeClick, and the shadow records the started
    // intent instead of launching it.
    about.onPreferenceTreeClick(about.getPreferenceScreen(), about.findPreference("permissions"));
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("file:///android_asset/permissions-v19.html", started.getStringExtra("url"));
  }
}
