/*
 * Converts between latitude/longitude and pixel positions on world images in equirectangular or
 * Mercator projection, and finds the corners of map tiles. It also rotates bitmaps horizontally
 * with wrap-around, draws images that cross the map's left or right edge, and builds
 * colour-filtered bitmaps. The filtered-bitmap code uses one of two strategies depending on
 * platform version. Pixel scale is width/360 on both axes, so a map's centre row is the equator.
 */
package name.raltelio.common;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

import name.raltelio.common.spacetime.Geo;

public class MapUtility {
	
    private static final String TAG = "TerraTime.MapUtility" ;
    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG ;

    public static final String BASE_NAME = "map" ;
    public static final int TYPE_MAP = 0 ;
    public static final int TYPE_GLOBE = 1 ;

    public interface ImageryListener {
        public void onImageryLoaded(boolean success) ;
    }

    public static class MapException extends Exception {
        private static final long serialVersionUID = -6213599811018949461L;

        public MapException(String message) {
            super(message);
            Log.w(TAG, message) ;
        }
    }

    public static final char PROJECTION_EQUIRECTANGULAR = 'e' ;
    public static final char PROJECTION_MERCATOR = 'm' ;


    /**
     * Mercator y expressed in degrees, ln(tan φ + sec φ): 0 gives 0. The result grows without
     * bound toward ±90.
     */
    public static final double mercatorLat(double rawLat) {
    	double rawRad = Math.toRadians(rawLat) ;
    	return Math.toDegrees(Math.log(Math.tan(rawRad) + 1.0/Math.cos(rawRad)));
    }
    
    /**
     * Same formula as mercatorLat, but the input and result are both in radians.
     */
    public static final double mercatorLatRadians(double rawLat) {
    	return Math.log(Math.tan(rawLat) + 1.0/Math.cos(rawLat));
    }
    
