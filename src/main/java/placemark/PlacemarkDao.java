package placemark;

import android.database.Cursor;

import app.dravaza.map.Placemark;

public interface PlacemarkDao {
    Placemark findByName(String placeName);

    Cursor search(String pattern);

    Placemark[] findNearby(double latitude, double longitude, float zoom);

    // Longitude range that wraps around: matches center_lon > west or center_lon < east
    Placemark[] findInBoundsWrapped(float maxZoom, float south, float north, float west, float east);

    Placemark findById(int placemarkId);

    /**
     * Plain longitude range: both bounds are inclusive, and west must not exceed east for anything
     * to match.
     */
    Placemark[] findInBounds(float maxZoom, float south, float north, float west, float east);
}
