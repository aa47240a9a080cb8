/*
 * Click listener holding one ZoomControl; every click is passed to its onZoomInClick together with
 * the clicked view.
 */
package app.widgets;

import android.view.View;

import dev.raltelio.ui.ZoomControl;

public final class ZoomInClickListener implements View.OnClickListener {
    public final ZoomControl zoomControl;

    public ZoomInClickListener(ZoomControl zoomControl) {
        this.zoomControl = zoomControl;
    }

    @Override
    public final void onClick(View view) {
        zoomControl.onZoomInClick(view);
    }
}
