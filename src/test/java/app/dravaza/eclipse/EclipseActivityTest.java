/*
 * Drives the eclipse screen under Robolectric at a 360x640 dp xhdpi size, with the default time
 * zone forced to UTC and no stored device location. Each test starts the activity through start(),
 * optionally with a peak time in the intent, and idles the main looper. It then reads the
 * fragment, list, stage text or chart children that the activity shows. Tests that set a location
 * clear it again in a finally block. The database test inserts rows on a worker thread, destroys
 * the activity and polls for the pruning that destroy starts.
 */
package app.dravaza.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alrovik.moon.pro.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.dravaza.eclipse.detail.EclipseDetailFragment;
import app.dravaza.eclipse.detail.VisualizationView;
import app.dravaza.eclipse.list.EclipseListFragment;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.astro.LunarEclipse;
import name.raltelio.common.spacetime.AstroCalc;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.MoonPhase;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EclipseActivityTest {
    /** Maximum of the total lunar eclipse of 2022-11-08, 10:59 UTC. */
    private static final long NOV_2022 = 1667905140000L;
    /**
     * The intent extra key under which start() passes a peak time; EclipseNotifierTest reads the
     * same key from the notification's tap intent.
     */
    private static final String PEAK_EXTRA = "com.alrovik.moon.pro.android.eclipse_peak_time";

    /**
     * JUnit builds the test instance before setUp() switches the default to UTC, so this captures
     * the runner's own zone for tearDown() to put back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() {
        // Stage times such as 10:59 AM and the list's dates are formatted in the default zone, so
        // they match the expected strings only in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        // A location left by an earlier test would change the chart, so each test starts with none
        // and sets its own.
        DeviceLocation.getInstance(app).clearLocation();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Builds the activity and runs it through setup() (create, start, resume, visible), then idles
     * the main looper so posted work has run; a null peak time sends a plain intent, which the
     * tests expect to open the list.
     */
    private ActivityController<EclipseActivity> start(Long peakTime) {
        Intent intent = new Intent(app, EclipseActivity.class);
        // The extra is only sent together with ACTION_RUN.
        if (peakTime != null) intent.setAction(Intent.ACTION_RUN).putExtra(PEAK_EXTRA, peakTime);
        ActivityController<EclipseActivity> controller = Robolectric.buildActivity(EclipseActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Returns whichever fragment currently sits in the activity's single container, the list or
     * the detail.
     */
    private static Fragment shown(EclipseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Runs the job on a new single worker thread and blocks until it ends, so the DAO calls happen
     * off the main thread; an exception in the job comes back from get() wrapped in an
     * ExecutionException.
     */
    private static <T> T off(Callable<T> job) throws Exception {
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    @Test
    public void listShowsTheEnginesEclipsesWithTheirDates() throws Exception {
        long now = System.currentTimeMillis();
        try (ActivityController<EclipseActivity> controller = start(null)) {
            ListView list = controller.get().findViewById(R.id.eclipse_list);
            // The list is filled asynchronously; this polls up to 200 times at 100 ms, about 20 s,
            // and then fails on the null adapter.
            for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertNotNull(list.getAdapter());
            // the first eclipse the engine finds after now heads the list, with its date
            AstroCalc.LunarEclipse first = null;
            // The loop moves t on by one synodic month while the result is null or its maximum
            // lies before now, so the date it checks is never that of a past eclipse.
            for (long t = now; first == null || first.maxTime < now; t += MoonPhase.SYNODIC_MONTH) {
                first = AstroCalc.LunarEclipse.findAfter(t, true);
            }
            String date = DateUtils.formatDateTime(app, first.maxTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            String row = (String) list.getAdapter().getItem(0);
            assertTrue(row, row.startsWith(date));
            // The list must hold on average at least two eclipses a year across
            // EclipseListFragment.YEARS.
            assertTrue(list.getAdapter().getCount() >= 2 * EclipseListFragment.YEARS);
        }
    }

    @Test
    public void notificationPeakTimeShowsTheStagesInOrder() {
        try (ActivityController<EclipseActivity> controller = start(NOV_2022)) {
            EclipseActivity activity = controller.get();
            // A peak time that matches an eclipse opens the detail fragment straight away instead
            // of the list.
            assertTrue(shown(activity) instanceof EclipseDetailFragment);
            assertEquals("Total lunar eclipse", ((TextView) activity.findViewById(R.id.eclipse_title)).getText().toString());
            // Each stage is one line of the form "label: time".
            String[] stages = ((TextView) activity.findViewById(R.id.eclipse_stages)).getText().toString().split("\n");
            // contacts of 2022-11-08 (UTC): P1 08:02, U1 09:09, U2 10:17, max 10:59, U3 11:42, U4 12:49, P4 13:56
            assertEquals(Arrays.asList("Penumbral eclipse begins", "Partial eclipse begins", "Total eclipse begins",
                    "Maximum eclipse", "Total eclipse ends", "Partial eclipse ends", "Penumbral eclipse ends"),
                    labels(stages));
            // Index 3 is the maximum, the middle of the seven contacts; both times read in UTC
            // because of setUp().
            assertEquals("Maximum eclipse: 10:59 AM", stages[3]);
            assertEquals("Total eclipse begins: 10:17 AM", stages[2]);
        }
    }

    /**
     * Keeps the text before the first colon of each line, so the colon inside the time stays out;
     * a line with no colon makes substring throw and fails the test.
     */
    private static List<String> labels(String[] stages) {
        List<String> labels = new ArrayList<>();
        for (String stage : stages) labels.add(stage.substring(0, stage.indexOf(':')));
        return labels;
    }

    @Test
    public void peakTimeWithoutEclipseShowsTheList() {
        // the full moon of 2022-12-08 has no eclipse
        try (ActivityController<EclipseActivity> controller = start(1670472000000L)) {
            // A peak time with no eclipse falls back to the list fragment.
            assertTrue(shown(controller.get()) instanceof EclipseListFragment);
        }
    }

    @Test
    public void chartPutsTheMoonAboveOrBelowTheHorizonOfThePlace() {
        // at 10:59 UTC the eclipsed Moon stands high over Los Angeles and is down in London
        assertTrue(moonAboveHorizon(34.05, -118.25));
        // The same peak time gives opposite answers, depending only on the location set before the
        // activity starts.
        assertFalse(moonAboveHorizon(51.5, -0.1));
    }

    /** Whether the Moon at maximum is drawn above the horizon band of the chart. */
    private boolean moonAboveHorizon(double latitude, double longitude) {
        // The location is set before start() so that the chart is built for this place.
        DeviceLocation.getInstance(app).setLocation(Geo.createLocation(latitude, longitude, "manual"));
        try (ActivityController<EclipseActivity> controller = start(NOV_2022)) {
            VisualizationView chart = controller.get().findViewById(R.id.visualization);
            // Another idle lets the chart add and lay out its children after setup.
            ShadowLooper.idleMainLooper();
            // children: the sky first, then moons, labels, the horizon band and the indicator (plain Views)
            int horizon = -1;
            List<ImageView> moons = new ArrayList<>();
            // Starts at 1 to skip the sky. Every ImageView counts as a moon. A child whose class
            // is exactly View, and which is visible and not fully transparent, is taken as the
            // horizon band; if there are several, the last one wins.
            for (int i = 1; i < chart.getChildCount(); i++) {
                View child = chart.getChildAt(i);
                if (child instanceof ImageView) moons.add((ImageView) child);
                else if (child.getClass() == View.class && child.getVisibility() == View.VISIBLE && child.getAlpha() > 0f) horizon = child.getTop();
            }
            // Takes the middle moon of the series; with seven moons that is index 7/2 = 3.
            ImageView middle = moons.get(moons.size() / 2);
            int moonY = (middle.getTop() + middle.getBottom()) / 2;
            // Screen y grows downward, so a smaller centre y is higher. With no visible band,
            // horizon stays -1 and the Moon counts as above.
            return horizon < 0 || moonY < horizon;
        } finally {
            // Cleared even when the test fails, so the next test does not inherit the place.
            DeviceLocation.getInstance(app).clearLocation();
        }
    }

    @Test
    public void chartsSkyIsLaidOutFromTheChartsOwnTop() {
        // 2025-03-14 (maximum 06:58 UTC) from New York: the Moon is 14 to 50 degrees up throughout
        DeviceLocation.getInstance(app).setLocation(Geo.createLocation(40.71, -74.01, "manual"));
        try (ActivityController<EclipseActivity> controller = start(1741935480000L)) {
            VisualizationView chart = controller.get().findViewById(R.id.visualization);
            // The chart sits below other views. A sky placed in its parent's coordinates would
            // therefore show a non-zero top, while top 0 and a bottom equal to the chart's height
            // show that the sky fills the chart from its own top.
            assertTrue(chart.getTop() > 0);
            View sky = chart.getChildAt(0);
            assertEquals(0, sky.getTop());
            assertEquals(chart.getHeight(), sky.getBottom());
        } finally {
            DeviceLocation.getInstance(app).clearLocation();
        }
    }

    @Test
    public void closingDeletesRowsOlderThanAWeek() throws Exception {
        EclipseDao dao = EclipseDatabase.Companion.getDatabase(app, false).getEclipseDao();
        long now = System.currentTimeMillis();
        LunarEclipse old = new LunarEclipse();
        old.id = 1;
        // Eight days old, past the one-week cutoff, so this row must go; the other row is six days
        // old and must stay.
        old.peakTime = now - 8 * DateUtils.DAY_IN_MILLIS;
        LunarEclipse recent = new LunarEclipse();
        recent.id = 2;
        recent.peakTime = now - 6 * DateUtils.DAY_IN_MILLIS;
        off(() -> { dao.insertAll(Arrays.asList(old, recent)); return null; });

        // Destroying the activity starts the pruning, which finishes in the background.
        start(NOV_2022).pause().stop().destroy();
        List<LunarEclipse> rows = null;
        // Polls up to 100 times at 100 ms until a row has gone; findBetween(0, now) covers both
        // inserted rows.
        for (int i = 0; i < 100; i++) {
            rows = off(() -> dao.findBetween(0, now));
            if (rows.size() < 2) break;
            Thread.sleep(100);
        }
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).id);
    }
}
