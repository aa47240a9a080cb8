package name.raltelio.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import name.raltelio.common.spacetime.AstroCalc;

public class Utility {
	public enum AbbreviationType { ABBREV_NONE, ABBREV_MINUTES, ABBREV_ALL };

	public static final float FLOAT_PI = (float) Math.PI;
	public static final double TWO_PI = 2.0 * Math.PI;
	public static final double F_DAY_IN_SECONDS = 24d * 60d * 60d;
	public static final double F_DAY_IN_MILLIS = F_DAY_IN_SECONDS * 1000d;
	public static final long DAY_IN_MINUTES = 24 * 60;

	public static final char NBSP = (char) 0xA0;

	@SuppressLint("DefaultLocale")
	public static final String capitalize(final String str) {
		// str must have at least one character; charAt(0) throws on an empty string.
		return new StringBuilder()
				.append(String.valueOf(str.charAt(0)).toUpperCase()).append(
						str.substring(1)).toString();
	}

	public static String join(Iterable<? extends CharSequence> s, String delimiter) {
	    Iterator<? extends CharSequence> iter = s.iterator();
	    // An empty iterable yields "", and a single element yields that element without a
	    // delimiter.
	    if (!iter.hasNext())
	    	return "";
	        
	    StringBuilder buffer = new StringBuilder(iter.next());
	    while (iter.hasNext()) 
	        buffer.append(delimiter).append(iter.next());
	    
	    return buffer.toString();
	}

	public static final boolean xor(boolean a, boolean b) {
		// True when exactly one argument is true, the same as a != b.
		return (a || b) && !(a && b);
	}

	public static final double normalizeDegrees(double d) {
		// % can return a negative value, for example -30 % 360 = -30, and adding 360 maps it to
		// 330, in [0, 360).
		double result = d % 360;
		if (result < 0)
			result += 360;
		return result;
	}

	/**
	 * normalize an angle to be between [-180, 180]
	 * 
	 * @param d
	 *            - the angle in degrees
	 * @return the equivalent angle in the normalized range
	 */
	public static final double normalizeDegrees180(double d) {
		double result = d % 360;
		// Java's % keeps the sign of the dividend, so values beyond ±180 are moved by one turn:
		// 190 gives -170 and -190 gives 170. Exactly ±180 is left as is.
		if (Math.abs(result) > 180)
			result -= Math.signum(result) * 360;
		return result;
	}

	public static final double normalizeRadians(double d) {
		// Same as normalizeDegrees, giving [0, 2π).
		double result = d % TWO_PI;
		if (result < 0)
			result += TWO_PI;
		return result;
	}

	public static final double normalizeRadiansPi(double d) {
		double result = d % TWO_PI;
		// Values beyond ±π move by one turn; exactly ±π is left as is.
		if (Math.abs(result) > Math.PI)
			result -= Math.signum(result) * TWO_PI;
		return result;
	}

	public static final float normalizeRadiansPi(float d) {
		float result = d % (float) TWO_PI;
		if (Math.abs(result) > Math.PI)
			result -= Math.signum(result) * TWO_PI;
		return result;
	}

	/**
	 * round to the nearest multiple of the given interval
	 * 
	 * @param d
	 *            - the Date to round
	 * @param secInterval
	 *            - the interval duration in seconds
	 * @return the number of milliseconds rounded to the given interval
	 */

	public static final long roundToInterval(Date d, long secInterval) {
        return roundToInterval(d.getTime(), secInterval);
	}
	
	public static final long roundToInterval(long millis, long secInterval) {
		final long msecInterval = secInterval * 1000;
		// Rounds half up. For example, 90,000 ms with a 60 s interval gives 1.5, which rounds to
		// 2, giving 120,000.
		return Math.round((double)millis / msecInterval) * msecInterval;
	}
	
	public static final long truncateToInterval(Date d, long secInterval) {
		return truncateToInterval(d.getTime(), secInterval);
	}
	
	public static final long truncateToInterval(long millis, long secInterval) {
		final long msecInterval = secInterval * 1000;
		// Integer division truncates toward zero, so negative times move up. For example, -90,000
		// with 60 s gives -60,000.
		return msecInterval * (millis / msecInterval);
	}
	
