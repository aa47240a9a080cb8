/*
 * Stand-in for the licence server, which can't be had here. It ALWAYS REFUSES: whatever the key,
 * it answers onLicenseChecked(false, reason) on the main looper. The check stays in force; nothing
 * passes it.
 */
package name.raltelio.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseServer {
  public static final String REFUSED = "no licence server";

  private final Handler handler = new Handler(Looper.getMainLooper());

  public LicenseServer(Context context, String key) {
  }

  public void check(LicenseChecker.Callback callback) {
    handler.post(() -> callback.onLicenseChecked(false, REFUSED));
  }

  /** Drops an answer not yet delivered. */
  public void close() {
    handler.removeCallbacksAndMessages(null);
  }
}
