/*
 * Base for device location sources: subclasses add and remove listeners and receivers, and use the
 * interval and forwarding intent built here. create always returns the platform implementation.
 * cachedLocation lives in the companion, so it is one value for the whole process.
 */
package dev.raltelio.geo

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import name.raltelio.common.DeviceLocation

/**
 * A source of raw fixes from the device: to listeners, and as broadcasts to receiver classes. The
 * latest fix is shared by every delegate.
 */
abstract class LocationDelegate(protected val context: Context) {

    abstract fun requestListener(listener: DeviceLocation.ChangeListener, isForeground: Boolean)

    abstract fun removeListener(listener: DeviceLocation.ChangeListener)

    abstract fun requestReceiver(receiver: Class<*>, isForeground: Boolean)

    abstract fun removeReceiver(receiver: Class<*>)

    /** A minute in the foreground, 15 minutes in the background. */
    fun updateInterval(isForeground: Boolean): Long = if (isForeground) 60 * 1000L else 15 * 60 * 1000L

    /** The explicit broadcast to the receiver class that carries each fix (mutable: the fix is added). */
    fun forwarderFor(receiver: Class<*>): PendingIntent {
        val intent = Intent(context.packageName + ".action.GEO_LOCATION_CHANGE", null, context, receiver)
        // Intents to different receiver classes are not equal, so each class gets its own
        // PendingIntent even with request code 0. Later calls for the same class return that one
        // again. It is mutable so the fix can be added to it when it is sent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
    }

    companion object {
        var cachedLocation: Location? = null

        fun create(context: Context): LocationDelegate = PlatformLocationDelegate(context)
    }
}
