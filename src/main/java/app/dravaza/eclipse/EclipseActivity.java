package app.dravaza.eclipse;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dravaza.BackgroundRunner;
import app.dravaza.eclipse.detail.EclipseDetailFragment;
import app.dravaza.eclipse.list.EclipseListFragment;

import com.alrovik.moon.pro.android.MoonApp;
import com.alrovik.moon.pro.android.MoonGraphics;
import com.alrovik.moon.pro.android.R;

import name.raltelio.common.AppConfig;

/**
 * Hosts either the eclipse list or a detail fragment in fragment_container.
 */
public final class EclipseActivity extends AppCompatActivity {

    private static final AppConfig.LogSettings debugFlags = MoonApp.logSettings;

    public static final Companion Companion = new Companion(null);
    private EclipseDetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        if (debugFlags.enabled) Log.d("EclipseActivity", "onCreate");

        setContentView(R.layout.eclipse_activity);
        Toolbar toolbar = findViewById(R.id.app_bar);
        Intrinsics.checkNotNullExpressionValue(toolbar, "findViewById(R.id.app_bar)");
        toolbar.setTitleMarginStart(0);
        toolbar.setTitleMarginEnd(0);
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Falls back to the activity's default back handling only when the fragment manager call
        // returns false.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (!EclipseActivity.this.getSupportFragmentManager().popBackStackImmediate()) {
                    EclipseActivity.super.onBackPressed();
                }
            }
        });

        Fragment fragment = null;

        // open a detail fragment if a peak time was requested
        long peakTime = getIntent().getLongExtra("com.alrovik.moon.pro.android.eclipse_peak_time", 0);
        if (peakTime > 0) {
            fragment = EclipseDetailFragment.Companion.newInstance(peakTime);
        }

        // When restoring without a peak time, fragment stays null and no transaction is made, so
        // the restored fragments are kept.
        if (fragment == null && saveInstanceState == null) {
            // show list if not restoring from a prior instance
            fragment = new EclipseListFragment();
        }

        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, "EclipseListFragment")
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (debugFlags.enabled) Log.d("EclipseActivity", "onDestroy");
        // Cleanup is skipped when the activity is only being recreated for a configuration change,
        // so cached bitmaps and entries survive rotation.
        if (!isChangingConfigurations()) {
            BackgroundRunner.runInBackground(new ClearOldEntriesTask());
        }
        super.onDestroy();
    }


    final class ClearOldEntriesTask extends Lambda<Unit> implements Function0<Unit> {

        public final Unit invoke() {
            clearOldEntries();
            return Unit.INSTANCE;
        }

        public final void clearOldEntries() {
            // This call is outside the try below, so an exception thrown here is not caught by it.
            MoonGraphics.clearCache(EclipseActivity.this);
            try {
                EclipseDao dao = EclipseDatabase.Companion.getDatabase(EclipseActivity.this, false).getEclipseDao();
                long weekAgo = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;
                dao.deleteBefore(weekAgo);
            } catch (Exception ex) {
                Log.w("EclipseActivity", "Unable to clear old DB entries.", ex);
            }
        }

        ClearOldEntriesTask() {
            super(0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (debugFlags.enabled) Log.d("EclipseActivity", "onNewIntent: " + intent);
        // A null intent gives a null peakTime; null or non-positive values are ignored.
        Long peakTime = intent != null ? intent.getLongExtra("com.alrovik.moon.pro.android.eclipse_peak_time", 0) : null;
        if (peakTime != null && peakTime > 0) {
            this.showEclipseAt(peakTime);
        }
    }

    /**
     * Reuses the current detail fragment only while it reports its detail as shown. Otherwise it
     * creates a new one and keeps it in detailFragment, so later calls can reuse it.
     */
    public final void showEclipseAt(long date) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
        if (this.detailFragment != null && detailFragment.isDetailShown()) {
            // we are already showing detail, show new date there
            detailFragment.setPeakTime(date);
            detailFragment.reload();
            detailFragment.showDetail();
        } else {
            // otherwise, put up a new detail fragment
            this.detailFragment = EclipseDetailFragment.Companion.newInstance(date);
            fragmentManager.beginTransaction()
                    .addToBackStack("detail")
                    .replace(R.id.fragment_container, this.detailFragment, null)
                    .commit();
        }
    }

    public static final class Companion {
        private Companion() { }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
