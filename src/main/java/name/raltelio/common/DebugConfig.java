/*
 * Exposes the shared BaseApp flag object as WIDGET under a widget-specific type.
 */
package name.raltelio.common;

/**
 * Debug flags of the widget code.
 */
public class DebugConfig {

  public static class Flags extends AppConfig.LogSettings {}

  public static final Flags WIDGET = BaseApp.FLAGS;
}