	public static final int roundTowards(int direction, float value) {
		// A direction of zero counts as upward and takes the ceiling.
		return direction < 0 ? (int) FloatMath.floor(value) : (int) FloatMath
				.ceil(value);
	}

	public static final long gcd(final long realNumerator,
			final long realDenominator) {
		// Euclid's algorithm: gcd(12, 18) → gcd(18, 12) → gcd(12, 6) → gcd(6, 0) = 6. A zero
		// denominator returns the numerator.
		if (realDenominator != 0)
			return gcd(realDenominator, realNumerator % realDenominator);
		else
			return realNumerator;
	}

	// round a number to the nearest multiple of the rounding argument
	public static final double roundTo(double num, double rounding) {
		return Math.round(num / rounding) * rounding;
	}

	public static final double roundTo(final double unrounded,
			final int precision) {
		// Math.round(NaN) would return 0, so NaN is passed through here.
		if (Double.isNaN(unrounded))
			return Double.NaN;

		// For precision 2 the multiplier is 100: 3.14159 → 314 → 3.14. A negative precision rounds
		// to tens, hundreds, and so on.
		final double multiplier = Math.pow(10.0, precision);
		return Math.round((unrounded * multiplier)) / multiplier;
	}

	/**
	 * Converts month number to "numeric date format", e.g. 201107 for July 2011
	 * 
	 * @param when
	 *            - the date to convert
	 * @return month in format YYYYMM
	 */
	public static final int numericMonth(Calendar when) {
		// Day 0 leaves the last two digits empty, so dividing by 100 drops them: 2011, 7 →
		// 20110700 → 201107.
		return numericDate(when.get(Calendar.YEAR),
				when.get(Calendar.MONTH) + 1, 0) / 100;
	}

	/**
	 * Converts date to "numeric date format", e.g. 20110714 for 2011-07-14
	 * 
	 * @param when
	 *            - the date to convert
	 * @return day in format YYYYMMDD
	 */
	public static final int numericDate(Calendar when) {
		return numericDate(when.get(Calendar.YEAR),
				when.get(Calendar.MONTH) + 1, when.get(Calendar.DATE));
	}

	/**
	 * Converts date to "numeric date format", e.g. 20110714 for 2011-07-14
	 * 
	 * @param year
	 *            - calendar year
	 * @param month
	 *            - 1-based month, i.e. April is 4
	 * @param day
	 *            - calendar day
	 * @return day in format YYYYMMDD
	 */
	public static final int numericDate(int year, int month, int day) {
		// Month must be 1-based and day below 100, or the fields overlap.
		return (10000 * year + 100 * month + day);
	}

	/** numericDate of the local day at the given time. */
	public static final int numericDate(long millis) {
		return numericDate(calendarOf(millis));
	}

	/** Months since year 0, so that differences count months: year * 12 + 0-based month. */
	public static final int monthIndex(Calendar when) {
		return when.get(Calendar.YEAR) * 12 + when.get(Calendar.MONTH);
	}

	public static final int monthIndexOf(long millis) {
		return monthIndex(calendarOf(millis));
	}

	/** A local calendar set to the given time. */
	public static Calendar calendarOf(long millis) {
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(millis);
		return when;
	}

	/** Julian day number of the time. */
	public static double toJulianDay(long millis) {
		return AstroCalc.millisToDays(millis) + 2451543.5;
	}

	/** A text as a label: trimmed, first letter upper case. */
	public static String toLabel(String text) {
		return capitalize(text.trim());
	}

	/**
	 * format a span of milliseconds, rounded to minutes, as a string of days,
	 * hours and minutes
	 * 
	 * @param milliSpan
	 *            - the span in milliseconds
	 * @param resources
	 *            - the Application resources
	 * @param abbreviate
	 *            - how the unit names are abbreviated
	 * @return the duration as a string, e.g. "2 hours, 34 minutes"
	 */
	public static String formatDuration(long milliSpan, Resources resources,
			AbbreviationType abbreviate) {
		return formatDuration(milliSpan, resources, abbreviate, false);
	}

