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
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.dates.DateFormatter;
import app.prefs.BasePreferenceFragment;
import app.res.R;

import dev.raltelio.Utils;

import java.util.Locale;

import org.joda.time.MutableDateTime;

public class DateTimePreferenceFragment extends BasePreferenceFragment implements View.OnClickListener {
    protected Preference timePref;
    protected Preference datePref;
    protected TwoStatePreference useCurrentPref;
    protected static MutableDateTime currentDateTime;
    protected int formatFlags;
    protected int timeFormatFlags = 0;
    private TimeFormatter formatter;

    public static class PickerFragment extends androidx.fragment.app.l_2 implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
        public static PickerFragment newInstance(int which) {
            PickerFragment retval = new PickerFragment();
            Bundle args = new Bundle();
            args.putInt("id", which);
            retval.N1(args);
            return retval;
        }

        private void showError(Exception e) {
            String[] msg = e.getMessage().split(":");
            if (msg.length == 1 || !Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())) {
                Utils.makeText(v(), R.string.date_time_value_error, Toast.LENGTH_LONG).show();
                return;
            }
            String errorMessage = msg[1].trim();
            MessageDialogBuilder alertDialogBuilder = new MessageDialogBuilder(this.F1());
            alertDialogBuilder
                    .t(R.string.date_time_value_error)
                    .h(errorMessage)
                    .p(R.string.action_ok, null)
                    .a()
                    .show();
        }

        @Override
        public Dialog j2(Bundle savedInstanceState) {
            int which = this.A().getInt("id");
            this.h0().V0();
            Dialog retval;
            if (which == 1) {
                retval = new TimePickerDialog(v(), this, currentDateTime.A(), currentDateTime.C(), DateFormat.is24HourFormat(v()));
            } else {
                retval = new DatePickerDialog(
                        v(),
                        this,
                        currentDateTime.F(),
                        currentDateTime.D() - 1,
                        currentDateTime.x()
                );
                ((DatePickerDialog) retval).getDatePicker().setMinDate(this.getMinDate());
            }
            return retval;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                currentDateTime.Q(year, month + 1, day);
            } catch (Exception e) {
                showError(e);
            }
            h0().a1();
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            try {
                currentDateTime.T(hour);
                currentDateTime.V(minute);
            } catch (Exception e) {
                showError(e);
            }
            h0().a1();
        }

        protected long getMinDate() {
            return 0L;
        }
    }

    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (useCurrentPref.X0()) {
                currentDateTime.Y(System.currentTimeMillis());
                refreshSummaries();
            }
        }
    };

    @Override
    public void z0(Bundle savedInstanceState) {
        super.z0(savedInstanceState);
        formatter = new TimeFormatter(v());
        formatFlags = 20;
        if (this.Y().getBoolean(R.bool.show_weekday)) formatFlags |= 2;
        Bundle args = savedInstanceState;
        if (savedInstanceState == null && v() != null) {
            args = v().getIntent().getExtras();
        }
        if (args == null) args = new Bundle();
        long value = args.getLong("com.example.common.date_time_value", 0L);
        if (value == 0L) {
            useCurrentPref.Y0(true);
            currentDateTime = new MutableDateTime();
        } else {
            useCurrentPref.Y0(false);
            currentDateTime = new MutableDateTime(value);
        }
        refreshSummaries();
    }

    @Override
    public void a1() {
        super.a1();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        v().registerReceiver(timeChangeReceiver, intentFilter);
        refreshSummaries();
    }

    @Override
    public void V0() {
        super.V0();
        try {
            v().unregisterReceiver(timeChangeReceiver);
        } catch (Exception e) {
            // could be already unregistered
        }
    }

    @Override
    public void k2(Bundle savedInstanceState, String rootKey) {
        s2(R.xml.pref_date_time, rootKey);
    }

    @Override
    public void e1(View view, Bundle savedInstanceState) {
        super.e1(view, savedInstanceState);
        useCurrentPref = (TwoStatePreference) e("use_current");
        timePref = e("time");
        datePref = e("date");
        Activity prefsActivity = v();
        TextView title = prefsActivity.findViewById(R.id.collapsing_toolbar);
        title.setText(R.string.settings_picker);
        View bptr = prefsActivity.findViewById(R.id.round_button_positive);
        if (bptr != null) bptr.setOnClickListener(this);
        bptr = prefsActivity.findViewById(R.id.round_button_negative);
        if (bptr != null) bptr.setOnClickListener(this);
    }

    public void refreshSummaries() {
        timePref.N0(timeSummary());
        datePref.N0(dateSummary());
    }

    @Override
    public boolean j(Preference p) {
        if (p == useCurrentPref) {
            // Reset current to system time
            if (((TwoStatePreference) p).X0()) {
                currentDateTime.L(System.currentTimeMillis());
            }
            refreshSummaries();
        } else if (p == datePref) {
            showPicker(0);
        } else if (p == timePref) {
            showPicker(1);
        }
        return super.j(p);
    }

    @Override
    public void b1(final Bundle outState) {
        super.b1(outState);
        if (useCurrentPref.X0()) {
            outState.putLong("com.example.common.date_time_value", 0L);
        } else {
            currentDateTime.W(0);
            currentDateTime.U(0);
            outState.putLong("com.example.common.date_time_value", currentDateTime.b());
        }
    }

    public void showPicker(int which) {
        String tag = "date_time_picker";
        PickerFragment fragment = PickerFragment.newInstance(which);
        fragment.X1(this, 0);
        fragment.r2(F1().f0(), tag);
    }

    public String timeSummary() {
        return formatter.formatTimeWithFlags(currentDateTime, timeFormatFlags);
    }

    public String dateSummary() {
        // padded with trailing em spaces
        return DateFormatter.formatDateTime(v(), currentDateTime, formatFlags)
                + "\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003";
    }

    @Override
    public void onClick(final View view) {
        final Activity prefsActivity = v();
        if (view.getId() == R.id.round_button_positive) {
            Bundle extras = new Bundle();
            b1(extras);
            prefsActivity.setResult(Activity.RESULT_OK, new Intent().putExtras(extras));
            prefsActivity.finish();
        } else if (view.getId() == R.id.round_button_negative) {
            prefsActivity.setResult(Activity.RESULT_CANCELED);
            prefsActivity.finish();
        }
    }
}
