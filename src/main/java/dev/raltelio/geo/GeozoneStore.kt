/*
 * Builds a new Geozone on every call instead of caching one, so zone 0 carries the device location
 * and default time zone current at that moment.
 */
package dev.raltelio.geo

import android.content.Context
import name.raltelio.common.DeviceLocation
import org.joda.time.DateTimeZone

/**
 * Geozones by id. Only zone 0 exists: the user's place (DeviceLocation) in the default time zone.
 */
class GeozoneStore {
    companion object {
        /** The zone with this id, read fresh; null for an id no zone has. */
        fun get(context: Context, id: Int): Geozone? =
            if (id == 0) Geozone(0, DateTimeZone.getDefault(), DeviceLocation.getInstance(context).location, true)
            else null
    }
}
