/*
 * An immutable value for a place that alarms are computed against, built by GeozoneStore. The id,
 * time zone and location may each be null. toString leaves the coordinates out when there is no
 * location.
 */
package dev.raltelio.geo;

import android.location.Location;

import org.joda.time.DateTimeZone;

/**
 * A place an alarm is computed for: its stored id, time zone and coordinates (null when unknown).
 */
public class Geozone {

    private final Integer id;
    private final DateTimeZone timeZone;
    private final Location location;
    private final boolean userLocation;

    public Geozone(Integer id, DateTimeZone timeZone, Location location, boolean userLocation) {
        this.id = id;
        this.timeZone = timeZone;
        this.location = location;
        this.userLocation = userLocation;
    }

    public Integer getId() {
        return id;
    }

    public DateTimeZone getTimeZone() {
        return timeZone;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * True for the zone that follows the device's place.
     */
    public boolean isUserLocation() {
        return userLocation;
    }

    @Override
    public String toString() {
        return "Geozone " + id + " (" + timeZone + (location != null ?
                ", " + location.getLatitude() + "," + location.getLongitude() : "") + ")";
    }
}
