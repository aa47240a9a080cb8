/*
 * Re-exports BaseApp's shared flag object and platform checks under other names; isChromeOs stays
 * false until BaseApp.onCreate sets it, and cacheLimit starts at zero.
 */
package name.raltelio.common;

/**
 * App-wide settings read by the shared code under their older names.
 */
public class AppConfig {

  public static class LogSettings extends BaseApp.LogSettings {}

  public static final LogSettings defaultLog = BaseApp.FLAGS;
  public static final int apiLevel = BaseApp.PLATFORM_VERSION;
  public static final boolean isKindle = BaseApp.IS_KINDLE;
  public static final boolean isKindleFire = BaseApp.IS_KINDLE_HD;
  public static boolean isChromeOs;
  public static int cacheLimit;
}
