/*
 * A dialog button listener bound to one PlaceDetailsDialog for its whole life. Every click goes,
 * with the same dialog and button index, to that dialog's onZoomClick, which decides what each
 * button does.
 */
package placemark;

import android.content.DialogInterface;

import app.dravaza.map.PlaceDetailsDialog;

/**
 * Forwards the dialog button click, with its button index, to PlaceDetailsDialog.onZoomClick for
 * the dialog held here.
 */
public final class MapDialogZoomClickListener implements DialogInterface.OnClickListener {
    public final PlaceDetailsDialog dialog;

    public MapDialogZoomClickListener(PlaceDetailsDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.onZoomClick(dialogInterface, which);
    }
}
