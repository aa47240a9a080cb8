package com.alrovik.moon.pro.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import androidx.test.espresso.idling.CountingIdlingResource;

import com.alrovik.moon.image.ImageryGenerator;
import name.raltelio.common.DebugFlags;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.display.ScreenInfo;
import name.raltelio.common.AngleUtils;
import name.raltelio.common.spacetime.AstroCalc;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.TimeQuery;

/** A combined panel of textual data views. 
 *
 * <p>Contains sub-panels showing "moon events" of all kinds, 
 * as well as technical astronomical data for the moon and sun based on the view time. It also
 * shows local rise, set and transit times when a location is known.
 * 
 * <p>The display is updated based on changing time inputs.
 */
public class DataView extends RelativeLayout implements View.OnTouchListener, Geo.LocationNameListener {

	/** A callback to the activity */
	public MoonApp.MoonCallback activity;

	private static final boolean DEBUG = MoonApp.Debug.enabled && false;
	static CountingIdlingResource busyCounter = new CountingIdlingResource("DataView");

	/**
	 * Static with a single permit, so one lock is shared by every DataView. It keeps shiftDay from
	 * changing the time while a handler pass is filling the panels.
	 */
	private static Semaphore updateSemaphore = new Semaphore(1);

	private Resources resources;
	private Calendar calendar;

	private String locationName = "";
	private Location location;
	
	private String timeFormat = null;

	/** The current distance unit - as a string */
	private String distanceUnit;
	/** The current distance unit - as a coefficient */
	private int distanceCoefficient;
	private double dawnDuskAltitude;
	private SharedPreferences preferences;;
	private ScreenInfo deviceHelper;
	private int dateFormatFlags;
	private float latitude = 0;
	private float longitude = 0;
	private boolean isCheesy = false;

	/** Returns the date and time format flags for the title.
	 *  
	 * @param res The resources describing the current layout
	 * @return Numeric date and time if not wide.
	 * 			Abbreviated weekday and month if wide and small.
	 * 			Full weekday and date if wide.
	 */
	private static int getDateFormatFlags(Resources res) {
		@SuppressWarnings("deprecation") int r = DateUtils.FORMAT_SHOW_TIME
				| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_NUMERIC_DATE;
		// The else belongs to the inner is_small test. Non-wide layouts keep the numeric default.
		if (res.getBoolean(R.bool.is_wide))
			if (res.getBoolean(R.bool.is_small))
				r = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
						| DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
						| DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
			else
				r = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | 
						DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		return r;
	}

	/* Construction and initialization */

	public DataView(Context context) {
		this(context, null);
	}

