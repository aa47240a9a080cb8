/*
 * Shows a month grid of moon-phase images that the user moves through by flinging, tapping or
 * pressing the centre key. CalendarView stacks MonthView children in one frame: the current month,
 * an invisible spare for each neighbouring month and, while a slide runs, the outgoing month;
 * changeMonth swaps them and the end of the slide turns the outgoing month into the new spare.
 * Each MonthView sizes six rows of seven cells in drawGrid and starts one DayRenderTask per shown
 * cell. The task draws the phase off the UI thread, reusing a static per-lunation-day bitmap cache
 * and a shared base disc guarded by bitmapLock, then posts the image and event badges back to the
 * cell. Preference, location and visibility changes either redraw the current month at once or
 * mark months dirty so their next draw rebuilds every image.
 */
package app.dravaza;

import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.ceil;
import static java.lang.Math.signum;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Criteria;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovik.moon.pro.android.MoonApp;
import com.alrovik.moon.pro.android.MoonGraphics;
import com.alrovik.moon.pro.android.R;

import app.share.CalendarMessageHandler;
import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Utility;
import name.raltelio.common.compat.VersionedDisplay;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.MoonPhase;

import dev.raltelio.Utils;
import dev.raltelio.Utils.AppSettings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTimeZone;

/**
 * Listens for location changes, to recompute phases for the new place, and for preference changes,
 * to mark months dirty.
 */
