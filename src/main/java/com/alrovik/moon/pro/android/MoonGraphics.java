package com.alrovik.moon.pro.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;
import android.os.Build;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.FileOperations;
import name.raltelio.common.MapUtility;
import name.raltelio.common.Utility;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.Imagery;
import name.raltelio.common.spacetime.MoonPhase;

public class MoonGraphics {
	private static String						TAG;
	private static final BaseApp.LogFlag		DOLOG = MoonApp.DOLOG;
	public static final String	FILE_PREFIX = "moon_face_";
	public static boolean		USE_CACHE = true;
	public boolean				appInForeground = false;
	public static final long	PHASE_UPDATE_INTERVAL = 21600L;
	
	public static final String BLANK_PREFIX = "blank_moon_";
	
	private DisplayMetrics metrics;
	private Resources resources;
	private Calendar when;
	private Geo.NamedLocation where;
	public boolean showStars = true;
	private float tilt;
	private Context appContext;
	public MoonPhase phase = null;
	private FileOperations fileOps;
	private static boolean okToSave = true;
	public static final StringBuilder[] SHADOW_NAMES = {
		new StringBuilder("moon_surface_2048.jpg"),
		new StringBuilder("moon_object_normal_2048.jpg")
	};
	
	private static final float ANTI_ALIAS_SCALE = 1.73f;	// about sqrt 3

	/** 'h' the bundled HD surface, 'm' the downloaded imagery, 'c' cheese. */
	public char style = 'h';
	public static boolean legacyBumpmap;

	/** DECAL the surface, SHADOWS its normal map. */
	public enum ImageType { DECAL, SHADOWS }

	public MoonGraphics(Context context) {
		TAG = "MoonPhase." + getClass().getSimpleName();
		appContext = context.getApplicationContext();
		Resources res = appContext.getResources();
		this.resources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
		fileOps = new FileOperations(appContext, appContext.getString(R.string.imagery_server));
		metrics = new DisplayMetrics();
		WindowManager windowMgr = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		display.getMetrics(metrics);
		where = DeviceLocation.getInstance(appContext);
		refresh();
	}

	/** Reads the surface style from the settings again. */
	public void refresh() {
		SharedPreferences settings = MoonApp.getSharedPrefs(appContext);
		style = showCheese(settings) ? 'c' : settings.getBoolean("surface_shadows", false) ? 'm' : 'h';
	}

	/** Whether the imagery of the style is at hand. */
	public boolean isReady() {
		return style != 'm' || (fileOps.findFile(SHADOW_NAMES[0]).length() > 0 && fileOps.findFile(SHADOW_NAMES[1]).length() > 0);
	}

	/** Downloads the missing shadow imagery, then tells the callback. */
	public void load(Context context, final Imagery.ImageryCallback callback) {
		fetchShadowImagery(context, ok -> callback.onImageryLoaded(
			ok ? Imagery.ImageryResult.SUCCESS : Imagery.ImageryResult.FAILURE));
	}

	/** The cached file of the downloaded image; there is one size of each. */
	public static CharSequence getMRFileName(ImageType type, char size) {
		return SHADOW_NAMES[type == ImageType.DECAL ? 0 : 1];
	}

	/**
	 * An image px wide: with size 'e' the whole surface map (DECAL) or its normal map (SHADOWS),
	 * with 's' the face as a disc; null when the image is absent.
	 */
	public Bitmap generate(ImageType type, char size, int px) {
		Bitmap map;
		if (type == ImageType.SHADOWS) {
			StringBuilder file = fileOps.findFile(SHADOW_NAMES[1]);
			map = file.length() > 0 ? fileOps.loadBitmap(file, false, new FileOperations.SafeOptions()) : null;
		} else if (size == 's') {
			map = loadFromResource(R.raw.moon_294, 1);
		} else {
			map = loadMoonSurface(style == 'm');
		}
		if (map == null) return null;
		Bitmap scaled = Bitmap.createScaledBitmap(map, px, Math.round(px * map.getHeight() / (float) map.getWidth()), true);
		if (scaled != map) map.recycle();
		return scaled;
	}

	public Bitmap loadDrawable(int resId, BitmapFactory.Options options) {
		return BitmapFactory.decodeResource(resources, resId, options);
	}

