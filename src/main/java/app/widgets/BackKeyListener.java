/*
 * Dialog key listener that hands every key event to KeyDialogFragment.onDialogKey and returns its
 * answer as the consumed flag.
 */
package app.widgets;

import android.content.DialogInterface;
import android.view.KeyEvent;

import dev.raltelio.ui.KeyDialogFragment;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return KeyDialogFragment.onDialogKey(dialog, keyCode, event);
    }
}
