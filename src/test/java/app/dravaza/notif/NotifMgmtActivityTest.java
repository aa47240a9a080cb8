package app.dravaza.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The notification screen: an event is added, listed with its next time, and switched off; without exact alarms an add asks for them. */
@RunWith(RobolectricTestRunner.class)
public class NotifMgmtActivityTest {

  @Test
  public void anAddedEventIsListedWithItsNextTimeAndSwitchesOff() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    NotifMgmtActivity activity = Robolectric.buildActivity(NotifMgmtActivity.class).setup().get();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

    activity.findViewById(R.id.add_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    EventConfigDialog dialog = (EventConfigDialog) activity.getSupportFragmentManager()
        .findFragmentByTag(EventConfigDialog.Companion.getTag());
    EventNotifFragment editor = (EventNotifFragment) dialog.getChildFragmentManager().findFragmentById(R.id.content);
    ((ListPreference) editor.findPreference("type")).setValue("mp");
    dialog.getBinding().buttonBar.positiveButton.performClick();
    shadowOf(Looper.getMainLooper()).idle();

    ListView list = activity.findViewById(android.R.id.list);
    shadowOf(list).populateItems();
    assertEquals(1, list.getChildCount());
    View row = list.getChildAt(0);
    assertEquals(View.VISIBLE, row.findViewById(R.id.clock).getVisibility());
    assertFalse(((TextView) row.findViewById(R.id.next_time)).getText().toString().isEmpty());
    assertEquals(1, alarms.getScheduledAlarms().size());

    SwitchCompat enabled = row.findViewById(R.id.enabled_switch);
    assertTrue(enabled.isChecked());
    enabled.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(new Alarm(activity, editor.getAlarmId()).enabled);
    assertEquals(0, alarms.getScheduledAlarms().size());

    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    activity.findViewById(R.id.add_btn).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
  }
}
