package com.alrovik.moon.pro.android;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import app.dravaza.widget.WidgetImageryService;

import name.raltelio.common.Utility;

/**
 * The resizable moon widget. Its updates go first to the imagery service, which checks the
 * licence, draws the image and sends the update back with the licence result.
 */
public class ResizableWidgetProvider extends BaseWidgetProvider {

  /** Diameter in pixels of the image every widget shows when widgets are resizable. */
  public static final int IMAGE_DIAMETER = 720;

  public static final String EXTRA_CHECKER_RESULT = "com.alrovik.moon.pro.android.extra.CHECKER_RESULT";

  /** Largest widget image diameter in pixels; MoonApp sets it from the screen size. */
  public static int maxWidgetSize;

  /** The widget's smaller side in dp, from the launcher's options. */
  public static float getSize(AppWidgetManager awm, int appWidgetId) {
    Bundle options = awm.getAppWidgetOptions(appWidgetId);
    return Math.min(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
  }

  /** The file ImageProvider.cacheMoon keeps the image of that diameter in, for now. */
  public static CharSequence getImageryName(Context context, MoonGraphics graphics, int diameter) {
    StringBuilder name = new StringBuilder(ImageProvider.FILE_PREFIX).append(diameter).append('_')
        .append(Math.round(graphics.getLocation().getLatitude())).append('_')
        .append(Math.round(graphics.getLocation().getLongitude())).append('_')
        .append(Utility.truncateToInterval(System.currentTimeMillis(), 3600));
    if (MoonGraphics.showCheese(MoonApp.getSharedPrefs(context))) name.append("_cheesy");
    return name.append(".png");
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getExtras() != null) {
      Bundle extras = new Bundle(intent.getExtras());
      extras.putInt(LAYOUT_ID_KEY, R.layout.moonwidget_resizable);
      intent.putExtras(extras);
    }
    int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    // every action that draws the widget: an update, a resize, new options
    if (ids != null && (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
        || ACTION_MOTOBLUR_RESIZE.equals(intent.getAction())
        || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction()))) {
      if (!intent.getBooleanExtra("from_imagery_service", false)) {
        JobIntentService.enqueueWork(context, WidgetImageryService.class,
            WidgetImageryService.Companion.getJobId(),
            new Intent().putExtras(intent).putExtra("diameters", new int[] { IMAGE_DIAMETER }));
        return;
      }
      if (!intent.getBooleanExtra(EXTRA_CHECKER_RESULT, false)) {
        // licence refused or not answered: the widget says so instead of showing the moon
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.moonwidget_resizable);
        views.setTextViewText(R.id.moon_data, context.getText(R.string.widget_license_refused));
        views.setViewVisibility(R.id.moon_data, View.VISIBLE);
        AppWidgetManager.getInstance(context).updateAppWidget(ids, views);
        return;
      }
    }
    super.onReceive(context, intent);
  }
}
