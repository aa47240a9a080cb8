/*
 * Click listener that calls onDateTimeClick on the captured DataView, passing it the captured
 * activity and the clicked view; both are fixed when the listener is created.
 */
package app.share;

import android.app.Activity;
import android.view.View;

import app.dravaza.DataView;

public final class DataViewClickListener implements View.OnClickListener {

    public final Activity activity;
    public final DataView dataView;

    public DataViewClickListener(Activity activity, DataView dataView) {
        this.activity = activity;
        this.dataView = dataView;
    }

    @Override
    public final void onClick(View view) {
        dataView.onDateTimeClick(activity, view);
    }
}