public class CalendarView extends RelativeLayout implements DeviceLocation.ChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Only the debug flag of these shared settings is read here, to gate logging.
     */
    private static final AppSettings settings = MoonApp.SETTINGS;

    /**
     * Full-size base disc built once by drawMoonBitmap and used by every MonthView as the source
     * for drawPhase; drawGrid sets it back to null under bitmapLock when a full redraw is needed.
     */
    private static volatile Bitmap sharedBitmap;

    /**
     * Options the cached bitmaps were drawn with: phaseRenderer.style plus 0x200 for the moon
     * display, 0x400 for horizontal and 0x800 for vertical inversion. Starting at -1 makes the
     * first drawGrid see a change and redraw everything.
     */
    private static int renderFlags = -1;
    /**
     * Phase images cached by day of the lunation and shared by all months; drawGrid puts in a new
     * empty array when a full redraw is needed or the cached size is smaller than the current
     * diameter.
     */
    private static Bitmap[] dayBitmaps = new Bitmap[31];
    /**
     * Guards creation of sharedBitmap and each drawPhase that fills a dayBitmaps slot, since
     * several render tasks may run at once.
     */
    private static final Object bitmapLock = new Object();

    /**
     * Ids of the six week rows and of the seven day cells inside each row, indexed by grid row and
     * column.
     */
    public static final int[] weekRowIds = { R.id.week_0, R.id.week_1, R.id.week_2, R.id.week_3, R.id.week_4, R.id.week_5 };
    public static final int[] dayCellIds = { R.id.day_0, R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6 };

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Core threads are cpuCount - 1 clamped to 2..4: 8 processors give 4, 2 processors give max(2,
     * 1) = 2.
     */
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    /**
     * Maximum threads: twice the processor count plus one.
     */
    private static final int maxPoolSize = cpuCount * 2 + 1;

    /**
     * Names each worker with an increasing number so threads can be told apart in dumps.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
        }
    };
    /**
     * Holds at most 256 waiting tasks; when it and the maximum threads are full, executeOnExecutor
     * throws RejectedExecutionException, which drawGrid handles by switching to execute.
     */
    private static final BlockingQueue workQueue = new LinkedBlockingQueue<>(256);
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(
            corePoolSize, maxPoolSize, 30, TimeUnit.SECONDS, workQueue, threadFactory);

    static {
        // Lets even core threads end after 30 idle seconds, so the pool keeps no threads between
        // redraws.
        executor.allowCoreThreadTimeOut(true);
    }

    private VersionedDisplay screenMetrics;
    private Geo.NamedLocation place;
    private Calendar selectedCalendar;
    /**
     * Activity callbacks for the dual-pane check, the title and the selected time; set only when
     * the context implements MoonCallback.
     */
    public MoonApp.MoonCallback host;
    private GestureDetector gestureDetector;
    private SharedPreferences prefs;
    /**
     * Processor count copied per view; it drops to 1 after a rejected submission, so every later
     * cell of this view renders through the default AsyncTask executor.
     */
    private int cpuCountCache;

    /**
     * Direction of the slide now running: negative back, positive forward, 0 when none;
     * createSpareMonths does nothing until it is 0 again.
     */
    private int pendingDirection = 0;
    /**
     * Number of changeMonth calls since the last slide settled; calls beyond monthSwipeThreshold
     * are only counted and later applied by jumpToMonth without animation.
     */
    private int stepCount = 0;
    private int monthSwipeThreshold;

    /**
     * The month shown; previousMonth and nextMonth are the hidden spares and are null until
     * createSpareMonths builds them or after changeMonth has taken one.
     */
    private MonthView currentMonth;
    private MonthView previousMonth;
    private MonthView nextMonth;
    /**
     * The month sliding out during an animation; when the slide ends it becomes the spare on the
     * side it left towards.
     */
    private MonthView outgoingMonth;

    /**
     * Parent of every MonthView; months are stacked in this frame and moved by animation.
     */
    FrameLayout monthContainer;
    /**
     * Message 0 is the delayed jump posted by changeMonth; the handler callback routes it to
     * handleJumpMessage.
     */
    private Handler handler = new Handler(new CalendarMessageHandler(this));
    /**
     * Time tag of the day cell last touched or pressed; onSingleTapUp and the key-up check read
     * it.
     */
    private long selectedDate = 0;

    /**
     * Turns taps into date selection and near-straight flings into month steps; which axis counts
     * depends on dual-pane mode and orientation.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // In dual-pane mode the calendar also moves its own selection; the host is told the
            // tapped time in both modes.
            if (host.isDualPane())
                setDate(selectedDate);
            host.setTime(selectedDate);
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (settings.debug)
                Log.d("CalendarView", "gestureListener.onFling: dx=" + velocityX + ", dy=" + velocityY);

            // Global switch that ignores flings and leaves the event unconsumed.
            if (Utils.flingDisabled)
                return false;

            // atan(vy / vx) below 0.3 rad, about 17 degrees, means a mostly horizontal fling. With
            // vx of 0 the ratio is infinite, the angle is ±π/2 and the vertical test takes over;
            // with both velocities 0 both angles are NaN and neither test passes.
            final double angle1 = atan(velocityY / velocityX);
            if (abs(angle1) < .3) {
                if (settings.debug)
                    Log.d("CalendarView", "gestureListener.onFling 1: angle=" + Math.toDegrees(angle1));

                // Horizontal flings change month only in dual-pane portrait; a fling to the left
                // (negative vx) gives +1, the next month. The fling is consumed even when it
                // changes nothing.
                if (host.isDualPane())
                    if (screenMetrics.getWidth() < screenMetrics.getHeight())
                        changeMonth((int) signum(-velocityX));
                return true;
            }
            // Mostly vertical flings step in single-pane mode or dual-pane landscape; a fling
            // upwards (negative vy) moves to the next month.
            final double angle2 = atan(velocityX / velocityY);
            if (abs(angle2) < .3) {
                if (settings.debug)
                    Log.d("CalendarView", "gestureListener.onFling 2: angle=" + Math.toDegrees(angle2));

                if (!host.isDualPane())
                    changeMonth((int) signum(-velocityY));
                else if (screenMetrics.getWidth() > screenMetrics.getHeight())
                    changeMonth((int) signum(-velocityY));
                return true;
            }
            return false;
        }
    };

    /** Called by the handler callback. */
    public static boolean handleJumpMessage(CalendarView v, Message m) {
        // Delegates to the instance, which performs the pending jump and returns false.
        return v.handleJump(m);
    }

    /**
     * Makes sure a hidden MonthView for the months just before and after the current one sits in
     * the container, so a slide can start with a grid already laid out and drawn. It is skipped
     * while a slide runs, because changeMonth and the animation end are then reshuffling these
     * slots.
     */
    private void createSpareMonths() {
        if (pendingDirection != 0)
            return;

        final Calendar baseCal = currentMonth.monthDate;
        final Calendar monthCal = Calendar.getInstance();

        // Day 15 keeps the month arithmetic in range: from the 31st of a month, setting day 31 of
        // a 30-day month would roll over into the month after, while day 15 stays put. Month -1 or
        // 12 rolls into the adjacent year through the calendar's lenient fields.
        monthCal.set(baseCal.get(Calendar.YEAR), baseCal.get(Calendar.MONTH) - 1, 15);
        // An existing spare is kept only if it already shows the wanted month; otherwise it is
        // removed and replaced.
        if (previousMonth == null || Utility.monthIndex(previousMonth.monthDate) != Utility.monthIndex(monthCal)) {
            if (previousMonth != null)
                monthContainer.removeView(previousMonth);
            previousMonth = new MonthView(getContext(), monthCal.getTimeInMillis());
            // Added hidden rather than gone so it is still laid out, which fires its global-layout
            // listener and drawGrid before it ever slides in.
            previousMonth.setVisibility(View.INVISIBLE);
            monthContainer.addView(previousMonth);
            if (settings.debug)
                Log.d("CalendarView", "createSpareMonth: (prev) " + previousMonth);
        }

        monthCal.set(baseCal.get(Calendar.YEAR), baseCal.get(Calendar.MONTH) + 1, 15);
        if (nextMonth == null || Utility.monthIndex(nextMonth.monthDate) != Utility.monthIndex(monthCal)) {
            if (nextMonth != null)
                monthContainer.removeView(nextMonth);
            nextMonth = new MonthView(getContext(), monthCal.getTimeInMillis());
            nextMonth.setVisibility(View.INVISIBLE);
            monthContainer.addView(nextMonth);
            if (settings.debug)
                Log.d("CalendarView", "createSpareMonth: (next) " + nextMonth);
        }
    }

    /**
     * Redraws only the current month; the spares keep their images.
     */
    private void redrawCurrentMonth() {
        if (settings.debug)
            Log.d("CalendarView", "drawCalendar");
        if (currentMonth != null)
            currentMonth.drawGrid();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (settings.debug)
            Log.d("CalendarView", "constructor");

        // Inflates straight into this view, which supplies month_area and the weekday label views
        // used below.
        LayoutInflater.from(context).inflate(R.layout.calendar_view, this, true);
        if (context instanceof MoonApp.MoonCallback)
            host = (MoonApp.MoonCallback) context;

        screenMetrics = VersionedDisplay.getInstance(context);

        selectedCalendar = Calendar.getInstance();
        gestureDetector = new GestureDetector(context, gestureListener);

        prefs = BaseApp.getSharedPrefs(context);
        monthContainer = (FrameLayout) findViewById(R.id.month_area);

        cpuCountCache = Runtime.getRuntime().availableProcessors();
        monthSwipeThreshold = 3;
        try {
            // Each construction replaces the shared static executor with the platform AsyncTask
            // pool when that pool is a ThreadPoolExecutor; for any other type the field becomes
            // null.
            executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        } catch (ClassCastException e) {
            executor = null;
        }

        // weekday labels, starting from a date in the middle of a month
        Calendar calendar = Calendar.getInstance();
        // In the month set here day 16 falls on a Sunday, so day firstDayOfWeek + 15 is the
        // locale's first weekday: 16 when weeks start on Sunday (1), 17 when they start on Monday
        // (2). Calendar months count from 0.
        calendar.set(2010, 4, calendar.getFirstDayOfWeek() + 15);
        long dow = calendar.getTimeInMillis();

        final int[] idForDay = {R.id.dow_0, R.id.dow_1, R.id.dow_2, R.id.dow_3, R.id.dow_4, R.id.dow_5, R.id.dow_6};

        for (int i = 0; i < 7; i++) {
            TextView label = (TextView) findViewById(idForDay[i]);
            // A label missing from the layout is skipped, but the day still advances so the later
            // labels keep their weekdays.
            if (label != null)
                label.setText(DateUtils.formatDateTime(context, dow,
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY));
            dow += DateUtils.DAY_IN_MILLIS;
        }

        // Starting the selection at the epoch means the first setDate with a current time differs
        // by far more than five minutes, so it selects a day and builds a month.
        selectedCalendar.setTimeInMillis(0);
        // Snapshot of the device location used for every phase calculation; onChange replaces it
        // when the position changes.
        place = new Geo.NamedLocation(DeviceLocation.getInstance(context));
    }

    /**
     * Slides one month back (direction < 0) or forward, reusing the matching spare. Repeats beyond
     * monthSwipeThreshold are only counted: each restarts a 250 ms delayed message and stops both
     * animations, and jumpToMonth later applies the surplus in one step.
     */
    public void changeMonth(int direction) {
        if (settings.debug)
            Log.d("CalendarView", "changeMonth: " + direction);
        // With a threshold of 3, the fourth call before the running slide settles is the first to
        // take this path.
        if (++stepCount > monthSwipeThreshold) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 250);
            outgoingMonth.clearAnimation();
            currentMonth.clearAnimation();
            return;
        }

        // The chosen spare slot is cleared so the view that now becomes current is not also kept
        // as a spare.
        MonthView month = direction < 0 ? previousMonth : nextMonth;
        if (direction < 0)
            previousMonth = null;
        else
            nextMonth = null;

        // No spare yet, for example before the current month finished rendering: the neighbour is
        // built on the spot, again on day 15.
        if (month == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(currentMonth.monthDate.get(Calendar.YEAR), currentMonth.monthDate.get(Calendar.MONTH) + direction, 15);
            month = new MonthView(getContext(), calendar.getTimeInMillis());
            monthContainer.addView(month);
        }

        // A slide is still running. Going the same way, the old outgoing month is two steps behind
        // and is dropped; reversing, the old outgoing month is exactly the month wanted, so it
        // comes back as the new current month.
        if (pendingDirection != 0) {
            if (pendingDirection == direction)
                monthContainer.removeView(outgoingMonth);
            else
                month = outgoingMonth;
            pendingDirection = 0;
        }

        pendingDirection = direction;
        // The swap happens before the animations start, so getMonth and updateTitle already report
        // the target month during the slide.
        outgoingMonth = currentMonth;
        currentMonth = month;

        // A month marked dirty is redrawn before it is shown.
        if (currentMonth.redrawAll)
            currentMonth.drawGrid();

        Context context = getContext();
        // Extra distance added to the horizontal starting offset of the month coming in.
        int gap = context.getResources().getDimensionPixelOffset(R.dimen.calendar_animate_gap);

        Animation outgoingAnim;
        Animation incomingAnim;

        // Backward steps bring the new month in from the left or top and push the old one right or
        // down; forward steps mirror that. The horizontal pair is used only in dual-pane mode when
        // width does not exceed height, matching the horizontal fling rule.
        if (direction < 0) {
            if (host.isDualPane() && screenMetrics.getWidth() <= screenMetrics.getHeight()) {
                outgoingAnim = new TranslateAnimation(-getRootView().getWidth()-gap, 0, 0, 0);
                incomingAnim = new TranslateAnimation(0, getRootView().getWidth(), 0, 0);
            }
            else {
                outgoingAnim = new TranslateAnimation(0, 0, -getRootView().getHeight(), 0);
                incomingAnim = new TranslateAnimation(0, 0, 0, getRootView().getHeight());
            }
        } else {
            if (host.isDualPane() && screenMetrics.getWidth() <= screenMetrics.getHeight()) {
                outgoingAnim = new TranslateAnimation(getRootView().getWidth()+gap, 0, 0, 0);
                incomingAnim = new TranslateAnimation(0, -getRootView().getWidth(), 0, 0);
            }
            else {
                outgoingAnim = new TranslateAnimation(0, 0, getRootView().getHeight(), 0);
                incomingAnim = new TranslateAnimation(0, 0, 0, -getRootView().getHeight());
            }
        }

        outgoingAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        outgoingAnim.setDuration(500);

        incomingAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        incomingAnim.setDuration(500);

        // outgoingAnim is the entry animation for the new current month and incomingAnim the exit
        // animation for the old one.
        outgoingMonth.startAnimation(incomingAnim);
        currentMonth.startAnimation(outgoingAnim);
        // The target may be a hidden spare, so it is made visible here; the old month is hidden
        // only when the slide ends.
        currentMonth.setVisibility(View.VISIBLE);

        // Only the new month's animation carries this listener; its end decides whether to jump or
        // to settle.
        outgoingAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Too many steps were counted during this slide: jump now, unless the delayed
                // message is still queued and will do it.
                if (stepCount > monthSwipeThreshold) {
                    if (!handler.hasMessages(0))
                        jumpToMonth();
                    return;
                }

                if (settings.debug)
                    Log.d("CalendarView", "onAnimationEnd, final month: " + currentMonth);

                // The month that slid out becomes the spare on the side it left towards: going
                // back it is the next month, so the old next spare is removed; going forward it
                // replaces the previous spare.
                if (pendingDirection < 0) {
                    monthContainer.removeView(nextMonth);
                    nextMonth = outgoingMonth;
                } else if (pendingDirection > 0) {
                    monthContainer.removeView(previousMonth);
                    previousMonth = outgoingMonth;
                }

                if (outgoingMonth != null)
                    outgoingMonth.setVisibility(View.INVISIBLE);

                // Resetting the step count lets the next fling animate again; createSpareMonths
                // then fills whichever spare is missing.
                pendingDirection = 0;
                stepCount = 0;
                createSpareMonths();
            }
        });

        // The title changes at the start of the slide, not at its end.
        updateTitle();
    }

    /**
     * Moves by the surplus steps that were counted but not animated, in the direction of the last
     * slide. Six quick forward flings, for example, animate three months (stepCount 1 to 3) and
     * count up to 6, so the jump is +1 × (6 - 3) = 3 further months. setMonth builds the target
     * without animation and drops the spares.
     */
    private void jumpToMonth() {
        stepCount = (int) (signum(pendingDirection) * (stepCount - monthSwipeThreshold));
        if (settings.debug)
            Log.d("CalendarView", "jumpToMonth: " + stepCount);
        Calendar calendar = Calendar.getInstance();
        // Day 15 again keeps the month offset from rolling into a later month.
        calendar.set(currentMonth.monthDate.get(Calendar.YEAR), currentMonth.monthDate.get(Calendar.MONTH) + stepCount, 15);
        pendingDirection = 0;
        stepCount = 0;
        setMonth(calendar.getTimeInMillis());
    }

    /**
     * Returns false after jumping.
     */
    private boolean handleJump(Message m) {
        jumpToMonth();
        return false;
    }

    /**
     * Nothing to title when no month exists or its time is 0.
     */
    private void updateTitle() {
        if (currentMonth == null || currentMonth.getMonthMillis() == 0)
            return;

        host.setTitle(formatMonthName(currentMonth.monthDate));
    }

    /**
     * Flags existing months so setMonth, setDate and changeMonth redraw them, and that drawGrid
     * clears the cell images and bitmap caches first.
     */
    public void markMonthsDirty() {
        if (currentMonth != null)
            currentMonth.redrawAll = true;
        if (previousMonth != null)
            previousMonth.redrawAll = true;
        if (nextMonth != null)
            nextMonth.redrawAll = true;
    }

    /**
     * Full month name followed by the year in the default locale, passed through
     * Utility.capitalize; shared by the title and any other caller.
     */
    public static String formatMonthName(Calendar calendar) {
        final String MONTH_YEAR = "%tB %tY";
        String monthName = String.format(MONTH_YEAR, calendar, calendar);
        monthName = Utility.capitalize(monthName);
        if (settings.debug)
            Log.d("CalendarView", "setMonthName: " + monthName);
        return monthName;
    }

    /**
     * Shows the usage hint only while the flag stored in preferences is unset, then subscribes to
     * low-accuracy location updates and refreshes.
     */
    public void onStart() {
        if (settings.debug)
            Log.d("CalendarView", "onStart");
        Context c = getContext();
        if (!prefs.getBoolean("calendar_hint_shown", false)) {
            Utils.makeToast(c, R.string.calendar_hint, Toast.LENGTH_LONG).show();
            prefs.edit().putBoolean("calendar_hint_shown", true).apply();
        }
        DeviceLocation.startUpdates(c, this, Criteria.ACCURACY_LOW);
        refresh();
    }

    /**
     * Unsubscribes with the same accuracy that onStart used.
     */
    public void onStop() {
        if (settings.debug)
            Log.d("CalendarView", "onStop");
        DeviceLocation.stopUpdates(getContext(), this, Criteria.ACCURACY_LOW);
    }

    /**
     * A visible calendar re-reads the renderer settings and redraws the current month; a hidden
     * one only marks months dirty so a later setDate, setMonth or changeMonth redraws them.
     */
    public void refresh() {
        if (settings.debug)
            Log.d("CalendarView", "refresh");
        if (getVisibility() == View.VISIBLE) {
            updateTitle();
            if (currentMonth != null)
                currentMonth.refreshDayGrid();
        } else
            markMonthsDirty();
    }

    /**
     * The selected date; 0 until setDate has selected one.
     */
    public long getDate() {
        return selectedCalendar.getTimeInMillis();
    }

    /**
     * 0 when no month has been built yet.
     */
    public long getMonth() {
        return currentMonth == null ? 0 : currentMonth.getMonthMillis();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Preference listening is tied to window attachment, so the view stops reacting once it is
        // removed.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Only these display keys mark months dirty; red_filter, which MonthView reads in its
     * constructor, affects only months built afterwards.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "cal_display":
            case "surface_shadows":
            case "cheese":
                markMonthsDirty();
                break;
        }
    }

    /**
     * Copies the new location and redraws the current month only when isSameAs says the place
     * changed.
     */
    @Override
    public void onChange(Geo.NamedLocation p) {
        if (settings.debug)
            Log.d("CalendarView", "onLocationChanged here=" + p);
        if (!p.isSameAs(place)) {
            place = new Geo.NamedLocation(p);
            redrawCurrentMonth();
        }
    }

    /**
     * Selects a date (0 means now) and brings its month into view: an adjacent month slides in, a
     * farther one is rebuilt, the same month only moves the highlight. A time within five minutes
     * of the current selection counts as unchanged and just updates the title and redraws a dirty
     * month.
     */
    public void setDate(long millis) {
        final long currentDate = selectedCalendar.getTimeInMillis();

        if (millis == 0)
            millis = System.currentTimeMillis();

        // For example, a time three minutes after the current selection returns here without
        // moving the highlight.
        if (Math.abs(currentDate - millis) < 5 * DateUtils.MINUTE_IN_MILLIS) {
            updateTitle();
            if (currentMonth != null && currentMonth.redrawAll)
                currentMonth.drawGrid();
            return;
        }

        selectedCalendar.setTimeInMillis(millis);

        if (settings.debug)
            Log.d("CalendarView", "setDate: " + selectedCalendar.getTime());

        if (currentMonth == null)
            setMonth(millis);
        else {
            // The old highlight is cleared first, while its cell still belongs to currentMonth.
            currentMonth.selectDay(currentDate, false);
            // A difference of ±1 slides through changeMonth, any other nonzero difference rebuilds
            // through setMonth, and 0 stays in place.
            int offset = Utility.monthIndex(selectedCalendar) - Utility.monthIndex(currentMonth.monthDate);
            if (abs(offset) == 1)
                changeMonth(offset);
            else if (offset != 0)
                setMonth(millis);
        }
        // Highlights the new day in whatever month is now current; selectDay falls back to
        // locating the cell by position when no tag equals millis exactly.
        currentMonth.selectDay(millis, true);
    }

    /**
     * Rebuilds from scratch when the month differs: a new MonthView replaces every child of the
     * container and both spares are forgotten, to be recreated by createSpareMonths once the new
     * month has rendered all its cells. The same month is only redrawn when dirty.
     */
    public void setMonth(long millis) {
        if (currentMonth == null || Utility.monthIndex(currentMonth.monthDate) != Utility.monthIndexOf(millis)) {
            if (settings.debug)
                Log.d("CalendarView", "setMonth: " + Utility.monthIndexOf(millis));
            currentMonth = new MonthView(getContext(), millis);
            monthContainer.removeAllViews();
            monthContainer.addView(currentMonth);
            previousMonth = nextMonth = null;
        }

        if (currentMonth.redrawAll)
            currentMonth.drawGrid();

        updateTitle();
    }

    /**
     * One month's grid. drawGrid sizes the six rows of seven cells to the container, labels each
     * day and hands each cell to a DayRenderTask. Each cell's tag holds the time used for that
     * day, which touch, key and selection code read back.
     */
    class MonthView extends RelativeLayout {
        private Calendar monthDate;
        /**
         * Start of the first grid cell at midnight, set in drawGrid; loadEvents and findDayView
         * measure from it, and render tasks read it from worker threads.
         */
        private volatile Calendar referenceCalendar = Calendar.getInstance();
        /**
         * Set by drawGrid to the last second of the last grid day.
         */
        private Calendar endCalendar = Calendar.getInstance();
        /**
         * Rows the month needs, from 4 to 6: ceil of 28..31 days plus 0..6 leading cells over 7. A
         * float so the height divides without integer truncation.
         */
        private float weekCount = 6;
        private Resources resources;
        private Rect textBounds = new Rect();
        private int cellWidth = 0;
        private int cellHeight = 0;
        /**
         * Margin around the moon image; drawGrid halves it for very tall cells.
         */
        private int dayMargin;
        /**
         * Moon image size in pixels, derived from the cell size in drawGrid; a value of 0 makes
         * render tasks do nothing.
         */
        private int diameter = 1;
        /**
         * 1 puts the label above the image, 2 beside it, anything else at the top right; drawGrid
         * picks it from the cell shape and initGrid applies it.
         */
        private int labelPlacement = 0;
        /**
         * Computed once in initGrid; 0 means not yet computed.
         */
        private int labelOffset;
        private int normalTextColor;
        private int disabledTextColor;
        /**
         * Numeric date to event time for the grid's weeks, loaded once by the first render task
         * that needs it.
         */
        private volatile HashMap eventMap;
        /**
         * Supplies the style and decal images; refreshed before each grid draw.
         */
        private volatile MoonGraphics phaseRenderer;
        /**
         * Multiplied over every day image when the red filter preference was on at construction;
         * null otherwise.
         */
        private Integer tintColor;
        private LinearLayout contentLayout;
        private View todayView;
        private RelativeLayout.LayoutParams imageParams;
        private RelativeLayout.LayoutParams labelParams;
        /**
         * Set when the view leaves the window or the shared bitmap cannot be allocated; render
         * tasks check it between steps and stop.
         */
        private boolean detached = false;
        /**
         * When true, the next drawGrid clears the cell images and the bitmap caches.
         */
        private boolean redrawAll = false;
        /**
         * Today's date as captured at construction; the highlight follows this value, not the
         * current clock.
         */
        private int todayNumericDate;
        /**
         * Successful render tasks so far; reaching a full grid triggers preparation of the
         * neighbouring months.
         */
        int completedTasks = 0;

        /**
         * monthDate keeps the full time of day of millis, which renderDay later applies to
         * ordinary days.
         */
        private MonthView(Context context, long millis) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.calendar_month, this, true);
            monthDate = Calendar.getInstance();
            monthDate.setTimeInMillis(millis);

            if (settings.debug)
                Log.d("CalendarView", "Month.constructor: " + this.toString());

            contentLayout = (LinearLayout) findViewById(R.id.content);
            resources = getResources();
            dayMargin = resources.getDimensionPixelOffset(R.dimen.day_margin);

            // Theme colors for in-month and outside-month day labels, with white and a mid grey as
            // fallbacks.
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    new int[] { android.R.attr.textColorPrimary, R.attr.colorDisabled });
            try {
                normalTextColor = a.getColor(0, Color.WHITE);
                disabledTextColor = a.getColor(1, Color.rgb(0x88, 0x88, 0x88));
            } finally {
                a.recycle();
            }

            if (prefs.getBoolean("red_filter", false))
                tintColor = resources.getColor(R.color.red_text_primary);

            phaseRenderer = new MoonGraphics(context);
            todayNumericDate = Utility.numericDate(Calendar.getInstance());

            // The grid can only be sized once the view has real dimensions, so the first draw
            // waits for layout; the listener removes itself so it runs once.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    MonthView.this.drawGrid();
                }
            });
        }

        /**
         * A day is marked when its time equals one of the loaded event times; renderDay sets such
         * days to the event time, so the values match.
         */
        private boolean isMarkedDay(Long dayMillis) {
            if (eventMap == null || eventMap.size() == 0)
                return dayMillis % 1000 == 0;
            return eventMap.containsValue(dayMillis);
        }

        /**
         * Draws one cell's moon off the UI thread. renderDay runs in the background and passes the
         * bitmap and badges through publishProgress, so onProgressUpdate changes the cell on the
         * UI thread; onPostExecute then counts the cell as done. dayMillis may be replaced by an
         * event or adjusted time, and that value becomes the cell's tag.
         */
        private class DayRenderTask extends AsyncTask {
            final Context appContext;
            long dayMillis;

            private DayRenderTask(Long dayMillis) {
                this.appContext = getContext().getApplicationContext();
                this.dayMillis = dayMillis;
            }

            protected Boolean renderDay(View... params) {
                // Gives up when there is nothing to draw or the month is gone; the detached flag
                // is checked again after each slow step.
                if (diameter == 0 || detached)
                    return false;

                View view = params[0];
                int numericDate = Utility.numericDate(dayMillis);

                if (detached)
                    return false;

                MoonPhase moonPhase;

                // Today keeps the time it was given and gets no event lookup or badges; every
                // other day first tries the event map.
                MoonPhase.EventList badges = null;
                Long entry = null;

                // prepare any markings as necessary
                if (numericDate != todayNumericDate) {
                    // look up the day's event first, so special days are drawn at the event time
                    try {
                        // loadEvents returns false only when the event search throws; the map
                        // then stays null and the day is drawn without its event.
                        MonthView.this.loadEvents(appContext);
                    } catch (Exception e) {
                    }

                    // loadEvents() must precede this test
                    if (eventMap != null && (entry = (Long) eventMap.get(numericDate)) != null)
                        dayMillis = entry;
                    else {
                        // otherwise use the month's time of day, on whole minutes
                        Calendar selectedCal = Calendar.getInstance();
                        // Keeps the month date's hour and minute but drops seconds and
                        // milliseconds.
                        selectedCal.setTimeInMillis(dayMillis);
                        selectedCal.set(Calendar.HOUR_OF_DAY, monthDate.get(Calendar.HOUR_OF_DAY));
                        selectedCal.set(Calendar.MINUTE, monthDate.get(Calendar.MINUTE));
                        selectedCal.set(Calendar.SECOND, 0);
                        selectedCal.set(Calendar.MILLISECOND, 0);
                        dayMillis = selectedCal.getTimeInMillis();
                    }
                }

                // Phase for the chosen time at the stored place.
                moonPhase = new MoonPhase(dayMillis, place.getLocation());

                // Badges are fetched only for days that have an event entry.
                if (entry != null)
                    badges = moonPhase.getEvents(appContext, 2);
                if (detached)
                    return false;

                final Bitmap bitmap;
                // A day with an event gets its own full rendering at the event's exact time,
                // bypassing both caches.
                if (badges != null && badges.event != null) {
                    bitmap = new MoonGraphics(appContext).draw(diameter, badges.event.time);
                    if (tintColor != null)
                        new Canvas(bitmap).drawColor(tintColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    Bitmap moonBitmap = null;
                    // Day of the lunation, rounded: for example, a fraction of 0.5 with a period
                    // of 29.5 days gives round(14.75) = 15. All days that land in one slot share
                    // its cached image.
                    final int dayIndex = (int) Math.round(moonPhase.fraction * moonPhase.period / DateUtils.DAY_IN_MILLIS);
                    // Marked days skip the cache and redraw, storing their result in the same
                    // slot.
                    if (!isMarkedDay(dayMillis))
                        moonBitmap = dayBitmaps[dayIndex];
                    if (moonBitmap == null) {
                        // Building the shared disc and drawing into a slot happen under one lock,
                        // so the disc is built once and slots are written one at a time.
                        synchronized (bitmapLock) {
                            float offset = drawMoonBitmap();
                            if (detached)
                                return false;
                            moonBitmap = dayBitmaps[dayIndex] = moonPhase.drawPhase(sharedBitmap, isDecalEnabled(), 0, offset);
                        }
                        if (detached)
                            return false;
                    }
                    // The cached image is scaled to this cell's diameter and rotated about its own
                    // centre into a new bitmap, since the cached one is shared by many cells.
                    final float cx = (float) moonBitmap.getWidth() / 2.0f;
                    final float cy = (float) moonBitmap.getHeight() / 2.0f;
                    final float ang = moonPhase.getRotation(appContext, moonPhase.getTilt());
                    final float scale = (float) diameter / moonBitmap.getWidth();
                    bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
                    final Canvas c = new Canvas(bitmap);

                    // Bit 0x400 mirrors left to right about the cell centre; otherwise bit 0x800
                    // turns the image by 180 degrees. With both set only the mirror applies.
                    if ((renderFlags & 0x400) > 0)
                        c.scale(-scale, scale, (float) diameter/2, (float) diameter/2);
                    else if ((renderFlags & 0x800) > 0) {
                        c.rotate(180, (float) diameter / 2, (float) diameter / 2);
                        c.scale(scale, scale);
                    }
                    else
                        c.scale(scale, scale);

                    c.rotate(ang, cx, cy);
                    c.drawBitmap(moonBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

                    if (tintColor != null)
                        c.drawColor(tintColor, PorterDuff.Mode.MULTIPLY);
                }

                // Hands the cell, bitmap and badges to onProgressUpdate on the UI thread, since
                // views are not touched from this worker thread.
                publishProgress(view, bitmap, badges);
                return true;
            }

            protected void onDayRendered(Boolean result) {
                // Counts successes; once the count reaches a full grid, weekCount × 7 such as 35
                // for five rows, the neighbouring months are prepared. The counter is not reset by
                // later draws, so further successes call createSpareMonths again, which keeps
                // spares that already show the right months.
                if (result && !detached)
                    if (++completedTasks >= weekCount * 7)
                        createSpareMonths();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return renderDay((View[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onDayRendered((Boolean) result);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // All view work is skipped once the month has left the window.
                if (detached)
                    return;

                RelativeLayout dayBox = (RelativeLayout) values[0];
                // Stores the time actually rendered, which may be an event time, so later
                // selection and background choices use it.
                dayBox.setTag(dayMillis);

                updateDayBackground(dayBox);

                ImageView moonView = (ImageView) dayBox.findViewById(R.id.day_image);
                moonView.setImageBitmap((Bitmap) values[1]);

                MoonPhase.EventList badges = (MoonPhase.EventList) values[2];

                TextView label = (TextView) dayBox.findViewById(R.id.day_badge);

                // No badges hides the label. A black moon gets its own background; otherwise a
                // supermoon sets text and background, and a blue moon then overrides the
                // background.
                if (badges == null || badges.isEmpty())
                    label.setVisibility(GONE);
                else {
                    int backgroundSelector = 0;
                    label.setVisibility(VISIBLE);
                    if (badges.contains(R.string.black_moon))
                        backgroundSelector = R.drawable.badge_black;
                    else {
                        if ((badges.contains(R.string.supermoon))) {
                            label.setText(R.string.supermoon_badge);
                            backgroundSelector = R.drawable.badge_super;
                        }
                        if (badges.contains(R.string.blue_moon))
                            backgroundSelector = R.drawable.badge_blue;
                    }

                    label.setBackgroundResource(backgroundSelector);
                }
            }
        }

        /**
         * Chooses the background from the cell's tag: today's style first, then the event style,
         * then the normal one; the last two have selected variants. Untagged cells are left alone.
         */
        private void updateDayBackground(View dayView) {
            Long savedTag = (Long) dayView.getTag();
            if (savedTag == null)
                return;
            int dayBackground = 0;
            if (Utility.numericDate(savedTag) == todayNumericDate)
                dayBackground = R.drawable.calendar_day_today;
            else if (isMarkedDay(savedTag))
                dayBackground = dayView.isSelected() ?
                        R.drawable.calendar_day_phase_selected : R.drawable.calendar_day_phase;
            else
                dayBackground = dayView.isSelected() ? R.drawable.calendar_day_selected : R.drawable.calendar_day_normal;
            dayView.setBackgroundResource(dayBackground);
        }

        /**
         * True while bit 0x200, the moon display option, is set; drawMoonBitmap clears it when no
         * decal image can be made.
         */
        private boolean isDecalEnabled() {
            return (renderFlags & 0x200) > 0;
        }

        public static boolean dispatchKey(MonthView m, View v, int keyCode, KeyEvent e) {
            return m.onDayKey(v, keyCode, e);
        }

        /**
         * Handles only the centre key: pressing records the cell's time, releasing selects it and
         * informs the host if the same cell was pressed. Other keys fall through to default
         * handling.
         */
        private boolean onDayKey(View v, int keyCode, KeyEvent e) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                final long dayMillis = (Long) v.getTag();
                switch (e.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        selectedDate = dayMillis;
                        v.setPressed(true);
                        break;
                    case KeyEvent.ACTION_UP:
                        v.setPressed(false);
                        if (selectedDate == dayMillis) {
                            setDate(dayMillis);
                            host.setTime(dayMillis);
                        }
                        break;
                }
                return true;
            }
            return false;
        }

        public static boolean dispatchTouch(MonthView month, View view, MotionEvent event) {
            return month.onDayTouch(view, event);
        }

        /**
         * Each touch records the cell's time before the gesture detector runs, so onSingleTapUp
         * and onFling act on this cell. When the detector does not consume the event, the cell
         * shows pressed on ACTION_DOWN and released on any other action. A cell without a tag
         * throws when its null tag is unboxed; that NullPointerException is caught and the touch
         * is not consumed.
         */
        private boolean onDayTouch(View v, MotionEvent e) {
            try {
                selectedDate = (Long) v.getTag();
                if (!gestureDetector.onTouchEvent(e)) {
                    if (e.getAction() != MotionEvent.ACTION_DOWN)
                        v.setPressed(false);
                    else
                        v.setPressed(true);
                }
                return true;
            } catch (NullPointerException t) {
                t.printStackTrace();
            }
            return false;
        }

        /**
         * Re-reads the renderer settings before redrawing so style changes reach the flag check in
         * drawGrid.
         */
        private void refreshDayGrid() {
            phaseRenderer.refresh();
            drawGrid();
        }

        /**
         * Sets or clears a day's selected state. The exact tag is tried first; because the tag may
         * have become an event time, the position counted from referenceCalendar is tried next.
         * Today's cell keeps its today background.
         */
        private void selectDay(long millis, boolean state) {
            if (settings.debug)
                Log.v("CalendarView", "selectDay " + millis + ": " + state);
            View dayView = findViewWithTag(Long.valueOf(millis));
            if (dayView == null)
                dayView = findDayView(millis);
            if (dayView != null) {
                dayView.setSelected(state);
                if (dayView != todayView)
                    updateDayBackground(dayView);
            }
        }

        /**
         * Sizes the grid to the container, picks the label layout and image diameter, decides
         * whether caches must be rebuilt, then labels every shown cell and starts its render task.
         */
        private void drawGrid() {
            // Layouts smaller than half the screen in both directions are skipped, which includes
            // the zero size before the first layout.
            int height = contentLayout.getHeight();
            int width = contentLayout.getWidth();

            // skip layouts much smaller than the screen
            if (width < screenMetrics.getWidth() / 2 && height < screenMetrics.getHeight() / 2)
                return;

            if (settings.debug)
                Log.d("CalendarView", "Month.drawGrid " + width + "x" + height);

            // Works on a copy carrying monthDate's time of day, moved to day 1.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(monthDate.getTimeInMillis());
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            int week = calendar.get(Calendar.DAY_OF_WEEK);
            // Cells before day 1 in the first row: a month starting on Wednesday (4) with Sunday
            // (1) first gives 3; starting on Sunday with Monday (2) first gives -1, wrapped to 6.
            int leadingDays = week - calendar.getFirstDayOfWeek();
            if (leadingDays < 0)
                leadingDays += 7;

            // Rows needed: 31 days with 3 leading cells give ceil(34 / 7) = 5, and 28 days with
            // none give 4.
            weekCount = (float) ceil((float) (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + leadingDays) / 7);

            // Time of the first grid cell; its day of month tells whether the grid opens in the
            // previous month (monthOffset 0) or on the 1st (monthOffset 1).
            long dayOffset = calendar.getTimeInMillis() - leadingDays * DateUtils.DAY_IN_MILLIS;
            int dayOfMonth = Integer.parseInt(String.format(Locale.US, "%te", dayOffset));
            int monthOffset = dayOfMonth > 1 ? 0 : 1;

            // lengths of the previous, current and next month
            calendar.set(Calendar.DAY_OF_MONTH, 15);
            // From day 15, going back 30 days lands on day 13 to 16 of the previous month, and 60
            // days forward from there lands on day 14 to 17 of the next month, whatever the
            // lengths.
            int monthDayCounts[] = new int[3];
            monthDayCounts[1] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            calendar.setTimeInMillis(calendar.getTimeInMillis() - DateUtils.DAY_IN_MILLIS * 30);
            monthDayCounts[0] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            calendar.setTimeInMillis(calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS * 60);
            monthDayCounts[2] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            TextView view = (TextView) findViewById(R.id.day_label);

            // measure a two-digit label
            Paint paint = new Paint();
            paint.setTextSize(view.getTextSize());
            paint.getTextBounds("00", 0, 2, textBounds);

            // For example, 700 × 500 px with five rows gives 100 × 100 cells and dim 1.0, which
            // takes the square branch below.
            cellWidth = (int) ((float) width / 7);
            cellHeight = (int) ((float) height / weekCount);
            float dim = (float) cellHeight / (float) cellWidth;

            // Cells more than 10% taller than wide put the label above; within 10% either way they
            // count as square; otherwise they are wide and the label goes beside the image.
            if (dim > 1.1f) {
                labelPlacement = 1;
                if (dim > 2.0f)
                    dayMargin = resources.getDimensionPixelOffset(R.dimen.day_margin) / 2;
                diameter = cellWidth - 2 * dayMargin;
            } else if (1.0f / dim < 1.1f) {
                labelPlacement = 3;
                // Square cells make room for the label by subtracting the larger text dimension
                // from the shorter side.
                diameter = Math.min(cellWidth, cellHeight) - Math.max(textBounds.width(), textBounds.height());
            } else {
                labelPlacement = 2;
                diameter = cellHeight - 2 * dayMargin;
            }

            phaseRenderer.refresh();
            // Combines the renderer style with preference bits; any change from what the caches
            // were drawn with forces a full redraw.
            int flags = phaseRenderer.style;

            if ("moon".equals(prefs.getString("cal_display", resources.getString(R.string.pref_cal_display_default))))
                flags += 0x200;
            if (prefs.getBoolean("view_invert_h", false))
                flags += 0x400;
            if (prefs.getBoolean("view_invert_v", false))
                flags += 0x800;

            if (flags != renderFlags) {
                renderFlags = flags;
                redrawAll = true;
            }

            // Layout parameters are applied before the cache check, using the diameter just
            // computed.
            initGrid();

            // A cache drawn for a smaller diameter would be upscaled, so it is thrown away as
            // well.
            redrawAll |= (dayBitmaps[0] != null && dayBitmaps[0].getWidth() < diameter);
            if (redrawAll) {
                dayBitmaps = new Bitmap[31];
                synchronized (bitmapLock) {
                    sharedBitmap = null;
                }
            }

            // Midnight of the first cell; findDayView and loadEvents measure from here.
            referenceCalendar.setTimeInMillis(dayOffset);
            referenceCalendar.set(Calendar.HOUR_OF_DAY, 0);
            referenceCalendar.set(Calendar.MINUTE, 0);
            referenceCalendar.set(Calendar.SECOND, 0);

            // The selected day is matched by numeric date, so time of day does not matter.
            int selectedNumericDate = Utility.numericDate(selectedCalendar);

            for (week = 0; week < 6; week++) {
                LinearLayout weekRow = (LinearLayout) contentLayout.findViewById(weekRowIds[week]);
                // Rows past weekCount are hidden; the rest take the full width and one cell
                // height.
                if (week >= weekCount)
                    weekRow.setVisibility(GONE);
                else {
                    weekRow.setVisibility(VISIBLE);
                    ViewGroup.LayoutParams weekParams = weekRow.getLayoutParams();
                    weekParams.width = width;
                    weekParams.height = cellHeight;

                    // Stops starting tasks once the month is detached, for example after a task
                    // failed to allocate the shared bitmap.
                    for (int day = 0; day < 7 && !detached; day++) {
                        RelativeLayout dayCell = (RelativeLayout) weekRow.findViewById(dayCellIds[day]);
                        ViewGroup.LayoutParams dayCellParams = dayCell.getLayoutParams();
                        dayCellParams.width = cellWidth;
                        dayCellParams.height = cellHeight;

                        calendar.setTimeInMillis(dayOffset);

                        int numericDate = Utility.numericDate(calendar);
                        // The tag starts as the cell's grid time; the render task may later
                        // replace it with the time it drew.
                        dayCell.setTag(Long.valueOf(dayOffset));
                        dayCell.setSelected(numericDate == selectedNumericDate);
                        // Clears stale images so old phases are not shown while the new ones
                        // render.
                        if (redrawAll)
                            ((ImageView) dayCell.findViewById(R.id.day_image)).setImageBitmap(null);

                        TextView labelView = (TextView) dayCell.findViewById(R.id.day_label);
                        labelView.setText(String.format(Locale.getDefault(), "%2d", dayOfMonth));

                        // Only the current month highlights today, with black text and an
                        // accessibility description; days of the month itself use the normal color
                        // and days of the adjacent months the disabled color.
                        if (this == currentMonth && numericDate == todayNumericDate) {
                            todayView = dayCell;
                            labelView.setTextColor(Color.BLACK);
                            dayCell.setContentDescription(resources.getString(R.string.today));
                        }
                        else if (monthOffset == 1)
                            labelView.setTextColor(normalTextColor);
                        else
                            labelView.setTextColor(disabledTextColor);

                        final Long dayMillis = (Long) dayCell.getTag();
                        // With two or more processors cells render in parallel on the executor; a
                        // rejected submission drops the count to 1 for this view and the same cell
                        // is then started with execute, so the cell is still drawn.
                        if (cpuCountCache >= 2) {
                            try {
                                new DayRenderTask(dayMillis).executeOnExecutor(executor, new View[]{dayCell});
                            } catch (RejectedExecutionException e) {
                                cpuCountCache = 1;
                            }
                        }
                        if (cpuCountCache < 2)
                            new DayRenderTask(dayMillis).execute(new View[]{dayCell});

                        // Advances one day; past the length of the month being counted, dayOfMonth
                        // wraps to 1 and monthOffset moves on, so day 30 of a 30-day month is
                        // followed by day 1.
                        dayOffset += DateUtils.DAY_IN_MILLIS;
                        if (++dayOfMonth > monthDayCounts[monthOffset]) {
                            monthOffset++;
                            dayOfMonth = 1;
                        }
                    }
                }
            }
            // dayOffset is now the day after the last cell; hour -1 rolls back into the last grid
            // day, giving 23:59:59 of that day.
            endCalendar.setTimeInMillis(dayOffset);
            endCalendar.set(Calendar.HOUR_OF_DAY, -1);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);

            // The rebuild has been started, so the dirty flag is cleared; the tasks started above
            // still fill the images.
            redrawAll = false;

            if (settings.debug)
                Log.d("CalendarView", "done with drawGrid");
        }

        /**
         * Returns the radius of the shared base disc, creating the disc at the current diameter
         * when absent; the value goes to drawPhase as its offset. A new disc of diameter 45 gives
         * ceil(22.5) = 23. Called only with bitmapLock held.
         */
        private float drawMoonBitmap() {
            final float radius;
            if (sharedBitmap != null)
                radius = (float) sharedBitmap.getWidth()/2;
            else {
                radius = (float) ceil((float) diameter / 2f);

                System.gc();

                phaseRenderer.refresh();

                final Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

                try {
                    sharedBitmap = Bitmap.createBitmap(diameter, diameter,
                            Bitmap.Config.ARGB_4444);
                } catch (IllegalArgumentException e) {
                    // createBitmap rejects a non-positive size; the month is then marked detached,
                    // which stops its remaining tasks, and 0 is returned.
                    detached = true;
                    return 0;
                }

                Canvas canvas = new Canvas(sharedBitmap);

                // With the decal flag a decal image is scaled onto the disc; style 'm' falls back
                // to 'h' when it yields none, and if there is still none the static flag is
                // cleared for all months so the plain disc below is drawn instead.
                if (isDecalEnabled()) {
                    Bitmap decal = phaseRenderer.generate(
                            MoonGraphics.ImageType.DECAL, 's', diameter);
                    if (decal == null && phaseRenderer.style == 'm') {
                        phaseRenderer.style = 'h';
                        decal = phaseRenderer.generate(
                                MoonGraphics.ImageType.DECAL, 's', diameter);
                    }
                    if (decal == null)
                        renderFlags &= ~0x200;
                    else {
                        // Scales by the decal's height so it spans the disc's diameter.
                        float scale = (float) diameter / (float) decal.getHeight();
                        canvas.scale(scale, scale);
                        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
                        canvas.drawBitmap(decal, 0, 0, paint);
                        decal.recycle();
                    }
                }

                // Plain disc in the parsed color for style 'c' and in grey otherwise.
                if (!isDecalEnabled()) {
                    if (phaseRenderer.style == 'c')
                        paint.setColor(Color.parseColor("#ffd245"));
                    else
                        paint.setColor(Color.rgb(200, 200, 200));
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                    canvas.drawOval(new RectF(0, 0, diameter, diameter), paint);
                }
            }

            return radius;
        }

        /**
         * Fills eventMap once per month, from a day before the first cell to 42 days after it,
         * covering the six-week grid, in the default time zone. Locking on the month makes
         * concurrent render tasks wait for the first fetch instead of repeating it; a failed fetch
         * returns false and leaves the map null, so the next task tries again.
         */
        private boolean loadEvents(Context c) {
            // the event map is shared between render tasks
            synchronized (this) {
                if (eventMap == null) {
                    try {
                        SparseArray sparse = MoonPhase.getPhases(c, referenceCalendar.getTimeInMillis() - DateUtils.DAY_IN_MILLIS,
                                referenceCalendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS * 42, DateTimeZone.getDefault().toTimeZone(), 7);
                        eventMap = new HashMap(sparse.size());
                        // SparseArray int keys become boxed Integer keys, matching the int numeric
                        // dates that renderDay looks up.
                        for (int i = 0; i < sparse.size(); i++)
                            eventMap.put(sparse.keyAt(i), (Long) sparse.valueAt(i));
                    } catch (Exception x) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Locates a cell by its distance from the first cell: 9.5 days gives row 1 and column 9 %
         * 7 = 2. Times before the grid return null, and a row past the sixth goes out of the id
         * arrays and also returns null.
         */
        private View findDayView(long millis) {
            long delta = millis - referenceCalendar.getTimeInMillis();
            if (delta < 0)
                return null;
            int row = (int) (delta / DateUtils.WEEK_IN_MILLIS);
            int col = (int) (delta / DateUtils.DAY_IN_MILLIS) % 7;
            try {
                return contentLayout.findViewById(weekRowIds[row]).findViewById(dayCellIds[col]);
            } catch (IndexOutOfBoundsException t) {
                return null;
            }
        }

        private long getMonthMillis() {
            return monthDate.getTimeInMillis();
        }

        /**
         * Attaches touch and key handlers to all 42 cells and assigns shared layout parameters.
         * The image and label parameters are taken from the first cell and configured once; every
         * later cell and every later call reuses those same objects, so placement and diameter
         * come from that first configuration.
         */
        private void initGrid() {
            if (settings.debug)
                Log.d("CalendarView", "Month.initGrid, diameter = " + diameter);

            for (int r = 0; r < 6; r++) {
                LinearLayout weekRow = (LinearLayout) findViewById(weekRowIds[r]);
                for (int c = 0; c < 7; c++) {
                    RelativeLayout dayCell = (RelativeLayout) weekRow.findViewById(dayCellIds[c]);

                    dayCell.setOnTouchListener(MonthView.this::onDayTouch);
                    dayCell.setOnKeyListener(MonthView.this::onDayKey);

                    ImageView dayImage = (ImageView) dayCell.findViewById(R.id.day_image);
                    if (imageParams != null)
                        dayImage.setLayoutParams(imageParams);
                    else {
                        imageParams = (RelativeLayout.LayoutParams) dayImage.getLayoutParams();
                        imageParams.width = imageParams.height = diameter;
                    }

                    TextView dayText = (TextView) dayCell.findViewById(R.id.day_label);
                    if (labelParams != null)
                        dayText.setLayoutParams(labelParams);
                    else {
                        labelParams = (RelativeLayout.LayoutParams) dayText.getLayoutParams();
                        int marginOffset = 0;
                        // Square cells (placement 3) and any other value use the default: label at
                        // the top right.
                        switch (labelPlacement) {
                            default:
                                labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                break;
                            case 2:
                                if (labelOffset == 0) {
                                    // Horizontal room on each side of the image: a 120 × 80 cell
                                    // with margin 4 gives 40 / 2 - 4 = 16; with a 20 px label that
                                    // is short of the text, so it becomes 16 - 10 = 6. A positive
                                    // result shifts the image right and puts the label to its
                                    // right; otherwise the label goes to the top right.
                                    labelOffset = (cellWidth - cellHeight) / 2 - dayMargin;
                                    marginOffset = textBounds.width();
                                    if (labelOffset < marginOffset)
                                        labelOffset -= (float) marginOffset / 2;
                                }
                                if (labelOffset > 0) {
                                    imageParams.leftMargin = labelOffset;
                                    labelParams.addRule(RelativeLayout.RIGHT_OF, R.id.day_image);
                                    labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                } else {
                                    labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                }
                                break;
                            case 1:
                                if (labelOffset == 0) {
                                    // Vertical room above and below the image, compared with 1.3
                                    // text heights: an 80 × 120 cell, margin 4 and text height 10
                                    // give 16, which exceeds 13, so the image is lifted by 16 and
                                    // the label sits above it.
                                    labelOffset = (cellHeight - cellWidth) / 2 - dayMargin;
                                    marginOffset = textBounds.height();
                                    if (labelOffset < marginOffset * 1.3f)
                                        labelOffset -= (float) marginOffset * 1.3f / 2;
                                }
                                if (labelOffset > 0) {
                                    imageParams.bottomMargin = labelOffset;
                                    labelParams.addRule(RelativeLayout.ABOVE, R.id.day_image);
                                    labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                } else {
                                    labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                }
                                break;
                        }
                    }
                }
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops render tasks and their view updates for this month; nothing sets the flag back
            // to false.
            detached = true;
            super.onDetachedFromWindow();
        }

        @Override
        public String toString() {
            // Month name and year, used in the debug logs.
            return String.format("%tB %tY", monthDate, monthDate);
        }
    }


}
