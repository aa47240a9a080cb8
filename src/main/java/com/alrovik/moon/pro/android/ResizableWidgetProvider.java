package com.alrovik.moon.pro.android;

/**
 * The resizable moon widget.
 */
public class ResizableWidgetProvider {

  /** Largest widget image diameter in pixels; MoonApp sets it from the screen size. */
  public static int maxWidgetSize;
}