	/**
	 * As formatDuration(long, Resources, AbbreviationType); with keepMinutes, a span over one day
	 * also shows its minutes, e.g. "1 day, 2 hours, 5 minutes".
	 */
	public static String formatDuration(long milliSpan, Resources resources,
			AbbreviationType abbreviate, boolean keepMinutes) {
		StringBuilder result = new StringBuilder();
		long absSpan = Math.abs(milliSpan);
		long minutes = absSpan / (60 * 1000);
		long hours = minutes / 60;
		int days = (int) (hours / 24);

		// ABBREV_MINUTES abbreviates only the minutes, so days and hours fall back to full plural
		// names.
		AbbreviationType abbreviateUnits = (abbreviate == AbbreviationType.ABBREV_ALL) ? AbbreviationType.ABBREV_ALL
				: AbbreviationType.ABBREV_NONE;

		// The three blocks build the text together: a span of a day or more shows days and hours
		// but no minutes; of an hour or more, hours then minutes; otherwise minutes only. Smaller
		// units that are all 0 are left out. For example, 26h05m gives "1 day, 2 hours", 2h34m
		// gives "2 hours, 34 minutes" and 60m "1 hour". The sign of milliSpan is dropped.
		if (absSpan >= Utility.F_DAY_IN_MILLIS) {
			// show days
			appendUnit(result, days, abbreviateUnits, resources, R.string.day_abbrev,
					R.plurals.day);
			if (minutes % DAY_IN_MINUTES == 0) return result.toString();
			result.append(", ");
		}

		if (absSpan >= Utility.F_DAY_IN_MILLIS / 24) {
			// show hours
			appendUnit(result, (int) (hours % 24), abbreviateUnits, resources, R.string.hour_abbrev,
					R.plurals.hour);
			if (minutes % 60 == 0) return result.toString();
			// When days were shown they already supply the comma and minutes will not follow
			// (unless kept), so a separator here is needed only when days == 0.
			if (days == 0 || keepMinutes)
				result.append(", ");
		}

		if (absSpan < Utility.F_DAY_IN_MILLIS || keepMinutes) {
			// show minutes
			appendUnit(result, (int) (minutes % 60), abbreviate, resources, R.string.minute_abbrev,
					R.plurals.minute);
		}

		return result.toString();
	}

	private static void appendUnit(StringBuilder result, int units, AbbreviationType abbreviate, Resources resources, int abbreviatedID, int pluralID) {
		result.append(units);
		switch (abbreviate) {
		case ABBREV_MINUTES:
			result.append(Utility.NBSP).append(
					resources.getString(abbreviatedID));
			break;
		case ABBREV_ALL:
			result.append(resources.getString(abbreviatedID));
			break;
		case ABBREV_NONE:
		default:
			result.append(Utility.NBSP).append(
					resources.getQuantityString(pluralID,
							units));
			break;
		}
	}

	public static Locale getLocalizedLocale(Resources resources) {
		// examine locale, match with resources
		Locale deviceLocale = Locale.getDefault();
		final String deviceLang = deviceLocale.getLanguage();
		boolean useDefault = true;

		String[] localizations = resources.getStringArray(R.array.localized_languages);
		for (int i = 0; i < localizations.length; i++) {
			String lang = localizations[i];
			// A prefix match, so an entry such as "zh" accepts any language code starting with it.
			// Without a match the locale falls back to English.
			if (deviceLang.startsWith(lang)) {
				// localization found, use it
				useDefault = false;
				break;
			}
		}

		if (useDefault)
			deviceLocale = java.util.Locale.ENGLISH;

		return deviceLocale;
	}

	/**
	 * isValid - check a bitmap to see if it's not null and not yet recycled
	 * 
	 * @param bm
	 *            - the Bitmap to check
	 * @return true if bitmap is valid (not null, not recycled)
	 */
	public static final boolean isValid(final Bitmap bm) {
		return bm != null && !bm.isRecycled();
	}

	/**
	 * recycle - recycle a bitmap if it's valid
	 * 
	 * @param bm
	 *            - bitmap to recycle
	 * @return null for convenience
	 */
	public static final Bitmap recycle(final Bitmap bm) {

		if (isValid(bm))
			bm.recycle();
		// Always returns null so callers can write bm = recycle(bm).
		return null;

	}

