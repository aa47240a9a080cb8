/*
 * Preference screen for choosing a date and time, kept in the static currentDateTime that the
 * nested PickerFragment dialogs share. The starting value comes from saved state or from the
 * launching intent's extras under one key, where 0 means follow the system clock.
 * onSaveInstanceState writes that same key, and the positive button returns it as the activity
 * result. While the screen is resumed, a broadcast receiver moves the value to now every minute
 * and on clock or time zone changes, but only while the use-current switch is checked. Tapping the
 * date or time row opens a PickerFragment, which pauses this fragment, writes the picked fields
 * back and then resumes it so the summaries are redrawn.
 */
package app.widgets;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.prefs.BasePreferenceFragment;
import app.res.R;

import dev.raltelio.Utils;

import java.util.Locale;

import org.joda.time.MutableDateTime;

public class DateTimePreferenceFragment extends BasePreferenceFragment implements View.OnClickListener {
    protected Preference timePref;
    protected Preference datePref;
    protected TwoStatePreference useCurrentPref;
    /**
     * Static so that PickerFragment, a static nested class, reads and writes the same value;
     * onActivityCreated replaces it each time the screen is set up.
     */
    protected static MutableDateTime currentDateTime;
    /**
     * DateUtils flags for the date summary, built in onActivityCreated.
     */
    protected int formatFlags;
    /**
     * Passed to TimeFormatter.formatTimeWithFlags; 0 gives hours and minutes, with the AM/PM
     * marker added in 12-hour mode.
     */
    protected int timeFormatFlags = 0;
    private TimeFormatter formatter;

    /**
     * Dialog hosting either a time or a date picker. Its target fragment must be set before it is
     * shown, as showPicker does, because onCreateDialog and both set callbacks call that target.
     */
    public static class PickerFragment extends androidx.fragment.app.DialogFragment implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
        /**
         * The "id" argument picks the dialog: 1 opens the time picker, and any other value opens
         * the date picker.
         */
        public static PickerFragment newInstance(int which) {
            PickerFragment retval = new PickerFragment();
            Bundle args = new Bundle();
            args.putInt("id", which);
            retval.setArguments(args);
            return retval;
        }

