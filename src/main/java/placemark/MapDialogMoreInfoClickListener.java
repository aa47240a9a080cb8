/*
 * A dialog button listener bound to one PlaceDetailsDialog for its whole life. Every click goes,
 * with the same dialog and button index, to that dialog's onMoreInfoClick, which decides what each
 * button does.
 */
package placemark;

import android.content.DialogInterface;

import app.dravaza.map.PlaceDetailsDialog;

/**
 * Forwards the dialog button click, with its button index, to PlaceDetailsDialog.onMoreInfoClick
 * for the dialog held here.
 */
public final class MapDialogMoreInfoClickListener implements DialogInterface.OnClickListener {
    public final PlaceDetailsDialog dialog;

    public MapDialogMoreInfoClickListener(PlaceDetailsDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.onMoreInfoClick(dialogInterface, which);
    }
}
