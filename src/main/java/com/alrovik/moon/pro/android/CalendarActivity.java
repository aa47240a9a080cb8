package com.alrovik.moon.pro.android;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dravaza.CalendarView;

import name.raltelio.common.AppConfig;

public class CalendarActivity extends AppCompatActivity implements MoonApp.MoonCallback {

    private static final AppConfig.LogSettings debugFlags = MoonApp.logSettings;

    private CalendarView calendarView;
    private long selectedDate = 0, displayedMonth = 0;
    private boolean standalone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before super.onCreate and before any content is
        // set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (debugFlags.enabled) Log.d("CalendarActivity", "onCreate");
        // Saved state takes precedence over intent extras. When neither exists, an empty bundle
        // makes every later read fall back to its default.
        Bundle savedState = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (savedState == null) savedState = new Bundle();
        standalone = "com.alrovik.moon.pro.android.ACTION_STANDALONE".equals(getIntent().getAction());

        // Layouts with a calendar tab show this content in the caller; hand the state back there
        if (!standalone) {
            // Inflated only to check whether the current configuration's layout has a calendar
            // tab. It is never attached to a window.
            View popupLayout = getLayoutInflater().inflate(R.layout.secondary_content, null);

            if (popupLayout.findViewById(R.id.calendar_tab) != null) {
                if (debugFlags.enabled) Log.d("CalendarActivity", "exiting onCreate (non-dialog layout) "
                        + new java.util.Date(savedState.getLong("com.alrovik.moon.pro.android.displayed_month", 0)));
                // The result carries the saved state plus the save_tabs flag, so the caller can
                // show the same date and month in its tab.
                Intent result = new Intent().replaceExtras(savedState).putExtra("com.alrovik.moon.pro.android.save_tabs", true);
                setResult(RESULT_OK, result);
                finish();
                return;
            }
        }

        setContentView(R.layout.calendar_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        // Only some layouts include the button panel. Where present, the positive button becomes
        // Close and the negative one is hidden.
        if (findViewById(R.id.button_panel) != null) {
            ((TextView) findViewById(R.id.positive_label)).setText(R.string.close);
            findViewById(R.id.positive_button).setOnClickListener(this::onCloseClicked);
            findViewById(R.id.negative_button).setVisibility(View.GONE);
        }
        calendarView = findViewById(R.id.calendar_view);
        // Date and month are applied on the first global layout rather than here. The listener
        // removes itself, so this runs once.
        calendarView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // On tall layouts, cap the calendar height; otherwise fill the parent.
        Resources res = getResources();
        // On a tall layout the height is the calendar_dialog_max_height dimension in pixels;
        // otherwise MATCH_PARENT (-1) fills the parent.
        int maxHeight = res.getBoolean(R.bool.is_tall) ?
                res.getDimensionPixelSize(R.dimen.calendar_dialog_max_height) : ViewGroup.LayoutParams.MATCH_PARENT;
        calendarView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));

        // With no saved value the date defaults to now, and the displayed month defaults to that
        // date.
        selectedDate = savedState.getLong("name.raltelio.common.date_time_value", System.currentTimeMillis());
        displayedMonth = savedState.getLong("com.alrovik.moon.pro.android.displayed_month", selectedDate);
    }

    // Callback for close button
    private void onCloseClicked(View ignored) {
        finish();
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            if (debugFlags.enabled) Log.d("CalendarActivity", "onGlobalLayout");
            calendarView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            calendarView.setDate(selectedDate);
            // setMonth is called only when the saved month value differs from the selected date
            // value.
            if (selectedDate - displayedMonth != 0) {
                calendarView.setMonth(displayedMonth);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (debugFlags.enabled) Log.d("CalendarActivity", "onStart");
        // start and stop are paired with onStart and onStop.
        calendarView.onStart();
    }

    @Override
    protected void onStop() {
        if (debugFlags.enabled) Log.d("CalendarActivity", "onStop");
        calendarView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (debugFlags.enabled) Log.d("CalendarActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (debugFlags.enabled) Log.d("CalendarActivity", "onSaveInstanceState");
        // Keys must match the ones read in onCreate so the date and month survive recreation.
        savedInstanceState.putLong("name.raltelio.common.date_time_value", calendarView.getDate());
        savedInstanceState.putLong("com.alrovik.moon.pro.android.displayed_month", calendarView.getMonth());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (debugFlags.enabled) Log.d("CalendarActivity", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_secondary, menu);
        menu.findItem(R.id.menu_prev).setIcon(R.drawable.ic_chevron_up_white_24dp);
        menu.findItem(R.id.menu_next).setIcon(R.drawable.ic_chevron_down_white_24dp);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (debugFlags.enabled) Log.d("CalendarActivity", "onOptionsItemSelected: " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.menu_prev:
                calendarView.changeMonth(-1);
                return true;
            case R.id.menu_next:
                calendarView.changeMonth(1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setTime(long time) {
        // Standalone launches MoonActivity with the chosen time. Otherwise the time goes back to
        // the caller as the result. The activity finishes either way.
        Intent intent = new Intent(this, MoonActivity.class).putExtra("name.raltelio.common.date_time_value", time);
        if (standalone) {
            startActivity(intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public boolean isEnabled() { return true; }
}