    /**
     * Inverse of mercatorLat via atan(sinh y), so rawLat(mercatorLat(v)) returns v.
     */
    public static final double rawLat(double mercatorLat) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(mercatorLat))));
    }

    /**
     * Linear mapping where -180 gives 0, 0 gives width/2 and 180 gives width; for example, width
     * 360 and longitude 90 give 270.
     */
    public static float getX(Point imageSize, double longitude) {
        return imageSize.x * (180f + (float) longitude) / 360f ;
    }

    public static float getY(Point imageSize, double latitude, char projection) {
        double mLat = latitude ;
        if (projection == PROJECTION_MERCATOR)
            mLat = mercatorLat(latitude) ;
        // Uses width/360 pixels per degree vertically too; for example, on a 720x360
        // equirectangular image, latitude 45 gives 180 - 45*2 = 90.
        return (imageSize.y/2f) - ((float) mLat * (imageSize.x / 360f)) ;
    }

    public static double getLon(Point imageSize, float x) {
        double lon ;
        // A non-positive width yields NaN instead of dividing by zero.
        if (imageSize.x <= 0)
            lon = Double.NaN ; 
        else {
        	lon = (double) (360f * x) / imageSize.x - 180.0 ;
        	// Points outside the image are moved back by one full turn; for example, width 360 and
        	// x=400 give 220, which becomes -140.
        	if (Math.abs(lon) > 180.0)
        		lon += 360.0 * -Math.signum(lon) ;
        }
        return lon ;
    }

    public static double getLat(Point imageSize, float y, char projection) {
        double lat ;
        if (imageSize.x <= 0)
            lat = Double.NaN ;
        else {
            // Inverts getY; for Mercator, the linear value is a Mercator y and is converted back
            // to a true latitude.
            lat = (double) (360f * (imageSize.y/2f - y)) / imageSize.x ;
            if (projection == PROJECTION_MERCATOR)
                lat = rawLat(lat) ;
        }
        return lat ;
    }
    
    /**
     * Calculates the latitude and longitude of the upper-left hand corner of a tile
     * @param z zoom level
     * @param x tile left edge
     * @param y tile top edge
     * @return location of the tile corner
     */
    @SuppressWarnings("deprecation")
	public static Location mapTileCorner(int z, int x, int y) {
   	 	// n tiles span each axis at zoom z. For example, z=2 gives n=4, so x=1 gives longitude
   	 	// -90; y=0 gives rawLat(180), about 85.05, and y=n/2 gives the equator.
   	 	int n = (int) Math.pow(2, z) ;
   	 	double lon = x * 360.0 / n - 180 ; 
   	 	return Geo.createLocation(rawLat(180 - y * 360.0 / n), lon, "") ;
    }
    
    public static void shiftImage(Bitmap image, int xOffset) {
    	if (!Utility.isValid(image)) {
    		Log.w(TAG, "shiftImage called with null/recycled bitmap") ;
    		return ;
    	}
    	int[] start = null ;
    	int[] end = null ;
        int h = image.getHeight() ;
        int w = image.getWidth() ;
        // Java % keeps the dividend's sign, so the offset stays within (-w, w); for example, w=10
        // and 13 become 3, which moves columns 7–9 to 0–2 and columns 0–6 to 3–9.
        xOffset = xOffset % w ;
        if (xOffset > 0) {
            start = new int[(w - xOffset) * h] ;
            end = new int[xOffset * h] ;
            image.getPixels(start, 0, w-xOffset, 0, 0, w-xOffset, h) ;
            image.getPixels(end, 0, xOffset, w-xOffset, 0, xOffset, h) ;
            image.setPixels(end, 0, xOffset, 0, 0, xOffset, h) ;
            image.setPixels(start, 0, w-xOffset, xOffset, 0, w-xOffset, h) ;
        } else  {
        	// A negative offset rotates the image left instead, taking the first |offset| columns
        	// and placing them at the right end.
        	xOffset = -xOffset ;
            start = new int[xOffset * h] ;
            end = new int[(w - xOffset) * h] ;
            image.getPixels(start, 0, xOffset, 0, 0, xOffset, h) ;
            image.getPixels(end, 0, w-xOffset, xOffset, 0, w-xOffset, h) ;
            image.setPixels(end, 0, w-xOffset, 0, 0, w-xOffset, h) ;
            image.setPixels(start, 0, xOffset, w-xOffset, 0, xOffset, h) ;
        }
        start = end = null ;
    }
    
    public static String basePrefix(String base, char projection, int w, int h) {
    	// Projection 's' leaves out the height; for example, ("map", 'e', 1024, 512) gives
    	// "map_e_1024_512_". Locale.ENGLISH keeps the digits ASCII regardless of device locale.
    	return projection == 's' ?
    		String.format(Locale.ENGLISH, "%s_%c_%d_", base, projection, w) :
    		String.format(Locale.ENGLISH, "%s_%c_%d_%d_", base, projection, w, h) ;
    }
    
    public static void drawOnMap(Canvas canvas, Bitmap image, Rect rect) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG) ;
		// The whole image is scaled into rect with bitmap filtering.
		canvas.drawBitmap(image, null, rect, paint) ;
		canvas.getMatrix().mapRadius(1) ;
        int w = Math.round(canvas.getWidth()) ;
        // If rect straddles the right edge, it is redrawn one canvas width to the left so the
        // overflow appears at the left edge; for example, width 1000 turns 950..1050 into -50..50.
        // This modifies the caller's rect.
        if (rect.left < w && rect.right > w) {
        	// image extends past end of map, draw duplicate
        	rect.left -= w ;
        	rect.right -= w ;
        	canvas.drawBitmap(image, null, rect, paint) ;
        }
        else if (rect.right > 0 && rect.left < 0) {
        	// image extends past beginning of map, draw duplicate
        	rect.left += w ;
        	rect.right += w ;
        	canvas.drawBitmap(image, null, rect, paint) ;
        }
    }
    
    public abstract static class FilteredImage {
    	
    	/**
    	 * On HONEYCOMB_MR1 or later, the source bitmap is used directly; on older versions, a
    	 * filtered copy is made.
    	 */
    	public static final boolean NATIVE_ALPHA = BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.HONEYCOMB_MR1 ;
    	
    	/**
    	 * Callers draw the instance's bitmap with its paint.
    	 */
    	public static FilteredImage getInstance(Bitmap src, ColorFilter filter) {
    		FilteredImage image ;
    		if (NATIVE_ALPHA)
    			image = new HoneycombFilteredImage(src, filter) ;
    		else
    			image = new CupcakeFilteredImage(src, filter) ;
    		if (DOLOG.value)
    			Log.d(TAG, "Created new " + image.getClass()) ;
    		return image ;
    	}
    	
    	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    	private static class HoneycombFilteredImage extends FilteredImage {
    		
			/**
			 * Shares the source bitmap rather than copying it, so the colour filter is applied by
			 * the paint at draw time.
			 */
			private HoneycombFilteredImage(Bitmap src, ColorFilter filter) {
				super(src, filter) ;
				if (src != null) {
					bitmap = src ;
					bitmap.setHasAlpha(true) ;
					paint.setColorFilter(filter) ;
				}
			}
    	}
		
    	private static class CupcakeFilteredImage extends FilteredImage {
    		
    		/**
    		 * Bakes the filter into a new bitmap of the same size and config by drawing the source
    		 * through a filtered drawable at alpha 254. The source is then recycled, so callers
    		 * must not use it afterward.
    		 */
    		private CupcakeFilteredImage(Bitmap src, ColorFilter filter) {
				super(src, filter) ;
				if (src != null) {
					bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig()) ;
					Canvas canvas = new Canvas(bitmap) ;
					BitmapDrawable drawable = new BitmapDrawable(src) ;
					drawable.setAlpha(254) ;
					drawable.setColorFilter(filter) ;
					drawable.setBounds(0, 0, src.getWidth(), src.getHeight()) ;
					drawable.draw(canvas) ;
					// The filter is now in the copy, so the paint must not apply it again.
					paint.setColorFilter(null) ;
					src.recycle() ;
				}
			}
    	}
    	
    	/**
    	 * Stays null when the source bitmap was null.
    	 */
    	public Bitmap bitmap ;
        public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG) ;

        private FilteredImage(Bitmap src, ColorFilter filter) {
        	// Every instance starts with the filter on its paint; the older-platform subclass
        	// clears it after baking the filter into its copy.
        	paint.setColorFilter(filter) ;
		}

    }
    
}
