/*
 * A read-only description of one moon map tile: implementations supply the zoom, column and bounds
 * in degrees, and nothing here computes them.
 */
package tiles;

/**
 * One tile of the moon map: its zoom level, its column among columnCount() columns, and its
 * bounds in degrees (latitude() is the latitude the tile stands for).
 */
public interface Tile {
    int zoom();

    float minLat();

    float maxLat();

    float minLon();

    float maxLon();

    float height();

    float width();

    float latitude();

    int column();

    int columnCount();
}
