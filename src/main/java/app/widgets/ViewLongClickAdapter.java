/*
 * Long-click listener that shows the view's tooltip through ViewTooltips.showTooltip.
 */
package app.widgets;

import android.view.View;

public final class ViewLongClickAdapter implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        return ViewTooltips.showTooltip(view);
    }
}
