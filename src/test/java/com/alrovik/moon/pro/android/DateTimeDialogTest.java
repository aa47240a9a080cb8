/*
 * Checks DateTimeDialog's results as callers receive them. Picking a date and time returns their
 * millis with RESULT_OK, cancel returns RESULT_CANCELED, use-current returns 0, and a time that
 * does not exist in the zone brings up the error dialog. Rows are found by their visible title and
 * clicked through their RecyclerView item, and each picker is confirmed with its positive button.
 * The main looper is idled after each step so dialogs open and close.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** DateTimeDialog as its callers start it: the shown time in the date_time_value extra. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeDialogTest {

  private static final String KEY = "name.raltelio.common.date_time_value";

  private static DateTimeDialog open(long shownTime) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DateTimeDialog.class)
        .putExtra(KEY, shownTime);
    // The dialog is an activity, built with setup and given the shown time under KEY.
    DateTimeDialog dialog = Robolectric.buildActivity(DateTimeDialog.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return dialog;
  }

  private static View find(View view, CharSequence text) {
    // Depth-first in child order, returning the first TextView whose text equals the title
    // exactly, or null if none does.
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Taps the preference row with this title, as the user does. */
  private static void tapRow(Activity activity, int titleId) {
    // From the title, the walk climbs to the view directly under the RecyclerView, the list item
    // that takes the click.
    View row = find(activity.getWindow().getDecorView(), activity.getString(titleId));
    while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
    row.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The pickers are framework AlertDialogs, so their positive button is reached through getButton.
   */
  private static void confirm(Dialog dialog) {
    ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void pickedDateAndTimeReturnToTheCaller() {
    // Times are built by Joda in the default zone, so expected and returned millis agree only
    // while that zone stays the same.
    DateTimeDialog activity = open(new DateTime(2024, 5, 10, 8, 0).getMillis());

    tapRow(activity, R.string.date_time_date);
    DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // DatePickerDialog counts months from 0, so 0 is January; Joda counts from 1, hence the 1 in
    // the expected value below.
    datePicker.updateDate(2025, 0, 20);
    confirm(datePicker);
    tapRow(activity, R.string.date_time_time);
    TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
    timePicker.updateTime(21, 45);
    confirm(timePicker);
    activity.findViewById(R.id.positive_button).performClick();

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // Date and time are picked separately, and the result combines them in the default zone.
    assertEquals(new DateTime(2025, 1, 20, 21, 45).getMillis(),
        shadowOf(activity).getResultIntent().getLongExtra(KEY, -1L));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void cancelReturnsNoTime() {
    DateTimeDialog activity = open(new DateTime(2024, 5, 10, 8, 0).getMillis());
    activity.findViewById(R.id.negative_button).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void useCurrentTimeReturnsZero() {
    DateTimeDialog activity = open(new DateTime(2024, 5, 10, 8, 0).getMillis());
    tapRow(activity, R.string.date_time_use_current);
    activity.findViewById(R.id.positive_button).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // 0 stands for use the current time; the -1 default shows the extra is present rather than
    // missing.
    assertEquals(0L, shadowOf(activity).getResultIntent().getLongExtra(KEY, -1L));
  }

  @Test
  public void timeInTheSpringForwardGapShowsTheError() {
    DateTimeZone zone = DateTimeZone.getDefault();
    // In New York, clocks went from 2:00 straight to 3:00 on 10 March 2024, so 2:30 that day does
    // not exist.
    DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
    try {
      DateTimeDialog activity = open(new DateTime(2024, 3, 10, 8, 0).getMillis());
      tapRow(activity, R.string.date_time_time);
      TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
      timePicker.updateTime(2, 30);
      confirm(timePicker);
      // The latest dialog is now the error, not the time picker; its title sits in appcompat's
      // alertTitle view.
      Dialog error = ShadowDialog.getLatestDialog();
      assertTrue(error.isShowing());
      assertEquals(activity.getString(R.string.date_time_value_error),
          ((TextView) error.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    } finally {
      // Restored in finally so a failure does not leave New York as the zone for later tests.
      DateTimeZone.setDefault(zone);
    }
  }
}
