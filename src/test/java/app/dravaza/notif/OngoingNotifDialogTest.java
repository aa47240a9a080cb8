/*
 * Opens MoonActivity under Robolectric with WorkManager started and shows OngoingNotifDialog
 * through its companion. It checks that the dialog carries the phase-options title and a
 * preference screen holding the notify switch, and that its positive button removes it. The main
 * looper is drained after showing and after the click, because the fragment transactions only run
 * there.
 */
package app.dravaza.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.alrovik.moon.pro.android.MoonActivity;
import com.alrovik.moon.pro.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OngoingNotifDialogTest {

  @Test
  public void showsThePhaseOptionsAndCloses() {
    MoonActivity activity = Robolectric.buildActivity(MoonActivity.class).setup().get();
    // Starts WorkManager through the same helper EclipseNotifierTest uses, before the dialog is
    // shown.
    EclipseNotifierTest.startWorkManager(activity);

    OngoingNotifDialog.Companion.show(activity);
    shadowOf(Looper.getMainLooper()).idle();
    // Looked up by the tag the companion's show uses; a missing dialog would end in a
    // NullPointerException on the next line rather than an assertion.
    DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("OngoingNotifDialog");
    TextView title = dialog.requireView().findViewById(R.id.title);
    assertEquals(activity.getString(R.string.phase_notif_options_title), title.getText().toString());
    // The options are a PreferenceFragmentCompat placed in the dialog's content container, so they
    // are found through the dialog's child fragment manager, not the activity's.
    PreferenceFragmentCompat options = (PreferenceFragmentCompat) dialog.getChildFragmentManager()
        .findFragmentById(R.id.content);
    assertNotNull(options.findPreference("notify"));

    dialog.requireView().findViewById(R.id.positive_button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // isAdded turns false only once the dismiss transaction has run, hence the idle just before.
    assertFalse(dialog.isAdded());
  }
}
