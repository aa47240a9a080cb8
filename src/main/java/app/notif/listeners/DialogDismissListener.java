/*
 * Sends dialog button presses to the static NotifMgmtActivity.onDialogDismiss; because it holds no
 * state, one instance can serve any dialog.
 */
package app.notif.listeners;

import android.content.DialogInterface;

import app.dravaza.notif.NotifMgmtActivity;

/** calls {@link NotifMgmtActivity#onDialogDismiss} **/
public final class DialogDismissListener implements DialogInterface.OnClickListener
{
  @Override
  public final void onClick(final DialogInterface dialog, final int which)
  {NotifMgmtActivity.onDialogDismiss(dialog, which);}
}
