/*
 * Serves moon images to other processes through a content URI whose path is /diameter[/time].
 * openFile parses the path and calls cacheMoon, which either finds a matching PNG already saved or
 * draws one with MoonGraphics and saves it. It then returns a read-only descriptor for that file.
 * All the other ContentProvider operations are inert stubs.
 */
package com.alrovik.moon.pro.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.List;

import name.raltelio.common.BaseApp;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utility;

public class ImageProvider extends ContentProvider {
    
    // exclusive access to files
    private static final Object SINGLETON       = new Object();
       
    private static final String TAG = "ImageProvider";
    private static final BaseApp.LogFlag DOLOG = MoonApp.DOLOG; 
    
    /**
     * Also used by BaseWidgetProvider to clear these images when widgets are removed.
     */
    public static final String 
        FILE_PREFIX = "provider_image_";
       
    @Override
    public boolean onCreate() {
        return false;
    }
    
    
    /**
     * Returns the path of a PNG file for this diameter, location and time, drawing it only when no
     * file with the same name exists.
     */
    public static String cacheMoon(Context context, int diameter, long theTime) {
        
        final FileOperations files = new FileOperations(context, null);
        MoonGraphics mg = new MoonGraphics(context);
        
        Location loc = mg.getLocation();
        // Latitude and longitude are rounded to whole degrees, so nearby positions share a file.
        // At diameter 150, latitude 40.7 and longitude -74.2, the name begins
        // provider_image_150_41_-74_.
        StringBuilder fileNameBuf = new StringBuilder(FILE_PREFIX)
            .append(diameter).append('_')
            .append(Math.round(loc.getLatitude())).append('_')
            .append(Math.round(loc.getLongitude())).append('_')
            .append(Utility.truncateToInterval(theTime, 3600));
            
        // Cheese and plain images get different names, so changing the preference forces a fresh
        // drawing.
        if (MoonGraphics.showCheese(MoonApp.getSharedPrefs(context)))
            fileNameBuf.append("_cheesy");
        
        fileNameBuf.append(".png");
            
        StringBuilder result;
        // The static lock covers the lookup, the clear and the save, so concurrent callers cannot
        // clear or rewrite a file another caller is handling.
        synchronized (SINGLETON) {
            result = files.findFile(fileNameBuf);
            if (result.length() == 0) {
                if (DOLOG.value) Log.d(TAG, "drawMoon: creating new image " + fileNameBuf);
                Bitmap draw = mg.draw(diameter, theTime);
                // Older provider images are removed before the new one is saved, so images for
                // other sizes, places or times are not kept.
                files.clearCache(ImageProvider.FILE_PREFIX,"");
                result = files.saveBitmap(fileNameBuf, draw);
            } else {
                if (DOLOG.value) Log.d(TAG, "drawMoon: image found in cache " + result);
            }
        }

        return result.toString();
    }
    
    
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) 
        throws FileNotFoundException 
    {
        final List<String> parms = uri.getPathSegments();
        if (DOLOG.value) Log.d(TAG, "openFile" + " started, parms = " + parms);
        
        // A non-numeric segment throws NumberFormatException, and a diameter of zero or less
        // returns null.
        final int diameter = Integer.parseInt(parms.get(0));
        if (diameter <= 0) return null;
        
        long theTime = 0;
        if (parms.size() > 1) 
            theTime = Long.parseLong(parms.get(1));
        // If the time is missing, zero or negative, the current time is used.
        if (theTime <= 0) theTime = System.currentTimeMillis();
        
        final URI fileURI = URI.create("file:///" + 
              cacheMoon(getContext(), diameter, theTime));
        
        ParcelFileDescriptor pfd =
            ParcelFileDescriptor.open(new File(fileURI), ParcelFileDescriptor.MODE_READ_ONLY);
        
        if (DOLOG.value) Log.d(TAG, "openFile" + " finished, URI = " + fileURI);
        
        return pfd;
        
    }
    
    /**
     * Only openFile is served; type, query, insert, update and delete return null or 0.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }   

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}  

}
