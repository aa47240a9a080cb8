/*
 * Forwards a dialog button press to the owning NotifMgmtActivity instance's onDialogAction,
 * passing the dialog and the pressed button's which code unchanged.
 */
package app.notif.listeners;

import android.content.DialogInterface;

import app.dravaza.notif.NotifMgmtActivity;

/** calls {@link NotifMgmtActivity#onDialogAction} **/
public final class DialogActionListener implements DialogInterface.OnClickListener
{
  public final NotifMgmtActivity owner;

  public DialogActionListener(final NotifMgmtActivity owner) {this.owner = owner;}

  @Override
  public final void onClick(final DialogInterface dialog, final int which)
  {owner.onDialogAction(dialog, which);}
}
