/*
 * Click listener holding one ClickFragment; every click passes that fragment and the clicked view
 * to the static ClickFragment.onViewClick.
 */
package app.widgets;

import android.view.View;

import dev.raltelio.ui.ClickFragment;

public final class ViewClickAdapter implements View.OnClickListener {
    public final ClickFragment fragment;

    public ViewClickAdapter(ClickFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        ClickFragment.onViewClick(fragment, view);
    }
}
