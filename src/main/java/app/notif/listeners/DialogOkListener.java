/*
 * Passes a dialog button press to the static EventConfigDialog.onConfirmClick together with the
 * owner dialog stored at construction, so the static handler knows which dialog instance to act
 * on.
 */
package app.notif.listeners;

import android.content.DialogInterface;

import app.dravaza.notif.EventConfigDialog;

/**
 * calls {@link EventConfigDialog#onConfirmClick}
 */
public final class DialogOkListener implements DialogInterface.OnClickListener
{
  public final EventConfigDialog owner;

  public DialogOkListener(final EventConfigDialog owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which)
  {EventConfigDialog.onConfirmClick(owner, dialog, which);}
} // END DialogOkListener
