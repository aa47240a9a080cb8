/*
 * Runs the event editor dialog in a plain FragmentActivity with the app theme. open() shows the
 * dialog for an alarm id (-1 for a new event), idles and finds the dialog by its tag. rows() reads
 * every stored event through the alarm content provider. The first test saves a perigee event and
 * checks its row, its single alarm and its per-event channel. It then reopens the event by id,
 * deletes it through the confirmation dialog and checks that all three are gone.
 */
package app.dravaza.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;

import com.alrovik.moon.pro.android.R;

import dev.raltelio.alarm.AlarmDatabase;
import dev.raltelio.alarm.AlarmProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The event editor dialog: a new event is stored and scheduled; a stored one is deleted. */
@RunWith(RobolectricTestRunner.class)
public class EventConfigDialogTest {

  private static EventConfigDialog open(FragmentActivity activity, int id) {
    EventConfigDialog.Companion.show(activity, id);
    // Showing the dialog is a fragment transaction, which only takes effect once the main looper
    // runs.
    shadowOf(Looper.getMainLooper()).idle();
    return (EventConfigDialog) activity.getSupportFragmentManager()
        .findFragmentByTag(EventConfigDialog.Companion.getTag());
  }

  /**
   * Columns come back in AlarmDatabase.Columns.PROJECTION order, which the tests index into; the
   * caller closes the cursor.
   */
  private static Cursor rows(Context context) {
    return context.getContentResolver().query(AlarmProvider.CONTENT_URI,
        AlarmDatabase.Columns.PROJECTION, null, null, null);
  }

  @Test
  public void aNewPerigeeEventIsStoredAndScheduledThenDeleted() {
    ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
    // The theme is set before setup() so it is in place when the activity and the dialog create
    // their views.
    controller.get().setTheme(R.style.AppTheme);
    FragmentActivity activity = controller.setup().get();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

    EventConfigDialog dialog = open(activity, -1);
    EventNotifFragment editor = (EventNotifFragment) dialog.getChildFragmentManager().findFragmentById(R.id.content);
    ((ListPreference) editor.findPreference("type")).setValue("mo");
    dialog.getBinding().buttonBar.positiveButton.performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // Read after saving, when the editor holds the id that the new row was given.
    int id = editor.getAlarmId();
    try (Cursor cursor = rows(activity)) {
      assertEquals(1, cursor.getCount());
      cursor.moveToFirst();
      assertEquals("mo", cursor.getString(1));
      assertEquals("perigee", cursor.getString(12));
    }
    assertEquals(1, alarms.getScheduledAlarms().size());
    // Each event has its own notification channel, named after its alarm id.
    assertNotNull(notifications.getNotificationChannel("notif_channel_recurring_" + id));

    // Opening with the stored id edits that event; its neutral button asks for confirmation before
    // deleting.
    dialog = open(activity, id);
    dialog.getBinding().buttonBar.neutralButton.performClick();
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    try (Cursor cursor = rows(activity)) {
      assertEquals(0, cursor.getCount());
    }
    assertEquals(0, alarms.getScheduledAlarms().size());
    assertNull(notifications.getNotificationChannel("notif_channel_recurring_" + id));
  }

  @Test
  public void anHourBeforeReadsOneHour() {
    ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
    controller.get().setTheme(R.style.AppTheme);
    EventConfigDialog dialog = open(controller.setup().get(), -1);
    EventNotifFragment editor = (EventNotifFragment) dialog.getChildFragmentManager().findFragmentById(R.id.content);
    ListPreference offset = editor.findPreference("offset");
    assertEquals("1\u00a0hour before the event", offset.getEntries()[offset.findIndexOfValue("-60")].toString());
  }
}