	/** Drops the cached moon faces. */
	public static void clearCache(Context context) {
		FileOperations cache = new FileOperations(context, null);
		cache.clearCache(FILE_PREFIX, "");
		cache.clearCache(BLANK_PREFIX, "");
	}

	private void initAstro(long utcTime) {
		// The phase and tilt are rebuilt only when the time changes or nothing is set yet, since
		// the tilt depends on the phase.
		if (phase == null || when == null || when.getTimeInMillis() != utcTime) {
			if (when == null) when = Calendar.getInstance();
			when.setTimeInMillis(utcTime);
			phase = new MoonPhase(appContext, when, true);
			tilt = phase.getTilt(appContext, where.getLocation());
		}
	}
	
	// Load a raw resource image, doubling the sample size after each out-of-memory failure:
	private Bitmap loadFromResource(int id, int sampleSize) {
		Bitmap src = null;
		InputStream is = resources.openRawResource(id);
		BitmapFactory.Options opts = new FileOperations.SafeOptions();
		opts.inSampleSize = Math.max(1, sampleSize);
		// Sample sizes double up to 8. If every attempt runs out of memory, null is returned.
		while (src == null && opts.inSampleSize < 16) {
			try { src = BitmapFactory.decodeStream(is, null, opts); }
			catch (OutOfMemoryError e) {
				opts.inSampleSize *= 2;
				// The failed decode read part of the stream; a raw resource's stream rewinds to its start.
				try { is.reset(); }
				catch (IOException x) { x.printStackTrace(); }
			}
		}
		try { is.close(); }
		catch (IOException e) {
			e.printStackTrace();
		}
		return src;
	}

	// computed from NamedLocation, if we actually have a location:
	public Location getLocation() {
		// Without a known location the coordinates are NaN, with the provider set to manual.
		return (where != null && where.hasLocation()) ? where.getLocation() : Geo.createLocation(Double.NaN, Double.NaN, "manual");
	}

	// moon diameter in pixels, the background size, the reference time for the phase (ms since epoch)
	public Bitmap draw(int diameter, int bgWidth, int bgHeight, long utcTime) throws OutOfMemoryError {
		if (DOLOG.value) Log.d(TAG, "draw: diameter = " + diameter + ", width = " + bgWidth);
		Bitmap src = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.RGB_565);
		Canvas cnv = new Canvas(src);
		cnv.drawColor(Color.BLACK);
		if (showStars) {
			Paint p = new Paint();
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			BitmapFactory.Options opts = new FileOperations.SafeOptions();
			opts.inSampleSize = 2;
			Bitmap starBitmap = loadFromResource(R.raw.stars_1024_1024, 2);
			Shader shader = new BitmapShader(starBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			p.setShader(shader);
			cnv.drawPaint(p);	// fills entire bitmap
			starBitmap.recycle();
			System.gc();
		}
		initAstro(utcTime);
		drawTo(diameter, src);
		return src;
	}
	
	public Bitmap draw(int diameter, long utcTime) {
		if (DOLOG.value) Log.d(TAG, "draw: diameter = " + diameter);
		Bitmap src = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		initAstro(utcTime);
		drawTo(diameter, src);
		return src;
	}
	
