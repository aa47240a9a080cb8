/*
 * Click listener for the dialog's primary button that hands each click to
 * AstroDialogFragment.onCloseClicked for the fragment it was built with.
 */
package app.share;

import android.view.View;

public final class AstroDialogCloseListener implements View.OnClickListener {

    public final AstroDialogFragment owner;

    public AstroDialogCloseListener(AstroDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        AstroDialogFragment.onCloseClicked(owner, view);
    }
}