	public DataView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.data_view, this, true);
		// Blocking descendant focus means nothing inside the scroll area can take focus.
		((ScrollView) findViewById(R.id.content_area)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		// activity stays null for any other context and must be assigned before onResume, because
		// updateTitle dereferences it.
		if (context instanceof MoonApp.MoonCallback)
			activity = (MoonApp.MoonCallback) context;

		deviceHelper = ScreenInfo.getInstance(context);

		gestureDetector = new GestureDetector(context, gestureListener);

		resources = getResources();
		calendar = Calendar.getInstance();
		preferences = DebugFlags.getPreferences(context);
		String r = resources.getString(R.string.pref_dawn_dusk_alt_default);
		// The preference holds degrees as a string and is stored here in radians. A non-numeric
		// value makes parseDouble throw NumberFormatException.
		dawnDuskAltitude = Math.toRadians(Double.parseDouble(preferences.getString("dawn_dusk_alt", r)));
		dateFormatFlags = getDateFormatFlags(resources);
	}

	/**
	 * A calendar time of exactly 0 is the marker for following the current time, so the epoch
	 * instant itself can never be shown as a fixed time.
	 */
	private boolean isTimeUnset() {
		return calendar.getTimeInMillis() == 0;
	}

	/* Time and data model */

	/** Gets the current data view time 
	 * 
	 * @return the set time in milliseconds, or the current system time if time is unset 
	 */
	public long getTime() {
		long currentTimeMillis = calendar.getTimeInMillis();
		if (currentTimeMillis == 0)
			currentTimeMillis = System.currentTimeMillis();
		return currentTimeMillis;
	}

	/** Updates the time shown in the view
	 * 
	 * @param time The new time; 0, or a time within five minutes of now, follows the current time
	 * @param delay The delay before updating the view
	 */
	public void updateTime(long time, int delay) {
		// Keeps the last latitude and longitude given to updateState.
		updateState(time, latitude, longitude, delay);
	}

	/** Updates the instance and view based on the given state.
	 * 
	 * @param millis The new time
	 * @param lat The latitude of the point of interest
	 * @param lon The longitude of the point of interest
	 * @param delay The delay before update (ms)
	 */
	public void updateState(long millis, float lat, float lon, int delay) {
		// A view time within five minutes (300000 ms) of now is stored as 0, meaning "follow the
		// current time". For example, now + 4 min becomes 0 and getTime() then tracks the clock,
		// while now + 6 min stays fixed.
		if (Math.abs(millis - System.currentTimeMillis()) < 300000)
			millis = 0;
		this.latitude = lat;
		this.longitude = lon;
		calendar.setTimeInMillis(millis);
		// timeFormat is null until onResume. Before then only the fields change, and neither the
		// title nor the panels are touched.
		if (timeFormat != null) {
			updateTitle();			
			if (requestUpdate(delay)) {
				if (delay < 1000)
					busyCounter.increment();
			}
		}
	}

	/* Lifecycle management */

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility != View.VISIBLE)
		{
			// The content stays hidden until the next update pass makes it visible again.
			View content_area = this.findViewById(R.id.content_area);
			if (content_area != null)
				content_area.setVisibility(View.INVISIBLE);
		}
	}

	private GestureDetector gestureDetector = null;
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			double angle;
			if (DEBUG) Log.d("DataView", "gestureListener.onFling: dx=" + velocityX + ", dy=" + velocityY);
			if (DebugFlags.gesturesDisabled) {
				return false;
			} else if (activity.isEnabled()) {
				return false;
			} else {
				// A vertical fling (velocityX 0) gives atan(±Infinity) = ±π/2. Zero on both axes
				// gives NaN, which fails both tests and returns false. 0.3 rad is about 17°.
				angle = Math.atan(velocityY / velocityX);
				if (Math.abs(angle) < 0.3) {
					if (DEBUG) Log.d("DataView", "gestureListener.onFling 1: angle=" + Math.toDegrees(angle));
					// A leftward fling changes the panel only in landscape. Any near-horizontal
					// fling is still consumed.
					if (deviceHelper.getWidth() > deviceHelper.getHeight()) {
						if (velocityX < 0) {
							((MoonActivity) activity).changePanel(-1);
						}
					}
					return true;
				} else {
					angle = Math.atan(velocityX / velocityY);
					if (Math.abs(angle) < 0.3) {
						if (DEBUG) Log.d("DataView", "gestureListener.onFling 2: angle=" + Math.toDegrees(angle));
						// Vertical counterpart: an upward fling changes the panel only in
						// portrait.
						if (deviceHelper.getWidth() < deviceHelper.getHeight()) {
							if (velocityY < 0 ) {
								((MoonActivity) activity).changePanel(-1);
							}
						}
						return true;
					}
				}
				
			}
			return false;
		}
		
		
	};

	/** Registers for the time tick and loads the display settings */
	public void onResume() {
		if (DEBUG) Log.d("DataView", "onResume");

		Context context = getContext();
		// Registered on every resume and unregistered in onPause. TIME_TICK is only delivered to
		// receivers registered at runtime like this.
		context.registerReceiver(timeTickReceiver, new IntentFilter(
				Intent.ACTION_TIME_TICK));
		if (DateFormat.is24HourFormat(context))
			timeFormat = resources.getString(R.string.format_24_hour);
		else
			timeFormat = resources.getString(R.string.format_12_hour);

		String du = preferences.getString("distance_unit", resources.getString(R.string.pref_distance_unit_default));
		// Values other than "km" and "miles" fall back to the automatic unit.
		switch (du) {
		case "km":
			distanceUnit = resources.getString(R.string.distance_unit_km);
			distanceCoefficient = resources.getInteger(R.integer.distance_coefficient_km);
			break;
		case "miles":
			distanceUnit = resources.getString(R.string.distance_unit_miles);
			distanceCoefficient = resources.getInteger(R.integer.distance_coefficient_miles);
			break;
		default:
			distanceUnit = resources.getString(R.string.distance_unit_auto);
			distanceCoefficient = resources.getInteger(R.integer.distance_coefficient_auto);
			break;
		}

		// Without a named location, location stays as it was and the local, activity and sun
		// panels show their no-location state.
		Geo.NamedLocation nl = DeviceLocation.getInstance(context).getNamedLocation();
		if (nl != null) {
			location = nl.getLocation();
			nl.setActive(false);
			locationName = nl.getName(context);
			// The name may change later through onLocationNameChanged, which ignores empty names.
			DeviceLocation.requestLocationName(context, this, 2);
		}

		updateTitle();
		isCheesy = ImageryGenerator.showCheese(preferences);
		// Runs after timeFormat and the distance unit are set, which updateViews depends on.
		requestUpdate(0);
	}

	/** Unregisters from the time tick and cancels pending updates */
	public void onPause() {
		if (DEBUG) Log.d("DataView", "onPause");
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException.
			// That case is ignored, so onPause is harmless without a matching onResume.
			getContext().unregisterReceiver(timeTickReceiver);
		} catch (IllegalArgumentException iae) {
		}

		// Requests under every delay code are removed; onResume queues a new one.
		updateHandler.removeCallbacksAndMessages(null);
	}

	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

		/** Handles update to the display when the time changes */
		public void onReceive(Context context, Intent intent) {
			if (DEBUG) Log.d("DataView", "timeTickReceiver received intent " + intent);
			onTimeBroadcast(intent);
		}
	};

	/** Handles update to the display when the time changes 
	 * 
	 * @param intent A time update broadcast message
	 */
	public void onTimeBroadcast(Intent intent) {
		if (DEBUG) Log.d("DataView", "onReceive, intent = " + intent);
		String action = intent.getAction();
		// TIME_CHANGED is accepted as well as ticks, but only a view that follows the current time
		// is refreshed. A fixed view time is left alone.
		if (Intent.ACTION_TIME_TICK.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)) {
			if (isTimeUnset())
				updateTime(0, 0);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (DEBUG) Log.v("DataView", "onTouch " + event.getAction());
		return gestureDetector.onTouchEvent(event);
	}

	/* Menu-driven navigation */

	/** Shifts the time displayed by this view by the given number of days */
	public void shiftDay(int numDays) {
		// Only code-0 requests are removed. The blocking acquire then waits for a running handler
		// pass to release the permit.
		updateHandler.removeMessages(0);
		try {
			updateSemaphore.acquire();
		} catch (InterruptedException e) {
			if (DEBUG) Log.i("DataView", "changeDay interrupted");
			return;
		}
		try {
			// DAY_IN_MILLIS is a long, so the product is computed in long arithmetic. An unset
			// time shifts from now, and a result within five minutes of now goes back to following
			// the clock.
			updateTime(getTime() + numDays * DateUtils.DAY_IN_MILLIS, 500);
			if (activity != null)
				((MoonApp.MoonCallback) activity).setTime(getTime());
		} finally {
			updateSemaphore.release();
		}
	}

	/** Sets the activity title date based on the current view time in a standard way */
	@SuppressLint("DefaultLocale")
	private void updateTitle() {
		String title = AngleUtils.capitalize(DateUtils.formatDateTime(getContext(),
				getTime(), dateFormatFlags));
		if (DEBUG) Log.d("DataView", "setTitle: " + title);
		// Needs activity to be non-null.
		this.activity.setTitle(title);
	}

	/* Message handling and view update */

	@Override
	public void onLocationNameChanged(Context c, String name) {
		if (!TextUtils.isEmpty(name)) {
			this.locationName = name;
			updateTitle();
		}
	}

	/** Initiates the process for updating this view
	 * 
	 * @param messageId The message code, also used as the delay in milliseconds
	 * @return true if the requestUpdate() call sent a message as opposed to deferring to an existing, delayed request
	 */
	private boolean requestUpdate(int messageId) {
		// The message code doubles as the delay. Only a request already queued under the same code
		// suppresses a new one, so 0, 50, 100, 500 and 10000 ms requests can all be pending at
		// once.
		if (updateHandler.hasMessages(messageId)) {
			if (DEBUG) Log.d("DataView", "Bailing out of requestUpdate - request already queued");
			return false;
		}
		updateHandler.sendEmptyMessageDelayed(messageId, messageId);
		return true;
	}

	private Handler updateHandler = new Handler(new Handler.Callback() {

		/** Acquires the semaphore and refreshes the view contents */
		@Override
		public boolean handleMessage(Message msg) {
			// Undoes the hiding done in onVisibilityChanged. This happens before the lock is
			// tried, so the panel is shown even when the pass is deferred.
			findViewById(R.id.content_area).setVisibility(View.VISIBLE);

			// This runs on the handler's thread and must not block, so it retries after 50 ms
			// instead of waiting for the permit held by shiftDay.
			if (!updateSemaphore.tryAcquire()) {
				if (DEBUG) Log.d("DataView", "Bailing out of updateHandler - couldn't acquire semaphore");
				requestUpdate(50);
				return false;
			}
			try {
				// Filling the views needs the inflated layout and a shown view. Until then the
				// pass is retried every 100 ms.
				if (!DataView.this.isShown() || (findViewById(R.id.basic_data) == null)) {
					if (DEBUG) Log.d("DataView", "Bailing out of updateHandler - layout not completed");
					requestUpdate(100);
					return false;
				}
				
				// Drops an immediate request queued during this pass, since the update about to
				// run covers it.
				DataView.this.updateHandler.removeMessages(0);
				updateViews();
				if (!DataView.busyCounter.isIdleNow())
					DataView.busyCounter.decrement();
			} finally {
				updateSemaphore.release();
			}
			// While following the current time, a refresh is queued every 10 s. The semaphore is
			// released first, and requestUpdate ignores the call if a 10000 ms request is already
			// waiting.
			if (isTimeUnset())
				updateTime(0, 10000);
			return false;
		}
	});

	/** Fills all the text panels for the current view time. */
	@SuppressLint({"DefaultLocale", "StringFormatInvalid"})
	private void updateViews() {
		// getTime() substitutes now for an unset time, so this is never 0. A separate Calendar is
		// used so the field keeps its 0 marker.
		long viewMillis = getTime(); // Definitely not zero
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(viewMillis); 

		if (DEBUG) Log.d("DataView", "doUpdate: " + calendar.getTime());
		Context context = getContext();
		SpannableStringBuilder basicSpan = new SpannableStringBuilder();
		SpannableStringBuilder activitySpan = new SpannableStringBuilder();
		SpannableStringBuilder sunSpan = new SpannableStringBuilder();

		SpannableStringBuilder span;
		int startPos = 0;
		int breakpos;
		int endPos;

		// Set the basic data - sources are many
		// ... Set the base and get line spacing
		int spacing = resources.getDimensionPixelOffset(R.dimen.data_bullet_padding);

		// ... Get the astro data needed
		TimeQuery harvester = new TimeQuery(calendar.getTimeInMillis());
		AstroCalc.MoonCalc mc = new AstroCalc.MoonCalc();
		mc.setTimeAndLocation(viewMillis, location);

		AngleUtils.Abbreviation abbreviationLevel = resources.getBoolean(R.bool.abbreviate_data_fields) ? 
				AngleUtils.Abbreviation.ABBREV_ALL : AngleUtils.Abbreviation.ABBREV_NONE;

		// ... Lace up the data - calendar items
		List<String> eventText = harvester.getEventNames(context, false);
		breakpos = 0;
		for (String event : eventText) {
			basicSpan.append(styleEventLabel(resources, event)).append('\n');
			endPos = basicSpan.length();
			basicSpan.setSpan(new StyleSpan(Typeface.BOLD), breakpos, endPos, 0);
			breakpos = endPos;
		}
		
		float lat = (float) AngleUtils.normalizeAngle(latitude);
		// Maps the phase angle to 0..1. An angle of 0 gives 1, π/2 gives 0.5 and π gives 0.
		double moonPhase = (1 + Math.cos(harvester.phaseAngle)) / 2;
		// ... Lace up the data - astro details
		if (lat != 0) {
		    basicSpan.append(MoonApp.describeViewpoint(resources, longitude, lat, 1)).append('\n');
		} else { 
		    basicSpan.append(resources.getString(R.string.visible_label)).append(' ').
			append(harvester.describePhase(context, TimeQuery.PhaseFormat.JUST_PERCENTAGE)).append('\n');
		    basicSpan.append(resources.getString(R.string.phase_label)).append(' ').
			append(harvester.describePhase(context, TimeQuery.PhaseFormat.TEXT_ONLY)).append('\n');
		}
		
		TimeQuery.PhaseEvent previous = harvester.new PhaseEvent(context, -1);
		// In the first half of the cycle (phaseFraction < .5), age counts from the previous phase
		// event when its magnitude is 0, otherwise from lastNewMoon. In the second half, it counts
		// from the phase event found one step back from a week before the previous event.
		long moonAge = (harvester.phaseFraction < .5) ? (previous.magnitude == 0F ? previous.time : harvester.lastNewMoon)
				: new TimeQuery(previous.time - DateUtils.WEEK_IN_MILLIS).new PhaseEvent(context, -1).time;
				
		basicSpan.append(resources.getString(R.string.moon_age_label)).append(' ').
			append(AngleUtils.formatDuration((long) viewMillis - moonAge, resources, AngleUtils.Abbreviation.ABBREV_NONE, true)).append('\n');

		// ... Lace up the data - events
		startPos = basicSpan.length();
		// The "ago" bullet is left out when the phase rounds to 100%, i.e. when moonPhase is 0.995
		// or more. endPos then equals startPos, so the next bullet starts there.
		if ((long) Math.round(moonPhase*100) < 100) {
		    int startBullet = startPos;
			long nextMoonrise = previous.time;
			basicSpan.append(resources.getString(R.string.ago, resources.getString(previous.getNameRes()),
					AngleUtils.formatDuration(nextMoonrise - viewMillis, resources, AngleUtils.Abbreviation.ABBREV_MINUTES, false))).
					append(describeEvents(previous, eventText)).append('\n');
			endPos = basicSpan.length();
			basicSpan.setSpan(new BulletSpan(spacing), startBullet, endPos,	0);
		} else {
			endPos = startPos;
		}
		
		TimeQuery.PhaseEvent next = harvester.new PhaseEvent(context, 1);
		basicSpan.append(resources.getString(R.string.in, resources.getString(next.getNameRes()),
		        AngleUtils.formatDuration(next.time - viewMillis, resources, AngleUtils.Abbreviation.ABBREV_MINUTES, false))).
		        append(describeEvents(next, eventText));
		// The upcoming-event bullet starts where the previous bullet ended, or at the events start
		// when there was none.
		startPos = endPos;
		endPos = basicSpan.length();
		
		// Bullet for the upcoming phase line
		basicSpan.setSpan(new BulletSpan(spacing), startPos, endPos, 0);

		((TextView) findViewById(R.id.basic_data)).setText(basicSpan);

		// Set the orbital data into a distinct view
		span = new SpannableStringBuilder();
		span.append(resources.getString(R.string.right_ascension_label)).
			append(String.format(" %1.2f%s", Math.toDegrees(mc.rightAscension), '\u00b0'));
		span.append('\n').append(resources.getString(R.string.declination_label)).
			append(String.format(" %1.2f%s", Math.toDegrees(mc.declination), '\u00b0'));
		// Math.round on a float returns an int, so very large products clamp at Integer.MAX_VALUE.
		int distance = Math.round(((float) mc.distance * distanceCoefficient));
		span.append('\n').append(resources.getString(R.string.distance_label)).
			append(String.format(" %,d ", distance)).append(distanceUnit).append('\n');

		int percentStart = span.length();
		float perigeeKm = (float) mc.distance * 100 / 60.33668F;
		if (abbreviationLevel == AngleUtils.Abbreviation.ABBREV_ALL)
			span.append(resources.getString(R.string.distance_short, perigeeKm));
		else
			span.append(resources.getString(R.string.distance_long, perigeeKm));

		span.append('\n');
		span.setSpan(new BulletSpan(spacing), percentStart, span.length(), 0);

		int dateStart = span.length();
		int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH
				| DateUtils.FORMAT_SHOW_DATE;
		// Wide layouts also show the weekday
		if (resources.getBoolean(R.bool.is_wide))
			flags = flags | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;

		long apogeeDate = TimeQuery.findOrbitEvent(TimeQuery.OrbitEvent.APOGEE, calendar);
		// Past events use the "ago" string and future ones the "in" string.
		int resId = apogeeDate < viewMillis ? R.string.ago : R.string.in;
		span.append(resources.getString(resId, resources.getString(R.string.apogee),
						AngleUtils.formatDuration(apogeeDate - viewMillis, resources, abbreviationLevel, false))).
				append(" (").append(DateUtils.formatDateTime(context, apogeeDate, flags)).
				append(")\n");
		span.setSpan(new BulletSpan(spacing), dateStart, span.length(), 0);

		dateStart = span.length();
		long perigeeDate = TimeQuery.findOrbitEvent(TimeQuery.OrbitEvent.PERIGEE, calendar);
		resId = perigeeDate < viewMillis ? R.string.ago : R.string.in;
		span.append(resources.getString(resId, resources.getString(R.string.perigee),
						AngleUtils.formatDuration(perigeeDate - viewMillis, resources, abbreviationLevel, false))).
				append(" (").append(DateUtils.formatDateTime(context, perigeeDate, flags)).
				append(")");
		span.setSpan(new BulletSpan(spacing), dateStart, span.length(), 0);

		((TextView) findViewById(R.id.orbitals)).setText(span);

		// Local data depends on having a location
		span = new SpannableStringBuilder();
		if (location == null) {
			((TextView) findViewById(R.id.local_header)).setText(resources
					.getString(R.string.local_title));
			span.append(resources.getString(R.string.no_location_1));
			// These offsets come from integer resources and must lie inside the localized
			// no_location_1 text. Otherwise setSpan throws IndexOutOfBoundsException.
			startPos = resources.getInteger(R.integer.location_link_start);
			endPos = resources.getInteger(R.integer.location_link_end);
			int c = resources.getColor(isCheesy ? 
					R.color.theme_cheesy : R.color.theme_accent);
			span.setSpan(new ForegroundColorSpan(c), startPos, endPos, 0);
			findViewById(R.id.local_data).setOnClickListener(
					(view) -> { 
						openLocationSettings(view);
					});
		} else {
			((TextView) findViewById(R.id.local_header)).setText(resources
					.getString(R.string.data_title, locationName));
			double alt = mc.getAltitude();
			span.append(resources.getString(R.string.altitude_label)).append(String.format(
							" %+1.1f%s", Math.toDegrees(alt), '\u00b0'));
			span.append('\n').append(resources.getString(R.string.azimuth_label)).
				append(Geo.formatAzimuth(MoonApp.compassFormat, mc.hourAngleForAltitude(alt)));
		}

		((TextView) findViewById(R.id.local_data)).setText(span);
		span.clear();

		// Moon and sun activity need a location
		if (location == null) {
			findViewById(R.id.activity_area).setVisibility(View.GONE);
			findViewById(R.id.sun_area).setVisibility(View.GONE);
		} else {
			findViewById(R.id.activity_area).setVisibility(View.VISIBLE);
			findViewById(R.id.sun_area).setVisibility(View.VISIBLE);

			// Antipode of the location: the latitude is negated and 180 is added to the longitude.
			// For example, (40, 100) becomes (-40, 280). The antitransit is found as the transit
			// seen from there.
			Location antiLoc = Geo.createLocation(-location.getLatitude(),
					location.getLongitude() + 180, null);
			AstroCalc.MoonCalc antiMc = new AstroCalc.MoonCalc();
			// Keyed by the rounded event time, so the values come out in time order. A key already
			// present keeps its first text, which drops the same event found by neighbouring day
			// searches.
			SortedMap<Long, String> transitions = new TreeMap<Long, String>();

			// Collect moon transitions for the previous, current and next days, sorted by time
			for (int cday = -1; cday <= 1; cday++) {
				// Transit must stay first. Rise and set searches use rse[0]'s time as their
				// reference.
				AstroCalc.RiseSetEvent[] rse = new AstroCalc.RiseSetEvent[] {
						new AstroCalc.RiseSetEvent("transit", 0.0),
						new AstroCalc.RiseSetEvent("rise", AstroCalc.MOON_HORIZON),
						new AstroCalc.RiseSetEvent("set", AstroCalc.MOON_HORIZON),
						new AstroCalc.RiseSetEvent("antitransit", 0.0) };
				long startMillis = viewMillis + cday * DateUtils.DAY_IN_MILLIS;
				for (int i = 0; i < rse.length; i++) {
					long eventTime;
					int label;
					boolean isTransition = false;

					// Event types are told apart by their first letter: 't' transit, 'a'
					// antitransit, anything else is rise or set ('s' for set).
					if (rse[i].eventType.charAt(0) == 't') {
						rse[i].setTime(mc.findNearestTransit(startMillis, location));
						eventTime = rse[i].getTime();
						label = R.string.transit_label;
						isTransition = true;
					} else if (rse[i].eventType.charAt(0) == 'a') {
						rse[i].setTime(antiMc.findNearestTransit(startMillis, antiLoc));
						eventTime = rse[i].getTime();
						label = abbreviationLevel == AngleUtils.Abbreviation.ABBREV_ALL ? 
								R.string.antitransit_short : R.string.antitransit_long;
						isTransition = true;
					} else {
						mc.findRiseSet(rse[i], location, rse[0].getTime(), true);
						eventTime = rse[i].getTime();
						rse[i].setTime(eventTime);
						if (DEBUG) Log.v("DataView", rse[i].eventType + " for " + startMillis + ": found " + new Date(eventTime));
						label = rse[i].eventType.charAt(0) == 's' ? R.string.moonset_label : R.string.moonrise_label;
					}

					long index = AngleUtils.roundTime(eventTime, 60L);
					if ((Math.abs(viewMillis - index) < DateUtils.DAY_IN_MILLIS) && (!transitions.containsKey(index))) {
						StringBuilder text = new StringBuilder();
						text.append(resources.getString(label));
						text.append(formatTimeText(context, index, true, isTransition ? 1 : 0, mc));
						transitions.put(index, text.toString());
					}
				}
			}

			activitySpan.append(AngleUtils.join(transitions.values(), "\n"));
			String zone = "";
			// For a manual location, note the time zone the times are shown in
			if (location.getProvider().equals("manual")) {
				TimeZone tz = calendar.getTimeZone();
				// The zone name follows the daylight-saving state at the view time, not at the
				// current time.
				boolean dst = tz.inDaylightTime(calendar.getTime());
				zone = resources.getString(R.string.transitions_footer, 
						tz.getDisplayName(dst, TimeZone.SHORT));
				activitySpan.append('\n').append(zone);
			}

			AstroCalc.SunCalc sc = new AstroCalc.SunCalc();
			sc.setTimeAndLocation(viewMillis, location);
			double sunAsOf = sc.getAltitude();
			sunSpan.append(resources.getString(R.string.sun_altitude_label)).append(		
					String.format(" %+1.1f%s", Math.toDegrees(sunAsOf), '\u00b0')).
					append('\n').append(resources.getString(R.string.sun_azimuth_label)).append(
					Geo.formatAzimuth(MoonApp.compassFormat, sc.hourAngleForAltitude(sunAsOf)));

			Calendar calc = Calendar.getInstance();
			// Sequence: dawn, sunrise, transit, sunset, dusk
			AstroCalc.RiseSetEvent[] riseSunSet = new AstroCalc.RiseSetEvent[] {
					new AstroCalc.RiseSetEvent("dawn", dawnDuskAltitude), 
					new AstroCalc.RiseSetEvent("rise", AstroCalc.SUN_HORIZON),
					new AstroCalc.RiseSetEvent("transit", 0.0),
					new AstroCalc.RiseSetEvent("set", AstroCalc.SUN_HORIZON), 
					new AstroCalc.RiseSetEvent("dusk", dawnDuskAltitude) };
			for (int i = 0; i < riseSunSet.length; i++) {
				long eventTime;
				int event;
				if (riseSunSet[i].eventType.charAt(0) == 't') {
					// Find the transit during the view's day
					calc.setTimeInMillis(viewMillis);
					calc.set(Calendar.HOUR_OF_DAY, 0);
					calc.set(Calendar.MINUTE, 0);
					riseSunSet[i].setTime(sc.findTransit(calc.getTimeInMillis(), calc.getTimeInMillis() + DateUtils.DAY_IN_MILLIS, location));
					eventTime = AngleUtils.roundTime(riseSunSet[i].getTime(), 60L);
					sunSpan.append('\n').append(resources.getString(R.string.transit_label)).append(
							formatTimeText(context, eventTime, false, 1, sc));
				} else if (riseSunSet[i].eventType.charAt(0) == 'd') { // dawn, dusk
					sc.findRiseSet(riseSunSet[i], location, viewMillis, true);
					eventTime = AngleUtils.roundTime(riseSunSet[i].getTime(), 60L);
					event = riseSunSet[i].eventType.equals("dawn") ? R.string.dawn : R.string.dusk;
					sunSpan.append('\n').append(resources.getString(event)).append(
							'\t').append(formatTimeText(context, eventTime, false, 2, sc));
				} else { // sunset, sunrise
					sc.findRiseSet(riseSunSet[i], location, viewMillis, true);
					eventTime = AngleUtils.roundTime(riseSunSet[i].getTime(), 60L);
					event = riseSunSet[i].eventType.charAt(0) == 's' ? R.string.sunset : R.string.sunrise;
					sunSpan.append('\n').append(resources.getString(event)).append(
							'\t').append(formatTimeText(context, eventTime, false, 0, sc));
				}
			}
			if (location.getProvider().equals("manual"))
				sunSpan.append('\n').append(zone);

			// Tab stops across each whole span line up the times after their labels. Sun lines
			// insert the tab themselves.
			int tabSpace = (int) resources.getDimension(R.dimen.data_moon_tab);
			activitySpan.setSpan(new TabStopSpan.Standard(tabSpace), 0, activitySpan.length(), 0);
			tabSpace = (int) resources.getDimension(R.dimen.data_sun_tab);
			sunSpan.setSpan(new TabStopSpan.Standard(tabSpace), 0, sunSpan.length(), 0);
		}

		((TextView) findViewById(R.id.moon_activity)).setText(activitySpan);
		((TextView) findViewById(R.id.sun_content)).setText(sunSpan);
	}

	/**
	 * Lists events on the phase event's date, leaving out those already shown for the view day.
	 * Returns "" when none remain, otherwise each label is preceded by a space.
	 */
	private CharSequence describeEvents(TimeQuery.PhaseEvent next, List<String> todaysEvents) {
		TimeQuery nextHarvester = new TimeQuery(next.time);
		List<String> eventText = nextHarvester.getEventNames(getContext(), false);
		if (todaysEvents != null)
			eventText.removeAll(todaysEvents); // No dups
		if (eventText.isEmpty())
			return "";

		String event;
		SpannableStringBuilder builder;
		Iterator<String> iterator = eventText.iterator();
		event = iterator.next();
		builder = new SpannableStringBuilder(" ").append(styleEventLabel(resources, event));
		while (iterator.hasNext())
			builder.append(" ").append(styleEventLabel(resources, iterator.next()));

		return builder;
	}

	/** Styles a lunar event label, coloring special events.
	 * 
	 * @param res Resources to use for localized strings.
	 * @param event The lunar event to use
	 * @return The padded label with its color spans
	 */
	public static SpannableStringBuilder styleEventLabel(Resources res, String event) {
		// Both sides are padded with a space so the colour spans cover a margin around the word.
		// Events not matched below keep white text.
		SpannableStringBuilder sb = new SpannableStringBuilder(" ").append(event).append(' ');
		int color;
		// Black moon alone gets a light grey background, so its black text stays readable.
		if (res.getString(R.string.black_moon).equals(event)) {
			sb.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0, sb.length(), 0);
			color = Color.BLACK;
		} else if (res.getString(R.string.blue_moon).equals(event)) {
			color = res.getColor(R.color.blue_moon);
		} else if (res.getString(R.string.penumbral_eclipse).equals(event)) {
			color = res.getColor(R.color.penumbral_text);
		} else if (res.getString(R.string.partial_eclipse).equals(event)) {
			color = res.getColor(R.color.partial_eclipse_text);
		} else if (res.getString(R.string.total_eclipse).equals(event)) {
			color = res.getColor(R.color.total_eclipse_text);
		} else {
			color = Color.WHITE;
		}
		sb.setSpan(new ForegroundColorSpan(color), 0, sb.length(), 0);
		
		return sb;
	}

	/** Formats an event time for display
	 * 
	 * <p>The day is named as today, yesterday or tomorrow when the view shows today,
	 * otherwise as a short date.
	 * 
	 * @param caller Context for formatting dates
	 * @param time The event time
	 * @param onDate If true, always show the day. If false, show the day only 
	 * 			if the time is not today.
	 * @param attr What to add after the time:
	 * 			0 adds the azimuth, 
	 * 			1 adds the altitude, 
	 * 			any other adds nothing. 
	 * @return The formatted string
	 */
	@SuppressLint("DefaultLocale") private String formatTimeText(Context caller, 
			long time, boolean onDate, int attr, AstroCalc.BodyPosition mc) {
		StringBuilder sb = new StringBuilder();
		// The time is passed three times so the format string can refer to up to three arguments.
		sb.append(String.format(timeFormat, time, time, time));
		// With onDate false, a time on today's date gets no day label.
		if (onDate || !DateUtils.isToday(time)) {
			sb.append(' ');
			// "today", "yesterday" and "tomorrow" are used only when the view time is today.
			// Otherwise a short date without the year is shown.
			boolean viewIsToday = DateUtils.isToday(getTime());
			if (viewIsToday && DateUtils.isToday(time)) {
				sb.append(resources.getString(R.string.today));
			} else if (time < System.currentTimeMillis()) {
				if (viewIsToday && DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS))
					sb.append(resources.getString(R.string.yesterday));
				else
					sb.append(DateUtils.formatDateTime(caller, time,	DateUtils.FORMAT_ABBREV_MONTH | 
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
			} else {
				if (viewIsToday && DateUtils.isToday(time - DateUtils.DAY_IN_MILLIS))
					sb.append(resources.getString(R.string.tomorrow));
				else
					sb.append(DateUtils.formatDateTime(caller, time,	DateUtils.FORMAT_ABBREV_MONTH | 
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
			}
		}

		switch(attr) {
		case 0: // azimuth
			// Recalculate only when the position is for a different minute
			if (mc.timeMillis/60000L != time/60000L)
				mc.setTimeAndLocation(time, location);
			sb.append(' ').append(resources.getString(R.string.at)); 
			sb.append(Geo.formatAzimuth(MoonApp.compassFormat, mc.getAzimuth()));
			break;
		case 1: // altitude
			// Recalculate only when the position is for a different minute
			if (mc.timeMillis/60000L != time/60000L)
				mc.setTimeAndLocation(time, location);
			sb.append(", ").append(resources.getString(R.string.altitude));
			sb.append(String.format(" %+1.1f%s", Math.toDegrees(
					mc.getAltitude()), '\u00b0'));
			break;
		default:
		}
		return sb.toString();
	}

	private void openLocationSettings(View view) {
		Intent prefsIntent = new Intent(getContext(), LocationSettings.class);
		getContext().startActivity(prefsIntent);
	}

}