	private void drawTo(int diameter, Bitmap src) {
		if (DOLOG.value) Log.d(TAG, "drawTo: diameter = " + diameter);
		Bitmap mapBitmap = null;
		SharedPreferences settings = MoonApp.getSharedPrefs(MoonApp.appContext);
		Paint p = new Paint();
		p.setFlags(Paint.FILTER_BITMAP_FLAG);
		String prefix = new StringBuilder(FILE_PREFIX).append(diameter).append("_").toString();
		StringBuilder fileType = new StringBuilder(".png");
		// The cheese surface is cached under its own file names:
		if (MoonGraphics.showCheese(settings)) fileType.insert(0, "_cheesy");
		// All times within one PHASE_UPDATE_INTERVAL share one cached face. For diameter 200 the
		// name is moon_face_200_ followed by the truncated time and .png, with _cheesy before .png
		// when cheese is on.
		StringBuilder file = new StringBuilder(prefix)
			.append(Utility.truncateToInterval(when.getTimeInMillis(), PHASE_UPDATE_INTERVAL)).append(fileType);
		StringBuilder sb = fileOps.findFile(file);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		// See if we already have this combination of moon size and phase, and if so simply overlay it:
		if (USE_CACHE && sb.length() > 0) mapBitmap = fileOps.loadBitmap(sb, false, opts);
		// If not, see if a "blank moon" image exists:
		if (mapBitmap == null) {
			StringBuilder blankFile = new StringBuilder(BLANK_PREFIX).append(diameter).append(fileType);
			sb = fileOps.findFile(blankFile);
			// ...and if we found that, load it and apply our new phase:
			if (!TextUtils.isEmpty(sb)) {
				mapBitmap = fileOps.loadBitmap(sb, true, opts);
			}
			// Otherwise, for small moons, mask the bundled low-res surface image into a circle:
			if (USE_CACHE && mapBitmap == null && diameter < 300 && !showCheese(settings)) {
				InputStream is = resources.openRawResource(R.raw.moon_294);
				Bitmap actualMap = BitmapFactory.decodeStream(is, null, opts);
				try { is.close(); }
				catch (IOException e) {
					e.printStackTrace();
				}
				if (actualMap != null) {
					mapBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
					Canvas mapCanvas = new Canvas(mapBitmap);
					Paint circle = new Paint();
					circle.setColor(Color.WHITE);
					circle.setAntiAlias(true);
					// The radius is pulled in by 0.75 pixel so the anti-aliased edge stays inside
					// the bitmap.
					mapCanvas.drawCircle(diameter/2f, diameter/2f, diameter/2f - 0.75f, circle);
					circle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					// This fits the source width to the diameter, so a square source fills the
					// circle.
					float scale = diameter / (float)actualMap.getWidth();
					mapCanvas.scale(scale, scale);
					circle.setAntiAlias(false);
					circle.setFilterBitmap(true);
					mapCanvas.drawBitmap(actualMap, 0, 0, circle);
					actualMap.recycle();
				}
			}
			// Or at least something taken from the filesystem:
			if (USE_CACHE && mapBitmap == null && diameter > 150 && !TextUtils.isEmpty(sb)) {
				mapBitmap = fileOps.loadBitmap(sb, true, opts);
			}
			if (mapBitmap == null) {	// Otherwise, project the surface map onto a sphere from scratch
				mapBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
				Canvas mapCanvas = new Canvas(mapBitmap);
				// Rotate by 90 degrees, pivoting one pixel left of center, and shrink back from the oversized projection:
				mapCanvas.rotate(90f, diameter/2f - 1f, diameter/2f);
				mapCanvas.scale(1 / ANTI_ALIAS_SCALE, 1 / ANTI_ALIAS_SCALE);
				// The projection is done at 1.73 times the size and scaled back down to smooth it.
				// For diameter 100 the working size is 173 and the hemisphere bitmap is 346 by
				// 173.
				int mapSize = Math.round(diameter * ANTI_ALIAS_SCALE);	// make it bigger than necessary
				// The aspect is two to one, because the surface map is scaled to fill the height.
				Bitmap hemisphereBitmap = Bitmap.createBitmap(mapSize*2, mapSize, Bitmap.Config.RGB_565);
				Canvas hemisphereCanvas = new Canvas(hemisphereBitmap);
				Bitmap actualMap = loadMoonSurface(false);
				float scale = mapSize / (float)actualMap.getHeight();
				hemisphereCanvas.scale(scale, scale);
				hemisphereCanvas.drawBitmap(actualMap, 0, 0, p);
				actualMap.recycle();
				System.gc();
				// Warp the longitude/latitude surface map onto the visible hemisphere:
				int i, j, lati[] = new int[mapSize];
				float latf[] = new float[mapSize];
				float cLat[] = new float[mapSize];
				float r = (mapSize/2f) - 2;
				// Points whose normalized distance from center exceeds this fall in the outermost
				// pixel ring and get anti-aliased. With r 84.5 that threshold is about 0.988.
				float aar = (r-1)/r;	// the anti-alias ramp zone
				int icenterX = hemisphereBitmap.getWidth()/2;
				int icenterY = hemisphereBitmap.getHeight()/2;
				// Both the height ratio and the map height equal mapSize, so this is r times 2/pi,
				// which maps asin's range of plus or minus pi/2 onto plus or minus r pixels. For
				// diameter 100, mapSize is 173, r is 84.5 and pixelRatio is about 53.8.
				float pixelRatio = (hemisphereBitmap.getHeight() / (float)mapSize) * r * 0.63661975f;	// 2 / pi
				Paint pix = new Paint();
				pix.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				/* Precompute the terms that don't involve i */
				for (j = 1; j < mapSize-1; j++) {
					// This runs from just under 1 at the top row to just over -1 at the bottom,
					// and is the normalized vertical offset from center.
					latf[j] = (r - j) / r;
					float cLatR = (float)Math.asin(latf[j]);
					lati[j] = (int)FloatMath.floor(icenterY - pixelRatio * cLatR);
					cLat[j] = FloatMath.cos(cLatR);
				}
				for (i = 1; i < mapSize-1; i++) {
					float longih = (r - i) / r;
					int deltaX = (int)(pixelRatio * Math.asin(longih));
					for (j = 1; j < mapSize-1; j++) {
						double ijr = Math.hypot(longih, latf[j]);
						/* Clip outside the unit circle */
						if (ijr <= 1.) {	// project onto sphere
							// Dividing by the cosine of latitude widens the longitude offset
							// toward the poles, so a row near the top samples a wider stretch of
							// the map.
							int lonIi = (int)Math.round(icenterX - deltaX / cLat[j]);
							int color = hemisphereBitmap.getPixel(lonIi, lati[j]);
							pix.setColor(color);
							pix.setAntiAlias(ijr > aar);
							mapCanvas.drawPoint(i, j, pix);
						}
					}
				}
				// And mask out everything that is not within the moon's limb:
				Paint mask = new Paint();
				mask.setColor(Color.WHITE);
				mask.setAntiAlias(true);
				mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				// DST_IN keeps the projected pixels only where the circle is drawn, half a pixel
				// inside the edge.
				mapCanvas.drawCircle(diameter/2f, diameter/2f, diameter/2f - 0.5f, mask);
				hemisphereBitmap.recycle();
				System.gc();
				// okToSave is cleared by any out-of-memory retry in loadMoonSurface, so a
				// subsampled surface is never stored as the blank moon for this size.
				if (okToSave) fileOps.saveBitmap(blankFile, mapBitmap);
			}
			// The blank image was saved before this step, so it stays free of phase shading and
			// can be reused for any time.
			mapBitmap = phase.drawPhase(mapBitmap, true, 0, 0);
			sb = fileOps.saveBitmap(file, mapBitmap);
			// Runs only when the save produced a file name. The size prefix and that name go to
			// clearCache.
			if (sb.length() > 0) fileOps.clearCache(prefix, sb.toString());
		}
		Canvas canvas = new Canvas(src);
		// Center the moon when the destination bitmap differs from the moon diameter:
		if (src.getWidth() != diameter) canvas.translate((src.getWidth() - diameter) / 2f, (src.getHeight() - diameter) / 2f);
		// Set a canvas transform to account for the tilt, with the pivot point at the center of the moon. We rotate the CANVAS!
		canvas.rotate(tilt, diameter/2f, diameter/2f);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		p.setColor(Color.WHITE);
		// This sits under the face and is inset by 2 percent so its edge stays hidden inside the
		// limb. For diameter 200 the oval spans 4 to 196.
		float margin = diameter * 0.02f;
		canvas.drawOval(new RectF(margin, margin, diameter - margin, diameter - margin), p);
		// We are rotating the CANVAS, NOT the image, so the tilt comes for free
		canvas.drawBitmap(mapBitmap, 0, 0, p);
		mapBitmap.recycle();
		System.gc();
	}
	
