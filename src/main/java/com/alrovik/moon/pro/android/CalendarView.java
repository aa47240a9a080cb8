package com.alrovik.moon.pro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;

import com.alrovik.moon.image.ImageryGenerator;
import me.drakeet.support.toast.ToastCompat;
import name.raltelio.common.AngleUtils;
import name.raltelio.common.DebugFlags;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.display.ScreenSize;
import name.raltelio.common.spacetime.AstroCalc;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.TimeQuery;

/**
 * Displays one month at a time, in grid format.
 *
 * Depending on the shape of the day cells, each date label is placed above the image, to its right,
 * or in the top-right corner of the cell.
 */
public class CalendarView extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener,
        DeviceLocation.LocationListener {
    private final static DebugFlags.DebugConfig logSettings = MoonApp.logSettings;

    /** Pre-rendered images to improve performance. Static to avoid creating multiple instances. */
    private static Bitmap[] dayBitmapCache = new Bitmap[31];
    /** Moon image. Static to avoid creating multiple instances. */
    private static volatile Bitmap decalBitmap = null;
    /** Guards creation of the decal bitmap and the image cache. */
    private static final Object bitmapLock = new Object();
    /** Used to detect changes in moon display setting that require a cache flush. */
    private static boolean moonDisplay = false;
    /** Ditto for surface style. */
    private static int lastStyle = -1;

    /** Label color for days outside the displayed month. */
    private static final int todayColor = Color.rgb(0x88, 0x88, 0x88);

    /* week_0 through week_5 */
    public static final int[] weekRowIds = new int[] {
            R.id.week_0, R.id.week_1, R.id.week_2, R.id.week_3, R.id.week_4, R.id.week_5 };
    /* day_0 through day_6 */
    public static final int[] dayCellIds = new int[] {
            R.id.day_0, R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6 };

    /** Location to use for rendering the calendar. */
    private Geo.NamedLocation location = null;

    /** Visible month. */
    private MonthView currentMonth;
    /** Cached previous and next months for rapid scrolling. */
    private MonthView prevMonth, nextMonth;
    /** View that is going away, when a transition animation is active. */
    private MonthView outgoingMonth;
    /** Direction of the month change being animated, or 0 if none. */
    private int pendingDirection = 0;

    /** Posts a message to jump multiple months if the user really wants to move around. */
    private Handler handler = new Handler(this::handleMessage);

    /** The user's selected date. */
    private Calendar selectedDate;
    /** Activity hosting this view; receives title and date updates. */
    public MoonApp.MoonCallback host;
    /** Screen dimensions, used to choose the swipe direction. */
    private ScreenSize screenSize;
    /** Default shared preferences. */
    private SharedPreferences prefs;

    /** Container that holds the month views, for animation convenience. */
    FrameLayout monthContainer;

    /** Detects/interprets finger taps and scrolls. */
    private GestureDetector gestureDetector = null;
    /** Time of the day cell the user last touched. */
    private long selectedTime = 0L;
    /** # processors available. If at least 2, render days on the thread pool. */
    private int threadCount;
    /** Number of successive month changes that are animated before jumping directly. */
    private int maxPendingChanges;
    /** Number of month changes requested since the last animation finished. */
    private int changeCount = 0;

    /**
     * Calculates a localized string representing the given month/year.
     *
     * @param time  a Calendar in the relevant month
     * @return the name and year of the given month, capitalized.
     */
    public static String formatMonthName(Calendar time) {
        String monthName = AngleUtils.capitalize(String.format("%tB %tY", time, time));
        if (logSettings.enabled) Log.d("CalendarView", "setMonthName: " + monthName);
        return monthName;
    }

    /** Minimal constructor. */
    public CalendarView(Context context) {
        this(context, null);
    }

    @SuppressLint("WrongConstant")
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (logSettings.enabled) Log.d("CalendarView", "constructor");
        LayoutInflater.from(context).inflate(R.layout.calendar_view, this, true);
        if (context instanceof MoonApp.MoonCallback) host = (MoonApp.MoonCallback) context;
        screenSize = ScreenSize.getInstance(context);
        selectedDate = Calendar.getInstance();

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            /** Selects the day and notifies host activity. */
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // selectedTime was set by the cell's touch listener before this gesture reached
                // the detector.
                if (!host.isEnabled()) {
                    setDate(selectedTime);
                }
                host.setTime(selectedTime);
                return false;
            }

            /**
             * Changes the month depending on scroll direction.
             * @return true if the user flung mostly horizontally or vertically; false otherwise.
             */
            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float dx, float dy) {
                if (logSettings.enabled) {
                    Log.d("CalendarView", "gestureListener.onFling: dx=" + dx + ", dy=" + dy);
                }
                if (DebugFlags.flingDisabled) return false;
                // atan(dy / dx) within 0.3 rad of zero means mostly horizontal. A zero dx gives
                // ±π/2 and falls to the vertical test. With both zero, the NaN fails both tests.
                double angle = Math.atan(dy / dx);
                if (Math.abs(angle) < 0.3) {
                    if (logSettings.enabled) {
                        Log.d("CalendarView", "gestureListener.onFling 1: angle=" + Math.toDegrees(angle));
                    }
                    if (!host.isEnabled() && screenSize.getWidth() < screenSize.getHeight()) {
                        // A leftward fling has negative dx and gives +1, the next month.
                        // Horizontal flings change month only in portrait with the host disabled,
                        // but they are still consumed.
                        changeMonth((int) Math.signum(-dx));
                    }
                    return true;
                }
                angle = Math.atan(dx / dy);
                if (Math.abs(angle) < 0.3) {
                    if (logSettings.enabled) {
                        Log.d("CalendarView", "gestureListener.onFling 2: angle=" + Math.toDegrees(angle));
                    }
                    // Vertical flings change month when the host is enabled or the screen is
                    // landscape. An upward fling moves forward.
                    if (host.isEnabled()) {
                        changeMonth((int) Math.signum(-dy));
                    }
                    else if (screenSize.getWidth() > screenSize.getHeight()) {
                        changeMonth((int) Math.signum(-dy));
                    }
                    return true;
                }
                return false;
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        monthContainer = (FrameLayout) findViewById(R.id.month_area);

        threadCount = Runtime.getRuntime().availableProcessors();
        maxPendingChanges = 3;

        /* Label the columns with abbreviated weekday names. */
        {
            Calendar dayName = Calendar.getInstance();
            // Month 4 is May. Day 15 plus the first day of the week puts the first label on that
            // weekday. For example, 1 (Sunday) gives 16 May 2010, a Sunday, and 2 gives Monday 17
            // May.
            dayName.set(2010, 4, dayName.getFirstDayOfWeek() + 15);
            long time = dayName.getTimeInMillis();
            String packageName = context.getPackageName();
            for (int index = 0; index < 7; index++) {
                // Column headers whose ids do not resolve are skipped.
                TextView view = (TextView) findViewById(getResources().getIdentifier("dow_" + index, "id", packageName));
                if (view != null) {
                    view.setText(DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY));
                }
                time += DateUtils.DAY_IN_MILLIS;
            }
        }

        // Resetting to the epoch makes the first setDate differ by more than five minutes, so it
        // always builds the month.
        selectedDate.setTimeInMillis(0L);
        location = DeviceLocation.getLastKnown(context);
    }

    /* Jumps directly to the target month after too many rapid month changes. */
    private boolean handleMessage(Message msg) {
        jumpToMonth();
        return false;
    }

    @Override
    public void onLocationChanged(DeviceLocation here) {
        if (logSettings.enabled) Log.d("CalendarView", "onLocationChanged here=" + here);
        if (!Geo.isSameLocation(location, here)) {
            location = here.toNamedLocation();
            drawCalendar();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDetachedFromWindow();
    }

    /** Forces a calendar redraw if surface shadows or display format has changed. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "surface_shadows":
            case "cheese":
            case "cal_display":
                // Only flags are set. Each month is redrawn the next time its grid is drawn.
                if (currentMonth != null) currentMonth.needsRedraw = true;
                if (prevMonth != null) prevMonth.needsRedraw = true;
                if (nextMonth != null) nextMonth.needsRedraw = true;
                break;
        }
    }

    /** Starts location updates and refreshes the calendar. */
    public void onResume() {
        if (logSettings.enabled) Log.d("CalendarView", "onResume");
        Context context = getContext();
        // Tell the user once that they can navigate by touching a day.
        if (!prefs.getBoolean("calendar_hint_shown", false)) {
            ToastCompat.makeText(context, R.string.calendar_hint, Toast.LENGTH_LONG).show();
            prefs.edit().putBoolean("calendar_hint_shown", true).apply();
        }
        // These are the same arguments used for removal in onPause.
        DeviceLocation.addListener(context, this, 1);
        refresh();
    }

    public void onPause() {
        if (logSettings.enabled) Log.d("CalendarView", "onPause");
        DeviceLocation.removeListener(getContext(), this, 1);
    }

    private void drawCalendar() {
        if (logSettings.enabled) Log.d("CalendarView", "drawCalendar");
        if (currentMonth != null) currentMonth.drawGrid();
    }

    /** Updates the title and redraws the current month. */
    public void refresh() {
        if (logSettings.enabled) Log.d("CalendarView", "refresh");
        updateTitle();
        if (currentMonth != null) currentMonth.redraw();
    }

    public long getDate() {
        return selectedDate.getTimeInMillis();
    }

    public void setDate(long time) {
        final long oldTime = selectedDate.getTimeInMillis();
        // A time of 0 means now.
        if (time == 0L) time = System.currentTimeMillis();
        // Reinitialize the calendar only if selected date change is major.
        if (Math.abs(oldTime - time) < DateUtils.MINUTE_IN_MILLIS * 5L) {
            updateTitle();
            if (currentMonth != null && currentMonth.needsRedraw) {
                currentMonth.drawGrid();
            }
            return;
        }

        selectedDate.setTimeInMillis(time);
        if (logSettings.enabled) Log.d("CalendarView", "setDate: " + selectedDate.getTime());

        if (currentMonth == null) {
            setMonth(time);
        } else {
            currentMonth.selectDay(oldTime, false);
            // The difference is in whole months. A difference of ±1 is animated, a larger one
            // rebuilds without animation, and 0 keeps the current month.
            int delta = AngleUtils.getMonthIndex(selectedDate)
                    - AngleUtils.getMonthIndex(currentMonth.monthDate);
            if (Math.abs(delta) == 1) {
                changeMonth(delta);
            } else if (delta != 0){
                setMonth(time);
            }
        }
        // currentMonth is non-null here, because setMonth creates it when it is missing.
        currentMonth.selectDay(time, true);
    }

    /**
     * Animates to the adjacent month in the given direction. If changes come too fast,
     * jumps to the target month without animation.
     */
    public void changeMonth(int delta) {
        if (logSettings.enabled) Log.d("CalendarView", "changeMonth: " + delta);
        // changeCount counts requests since the last animation ended. Past maxPendingChanges, each
        // extra request replaces the pending jump message and restarts its 250 ms delay, so a
        // burst of flings ends in a single jumpToMonth once the flinging stops.
        changeCount++;
        if (changeCount> maxPendingChanges) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 250L);
            // kill any active animations
            outgoingMonth.clearAnimation();
            currentMonth.clearAnimation();
            return;
        }

        MonthView nextMonth;
        // The cached neighbour's slot is cleared so the end-of-animation cleanup cannot remove the
        // view that is now current. The local variable shadows the field, so the field is
        // qualified.
        if (delta<0) {
            nextMonth = prevMonth;
            prevMonth = null;
        } else {
            nextMonth = CalendarView.this.nextMonth;
            CalendarView.this.nextMonth = null;
        }
        if (nextMonth == null) {
            Calendar calTmp = Calendar.getInstance();
            calTmp.set(currentMonth.monthDate.get(Calendar.YEAR), currentMonth.monthDate.get(Calendar.MONTH) + delta, 15);
            nextMonth = new MonthView(getContext(), calTmp.getTimeInMillis());
            monthContainer.addView(nextMonth);

        }

        // An earlier transition is still running. In the same direction, the month sliding out is
        // dropped. When the direction reverses, the outgoing month is the target, so it becomes
        // the incoming view again.
        if (pendingDirection !=0) {
            if (pendingDirection ==delta) {
                // same direction: drop the month that is animating out
                monthContainer.removeView(outgoingMonth);
            } else {
                // reversed direction: bring back the month that is animating out
                nextMonth = outgoingMonth;
            }
            pendingDirection = 0;
        }
        pendingDirection = delta;
        outgoingMonth = currentMonth;
        currentMonth = nextMonth;
        if (currentMonth.needsRedraw) currentMonth.drawGrid();

        // Month slides are vertical when the host is enabled or the screen is landscape, and
        // horizontal otherwise, matching the fling directions handled in onFling. The incoming
        // view starts one root-view size off screen, plus the gap when sliding horizontally.
        int gap = getContext().getResources().getDimensionPixelOffset(R.dimen.calendar_animate_gap);
        TranslateAnimation translateIn, translateOut;
        if (delta <0) {
            if (host.isEnabled() || screenSize.getWidth() > screenSize.getHeight()) {
                translateIn = new TranslateAnimation(0.0F, 0.0F, -getRootView().getHeight(), 0.0F);
                translateOut = new TranslateAnimation(0.0F, 0.0F, 0.0F, getRootView().getHeight());
            } else {
                translateIn = new TranslateAnimation(-getRootView().getWidth() - gap, 0.0F, 0.0F, 0.0F);
                translateOut = new TranslateAnimation(0.0F, getRootView().getWidth(), 0.0F, 0.0F);
            }
        } else {
            if (host.isEnabled() || screenSize.getWidth() > screenSize.getHeight()) {
                translateIn = new TranslateAnimation(0.0F, 0.0F, getRootView().getHeight(), 0.0F);
                translateOut = new TranslateAnimation(0.0F, 0.0F, 0.0F, -getRootView().getHeight());
            } else {
                translateIn = new TranslateAnimation(getRootView().getWidth() + gap, 0.0F, 0.0F, 0.0F);
                translateOut = new TranslateAnimation(0.0F, -getRootView().getWidth(), 0.0F, 0.0F);
            }
        }
        translateIn.setInterpolator(new AccelerateDecelerateInterpolator());
        translateIn.setDuration(500);
        translateOut.setInterpolator(new AccelerateDecelerateInterpolator());
        translateOut.setDuration(500);

        outgoingMonth.startAnimation(translateOut);
        currentMonth.startAnimation(translateIn);
        currentMonth.setVisibility(View.VISIBLE);

        // Only the incoming animation gets a listener. Both animations last 500 ms, so its end
        // marks the end of the transition.
        translateIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the burst limit is passed, a queued jump message will do the jump.
                // jumpToMonth runs here only if none is queued.
                if (changeCount> maxPendingChanges) {
                    // Only allow one pending call to jumpToMonth().
                    if (!handler.hasMessages(0)) jumpToMonth();
                } else {
                    if (logSettings.enabled) {
                        Log.d("CalendarView", "onAnimationEnd, final month: " + currentMonth);
                    }
                    // Neighbours are recycled rather than rebuilt. After a backward move, the
                    // month that slid out is the new next month. After a forward move, it is the
                    // new previous month.
                    if (pendingDirection <0) {
                        monthContainer.removeView(CalendarView.this.nextMonth);
                        CalendarView.this.nextMonth = outgoingMonth;
                    } else if (pendingDirection >0) {
                        monthContainer.removeView(prevMonth);
                        prevMonth = outgoingMonth;
                    }
                    if (outgoingMonth != null) outgoingMonth.setVisibility(INVISIBLE);
                    // This must be reset before createSpareMonths, which does nothing while a
                    // direction is pending.
                    pendingDirection = changeCount = 0;
                    createSpareMonths();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        updateTitle();
    }

    private void jumpToMonth() {
        // The net jump still owed is the requests beyond the animated ones, signed by the last
        // direction. For example, five forward requests with a limit of 3 leave 2 more months, and
        // five backward requests leave -2.
        changeCount = (int) (Math.signum(pendingDirection) * (changeCount - maxPendingChanges));
        if (logSettings.enabled) Log.d("CalendarView", "jumpToMonth: " + changeCount);
        int year = currentMonth.monthDate.get(Calendar.YEAR);
        int month = currentMonth.monthDate.get(Calendar.MONTH) + changeCount;
        Calendar calendar = Calendar.getInstance();
        // Anchoring on the 15th keeps the month arithmetic from overflowing: a lenient Calendar
        // turns month 13 into February of the next year, and no month is short enough to push the
        // 15th into the following month.
        calendar.set(year, month, 15);
        pendingDirection = changeCount = 0;
        setMonth(calendar.getTimeInMillis());
    }

    /**
     * Creates hidden views for the months before and after the current one,
     * unless they already exist.
     */
    private void createSpareMonths() {
        if (pendingDirection != 0) return;
        Calendar date = currentMonth.monthDate;
        Calendar date2 = Calendar.getInstance();

        // Month -1 of January wraps to December of the previous year by leniency.
        date2.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH) - 1, 15);
        if (prevMonth == null ||
                AngleUtils.getMonthIndex(prevMonth.monthDate)!=
                        AngleUtils.getMonthIndex(date2)) {
            if (prevMonth != null) monthContainer.removeView(prevMonth);
            prevMonth = new MonthView(getContext(), date2.getTimeInMillis());
            prevMonth.setVisibility(INVISIBLE);
            monthContainer.addView(prevMonth);
            if (logSettings.enabled) Log.d("CalendarView", "createSpareMonth: (prev) " + prevMonth);
        }

        date2.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, 15);
        if (nextMonth == null ||
                AngleUtils.getMonthIndex(nextMonth.monthDate)!=
                        AngleUtils.getMonthIndex(date2)) {
            if (nextMonth != null) monthContainer.removeView(nextMonth);
            nextMonth = new MonthView(getContext(), date2.getTimeInMillis());
            nextMonth.setVisibility(INVISIBLE);
            monthContainer.addView(nextMonth);
            if (logSettings.enabled) Log.d("CalendarView", "createSpareMonth: (next) " + nextMonth);
        }
    }

    /**
     * Displays the month containing the given date, without animation.
     * @param date any day in the new month
     */
    public void setMonth(long date) {
        // A new month view replaces every child of the container, including any cached neighbours.
        if (currentMonth == null ||
                AngleUtils.getMonthIndex(currentMonth.monthDate)!=
                        AngleUtils.getMonthIndex(date)) {
            if (logSettings.enabled) Log.d("CalendarView", "setMonth: " + AngleUtils.getMonthIndex(date));
            currentMonth = new MonthView(getContext(), date);
            monthContainer.removeAllViews();
            monthContainer.addView(currentMonth);
        }
        if (currentMonth.needsRedraw) currentMonth.drawGrid();
        updateTitle();
    }

    private void updateTitle() {
        // No title is set while the month time is still the epoch.
        if (currentMonth != null && currentMonth.getMonthStart()!=0L) {
            host.setTitle(formatMonthName(currentMonth.monthDate));
        }
    }

    /**
     * @return the time of the visible month's date, or 0 if one isn't yet selected
     */
    public long getMonth() {
        return (currentMonth==null) ? 0L : currentMonth.getMonthStart();
    }

    /**
     * Displays the calendar grid for one month.
     * Each day shows either an image of the moon or a plain disc, rendered on background tasks.
     */
    private class MonthView extends RelativeLayout {
        private Calendar monthDate;
        private volatile Calendar rangeStart = Calendar.getInstance();
        private Calendar rangeEnd = Calendar.getInstance();
        /** If set, indicates that phase images must be regenerated (e.g. if user selected a different style). */
        private boolean needsRedraw = false;
        private int todayKey;
        private volatile SparseArray<Long> dayTimes;
        private float weekCount = 6.0F;
        /** Used to calculate label placement and grid styling. */
        private Rect textBounds = new Rect();
        private int cellWidth = 0;
        private int cellHeight = 0;
        /** Diameter of the day images. */
        private int dayDiameter = 1;
        /** Margin around each day image, and the gap between the label and the image. */
        private int dayMargin, labelMargin;
        /** Shared layout parameters for the day images and labels. */
        private LayoutParams imageParams, labelParams;
        private int labelPosition = 0;
        /** When set, indicates that the month should not be drawn or updated. */
        private boolean detached = false;
        private volatile ImageryGenerator moonRenderer;
        private View todayView;
        private LinearLayout content;
        private Resources resources;

        private MonthView(Context context, long date) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.calendar_month, this, true);
            monthDate = Calendar.getInstance();
            monthDate.setTimeInMillis(date);
            if (logSettings.enabled) Log.d("CalendarView", "Month.constructor: " + toString());

            content = (LinearLayout) findViewById(R.id.content);
            resources = getResources();

            dayMargin = resources.getDimensionPixelOffset(R.dimen.day_margin);
            moonRenderer = new ImageryGenerator(context);
            moonRenderer.loadSettings();
            // Key of today's date.
            todayKey = AngleUtils.getDayKey( Calendar.getInstance() );
            this.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // This is a one-shot listener, because the first layout supplies the
                            // content size that drawGrid needs.
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            drawGrid();
                        }
                    });
        }

        @Override
        public String toString() {
            return String.format("%tB %tY", monthDate, monthDate);
        }

        @Override
        protected void onDetachedFromWindow() {
            // The flag is never cleared. Background tasks and drawing check it to stop.
            detached = true;
            super.onDetachedFromWindow();
        }

        /** Reloads the renderer settings and redraws the grid. */
        private void redraw() {
            moonRenderer.loadSettings();
            drawGrid();
        }

        /** @return the time of this month's date */
        private long getMonthStart() {
            return monthDate.getTimeInMillis();
        }

        /** Finds the day cell corresponding to a given time. */
        private View findDayView(long date) {
            // Example: a time 9 days and 3 hours after the grid start maps to row 1, column 2.
            // Times before the grid return null, and rows past the sixth fail the array index and
            // return null.
            long offset = (date -rangeStart.getTimeInMillis());
            if (offset<0L) return null;
            int week = (int) (offset/ DateUtils.WEEK_IN_MILLIS);
            int day = (int) ((offset/ DateUtils.DAY_IN_MILLIS)%7L);
            try {
                return content.findViewById(weekRowIds[week])
                        .findViewById(dayCellIds[day]);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        /**
         * Marks the day cell containing the given time as selected or not.
         * @param date time within the day
         * @param selected true to select the cell, false to deselect it
         */
        private void selectDay(long date, boolean selected) {
            if (logSettings.enabled) Log.v("CalendarView", "selectDay " + date + ": " + selected);
            // check for date stored as tag first
            View dayView = findViewWithTag(date);
            if (dayView == null) dayView = findDayView(date);
            if (dayView != null) {
                dayView.setSelected(selected);
                if (dayView != todayView) applyDayBackground(dayView);
            }
        }

        /** Lays out the month grid, sets the date labels and starts rendering the day images. */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void drawGrid() {
            final int height = content.getHeight();
            final int width = content.getWidth();
            // Drawing is skipped while content is under half the screen in both dimensions, for
            // example at 0x0 before layout. The one-shot layout listener calls this again once the
            // content is sized.
            if ((width < screenSize.getWidth() / 2) && height < screenSize.getHeight() / 2) return;
            if (logSettings.enabled) Log.d("CalendarView", "Month.drawGrid " + width + "x" + height);

            Calendar gridStart = Calendar.getInstance();
            gridStart.setTimeInMillis(monthDate.getTimeInMillis());
            gridStart.set(Calendar.DAY_OF_MONTH, 1);
            // column of the first day of the month, counted from the first day of the week
            int gridColumn = gridStart.get(Calendar.DAY_OF_WEEK) - gridStart.getFirstDayOfWeek();
            if (gridColumn<0) gridColumn += 7;
            weekCount = (float) Math.ceil(1.0d * (gridColumn + gridStart.getActualMaximum(Calendar.DAY_OF_MONTH)) / 7.0d);
            long gridTime = gridStart.getTimeInMillis() - gridColumn * DateUtils.DAY_IN_MILLIS;
            // The US locale guarantees plain ASCII digits for parseInt. If the first cell is not
            // the 1st, labelling starts in the previous month (index 0). Otherwise it starts in
            // the current month (index 1).
            int day = Integer.parseInt(String.format(Locale.US, "%te", gridTime));
            // if the first cell isn't the 1st, it belongs to the previous month
            int month = (day <= 1) ? 1 : 0;

            // Use the middle of the current month to find its neighbours.
            gridStart.set(Calendar.DAY_OF_MONTH, 15);
            // Maximum days in month for last, current, next
            int[] monthSize = new int[3];
            monthSize[1] = gridStart.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Thirty days before the 15th always lands in the previous month, and sixty days after
            // that lands in the next month. For example, 15 March minus 30 days is in February,
            // and 60 days later is in April.
            gridStart.setTimeInMillis(gridStart.getTimeInMillis() - 30L * DateUtils.DAY_IN_MILLIS);
            monthSize[0] = gridStart.getActualMaximum(Calendar.DAY_OF_MONTH);
            gridStart.setTimeInMillis(gridStart.getTimeInMillis() + 60L * DateUtils.DAY_IN_MILLIS);
            monthSize[2] = gridStart.getActualMaximum(Calendar.DAY_OF_MONTH);

            TextView dayLabel = (TextView) findViewById(R.id.day_label);
            Paint paint = new Paint();
            paint.setTextSize(dayLabel.getTextSize());
            // Two zeros give the width and height of a two-digit label, which are used to size the
            // image and its margins.
            paint.getTextBounds("00", 0, 2, textBounds);

            cellWidth = (int) (width / 7.0F);
            cellHeight = (int) (height / weekCount);
            // Example: 100x150 cells give a ratio of 1.5, so the label goes above. 100x100 cells
            // count as square. 150x100 cells give 1/0.67 = 1.5, so the label goes to the right.
            final float tallWide = (float) cellHeight / cellWidth;
            if (tallWide > 1.1f) {
                // noticeably tall: label above the image
                labelPosition = 1;
                // halve the margin when very tall
                if (tallWide > 2) dayMargin /= 2;
                dayDiameter = (cellWidth - dayMargin * 2);
            } else if (1/tallWide < 1.1f) {
                // roughly square: label in the top-right corner
                labelPosition = 3;
                dayDiameter = Math.min(cellWidth, cellHeight) - Math.max(textBounds.width(), textBounds.height());
            } else {
                // noticeably wide: label to the right of the image
                labelPosition = 2;
                dayDiameter = cellHeight - 2 * dayMargin;
            }
            moonRenderer.loadSettings();
            final boolean moonSetting = "moon".equals(prefs.getString("cal_display", resources.getString(R.string.pref_cal_display_default)));
            // moonDisplay and lastStyle are static, so the first month view that sees a changed
            // setting flags the redraw and clears the shared cache.
            if (moonSetting != moonDisplay || moonRenderer.style != lastStyle) {
                moonDisplay = moonSetting;
                lastStyle = moonRenderer.style;
                needsRedraw = true;
            }

            initGrid();

            // Cached images smaller than the current diameter would be upscaled, so they force a
            // rebuild. Larger ones are reused and scaled down.
            needsRedraw |= (dayBitmapCache[0] !=null && dayBitmapCache[0].getWidth()< dayDiameter);
            if (needsRedraw) {
                // discard images rendered at the old size or style
                dayBitmapCache = new Bitmap[31];
                synchronized (bitmapLock) {
                    decalBitmap = null;
                }
            }

            rangeStart.setTimeInMillis(gridTime);
            rangeStart.set(Calendar.HOUR_OF_DAY, 0);
            rangeStart.set(Calendar.MINUTE, 0);
            rangeStart.set(Calendar.SECOND, 0);
            int selectedDay = AngleUtils.getDayKey(CalendarView.this.selectedDate);
            // six rows always exist; weekCount indicates the non-blank ones
            for (int week = 0; week < 6; week++) {
                LinearLayout row = (LinearLayout) content.findViewById(weekRowIds[week]);

                // All six rows exist in the layout. Rows from weekCount on are hidden.
                if (week >= weekCount) {
                    row.setVisibility(View.GONE);
                    continue;
                }
                row.setVisibility(View.VISIBLE);
                final ViewGroup.LayoutParams params = row.getLayoutParams();
                params.width = width;
                params.height = cellHeight;
                // Filling stops as soon as the view is detached.
                for (int i = 0; i < 7 && !detached; i++) {     //day
                    RelativeLayout cell = (RelativeLayout) row.findViewById(dayCellIds[i]);
                    ViewGroup.LayoutParams cellParams = cell.getLayoutParams();
                    cellParams.width = cellWidth;
                    cellParams.height = cellHeight;

                    Calendar dayDate = Calendar.getInstance();
                    dayDate.setTimeInMillis(gridTime);
                    int keyDate = AngleUtils.getDayKey(dayDate);
                    // The tag holds the cell's time. The render task may replace it with the phase
                    // time for that day, and selection, touch and background all read it.
                    cell.setTag(Long.valueOf(gridTime));

                    // Clear selection state from earlier rotation.
                    cell.setSelected(keyDate == selectedDay);
                    applyDayBackground(cell);

                    if (needsRedraw) {
                        ImageView image = cell.findViewById(R.id.day_image);
                        // remove the old image until the new one has been rendered off the UI thread
                        image.setImageBitmap(null);
                    }

                    TextView label = cell.findViewById(R.id.day_label);
                    label.setText(String.format(Locale.getDefault(), "%2d", day));
                    if (keyDate == todayKey) {
                        todayView = cell;
                        label.setTextColor(Color.BLACK);
                        cell.setContentDescription(resources.getString(R.string.today));
                    } else {
                        if (month == 1) label.setTextColor(Color.WHITE);
                        else label.setTextColor(todayColor);
                    }

                    // With two or more processors, cells render on the thread pool. A rejected
                    // submission switches this view to serial rendering, and the same cell then
                    // falls through to the serial execute below.
                    if (threadCount >= 2) {
                        try {
                            new DayRenderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cell);
                        } catch (RejectedExecutionException e) {
                            // fall back to serial execution
                            threadCount = 1;
                        }
                    }
                    if (threadCount < 2) new DayRenderTask().execute(cell);
                    gridTime += DateUtils.DAY_IN_MILLIS;

                    // Labels roll over at each month's length while month moves from 0 (previous)
                    // through 1 (current) to 2 (next). For example, a grid starting on the 28th of
                    // a 30-day month reads 28, 29, 30, 1.
                    day++;
                    if (day>monthSize[month]) {
                        day = 1;
                        month++;    //switch to labelling the following month
                    }
                }
            }
            rangeEnd.setTimeInMillis(gridTime);
            // back up to the last second before the end of the grid
            rangeEnd.set(Calendar.HOUR_OF_DAY, -1);
            rangeEnd.set(Calendar.MINUTE, 59);
            rangeEnd.set(Calendar.SECOND, 59);
            needsRedraw = false;
            if (logSettings.enabled) Log.d("CalendarView", "done with drawGrid");
        }

        /** Renders the moon image for one day cell. */
        private class DayRenderTask extends AsyncTask<View, Object, Boolean> {

            /**
             * Moves the cell's time to the day's phase time, if any, and renders the moon image for it.
             * @param params params[0] the day view cell
             * @return true if the image was rendered
             */
            @Override
            protected Boolean doInBackground(View... params) {
                if (dayDiameter == 0 || detached) return false;
                View cell = params[0];
                long cellDate = (Long) cell.getTag();
                final Calendar cellCalendar = Calendar.getInstance();
                cellCalendar.setTimeInMillis(cellDate);

                int dayKey = AngleUtils.getDayKey(cellCalendar);

                if (detached) return false;

                // Today keeps its actual cell time. Other days take the phase event time if one
                // falls on that day, so the image shows the moon at that instant.
                if (dayKey != todayKey) {
                    // Replace the cell's time with the day's phase time, if it has one.
                    // Without phase times, as when loading them fails, the cell keeps its own time.
                    Long phaseDate = loadPhases() ? dayTimes.get(dayKey) : null;
                    if (phaseDate != null) {
                        cell.setTag(phaseDate);
                        cellCalendar.setTimeInMillis(phaseDate);
                    }
                }
                TimeQuery query = new TimeQuery(cellCalendar.getTimeInMillis(), location.getPoint());
                if (detached) return false;

                // The phase is scaled by the lunation length in days and rounded, so every month
                // shares one cached image per day of lunation age. For example, a phase of 0.5
                // over a 29.5-day lunation gives 14.75, which rounds to index 15 of the 31-slot
                // cache.
                final int phaseIndex = (int) Math.round(query.phase *query.lunationMillis /
                        (double) DateUtils.DAY_IN_MILLIS);
                Bitmap phaseMoon = dayBitmapCache[phaseIndex];
                if (phaseMoon == null) {
                    // The lock makes only one thread at a time build the decal and render from it.
                    synchronized (bitmapLock) {
                        float originX = createDecal();
                        if (detached) return false;
                        phaseMoon = dayBitmapCache[phaseIndex] = query.renderPhase(decalBitmap, moonDisplay, 0f, originX);
                    }
                    if (detached) return false;
                }
                float focusX = phaseMoon.getWidth() /2f;
                float focusY = phaseMoon.getHeight() /2f;
                // The cached image may be larger than the cell, so it is scaled to dayDiameter
                // before rotating about its own centre.
                float scale = (float) dayDiameter / phaseMoon.getWidth();
                float angle = query.getRotation(
                        getContext(), location, query.getPositionAngle(), prefs);
                Bitmap renderMoon = Bitmap.createBitmap(dayDiameter, dayDiameter,
                        android.graphics.Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(renderMoon);
                // First, scale the original bitmap down to desired size
                canvas.scale(scale, scale);
                // then rotate it about its center
                canvas.rotate(angle, focusX, focusY);
                // draw to the target at origin
                canvas.drawBitmap(phaseMoon, 0.0F, 0.0F, new Paint(Paint.FILTER_BITMAP_FLAG));
                // Views may only be touched on the UI thread, so the cell and bitmap are handed to
                // onProgressUpdate.
                publishProgress(cell, renderMoon);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onDayRendered(result);
            }

            @Override
            protected void onProgressUpdate(Object... arguments) {
                // sets the cell background, badge, moon image and eclipse overlay
                if (detached) return;
                RelativeLayout cell = (RelativeLayout) arguments[0];
                int bilayer = applyDayBackground(cell);
                long phaseDate = (Long) cell.getTag();
                TimeQuery query = new TimeQuery(phaseDate);

                List<String> specials = null;
                // label special days on the grid
                if (bilayer != R.drawable.calendar_day_normal) {
                    TextView badgeView = (TextView) cell.findViewById(R.id.day_badge);
                    if (bilayer == 0) {
                        // Use the time of the nearest phase event.
                        phaseDate = Objects.requireNonNull(query).new PhaseEvent(
                                getContext(), (int) Math.signum((query.phase % 0.5) - 0.25)).time;
                        if (AngleUtils.getDayKey(phaseDate) == todayKey) {
                            query = new TimeQuery(phaseDate, location.getPoint());
                        }
                    }
                    specials = query.getSpecialEvents(getContext(), false);
                    if (specials.isEmpty()) {
                        badgeView.setVisibility(View.GONE);
                    } else {
                        badgeView.setVisibility(VISIBLE);
                        int drawable = 0;
                        // A black moon takes precedence. A blue moon overrides the supermoon badge
                        // colour but keeps the supermoon text. If none match, drawable stays 0 and
                        // the background is removed.
                        if (specials.contains(resources.getString(R.string.black_moon))) {
                            drawable = R.drawable.badge_black;
                        } else {
                            if (specials.contains(resources.getString(R.string.supermoon))) {
                                drawable = R.drawable.badge_white;
                                badgeView.setText(R.string.supermoon_badge);
                            }
                            if (specials.contains(resources.getString(R.string.blue_moon))) {
                                drawable = R.drawable.badge_blue;
                            }
                        }
                        badgeView.setBackgroundResource(drawable);
                    }
                }
                final ImageView moonView = cell.findViewById(R.id.day_image);
                moonView.setImageBitmap((Bitmap) arguments[1]);

                // add eclipse imagery if the first special event is an eclipse; otherwise remove any old one
                if (specials == null || specials.isEmpty() || !specials.get(0).contains(resources.getString(R.string.eclipse))) {
                    ImageView eclipseView = cell.findViewById(R.id.day_eclipse);
                    if (eclipseView != null) cell.removeView(eclipseView);
                    return;
                }
                cell.setTag(Long.valueOf(phaseDate));

                ImageView eclipseView = new ImageView(getContext());
                AstroCalc.LunarEclipse eclipse = AstroCalc.LunarEclipse.create(prefs, query);
                if (specials.contains(resources.getString(R.string.total_eclipse))) {
                    eclipseView.setImageResource(R.drawable.eclipse_total_s_128);
                } else if (eclipse != null) {
                    if (specials.contains(resources.getString(R.string.partial_eclipse))) {
                        // constant image, rotated to the eclipse direction, with alpha from the visible fraction
                        eclipseView.setImageResource(R.drawable.eclipse_partial_s_128);
                        // Example: a visible fraction of 0.25 gives alpha 0.5.
                        eclipseView.setAlpha((float) Math.sqrt(eclipse.getVisibleFraction()));
                        eclipseView.setRotation((float) Math.toDegrees(Math.atan2(eclipse.y, -eclipse.x)));
                    } else {
                        // darken the moon image itself
                        int alpha = (int) ((eclipse.magnitude - eclipse.getUmbraInnerEdge()) * 255.0F
                                / (eclipse.getPenumbraHalfWidth() - eclipse.getUmbraInnerEdge()));
                        moonView.setColorFilter(Color.argb(alpha, 0, 0, 0));

                        // we're using the base moon view, so don't add a new view
                        eclipseView = null;
                    }
                }
                if (eclipseView != null) {
                    // Overlay the eclipse image on the day image.
                    eclipseView.setId(R.id.day_eclipse);
                    eclipseView.setScaleType(ImageView.ScaleType.FIT_XY);
                    final int margin = resources.getDimensionPixelOffset(R.dimen.day_margin);
                    eclipseView.setPadding(margin, margin, margin, margin);
                    // The overlay copies the image's size and is pinned to all four edges of the
                    // image.
                    RelativeLayout.LayoutParams copyParams = new RelativeLayout.LayoutParams(moonView.getLayoutParams());
                    copyParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.day_image);
                    copyParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.day_image);
                    copyParams.addRule(RelativeLayout.ALIGN_TOP, R.id.day_image);
                    copyParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.day_image);
                    cell.addView(eclipseView, 1, copyParams);
                }
            }

            /**
             * Creates decalBitmap, the full moon image (or plain disc) that the phase images are drawn from,
             * unless it already exists.
             *
             * @return the center of the decal
             */
            private float createDecal() {
                final float bitmapOrigin;
                if (decalBitmap != null) {
                    bitmapOrigin = (decalBitmap.getWidth() / 2) - (0);
                } else {
                    // Example: a diameter of 45 gives an origin of 23.
                    bitmapOrigin = (float) Math.ceil(dayDiameter / 2f);
                    System.gc();
                    moonRenderer.loadSettings();
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    try {
                        // Bitmap.createBitmap throws for a zero or negative size. The view is then
                        // marked detached, so its remaining tasks stop.
                        decalBitmap = Bitmap.createBitmap(dayDiameter + (0),
                                dayDiameter + (0), Bitmap.Config.ARGB_4444);
                    } catch (IllegalArgumentException e) {
                        detached = true;
                        return 0f;
                    }
                    Canvas canvas = new Canvas(decalBitmap);
                    if (moonDisplay) {
                        Bitmap highResMoon = moonRenderer.createImage(
                                ImageryGenerator.ImageType.DECAL, 's', dayDiameter);
                        if (highResMoon == null && moonRenderer.style == 'm') {
                            // downgrade selected style so we'll get something
                            moonRenderer.style = 'h';
                            highResMoon = moonRenderer.createImage(ImageryGenerator.ImageType.DECAL, 's', dayDiameter);
                        }
                        // With no moon image available, a plain disc is drawn instead. Because
                        // moonDisplay is static, this switches every month view to discs.
                        if (highResMoon == null) {
                            moonDisplay = false;
                        } else {
                            // scale it to the day diameter
                            float scale = (float) dayDiameter / highResMoon.getHeight();
                            canvas.scale(scale, scale);
                            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
                            canvas.drawBitmap(highResMoon, (0), (0), paint);
                            highResMoon.recycle();
                        }
                    }
                    if (!moonDisplay) {
                        if (moonRenderer.style == 'c') {
                            paint.setColor(Color.parseColor("#ffd245"));
                        } else {
                            paint.setColor(Color.rgb(200, 200, 200));
                        }
                        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                        canvas.drawOval(new RectF((0), (0),
                                dayDiameter, dayDiameter), paint);
                    }
                }
                return bitmapOrigin;
            }
        }

        /**
         * Loads the phase times for the grid, unless already loaded.
         * @return false if they could not be loaded
         */
        private synchronized boolean loadPhases() {
            // Phase times are loaded once per month view, from a day before the grid start to six
            // weeks after it, covering all 42 cells. The method is synchronized so concurrent
            // render tasks load them only once.
            if (dayTimes == null) {
                try {
                    dayTimes = TimeQuery.getPhaseTimes(getContext(),
                            rangeStart.getTimeInMillis() - DateUtils.DAY_IN_MILLIS,
                            rangeStart.getTimeInMillis() + DateUtils.WEEK_IN_MILLIS * 6L, TimeZone.getDefault(), 7);
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Sets the listeners of each day cell, and sizes and positions its image and label
         * according to the label position.
         */
        private void initGrid() {
            if (logSettings.enabled) Log.d("CalendarView", "Month.initGrid, diameter = " + dayDiameter);
            for (int week = 0; week < 6; week++) {
                LinearLayout row = (LinearLayout) findViewById(weekRowIds[week]);

                for (int i = 0; i < 7; i++) {
                    RelativeLayout cell = (RelativeLayout) row.findViewById(dayCellIds[i]);
                    (cell).setOnTouchListener(this::onDayTouch);
                    (cell).setOnKeyListener(this::onDayKey);
                    ImageView moon = (ImageView) cell.findViewById(R.id.day_image);
                    // The first cell's layout params are kept and shared by every later cell.
                    if (imageParams != null) {
                        moon.setLayoutParams(imageParams);
                    } else {
                        imageParams = (LayoutParams) moon.getLayoutParams();
                        imageParams.width = imageParams.height = dayDiameter;
                    }

                    TextView label = cell.findViewById(R.id.day_label);
                    if (labelParams != null) {
                        label.setLayoutParams(labelParams);
                    } else {
                        labelParams = (LayoutParams) label.getLayoutParams();
                        switch (labelPosition) {
                            case 1: //tall cells, label above the image
                                if (labelMargin == 0) {
                                    // Example: with 100x160 cells, a margin of 5 and a text height
                                    // of 20, the margin is 60 / 2 - 5 = 25. That is under 26, so
                                    // it drops by 13 to 12. The compound assignment truncates to
                                    // int.
                                    labelMargin = (cellHeight - cellWidth) / 2 - (dayMargin);
                                    float flip = textBounds.height() * 1.3f;
                                    if (labelMargin< flip) {
                                        labelMargin -= flip / 2f;
                                    }
                                }
                                // A margin of zero or less means there is no room, so the label
                                // falls back to the top-right corner.
                                if (labelMargin >0) {
                                    imageParams.bottomMargin = labelMargin;
                                    labelParams.addRule(RelativeLayout.ABOVE, R.id.day_image);
                                    labelParams.addRule(ALIGN_PARENT_RIGHT);
                                } else {
                                    labelParams.addRule(ALIGN_PARENT_RIGHT);
                                    labelParams.addRule(ALIGN_PARENT_TOP);
                                }
                                break;
                            case 2: //wide cells, label right of the image
                                if (labelMargin == 0) {
                                    // Example: with 160x100 cells and a margin of 5, the margin is
                                    // 25, reduced by half the label width if 25 is less than that
                                    // width.
                                    labelMargin = (cellWidth - cellHeight) / 2 - (dayMargin);
                                    float flip = textBounds.width();
                                    if (labelMargin <flip) {
                                        labelMargin -= flip / 2f;
                                    }
                                }
                                if (labelMargin >0) {
                                    imageParams.leftMargin = labelMargin;
                                    labelParams.addRule(RelativeLayout.RIGHT_OF, R.id.day_image);
                                    labelParams.addRule(ALIGN_PARENT_TOP);
                                } else {
                                    labelParams.addRule(ALIGN_PARENT_RIGHT);
                                    labelParams.addRule(ALIGN_PARENT_TOP);
                                }
                                break;
                            default:    //top-right corner
                                labelParams.addRule(ALIGN_PARENT_RIGHT);
                                labelParams.addRule(ALIGN_PARENT_TOP);
                                break;
                        }
                    } //else
                } //for day of week
            } //for week of month
        }

        /**
         * Sets the day cell background depending on whether it is today, a phase day, and selected.
         * @param view the day cell
         * @return the background drawable, or 0 if the cell has no time tag
         */
        private int applyDayBackground(View view) {
            Long cellTime = (Long) view.getTag();
            if (cellTime == null) return 0;
            int drawable;
            // Today's cell keeps the today background whether or not it is selected.
            if (AngleUtils.getDayKey(cellTime) == todayKey) {
                if (moonRenderer.style == 'c') {
                    drawable = R.drawable.calendar_day_today_cheesy;
                } else {
                    drawable = R.drawable.calendar_day_today;
                }
            } else {
                if (isPhaseDay(cellTime)) {
                    if (!view.isSelected()) {
                        drawable = R.drawable.calendar_day_phase;
                    } else if (moonRenderer.style == 'c') {
                        drawable = R.drawable.calendar_day_phase_selected_cheesy;
                    } else {
                        drawable = R.drawable.calendar_day_phase_selected;
                    }
                } else {
                    if (!view.isSelected()) {
                        drawable = R.drawable.calendar_day_normal;
                    } else if (moonRenderer.style == 'c') {
                        drawable = R.drawable.calendar_day_selected_cheesy;
                    } else {
                        drawable = R.drawable.calendar_day_selected;
                    }
                }
            }

            view.setBackgroundResource(drawable);

            return drawable;
        }

        /**
         * @param query   the time stored in a day cell
         * @return true if the time is one of the loaded phase times
         */
        private boolean isPhaseDay(Long query) {
            if (dayTimes == null || dayTimes.size() == 0) {
                // Until the phase times are loaded, treat times on an exact second as phase times.
                return (query.longValue() % DateUtils.SECOND_IN_MILLIS == 0L);
            }
            // SparseArray.indexOfValue compares with ==. Only tags holding the same Long object
            // taken from dayTimes count as phase days.
            return dayTimes.indexOfValue(query) > -1;
        }

        /** Touch callback for a day cell. */
        private boolean onDayTouch(View view, MotionEvent event) {
            try {
                // An untagged cell throws on unboxing, and the event is then not consumed.
                selectedTime = (Long)view.getTag();
                // Show the pressed state unless the gesture detector handled the event
                if (!gestureDetector.onTouchEvent(event)) {
                    // The pressed state lasts only while the finger is down.
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {
                        view.setPressed(false);
                    } else {
                        view.setPressed(true);
                    }
                }
                return true;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return false;
        }

        /** Callback for moon-phase cell when using the D-pad on a non-touchscreen device. */
        private boolean onDayKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                long tag = (Long) v.getTag();
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        selectedTime = tag;
                        v.setPressed(true);
                        break;
                    case KeyEvent.ACTION_UP:
                        v.setPressed(false);
                        // The date is selected only when the key is released on the same cell it
                        // was pressed on.
                        if (selectedTime == tag) {
                            setDate(selectedTime);
                            host.setTime(selectedTime);
                        }
                        break;
                }
                return true;
            }
            return false;
        }

        /**
         * Only successful renders count, so spare months wait until every visible cell has
         * rendered. For example, five rows need 35 renders.
         */
        private int loadedDays = 0;    //increment after each day's moon is drawn
        protected void onDayRendered(Boolean updateNeighbors) {
            if (updateNeighbors && !detached) {
                loadedDays++;
                // don't create spare months until current one is fully drawn
                if (loadedDays>= weekCount *7f) {
                    createSpareMonths();
                }
            }
        }
    }
}