        /**
         * Shows the text between the first and second colon of the exception message in a dialog,
         * so "a: b" shows "b". This needs a colon in the message and an English default language;
         * otherwise a generic toast is shown.
         */
        private void showError(Exception e) {
            String[] msg = e.getMessage().split(":");
            if (msg.length == 1 || !Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())) {
                Utils.makeToast(getActivity(), R.string.date_time_value_error, Toast.LENGTH_LONG).show();
                return;
            }
            String errorMessage = msg[1].trim();
            MessageDialogBuilder alertDialogBuilder = new MessageDialogBuilder(this.requireActivity());
            alertDialogBuilder
                    .setTitle(R.string.date_time_value_error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.action_ok, null)
                    .create()
                    .show();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int which = this.getArguments().getInt("id");
            // Pausing the target unregisters its time receiver, so a minute tick cannot overwrite
            // the value while the picker is open.
            this.getTargetFragment().onPause();
            Dialog retval;
            if (which == 1) {
                retval = new TimePickerDialog(getActivity(), this, currentDateTime.getHourOfDay(), currentDateTime.getMinuteOfHour(), DateFormat.is24HourFormat(getActivity()));
            } else {
                // Joda months run 1 to 12 and DatePicker months run 0 to 11, so March (3) is
                // passed as 2; onDateSet adds the 1 back.
                retval = new DatePickerDialog(
                        getActivity(),
                        this,
                        currentDateTime.getYear(),
                        currentDateTime.getMonthOfYear() - 1,
                        currentDateTime.getDayOfMonth()
                );
                ((DatePickerDialog) retval).getDatePicker().setMinDate(this.getMinDate());
            }
            return retval;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                // If setDate throws, the error is shown; in either case the target is resumed to
                // re-register its receiver and redraw the summaries.
                currentDateTime.setDate(year, month + 1, day);
            } catch (Exception e) {
                showError(e);
            }
            getTargetFragment().onResume();
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            try {
                // Hour and minute are set in two separate steps, so if the minute step throws, the
                // new hour is kept.
                currentDateTime.setHourOfDay(hour);
                currentDateTime.setMinuteOfHour(minute);
            } catch (Exception e) {
                showError(e);
            }
            getTargetFragment().onResume();
        }

        /**
         * Lower bound for the date picker in epoch milliseconds; it is 0 here, and subclasses may
         * override it.
         */
        protected long getMinDate() {
            return 0L;
        }
    }

    /**
     * Runs on each minute tick and on time or time zone changes while registered; when the switch
     * is unchecked, the chosen value is left untouched.
     */
    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (useCurrentPref.isChecked()) {
                currentDateTime.setMillis(System.currentTimeMillis());
                refreshSummaries();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        formatter = new TimeFormatter(getActivity());
        // The date summary always shows date and year; the show_weekday resource adds the weekday.
        formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        if (this.getResources().getBoolean(R.bool.show_weekday)) formatFlags |= DateUtils.FORMAT_SHOW_WEEKDAY;
        // Saved state wins. Intent extras are read only on first creation, and an empty bundle is
        // used when both are missing, so the lookup below yields 0.
        Bundle args = savedInstanceState;
        if (savedInstanceState == null && getActivity() != null) {
            args = getActivity().getIntent().getExtras();
        }
        if (args == null) args = new Bundle();
        long value = args.getLong("name.raltelio.common.date_time_value", 0L);
        // 0, which is also what a missing key gives, turns the use-current switch on and starts
        // from now. Any other value is read as epoch milliseconds, with the switch off.
        if (value == 0L) {
            useCurrentPref.setChecked(true);
            currentDateTime = new MutableDateTime();
        } else {
            useCurrentPref.setChecked(false);
            currentDateTime = new MutableDateTime(value);
        }
        refreshSummaries();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Paired with the unregister in onPause. PickerFragment also calls onPause and onResume
        // directly, so these run more often than the lifecycle alone would call them.
        getActivity().registerReceiver(timeChangeReceiver, intentFilter);
        refreshSummaries();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(timeChangeReceiver);
        } catch (Exception e) {
            // could be already unregistered
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_date_time, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These lookups must finish before onActivityCreated reads useCurrentPref; the fragment
        // lifecycle calls onViewCreated first.
        useCurrentPref = (TwoStatePreference) findPreference("use_current");
        timePref = findPreference("time");
        datePref = findPreference("date");
        Activity prefsActivity = getActivity();
        TextView title = prefsActivity.findViewById(R.id.collapsing_toolbar);
        title.setText(R.string.settings_picker);
        // Both buttons are optional in the host layout; each one that exists sends its clicks to
        // onClick.
        View bptr = prefsActivity.findViewById(R.id.positive_button);
        if (bptr != null) bptr.setOnClickListener(this);
        bptr = prefsActivity.findViewById(R.id.negative_button);
        if (bptr != null) bptr.setOnClickListener(this);
    }

    public void refreshSummaries() {
        timePref.setSummary(timeSummary());
        datePref.setSummary(dateSummary());
    }

    @Override
    public boolean onPreferenceTreeClick(Preference p) {
        // Unchecking the switch keeps the present value as the starting point for manual edits.
        if (p == useCurrentPref) {
            // Reset current to system time
            if (((TwoStatePreference) p).isChecked()) {
                currentDateTime.setMillis(System.currentTimeMillis());
            }
            refreshSummaries();
        } else if (p == datePref) {
            showPicker(0);
        } else if (p == timePref) {
            showPicker(1);
        }
        return super.onPreferenceTreeClick(p);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // 0 marks use-current mode, matching how onActivityCreated reads the key.
        if (useCurrentPref.isChecked()) {
            outState.putLong("name.raltelio.common.date_time_value", 0L);
        } else {
            // Seconds and milliseconds are zeroed on the shared value itself before saving, so
            // 10:15:42.500 is stored as 10:15:00.000.
            currentDateTime.setSecondOfMinute(0);
            currentDateTime.setMillisOfSecond(0);
            outState.putLong("name.raltelio.common.date_time_value", currentDateTime.getMillis());
        }
    }

    public void showPicker(int which) {
        // One fixed tag is used, so date and time pickers share a tag in the fragment manager.
        String tag = "date_time_picker";
        PickerFragment fragment = PickerFragment.newInstance(which);
        fragment.setTargetFragment(this, 0);
        fragment.show(requireActivity().getSupportFragmentManager(), tag);
    }

    public String timeSummary() {
        return formatter.formatTimeWithFlags(currentDateTime, timeFormatFlags);
    }

    public String dateSummary() {
        // padded with trailing em spaces
        return DateUtils.formatDateTime(getActivity(), currentDateTime.getMillis(), formatFlags)
                + "\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003";
    }

    @Override
    public void onClick(final View view) {
        final Activity prefsActivity = getActivity();
        if (view.getId() == R.id.positive_button) {
            Bundle extras = new Bundle();
            // Reusing onSaveInstanceState puts the result under the same key and encoding this
            // screen reads, with 0 meaning current time.
            onSaveInstanceState(extras);
            prefsActivity.setResult(Activity.RESULT_OK, new Intent().putExtras(extras));
            prefsActivity.finish();
        } else if (view.getId() == R.id.negative_button) {
            prefsActivity.setResult(Activity.RESULT_CANCELED);
            prefsActivity.finish();
        }
    }
}
