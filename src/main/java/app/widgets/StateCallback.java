package app.widgets;

/**
 * Single-method listener told of a state change through a zoomIn flag.
 */
public interface StateCallback {
    void onStateChanged(boolean zoomIn);
}
