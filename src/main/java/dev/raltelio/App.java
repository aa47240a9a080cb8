package dev.raltelio;

import name.raltelio.common.BaseApp;

/**
 * The app's settings flags under the name the notification dialogs use.
 */
public class App {

  public static class AppSettings extends Utils.AppSettings {}

  public static final AppSettings settings = BaseApp.FLAGS;
}
