/*
 * Starts a promotion intent from any channel and ignores the failure when no activity can handle
 * it.
 */
package name.raltelio.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the distribution channel: what every store channel can do.
 */
public class BaseChannel {

  /** Opens the promoted page; without an app to show it, nothing happens. */
  public static void showPromoMessage(Context ctxt, Intent promoIntent) {
    // Only ActivityNotFoundException is caught; any other failure still reaches the caller.
    try {
      ctxt.startActivity(promoIntent);
    } catch (ActivityNotFoundException e) {
      // no store app on this device
    }
  }
}
