/*
 * Treats the red_filter setting, off when unset, as the app's night mode.
 */
package ui;

import util.Preferences;

/**
 * The display mode chosen in the settings.
 */
public class ThemeHelper {

  /** The night mode of this app is its red filter. */
  public static boolean isNightMode(Preferences preferences) {
    return preferences.getBoolean("red_filter", false);
  }
}