	public static boolean showCheese(SharedPreferences settings) {
		if (settings == null) settings = MoonApp.getSharedPrefs(MoonApp.appContext);
		Calendar today = Calendar.getInstance();
		// This uses the device's local date. When manual_cheese is set, the cheese setting wins,
		// and it defaults to the April Fools result.
		boolean aprilFools = today.get(Calendar.MONTH) == Calendar.APRIL && today.get(Calendar.DAY_OF_MONTH) == 1;
		return settings.getBoolean("manual_cheese", false)
			? settings.getBoolean("cheese", aprilFools)
			: aprilFools;
	}
	
	public Bitmap loadMoonSurface(boolean dynamicShadows) {
		if (DOLOG.value) Log.d(TAG, "loadMoonSurface: dynamicShadows = " + dynamicShadows);
		InputStream is = null;
		Bitmap src = null;
		BitmapFactory.Options opts = new FileOperations.SafeOptions();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// Subsample on small screens and old platforms:
		if ((metrics.heightPixels < 640 && metrics.widthPixels < 640)
		|| Build.VERSION_CODES.DONUT >= BaseApp.PLATFORM_VERSION
		) {
			opts.inSampleSize = 2;
		} else {
			opts.inSampleSize = 1;
		}
		StringBuilder file = null;
		// April Fools: the moon is made of cheese
		if (MoonGraphics.showCheese(null)) {
			is = resources.openRawResource(R.raw.cheese);
		} else if (!dynamicShadows) {
			is = resources.openRawResource(R.raw.moon_surface_with_shadows);
		} else {
			file = fileOps.findFile(SHADOW_NAMES[0]);
		}
		// This is reset on every call, and any out-of-memory failure below clears it again.
		okToSave = true;
		// Retry at lower resolution on out-of-memory conditions:
		while (src == null && opts.inSampleSize < 16) {
			try {
				System.gc(); // hope that prior bitmaps get recycled
				if (is != null) {
					src = BitmapFactory.decodeStream(is, null, opts);
				} else {
					if (!TextUtils.isEmpty(file)) {	// try the downloaded surface map:
						src = fileOps.loadBitmap(file, false, opts);
						// A downloaded map that will not decode is deleted and forgotten, so the
						// next pass falls back to the bundled surface.
						if (src == null) {
							fileOps.deleteFile(file);
							file = null;
						}
					} else {	// otherwise, use default map as fallback:
						is = resources.openRawResource(R.raw.moon_surface_with_shadows);
					}
				}
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "OOM in loadMoonSurface; degrading image to compensate.");
				okToSave = false;
				opts.inSampleSize *= 2;
				// The failed decode read part of the stream; a raw resource's stream rewinds to its start.
				if (is != null) try { is.reset(); }
				catch (IOException x) { x.printStackTrace(); }
			}
		}
		if (is != null) try { is.close(); }
		catch (IOException e) {
			e.printStackTrace();
		}
		return src;
	}
	
	/* Download any shadow imagery not yet stored, then notify the listener. */
	public void fetchShadowImagery(final Context context, final MapUtility.ImageryListener listener) {
		if (DOLOG.value) Log.d(TAG, "fetchShadowImagery");
		final StringBuilder[] found = {fileOps.findFile(SHADOW_NAMES[0]), fileOps.findFile(SHADOW_NAMES[1])};
		// When both files are already stored, the listener is called at once on this thread and
		// nothing is downloaded.
		if (found[0].length() > 0 && found[1].length() > 0) {
			listener.onImageryLoaded(true);
		} else {
			AsyncTask<Void, Void, Boolean> fetch = new AsyncTask<Void, Void, Boolean>() {
				ProgressDialog progressDlg = null;
				@Override
				protected void onPreExecute() {
					// Only an Activity can host the modal dialog. Other contexts get a toast.
					boolean inForeground = context instanceof Activity;
					if (DOLOG.value) Log.d(TAG, "fetchShadowImagery.onPreExecute: inForeground = " + inForeground);
					if (inForeground) {
						Context modalContext = new ContextThemeWrapper(context, R.style.Holo);
						progressDlg = new ProgressDialog(modalContext);
						progressDlg.setCancelable(true);
						progressDlg.setMessage(context.getText(R.string.downloading_imagery));
						progressDlg.show();
					} else {
						Toast.makeText(context, R.string.downloading_imagery, Toast.LENGTH_LONG).show();
					}
				}
				@Override
				protected Boolean doInBackground(Void... nada) {
					for (int i=0; i < SHADOW_NAMES.length; i++) {
						if (found[i].length() == 0) {
							// Only missing files are fetched. The second argument tells whether
							// the caller is an Activity.
							found[i] = fileOps.fetchBitmap(SHADOW_NAMES[i], context instanceof Activity);
						}
					}
					// Success requires both shadow files.
					return found[0].length() > 0 && found[1].length() > 0 ? true : false;
				}
				@Override
				protected void onPostExecute(Boolean result) {
					if (DOLOG.value) Log.d(TAG, "fetchShadowImagery.onPostExecute: result = " + result);
					listener.onImageryLoaded(result);
					try {
						progressDlg.dismiss();
					} catch(Throwable t) {
						// the dialog may never have been shown
					}
				}
			};
			fetch.execute(new Void[] {null});
		}
	}
}
