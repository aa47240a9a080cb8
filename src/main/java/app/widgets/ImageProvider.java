/*
 * Content provider that serves only file reads. openFile opens the .png or .jpg file named by the
 * URI path, read-only, and every other provider operation returns null or 0. Verbose logging is
 * switched by the shared Utils.settings.
 */
package app.widgets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

import dev.raltelio.Utils;

public abstract class ImageProvider extends ContentProvider {
    private static final Utils.AppSettings debugConfig = Utils.settings;

    @Override
    public boolean onCreate() {
        // All the work is done in openFile()
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Opens the image file named by the URI's path, read-only.
     * @see ContentProvider#openFile(Uri, String)
     */
    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode)
            throws FileNotFoundException {
        // Locking on the provider instance lets only one open run at a time per provider.
        synchronized (this) {
            final String path = uri.getPath();
            if (path == null) {
                throw new FileNotFoundException("Null path supplied to " + getClass());
            }
            // The suffix check is case-sensitive, so "/a/b.PNG" is rejected, and it runs before
            // the slash check; "/images/a.png" passes both checks, while "a.png" fails the slash
            // check.
            if (!path.endsWith(".png") && !path.endsWith(".jpg")) {
                throw new FileNotFoundException("Non-image path supplied to " + getClass());
            }
            if (debugConfig.verbose) Log.d("ImageProvider", "openFile started, path = " + path);

            if (!path.contains("/")) {
                throw new FileNotFoundException("No parameters supplied to " + getClass());
            }
            // The round trip through a file URI yields an absolute file; a relative path resolves
            // against the process working directory.
            URI theURI = new File(path).toURI(); // i.e., "file://" + getPath, encoded
            // The file always opens read-only, whatever mode the caller asked for.
            ParcelFileDescriptor result = ParcelFileDescriptor.open(new File(theURI),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            if (debugConfig.verbose) Log.d("ImageProvider", "openFile finished, URI = " + theURI);
            return result;
        }
    }
}
