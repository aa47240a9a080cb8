/*
 * Holds only the callback type through which a licence check reports whether the licence was
 * confirmed, and why not.
 */
package name.raltelio.common;

/**
 * The licence check's answer. {@link name.raltelio.common.channel.Channel#checkLicense} asks the
 * licence server and calls back on the main thread.
 */
public class LicenseChecker {

  public interface Callback {
    /** licensed is true only when the server confirmed the licence; reason says why not. */
    void onLicenseChecked(boolean licensed, String reason);
  }
}
