/*
 * Forwards a view click, with the OngoingNotifDialog owner kept at construction, to the static
 * OngoingNotifDialog.onCloseClick.
 */
package app.notif.listeners;

import android.view.View;

import app.dravaza.notif.OngoingNotifDialog;

public final class ViewClickListener implements View.OnClickListener
{
  public final OngoingNotifDialog owner;

  public ViewClickListener(final OngoingNotifDialog owner) {this.owner = owner;}

  @Override
  public final void onClick(final View view) {OngoingNotifDialog.onCloseClick(owner, view);}
}