	public static void setDensity(Bitmap bitmap, int density) {
		/**
		 * Bitmap.setDensity is called through reflection; failures are ignored.
		 */
		try {
			try {
				Method setDensity = Bitmap.class.getDeclaredMethod("setDensity",
						Integer.TYPE);

				setDensity.invoke(bitmap, density);
			} catch (SecurityException secX) {
				/* nothing to do if access is refused */
			} catch (NoSuchMethodException e) {
				/* nothing to do if we don't have the desired API call */
			}
		} catch (Exception anyX) {
		}
	}

	public static void setDensity(BitmapFactory.Options opts, int density) {
		try {
			// the density fields are set through reflection
			Field densityField = BitmapFactory.Options.class.getDeclaredField("inScreenDensity");
			densityField.setInt(opts, density);
			densityField = BitmapFactory.Options.class.getDeclaredField("inDensity");
			densityField.setInt(opts, density);
		} catch (Exception anyX) {
			// errors are ignored
		}
	}

	/**
	 * Set density on an existing Bitmap.
	 * @param bitmap - the bitmap to change
	 * @param sourceOpts - the options, whose inDensity is applied to the bitmap
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	public static void setDensity(Bitmap bitmap, BitmapFactory.Options sourceOpts) {

		/**
		 * Bitmap.setDensity is called through reflection; failures are ignored.
		 */
		try {
			try {
				Method setDensity = Bitmap.class.getDeclaredMethod("setDensity", int.class);
				setDensity.invoke(bitmap, sourceOpts.inDensity);
			} catch (SecurityException secX) {
				// nothing to do if access is refused
			} catch (NoSuchMethodException e) {
				// nothing to do if we don't have the desired API call
			}
		} catch (Exception anyX) {
		}
	}

	/**
     * Read an integer column from the cursor's current row.
     * Returns the default if the column value is null or cannot be read.
     *  
     * @param c - the cursor with data
     * @param columnName - the name of the column to read
     * @param defaultValue - the value to assign when column is null
     * 
     * @return the column value, or defaultValue
     */
    public static int getInt(Cursor c, String columnName, int defaultValue) {
        int result = defaultValue;

        try {
            // Assigning the returned Integer to an int unboxes it, so a null column value throws a
            // NullPointerException here. That exception, and any failure from a missing column,
            // leaves defaultValue in place.
            result = getInt(c, columnName);
        }
        // handle null column and null value
        catch (Throwable th) {
        }

        return result;
    }

    public static Integer getInt(Cursor c, String columnName) {
        int colIndex = c.getColumnIndex(columnName);
        assert colIndex >= 0 : "Column not found: " + columnName;

        return (c.isNull(colIndex)) ? null : c.getInt(colIndex);
    }
    
    public static float getFloat(Cursor c, String columnName, float defaultValue) {
        float result = defaultValue;

        try {
            // A null Float unboxes into a NullPointerException, which the catch below turns into
            // defaultValue.
            result = getFloat(c, columnName);
        }
        // handle null column and null value
        catch (Throwable th) {
        }

        return result;
    }

    public static Float getFloat(Cursor c, String columnName) {
        int colIndex = c.getColumnIndex(columnName);
        assert colIndex >= 0 : "Column not found: " + columnName;

        return (c.isNull(colIndex)) ? null : c.getFloat(colIndex);
    }

    public static Long getLong(Cursor c, String columnName) {
        int colIndex = c.getColumnIndex(columnName);
        assert colIndex >= 0 : "Column not found: " + columnName;

        return (c.isNull(colIndex)) ? null : c.getLong(colIndex);
    }

    public static String getString(Cursor c, String columnName) {
        int colIndex = c.getColumnIndex(columnName);
        assert colIndex >= 0 : "Column not found: " + columnName;

        // Returns null for an SQL NULL rather than an empty string.
        return (c.isNull(colIndex)) ? null : c.getString(colIndex);
    }
    
    public static boolean isLandscape(Resources resources) {
		return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

    /**
     * Opens a real connection on the calling thread, so it blocks until connect succeeds or fails.
     * Any IOException is reported as offline.
     */
    public static final boolean isDeviceOnline() {
        try {
            URL url = new URL("http://www.google.com");
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.connect();
            urlc.disconnect();
            
            return true;
        }
        /* this exception should not be possible, the URL is constant */
        catch (java.net.MalformedURLException malformedX) {
            return false;
        }
        /* failed to connect */
        catch (java.io.IOException ioX) {
            return false;
        }
    }


    /**
	 * ParallelTask - perform a task on a worker thread, delivering progress
	 * and results on the UI thread of the parent Activity
	 * 
	 * naming idiom: Result = Return value (if any) of doInBackground
	 * Params = type passed to execute and used by doInBackground
	 * Progress = type passed to onProgressUpdate
	 */
	public static abstract class ParallelTask<Params, Progress, Result>
			implements Runnable {

		// params - input to execute, available to doInBackground
		private Params[] myParams;
		// result - output from doInBackground, send to onPostExecute
		private Result myResult;
		private boolean isCancelled = false;

		// the Activity whose UI thread receives progress and results, and the
		// worker thread
		protected Activity parent;
		private Thread thread;

		public ParallelTask(Activity parent) {
			this.parent = parent;
			thread = new Thread(this);
		}

		/**
		 * onPreExecute - override point; not called by execute()
		 */
		protected void onPreExecute() {
		}

		/**
		 * doInBackground - override with task to perform on background thread
		 * 
		 * @param params
		 *            [] - 0 or more parameters used by the background task
		 * @return - a "Result" object to be sent to the UI thread
		 *         finalization
		 */
		protected abstract Result doInBackground(Params... params);

		/**
		 * onProgressUpdate - update progress on the UI thread
		 * 
		 * @param values
		 *            - 0 or more parameters
		 */
		protected void onProgressUpdate(Progress... values) { }

		/**
		 * onPostExecute - update UI after background processing
		 * 
		 * @param result
		 *            - the value returned by doInBackground
		 */
		protected void onPostExecute(Result result) {
		}

		/**
		 * Spawn a worker thread to run doInBackground()
		 * 
		 * @param params
		 *            [] - optional params, passed to doInBackground()
		 */
		public void execute(Params... params) {
			myParams = params;

			// A Thread can be started only once, so a second execute() on the same task throws
			// IllegalThreadStateException.
			thread.start();
		}

		@Override
		public final void run() {
			// myResult is written on the worker thread before the ReturnTask is queued, so
			// onPostExecute sees the final value.
			this.myResult = doInBackground(myParams);

			// deliver the result on the UI thread unless cancelled; the lock keeps cancel from
			// clearing parent between the check and the post
			synchronized (this) {
				if (!this.isCancelled) {
					// Queued only when not cancelled; parent is cleared afterwards so the task no
					// longer holds the Activity.
					parent.runOnUiThread(new ReturnTask());
				}

				// allow the parent (and other things) to be garbage-collected now
				this.parent = null;
			}
		}

		/**
		 * 
		 * @param mayInterruptIfRunning
		 *            - false means let background run, only abandon result
		 * @return true if ParallelTask will be terminated, false if already
		 *         complete or cancelled
		 */
		public synchronized boolean cancel(boolean mayInterruptIfRunning) {
			boolean result = false;

			// Returns true only for the first cancel while the worker is still running. Without
			// interruption the worker finishes, but its result is never delivered.
			if (!this.isCancelled && this.thread.isAlive()) {
				this.isCancelled = true;
				result = true;

				if (mayInterruptIfRunning) {
					this.thread.interrupt();
					// remove ref that would keep parent from being
					// garbage-collected
					this.parent = null;
				}
			}

			return result;

		}

		public boolean isCancelled() {
			return this.isCancelled;
		}

		/**
		 * publishProgress - update values on the UI thread during
		 * doInBackground processing
		 * 
		 * @param progress
		 *            - values passed to onProgressUpdate
		 */
		public final synchronized void publishProgress(Progress... progress) {
			// Constructing the ProgressTask is enough, because its constructor queues itself on
			// the UI thread.
			if (!this.isCancelled) {
				new ProgressTask(progress);
			}
		}

		/**
		 * ProgressTask - enqueue a Runnable to update status on the UI thread
		 */
		private class ProgressTask implements Runnable {
			// the constructor queues this Runnable on the UI thread

			Progress[] myProgress;

			public ProgressTask(Progress... progress) {
				myProgress = progress;
				parent.runOnUiThread(this);
			}

			@Override
			public void run() {
				onProgressUpdate(myProgress);
			}
		}

		/**
		 * ReturnTask - short-lived Runnable to send results to the UI thread
		 */
		private class ReturnTask implements Runnable {
			@Override
			public void run() {
				onPostExecute(myResult);
			}
		}
	}

	/**
	 * Handler that waits until the activity's window has been laid out
	 * 
	 */
	public static class PostLayoutHandler<MyContext extends Activity> extends ContextualHandler<MyContext> {
		public PostLayoutHandler(MyContext parent) {
			super(parent);
		}

		// re-sends the message until the decor view has a width
		@Override
		protected boolean validate() {
			Activity parent = myContext.get();
			boolean laidOut = (parent != null) && !parent.isFinishing();

			if (laidOut) {
				View layoutRoot = parent.getWindow().getDecorView();
				// A decor view width of zero means layout has not happened yet, so the check is
				// retried every 100 ms with message 0 until the width is positive or the activity
				// is gone or finishing.
				if (layoutRoot.getWidth() <= 0) {
					if (DOLOG.value)
						Log.v(TAG, "PostLayoutHandler: waiting for layout...");

					sendEmptyMessageDelayed(0, 100);
					laidOut = false;
				}
			}

			return laidOut;
		}

		@Override
		protected void handle(MyContext parent, Message msg) {
		}
	}

	public static abstract class ContextualHandler<MyContext> extends Handler {
		// hold parent in weak ref so it can be garbage-collected
		final WeakReference<MyContext> myContext;

		public ContextualHandler(MyContext parent) {
			// Only a weak reference is held, so a pending message does not keep the Activity
			// alive.
			myContext = new WeakReference<MyContext>(parent);
		}

		// subclasses return false to skip handling the message
		protected boolean validate() {
			return true;
		}

		@Override
		public void handleMessage(Message msg) {
			MyContext parent = myContext.get();

			if (parent == null) {
				if (DOLOG.value)
					Log.i(TAG, "Bailing out of handleMessage for "
							+ this.getClass().getName());
			} else {
				try {
					// A NullPointerException from validate() or handle() is swallowed unless DOLOG
					// is on; in that case it is logged and rethrown.
					if (validate())
						handle(parent, msg);
				} catch (NullPointerException npX) {
					if (DOLOG.value) {
						if (DOLOG.value)
							Log.i(TAG, "NPE in of handleMessage for "
									+ this.getClass().getName());
						if (parent != null)
							throw npX;
					}
				}
			}
		}

		protected abstract void handle(MyContext parent, Message msg);
	}

	private static final String TAG = "Utility";
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static class HttpFetcher implements Closeable {
		private BufferedHttpEntity httpEntity = null;
		private final HttpGet httpRequest;
		private final AndroidHttpClient httpClient;

		public HttpFetcher(String url) throws URISyntaxException,
				MalformedURLException {
			if (DOLOG.value)
				Log.d(TAG, "HttpFetcher constuctor");

			// 30 second timeout for connecting and reading
			URL validatedURL = new URL(url);
			httpRequest = new HttpGet(validatedURL.toURI());
			httpClient = AndroidHttpClient
					.newInstance("Mozilla/5.0 (Android; HttpFetcher)");
			HttpParams httpParameters = httpClient.getParams();

			// The same 30,000 ms limit applies to connecting and to each socket read.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = timeoutConnection;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		}

		/**
		 * The caller owns the client and must close it when done fetching.
		 */
		@Override
		public void close() {
			httpClient.close();
		}

		public BufferedHttpEntity getHttpEntity() throws IOException {
			// The response is fetched and buffered once; later calls return the same entity
			// without another request.
			if (httpEntity == null) {
				HttpResponse resp = httpClient.execute(httpRequest);
				httpEntity = new BufferedHttpEntity(resp.getEntity());
			}

			return httpEntity;
		}
	}
}
