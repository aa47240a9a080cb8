// Stand-in for the LiveView watch host app's plug-in SDK, which no registry serves: the link to
// the watch's display, with only the members LiveViewService calls. It keeps what is on the
// display instead of sending it to a watch.
package com.sonyericsson.extras.liveview.plugins;

import android.graphics.Bitmap;

public class LiveViewAdapter {

    /** What the (one) watch shows: the last image sent, null after clearDisplay. */
    public static Bitmap display;

    /**
     * Ignores pluginId and position: the whole bitmap becomes the display.
     */
    public void sendImageAsBitmap(int pluginId, int x, int y, Bitmap bitmap) {
        display = bitmap;
    }

    public void clearDisplay(int pluginId) {
        display = null;
    }
}
