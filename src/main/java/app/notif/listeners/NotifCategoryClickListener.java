/*
 * Hands a view click to the static EclipseNotifOptionsDialog.onCloseClick along with the dialog
 * instance stored at construction, letting a shared static method act on that instance.
 */
package app.notif.listeners;

import android.view.View;

import app.dravaza.notif.EclipseNotifOptionsDialog;

/**
 * delegates onclick to {@link EclipseNotifOptionsDialog#onCloseClick}
 */
public final class NotifCategoryClickListener implements View.OnClickListener
{
  public final EclipseNotifOptionsDialog owner;

  public NotifCategoryClickListener(final EclipseNotifOptionsDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(final View v)
  {
    EclipseNotifOptionsDialog.onCloseClick(owner, v);
  }
} // END class NotifCategoryClickListener
