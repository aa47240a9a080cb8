/*
 * Click listener holding one ZoomControl; every click is passed to its onZoomOutClick together
 * with the clicked view.
 */
package app.widgets;

import android.view.View;

import dev.raltelio.ui.ZoomControl;

public final class ZoomOutClickListener implements View.OnClickListener {
    public final ZoomControl zoomControl;

    public ZoomOutClickListener(ZoomControl zoomControl) {
        this.zoomControl = zoomControl;
    }

    @Override
    public final void onClick(View view) {
        zoomControl.onZoomOutClick(view);
    }
}
