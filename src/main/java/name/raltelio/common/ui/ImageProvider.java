/*
 * Content provider that opens files named by a content URI's path and returns read-only
 * descriptors. Every other provider operation returns null or zero, and logging is gated by a
 * shared debug flag.
 */
package name.raltelio.common.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

import name.raltelio.common.AppConfig;

// Serves local files read-only, using the path of the content URI as the file path.
public class ImageProvider extends ContentProvider {
    /**
     * Read once at class load from the default settings; only its debug flag is used, to enable
     * logging.
     */
    private static final AppConfig.Settings settings = AppConfig.DEFAULT_SETTINGS;

    /**
     * Synchronized, so concurrent opens run one at a time; the mode argument is ignored.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String parms = uri.getPath();
        if (settings.debug) Log.d("ImageProvider", "openFile started, parms = " + parms);
        if (parms.contains("/")) {
            // Going through toURI makes the path absolute before it is turned back into a File.
            URI u = new File(parms).toURI();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(u), ParcelFileDescriptor.MODE_READ_ONLY);
            if (settings.debug) Log.d("ImageProvider", "openFile finished, URI = " + u);return pfd;
        } else throw new FileNotFoundException("No parameters supplied to " + getClass());
    }

    @Override
    public boolean onCreate() { return false; }

    /**
     * Query, insert, update, getType and delete do nothing, so openFile is the only working
     * operation.
     */
    @Override
    public Cursor query(Uri url, String[] projection, String selection,
                        String[] selectionArgs, String sort) {
        return(null);
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) { return(null); }

    @Override
    public int update(Uri url, ContentValues values, String where,
                      String[] whereArgs) { return(0); }

    @Override
    public String getType(Uri url) { return(null); }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) { return(0); }
}
