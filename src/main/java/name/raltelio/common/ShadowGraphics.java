package name.raltelio.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.location.Location;
import android.util.FloatMath;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import name.raltelio.common.spacetime.AstroCalc;
import name.raltelio.common.spacetime.Geo;

public class ShadowGraphics
{
   private static final String TAG = "ShadowGraphics";
   private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
   public static final boolean CACHE_SHADOW = true;
   /**
    * Hours per whole-map cache period. The divisor 205200000 ms in buildShadowName is this times
    * 3600000, so both must change together.
    */
   public static final int SHADOW_INTERVAL = 57;
   public static final boolean DEBUG_SHADOW = false;

   public static enum ShadowGradientType {
      DARK_SIDE, NONE, LIGHT_SIDE
   }

   public static enum ShadowBitmapStyle {
      TRANSPARENT, DISC, FINAL
   }

   /**
    * Draw the shadow on a sphere, such as the Moon or the Earth.
    * 
    * @param originBitmap
    *            image of the sphere; not used for DISC
    * @param radius
    *            radius of the sphere, in px
    * @param shadowGradientType
    *            type of gradient along the terminator, if any
    * @param drawStyle
    *            DISC draws the shadow on a translucent disc of its own; otherwise the shadow
    *            is composited onto a rotated copy of originBitmap
    * @param originAngle
    *            rotation, in degrees
    * @param fraction
    *            phase of the cycle, from 0 to 1; 0 is fully dark, 0.5 is fully lit
    * @param nightOpacity
    *            opacity of the night side
    * @return the shadowed bitmap
    */
   @SuppressLint("FloatMath")
   public static Bitmap drawSphericalShadow(final Bitmap originBitmap, final float radius,
                                            final ShadowGradientType shadowGradientType,
                                            final ShadowBitmapStyle drawStyle,
                                            final float originAngle,
                                            final float fraction, final int nightOpacity) {
      Bitmap shadowbitmap = null;
      Bitmap outbitmap = null;
      Paint fullrectpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      fullrectpaint.setStyle(Paint.Style.FILL);
      // SRC replaces destination pixels instead of blending them. So the lit oval drawn later with
      // this paint erases the shadow under it, even at alpha 0.
      fullrectpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
      Paint shadowpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      shadowpaint.setStyle(Paint.Style.FILL_AND_STROKE);
      shadowpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
      Canvas shadowCanvas;
      if (drawStyle == ShadowBitmapStyle.DISC ||
          (drawStyle == ShadowBitmapStyle.TRANSPARENT && originBitmap == null)) {
         // The side is 2 * radius rounded up, so radius 40.3 gives 81 px.
         outbitmap = Bitmap.createBitmap((int) Math.ceil(2 * radius),
                                         (int) Math.ceil(2 * radius),
                                         Bitmap.Config.ARGB_8888);
         shadowCanvas = new Canvas(outbitmap);
      }
      else {
         shadowbitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(),
                                            Bitmap.Config.ARGB_8888);
         shadowCanvas = new Canvas(shadowbitmap);
      }
      float centerX = 0;
      float centerY = 0;
      if (drawStyle == ShadowBitmapStyle.DISC) {
         // DISC paints a white disc at alpha 159. The lit oval later repaints this colour over the
         // shadow.
         fullrectpaint.setARGB(159, 255, 255, 255);
         centerX = radius;
         centerY = radius;
         shadowCanvas.drawARGB(0, 0, 0, 0);
         shadowCanvas.drawCircle(centerX, centerY, radius, fullrectpaint);
         // The rotation comes after the disc, which is symmetric, and before the shadow, so only
         // the shadow turns.
         shadowCanvas.rotate(originAngle, centerX, centerY);
      }
      else {
         fullrectpaint.setARGB(0, 255, 255, 255);
         // Both centre coordinates come from the height, so the sphere sits at (h/2, h/2) of
         // originBitmap; with no originBitmap, at the centre of the shadow's own bitmap, turned.
         centerY = originBitmap != null ? originBitmap.getHeight() / 2.0f : radius;
         centerX = centerY;
         if (originBitmap == null) shadowCanvas.rotate(originAngle, centerX, centerY);
      }
      shadowpaint.setARGB(nightOpacity, 5, 10, 10);
      float leftOnCircle = centerX-radius, rightOnCircle = centerX+radius;
      float topOnCircle = centerY-radius, bottomOnCircle = centerY+radius;
      // Shadow arcs and end-phase ovals use this box, a quarter pixel larger than the sphere on
      // each side. Lit ovals use the exact circle box.
      RectF fullcircle = new RectF(leftOnCircle-0.25f, topOnCircle-0.25f,
                                   rightOnCircle+0.25f, bottomOnCircle+0.25f);
      // c picks the oval edge that is the visible terminator: +1 for the lower edge, -1 for the
      // upper. outerV is the y direction from the terminator toward the lit limb.
      int c = 1;
      int outerV = 1;
      float off;
      // Terminator angle: fraction 0 gives -π, 0.25 gives -π/2 and 0.5 gives 0.
      final float terminatorAngle = (float)((fraction - 0.5f) * 2 * Math.PI);
      // Below 0.25, the top half is dark plus an oval that shrinks from the full circle at
      // fraction 0 (off = radius) to nothing at 0.25.
      if (fraction - 0.5f < -0.25f) {
         float afn = (float) Math.sin(0.5f * (float)Math.PI * (fraction - 0.5f - 0.25f) / 0.25f);
         off = afn * radius;
         shadowCanvas.drawArc(fullcircle, 180, 180, true, shadowpaint);
         RectF xboxbot = new RectF(leftOnCircle-0.25f, centerY-off,
                                   rightOnCircle+0.25f, centerY+off);
         shadowCanvas.drawOval(xboxbot, shadowpaint);
      }
      else if (fraction - 0.5f < 0) {
         // From 0.25 to 0.5, the top half is dark and a lit oval grows from zero height to the
         // full circle at 0.5.
         float afn = (float) Math.cos(0.5f * (float)Math.PI * (fraction - 0.5f) / 0.25f);
         off = afn * radius;
         c = -1;
         shadowCanvas.drawArc(fullcircle, 180, 180, true, shadowpaint);
         RectF xoval = new RectF(leftOnCircle, centerY-off,
                                 rightOnCircle, centerY+off);
         if (shadowGradientType == ShadowGradientType.LIGHT_SIDE)
            xoval.inset(1.0f, 0.0f);
         shadowCanvas.drawOval(xoval, fullrectpaint);
      }
      else if (fraction - 0.5f < 0.25) {
         // From 0.5 to 0.75, the bottom half is dark and the lit oval shrinks back to nothing.
         float afn = (float) Math.cos(0.5f * (float)Math.PI * (fraction - 0.5f) / 0.25f);
         off = afn * radius;
         outerV = -1;
         shadowCanvas.drawArc(fullcircle, 0, 180, true, shadowpaint);
         RectF xoval = new RectF(leftOnCircle, centerY-off,
                                 rightOnCircle, centerY+off);
         if (shadowGradientType == ShadowGradientType.LIGHT_SIDE)
            xoval.inset(1.0f, 0.0f);
         shadowCanvas.drawOval(xoval, fullrectpaint);
      }
      else {
         // From 0.75 to 1, the bottom half is dark and a dark oval grows until off equals radius
         // at 1.
         float afn = (float) Math.sin(0.5f * (float)Math.PI * (fraction - 0.5f - 0.25f) / 0.25f);
         off = afn * radius;
         c = -1;
         outerV = -1;
         shadowCanvas.drawArc(fullcircle, 0, 180, true, shadowpaint);
         RectF xboxtop = new RectF(leftOnCircle-0.25f, centerY-off,
                                   rightOnCircle+0.25f, centerY+off);
         shadowCanvas.drawOval(xboxtop, shadowpaint);
      }
      // Shade a gradient along the terminator, pixel by pixel
      if (shadowGradientType != ShadowGradientType.NONE) {
         int topmaxsoncircle;
         float nightv = 1;
         int xcolor = nightOpacity;
         int maxsoncircle = 1;
         float wval = 1, gPeak = 1, cn = 0;
         if (shadowGradientType == ShadowGradientType.LIGHT_SIDE) {
            maxsoncircle = (int)(radius*radius);
            // nightv, the exponent below, ranges from 0.5 at fraction 0 or 1 up to 1 at 0.5.
            nightv = 1 - Math.abs(fraction - 0.5f);
         }
         else {
            // The dark-side gradient spans the twilight band
            double twilightSpan = Math.abs(AstroCalc.civilTwilightAltitude - AstroCalc.sunriseAltitude);
            // The band width in px scales with |sin(2π·fraction)|: 0 at fractions 0 and 0.5, and
            // widest at 0.25 and 0.75.
            gPeak = (float)(radius * Math.asin(twilightSpan) * Math.abs(Math.sin(fraction * 2 * Math.PI)));
            // The dark-side band runs from the terminator into the shadow, opposite to the
            // lit-side band.
            outerV *= -1;
         }
         // Anti-aliasing is off so that each point covers a single pixel and, in SRC mode,
         // replaces it.
         shadowpaint.setAntiAlias(false);
         if ((drawStyle == ShadowBitmapStyle.DISC)) {
            // On a disc, the gradient lands only where the disc is already painted.
            shadowpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            xcolor = 210;
         }
         // x runs over pixel centres from the middle outward, and each step draws the mirrored
         // columns centerX ± x.
         for (float x = 0.5f; x<=radius+1.0f; x+=1.0f) {
            // f is the terminator's y at offset x, on the ellipse with half-width radius and
            // half-height off.
            float f = centerY+c*off*(float)Math.sqrt(1-(float)Math.pow(x/radius, 2));
            if (x >= radius)
               f = (int)centerY;
            if (shadowGradientType == ShadowGradientType.LIGHT_SIDE) {
               if (x < radius)
                  topmaxsoncircle = Utility.roundTowards(outerV, outerV*(float)Math.sqrt(maxsoncircle - x*x)
                                             + centerY);
               else
                  topmaxsoncircle = (int)centerY;
               gPeak = (int) Math.abs(radius - topmaxsoncircle);
               wval = (float)Math.asin(x/radius);
               cn = (float)Math.cos(wval);
            }
            else {
               topmaxsoncircle = (int) (f + gPeak*outerV);
            }
            // Draws only when the band's far end lies in direction outerV from f.
            if (Math.signum(topmaxsoncircle - f) == outerV) {
               for (int y = Utility.roundTowards(-outerV, f);
                     y != topmaxsoncircle; y+=outerV) {
                  int opacity = xcolor;
                  if (shadowGradientType == ShadowGradientType.LIGHT_SIDE) {
                     wval = (float)Math.asin((radius-y)/gPeak);
                     float cosv = (float)Math.cos(terminatorAngle - wval);
                     // cn is 1 on the middle column and 0 at the limb, so at the limb opacity
                     // stays at xcolor. Elsewhere it falls where cos(terminatorAngle - wval) is positive.
                     opacity = (int)(opacity * (1.0 - cn*Math.pow(Math.max(0, cosv), nightv)));
                  } else {
                     // When |f - y| is half of gPeak, the factor is 0.5^0.9 ≈ 0.54.
                     opacity = (int)(opacity*Math.pow(Math.abs(f - y)/gPeak,0.9));
                  }
                  shadowpaint.setAlpha(opacity);
                  shadowCanvas.drawPoint(centerX+x, y, shadowpaint);
                  shadowCanvas.drawPoint(centerX-x, y, shadowpaint);
               }
            }
         }
      }
      if (drawStyle == ShadowBitmapStyle.DISC || originBitmap == null)
         // Everything done. Return the shadowed disc, or the bare shadow.
         return outbitmap;
      // Rotate the base image and composite the shadow onto it
      Paint maskpaint = new Paint(Paint.FILTER_BITMAP_FLAG);
      Bitmap rotBitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(),
                                             Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(rotBitmap);
      canvas.rotate(originAngle, originBitmap.getWidth()/2.0f, originBitmap.getHeight()/2.0f);
      canvas.drawBitmap(originBitmap, 0, 0, maskpaint);
      if (drawStyle == ShadowBitmapStyle.FINAL) {
         // Paint the shadow only where the base image is opaque
         maskpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
      } else {
         // Paint the shadow over the base image
         maskpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
      }
      // The canvas is still rotated, so the shadow turns together with the base image.
      canvas.drawBitmap(shadowbitmap, 0, 0, maskpaint);
      return rotBitmap;
   }
   
   /**
    * Encapsulate a set of operations to compute a shadow on a map, for the current conditions.
    */
   public static class MapShadow {
      public static int nightOpacity = 208;

      public int zoom = 0;
      Location origin;
      char projection;
      private int mapWidth, imageWidth, mapHeight, imageHeight;
      public StringBuilder shadowName;
      private float pxPerLonDegree;
      /**
       * A capacity of 4 with load factor 1.0 holds the four transitions without a resize.
       */
      final HashMap<String, MapTransition> transitions = new HashMap<String, MapTransition>(4, 1.0f);
      /**
       * Index 0 holds dawn and dusk; index 1 holds sunrise and sunset.
       */
      final MapTransition[] rising = new MapTransition[2], setting = new MapTransition[2];
      float[] sinLat, cosLat, cosLon;
      final AstroCalc.SunCalc sunPos = new AstroCalc.SunCalc();
      double twilightSpan;
      private Canvas shadowCanvas;
      /**
       * Fixed from nightOpacity at construction. Later changes to the static reach file names and
       * twilight pixels, but not this night fill.
       */
      final int nightColor = Color.argb(nightOpacity, 0,0,0);
      final Paint nightPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
      final Paint twilightPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
      public FileOperations fileOps;
      private int mapInterval;
      
      public MapShadow(int givenWidth, int givenHeight, char proj, FileOperations fileops) {
         mapWidth = imageWidth = givenWidth;
         mapHeight = imageHeight = givenHeight;
         // This also scales latitude, so both axes share one px per degree; for example, 1024 px
         // gives about 2.84.
         pxPerLonDegree = mapWidth/360.0f;
         projection = proj;
         fileOps = fileops;
      }
      
      public MapShadow(int width, int height, int tileSize, Context context) {
         this(width, height, 'm', new FileOperations(context, null));
         if (DOLOG.value) Log.d(TAG, "Constructor, width = " + width);
         imageHeight = tileSize;
         imageWidth = tileSize;
         // The zoom is log2 of the map-to-tile ratio; for example, 1024 over 256 gives 2.
         if (mapWidth == imageWidth)
            zoom = 0;
         else
            zoom = Integer.numberOfTrailingZeros(mapWidth/imageWidth);
         SharedPreferences settings = context.getApplicationContext().getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
         // The preference holds seconds as a string, so "300" gives 300000 ms. A non-numeric value
         // throws NumberFormatException.
         mapInterval = Integer.parseInt(settings.getString("interval", context.getString(R.string.pref_interval_default))) * 1000;
      }

      /**
       * Build a cache filename for the whole map at the given instant.
       * 
       * @param clock
       * @return filename
       */
      public StringBuilder buildShadowName(Calendar clock) {
         return buildShadowName(clock, 0, 0);
      }
      
      /**
       * Build a cache filename, embedding the tile coordinates and zoom, if any, the time
       * interval, and nightOpacity
       * 
       * @param clock
       * @param tileX
       * @param tileY
       * @return filename including zoom and tileX/Y information, if any
       */
      public StringBuilder buildShadowName(Calendar clock, int tileX, int tileY) {
         StringBuilder filename =
            new StringBuilder(MapUtility.basePrefix("shadow", projection, mapWidth, mapHeight));
         // Tiled names carry the tile, the zoom and the time rounded to mapInterval. The whole-map
         // name counts 57-hour periods instead, as 57 times the period index; for example,
         // 300000000 ms gives 57.
         if (mapWidth != imageWidth) {
            // Use real cache tile number
            filename.append(tileX).append('_').append(tileY).append('_').append(zoom).append('_')
               .append(Utility.roundToInterval(clock.getTimeInMillis(), mapInterval));
         }
         else {
            // use a pseudo-tile number that changes every SHADOW_INTERVAL hours
            filename.append(SHADOW_INTERVAL*(clock.getTimeInMillis()/205200000L));
         }
         // nightOpacity is part of the name, so a changed opacity never reuses an old file.
         filename.append('_').append(nightOpacity).append(".png");
         return filename;
      }
         
      /**
       * Draw a shadow for the entire world.
       * 
       * @param clock
       * @return
       * @throws MapUtility.MapException
       */
      public Bitmap drawMapShadow(Calendar clock) throws MapUtility.MapException {
         System.gc();
         return drawMapShadow(clock, 0, 0);
      }
      
      /**
       * Draw a shadow for the given tile.
       * 
       * @param clock
       * @param tileX
       * @param tileY
       * @return
       * @throws MapUtility.MapException
       */
      public Bitmap drawMapShadow(Calendar clock, int tileX, int tileY) throws MapUtility.MapException {
         Bitmap mapShadow = null;
         shadowName = buildShadowName(clock, tileX, tileY);
         Date sinceMidnight;
         // The whole map is drawn for midnight of the clock's day in the clock's time zone and
         // shifted afterwards. Tiles use the time rounded to mapInterval and are not shifted.
         if (mapWidth == imageWidth) {
            // Whole map: the shadow is drawn for midnight and shifted afterwards
            Calendar timeMarker = (Calendar)clock.clone();
            timeMarker.set(Calendar.HOUR_OF_DAY, 0);
            timeMarker.set(Calendar.MINUTE, 0);
            timeMarker.set(Calendar.SECOND, 0);
            timeMarker.set(Calendar.MILLISECOND, 0);
            sinceMidnight = new Date(timeMarker.getTimeInMillis());
         }
         else {
            sinceMidnight = new Date(Utility.roundToInterval(clock.getTimeInMillis(), mapInterval));
         }
         if (CACHE_SHADOW) {
            // findFile's result is dereferenced, so it must not be null; an empty name means no
            // cached file. If loadBitmap returns null, the shadow is drawn anew.
            StringBuilder foundName = fileOps.findFile(shadowName);
            if (foundName.length() != 0) {
               shadowName = foundName;
               mapShadow = fileOps.loadBitmap(foundName, true, null);
            }
         }
         if (mapShadow == null) {
            // No shadow is cached: draw one a row at a time, then cache it.
            if (DOLOG.value) Log.d(TAG, "Drawing map shadow");
            mapShadow = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            shadowCanvas = new Canvas(mapShadow);
            nightPaint.setColor(nightColor);
            nightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            twilightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            transitions.clear();
            transitions.put("dawn", rising[0] = new MapTransition("dawn", AstroCalc.civilTwilightAltitude));
            transitions.put("rise", rising[1] = new MapTransition("rise", AstroCalc.sunriseAltitude));
            transitions.put("set", setting[1] = new MapTransition("set", AstroCalc.sunriseAltitude));
            transitions.put("dusk", setting[0] = new MapTransition("dusk", AstroCalc.civilTwilightAltitude));
            if (mapWidth == imageWidth) {
               // Whole map: start at the top edge and at longitude -180
               float lat00 = 90;
               if (projection == 'm')
                  lat00 = (float)MapUtility.rawLat((mapHeight/2)/pxPerLonDegree);
               origin = Geo.createLocation(lat00, -180, "");
            }
            else
               origin = MapUtility.mapTileCorner(zoom, tileX, tileY);
            long y00;
            if (projection == 'm')
               y00 = Math.round(MapUtility.mercatorLat(origin.getLatitude()) * pxPerLonDegree);
            else
               y00 = Math.round(origin.getLatitude() * pxPerLonDegree);
            sinLat = new float[imageHeight];
            cosLat = new float[imageHeight];
            // Holds one more entry than there are columns, because drawGradient loops inclusively
            // up to imageWidth.
            cosLon = new float[imageWidth+1];
            int y;
            // Pre-compute the sine and cosine of each row's latitude
            for (y = 0; y < imageHeight; ++y) {
               float lat;
               if (projection == 'm')
                  lat = (float)Math.toRadians(MapUtility.rawLat((y00-y)/pxPerLonDegree));
               else {
                  lat = (float)Math.toRadians((y00 - y)/pxPerLonDegree);
                  if (Math.abs(lat) >= Math.PI/2 - 0.001) {
                     // Keep away from the poles, where cos(lat) approaches zero
                     lat -= 0.001*Math.signum(lat);
                  }
               }
               sinLat[y] = FloatMath.sin(lat);
               cosLat[y] = FloatMath.cos(lat);
            }
            // Pre-compute sun position, and the per-column cosine of the difference
            // between the sun lon and the column lon, for columns 0 through width
            sunPos.setTimeMillis(sinceMidnight.getTime());
            for (int x = 0; x <= imageWidth; ++x) {
               // Column x lies x / pxPerLonDegree degrees east of the origin longitude.
               float orientation = (float)Math.toRadians(origin.getLongitude()+x/pxPerLonDegree);
               cosLon[x] = FloatMath.cos(sunPos.hourAngleFloat - orientation);
            }
            for (y = 0; y < imageHeight; ++y) {
               // Find the twilight longitudes on this row, then draw the row.
               findTwilight(y);
               drawShadowLine(y);
               // Checked every 10 rows. The exception leaves the partial bitmap unsaved.
               if (y % 10 == 0 && Thread.currentThread().isInterrupted())
                  throw new MapUtility.MapException("drawMap interrupted");
            }
            // Release the working set before saving the result.
            cosLon = null;
            sinLat = null;
            cosLat = null;
            shadowCanvas = null;
            // The file is saved before the time-of-day shift below, so a cached image always holds
            // the midnight shadow. A loaded whole-map shadow gets the same shift.
            shadowName = fileOps.saveBitmap(shadowName, mapShadow);
         }
         else // We got it in a bitmap image, reconstitute a canvas and continue processing.
            shadowCanvas = new Canvas(mapShadow);
         if (mapWidth == imageWidth) {
            // Whole map: drop other cached shadows, then shift this one by the time of day
            String prefix = MapUtility.basePrefix("shadow", projection, imageWidth, imageHeight);
            // Removes whole-map shadows with this prefix, except the one just found or saved.
            fileOps.clearCache(prefix, shadowName.toString());
            // Fraction of a day elapsed since midnight. For example, 06:00 gives 0.25, and with a
            // 1024 px width xPos becomes -256.
            float timeShift = (clock.getTimeInMillis()-sinceMidnight.getTime()) % (24*60*60*1000)
                              / (24.0f*60.f*60.0f*1000.0f);
            int xPos = -Math.round(imageWidth*timeShift);
            MapUtility.shiftImage(mapShadow, xPos);
         }
         return mapShadow;
      }
      
      private static class MapTransition extends AstroCalc.RiseSetEvent {
         private static final long serialVersionUID = -207659761689133017L;
         private int xCoord;
   
         MapTransition(String eventType, double radians) {
            super(eventType, radians);
         }
      }
   
      /**
       * For row y, compute the x coordinates of the dawn, sunrise, sunset and dusk transitions.
       * Where the sun's hour angle is infinite, the transitions are set to limit values of
       * +/- Integer.MAX_VALUE.
       */
      final void findTwilight(int y) {
         for (int xx=0; xx<=1; ++xx) {
            double sh = sunPos.hourAngleAt(rising[xx].sinAltitude, sinLat[y], cosLat[y]);
            if (sh == Double.NEGATIVE_INFINITY) {
               // -Integer.MAX_VALUE is used here rather than MIN_VALUE so that Math.abs still
               // yields MAX_VALUE, which drawShadowLine tests for. Math.abs(Integer.MIN_VALUE)
               // stays negative.
               rising[xx].xCoord = -Integer.MAX_VALUE;
               setting[xx].xCoord = Integer.MAX_VALUE;
            }
            else if (sh == Double.POSITIVE_INFINITY) {
               rising[xx].xCoord = Integer.MAX_VALUE;
               setting[xx].xCoord = -Integer.MAX_VALUE;
            }
            else {
               // Convert the hour angle to longitudes before and after the sun's meridian,
               // normalized to -180..180, then to x coordinates.
               double leadlon = Utility.normalizeDegrees180(Math.toDegrees(sunPos.hourAngleFloat - sh));
               double traillon = Utility.normalizeDegrees180(Math.toDegrees(sunPos.hourAngleFloat + sh));
               // For example, an origin at -180, longitude 0 and a 1024 px width give x = 512.
               // Values may fall outside 0..imageWidth.
               rising[xx].xCoord = (int)Math.round((leadlon-origin.getLongitude())*pxPerLonDegree);
               setting[xx].xCoord = (int)Math.round((traillon-origin.getLongitude())*pxPerLonDegree);
            }
         }
         // The span between the dawn and sunrise altitudes; it is the same on every row.
         twilightSpan = Math.abs(rising[0].altitude - rising[1].altitude);
      }
   
      /**
       * Draw the part of the shadow image at line y, from the start of the image to the end.
       */
      final void drawShadowLine(int y) {
         // A dawn at MAX_VALUE means no dawn anywhere on the row. A sunset at MAX_VALUE skips both
         // branches and leaves the row transparent.
         if (rising[0].xCoord == Integer.MAX_VALUE) {
            // Night along the whole line
            shadowCanvas.drawLine(0, y, imageWidth, y, nightPaint);
         }
         else if (setting[1].xCoord != Integer.MAX_VALUE) {
            // Night between dusk and dawn
            if (rising[0].xCoord >= 0) {
               // When dusk lies left of dawn, night lies between them; otherwise it wraps and runs
               // from the left edge to dawn. A dawn of -MAX_VALUE fails the test above, so no
               // night is drawn.
               if (setting[0].xCoord < rising[0].xCoord)
                  shadowCanvas.drawLine(setting[0].xCoord, y, rising[0].xCoord, y, nightPaint);
               else
                  shadowCanvas.drawLine(0, y, Math.min(imageWidth, rising[0].xCoord), y, nightPaint);
            }
            // Night following dusk, to the end of the line
            if (setting[0].xCoord < imageWidth) {
               if (rising[0].xCoord < setting[0].xCoord)
                  shadowCanvas.drawLine(Math.max(0, setting[0].xCoord), y, imageWidth, y, nightPaint);
            }
            if (Math.abs(rising[0].xCoord) == Integer.MAX_VALUE) {
               // No dawn or dusk on this line: one gradient from sunset to sunrise
               drawGradient(setting[1].xCoord, rising[1].xCoord, y);
            }
            else if (Math.abs(setting[1].xCoord) == Integer.MAX_VALUE) {
               // No sunrise or sunset on this line: one gradient from dawn to dusk
               drawGradient(rising[0].xCoord, setting[0].xCoord, y);
            }
            else {
               // Draw the full set of gradients
               drawGradient(rising[0].xCoord, rising[1].xCoord, y);
               drawGradient(setting[1].xCoord, setting[0].xCoord, y);
            }
         }
      }
   
      /**
       * Draw the given line, x from x0 to x1, at the twilight gradient given by each x
       * position.
       */
      final void drawGradient(int x0, int x1, int y) {
         int xx1;
         if (x0 < x1) {
            xx1 = Math.min(x1, imageWidth);
            for (int xx = Math.max(0, x0); xx <= xx1; ++xx) {
               computeAndDrawPixel(xx, y);
            }
         }
         else {
            // Wrap around the edge of the map, drawing both parts
            x0 -= mapWidth;
            xx1 = Math.min(x1, imageWidth);
            for (int xx = Math.max(0, x0); xx <= xx1; ++xx) {
               computeAndDrawPixel(xx, y);
            }
            xx1 = Math.min(mapWidth+x1, imageWidth);
            for (int xx = Math.max(0, mapWidth+x0); xx <= xx1; ++xx) {
               computeAndDrawPixel(xx, y);
            }
         }
      }
   
      /**
       * Compute the sun's altitude at a single point and draw it with the matching
       * twilight opacity.
       */
      final void computeAndDrawPixel(int x, int y) {
         // Solar altitude from the row's latitude, the sun's declination and the column's
         // hour-angle cosine.
         float alt = (float)Math.asin(sinLat[y]*sunPos.sinDeclination
                     + cosLat[y]*sunPos.cosDeclination*cosLon[x]);
         int opacity;
         // Below the dawn altitude the pixel is full night; between dawn and sunrise it fades to
         // 0. Halfway through twilight, 'e' gives 104 of 208, and other projections give 208 *
         // 0.5^0.6 ≈ 137.
         if (alt < rising[0].altitude)
            opacity = nightOpacity;
         else if (alt < rising[1].altitude) {
            if (projection == 'e')
               opacity = (int)(nightOpacity*((rising[1].altitude-alt)/twilightSpan));
            else
               opacity = (int)(nightOpacity*Math.pow((rising[1].altitude-alt)/twilightSpan, 0.6));
         }
         else
            opacity = 0;
         // twilightPaint uses SRC, so an alpha of 0 clears the pixel rather than leaving what was
         // there.
         twilightPaint.setAlpha(opacity);
         shadowCanvas.drawPoint(x, y, twilightPaint);
      }
   }
}
