/*
 * Drives the notification management screen. open() grants the notification permission and allows
 * exact alarms before setup. addEvent() adds an event through the add button and its editor and
 * returns the new alarm id, and firstRow() makes the list build its rows and returns the first.
 * The tests cover listing and switching off an event, asking for exact-alarm access when it is
 * missing, and reopening a row's editor after it was closed. They also check a row's status when
 * the system blocks notifications while the event stays on and scheduled.
 */
package app.dravaza.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.ListPreference;

import com.alrovik.moon.pro.android.R;

import dev.raltelio.alarm.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The notification screen: an event is added, listed with its next time, and switched off; without exact alarms an add asks for them. */
@RunWith(RobolectricTestRunner.class)
public class NotifMgmtActivityTest {

  private static ActivityController<NotifMgmtActivity> open() {
    // Both are set before the activity is built, so it starts with notifications and exact alarms
    // allowed.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    return Robolectric.buildActivity(NotifMgmtActivity.class).setup();
  }

  private static EventConfigDialog shownEditor(NotifMgmtActivity activity) {
    return (EventConfigDialog) activity.getSupportFragmentManager()
        .findFragmentByTag(EventConfigDialog.Companion.getTag());
  }

  /** Adds a moon phase event with the add button and its editor; gives back its alarm id. */
  private static int addEvent(NotifMgmtActivity activity) {
    activity.findViewById(R.id.add_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    EventConfigDialog dialog = shownEditor(activity);
    EventNotifFragment editor = (EventNotifFragment) dialog.getChildFragmentManager().findFragmentById(R.id.content);
    ((ListPreference) editor.findPreference("type")).setValue("mp");
    dialog.getBinding().buttonBar.positiveButton.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Read after saving, when the editor has the id given to the stored event.
    return editor.getAlarmId();
  }

  /** The list's first row, laid out anew. */
  private static View firstRow(NotifMgmtActivity activity) {
    ListView list = activity.findViewById(android.R.id.list);
    // populateItems makes the ListView create its children, so getChildAt returns a row built from
    // the current data.
    shadowOf(list).populateItems();
    return list.getChildAt(0);
  }

  @Test
  public void anAddedEventIsListedWithItsNextTimeAndSwitchesOff() {
    NotifMgmtActivity activity = open().get();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

    int id = addEvent(activity);

    ListView list = activity.findViewById(android.R.id.list);
    shadowOf(list).populateItems();
    assertEquals(1, list.getChildCount());
    View row = list.getChildAt(0);
    assertEquals(View.VISIBLE, row.findViewById(R.id.clock).getVisibility());
    assertFalse(((TextView) row.findViewById(R.id.next_time)).getText().toString().isEmpty());
    assertEquals(1, alarms.getScheduledAlarms().size());

    SwitchCompat enabled = row.findViewById(R.id.enabled_switch);
    assertTrue(enabled.isChecked());
    // Clicking the switch turns the stored event off and cancels its alarm.
    enabled.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // A fresh Alarm is read from storage, so this checks what was saved rather than the row's
    // state.
    assertFalse(new Alarm(activity, id).enabled);
    assertEquals(0, alarms.getScheduledAlarms().size());

    // Without exact-alarm access, the add button shows a prompt instead of the editor, and the
    // prompt's positive button opens the system screen that grants the access.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    activity.findViewById(R.id.add_btn).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void anEventOpensAgainOnceItsEditorIsClosed() {
    NotifMgmtActivity activity = open().get();
    addEvent(activity);

    // Runs twice: the second click must open the editor again after the first editor was closed
    // with save.
    for (int time = 0; time < 2; time++) {
      firstRow(activity).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      EventConfigDialog editor = shownEditor(activity);
      assertNotNull(editor);
      editor.getBinding().buttonBar.positiveButton.performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void notificationsTurnedOffLeaveTheEventOn() {
    ActivityController<NotifMgmtActivity> controller = open();
    NotifMgmtActivity activity = controller.get();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    int id = addEvent(activity);
    // Builds the row once before the system change, so the check below sees the row rebuilt after
    // resume.
    firstRow(activity);

    // in the system settings; back on the screen, the row shows why it is off
    shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
    // The screen reads the notification state again when it resumes.
    controller.pause().resume();
    assertEquals(View.VISIBLE, firstRow(activity).findViewById(R.id.status).getVisibility());
    // The event itself stays enabled and its alarm stays scheduled; only the row reports that
    // notifications are off.
    assertTrue(new Alarm(activity, id).enabled);
    assertEquals(1, alarms.getScheduledAlarms().size());
  }
}
