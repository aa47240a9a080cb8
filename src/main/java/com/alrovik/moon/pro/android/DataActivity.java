package com.alrovik.moon.pro.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dravaza.DataView;

import name.raltelio.common.AppConfig;

import java.util.Date;

public class DataActivity extends AppCompatActivity implements MoonApp.MoonCallback {

    private static final AppConfig.LogSettings debugFlags = MoonApp.logSettings;

    private DataView dataView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (debugFlags.enabled) Log.d("DataActivity", "onCreate");
        // Same precedence as in onCreate: saved state first, then intent extras, then an empty
        // bundle.
        Bundle savedState = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (savedState == null) savedState = new Bundle();

        // Layouts with a data tab show this content in the caller; hand the state back there
        boolean standalone = "com.alrovik.moon.pro.android.ACTION_STANDALONE".equals(getIntent().getAction());
        if (!standalone) {
            View popupLayout = getLayoutInflater().inflate(R.layout.secondary_content, null);

            if (popupLayout.findViewById(R.id.data_tab) != null) {
                if (debugFlags.enabled) Log.d("DataActivity", "exiting onCreate (non-dialog layout)");
                // Hands the saved state back to the caller with save_tabs set, so the caller shows
                // this content in its data tab.
                Intent result = new Intent().putExtras(savedState).putExtra("com.alrovik.moon.pro.android.save_tabs", true);
                setResult(RESULT_OK, result);
                finish();
                return;
            }
        }

        setContentView(R.layout.data_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        dataView = findViewById(R.id.data);
        // A missing time is passed as 0.
        dataView.setTimeAndPosition(savedState.getLong("name.raltelio.common.date_time_value", 0), 0f, 0f, 0);

        // Standalone: the positive button reads Close and the negative one is hidden. Otherwise
        // the negative button cancels.
        if (standalone) {
            ((TextView) findViewById(R.id.positive_label)).setText(R.string.close);
        }
        findViewById(R.id.positive_button).setOnClickListener(this::onConfirmClicked);
        if (standalone) {
            findViewById(R.id.negative_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.negative_button).setOnClickListener(this::onCancelClicked);
        }
    }

    private void onConfirmClicked(View ignored) {
        // Confirm returns the view's current time to the caller.
        Intent result = new Intent().putExtra("name.raltelio.common.date_time_value", dataView.getTime());
        setResult(RESULT_OK, result);
        finish();
    }

    private void onCancelClicked(View ignored) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onStart() {
        if (debugFlags.enabled) Log.d("DataActivity", "onStart");
        super.onStart();
        dataView.onStart();
    }

    @Override
    protected void onStop() {
        if (debugFlags.enabled) Log.d("DataActivity", "onStop");
        dataView.onStop();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (debugFlags.enabled) Log.d("DataActivity", "onSaveInstanceState");
        savedInstanceState.putLong("name.raltelio.common.date_time_value", dataView.getTime());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (debugFlags.enabled) Log.d("DataActivity", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_secondary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (debugFlags.enabled) Log.d("DataActivity", "onOptionsItemSelected: " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.menu_prev:
                dataView.shiftByDays(-1);
                return true;
            case R.id.menu_next:
                dataView.shiftByDays(1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is the date/time menu item id. Results with no data intent are ignored.
        if (requestCode == R.id.menu_date_time && data != null) {
            long time = data.getLongExtra("name.raltelio.common.date_time_value", 0);
            if (debugFlags.enabled) Log.d("DataActivity", "onActivityResult: " + new Date(time));
            // A cancelled result or a non-positive time leaves the view unchanged.
            if (resultCode == RESULT_OK && time > 0) {
                // a time within the current minute means "now"
                if (System.currentTimeMillis() / DateUtils.MINUTE_IN_MILLIS == time / DateUtils.MINUTE_IN_MILLIS) {
                    dataView.setTimeAndPosition(0L, 0f, 0f, 0);
                } else {
                    dataView.setTimeAndPosition(time, 0f, 0f, 0);
                }
            }
        }
    }

    @Override
    public void setTime(long time) {}

    @Override
    public boolean isEnabled() { return true; }
}
