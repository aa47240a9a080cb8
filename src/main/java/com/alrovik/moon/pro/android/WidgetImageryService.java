/*
 * Renders widget imagery in the background and then asks the widget provider to redraw. Each
 * intent carries a diameter and a widget id. Before Android O the work runs on a new thread; on O
 * and later the service goes foreground with a low-importance notification and runs the work on
 * the intent worker thread. ImageryRunnable waits for the generator to load, reuses a cached image
 * named for the diameter or renders and saves a new one, then broadcasts an app widget update for
 * that widget.
 */
package com.alrovik.moon.pro.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alrovik.moon.imagery.ImageryGenerator;

import name.raltelio.common.DebugFlags;
import name.raltelio.common.FileCache;
import name.raltelio.common.spacetime.DataLoader;

public class WidgetImageryService extends IntentService
{
    protected static final DebugFlags.DebugConfig debug = MoonApp.DEBUG;

    public WidgetImageryService()
    {
        super("WidgetImageryService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if( intent == null )
            return;

        // Before O the handler returns at once and the runnable outlives it on its own thread, so
        // several requests can run concurrently; the synchronized block serialises their loading
        // and rendering.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
        {
            Runnable r = new ImageryRunnable(intent);
            new Thread(r).start();
        }
        else
        {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if( notificationManager == null )
                return;
            // On O and later a notification can only be posted on an existing channel; creating
            // one that already exists just updates it.
            NotificationChannel channel = new NotificationChannel("notif_channel_imagery",getString(R.string.generating_imagery),NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder notification =
                new Notification.Builder(this,"notif_channel_imagery")
                    .setContentTitle(getText(R.string.generating_imagery))
                    .setSmallIcon(R.drawable.ic_moon_notification);
            // The id comes from the channel name's hash, so every request reuses the same
            // foreground notification.
            startForeground("notif_channel_imagery".hashCode(), notification.build());
            Runnable r = new ImageryRunnable(intent);
            // Runs inline so the worker thread, and with it the foreground service, stays busy
            // until the image is done.
            r.run();
        }
    }

    private class ImageryRunnable implements Runnable
    {
        final Intent intent;

        private ImageryRunnable( Intent intent )
        {
            this.intent = intent;
        }

        @Override
        public void run()
        {
            ImageryGenerator imgen = new ImageryGenerator(WidgetImageryService.this);
            imgen.init();

            // Locks on the service instance so only one runnable at a time loads the generator,
            // checks the cache and renders.
            synchronized( WidgetImageryService.this )
            {
                if( !imgen.isReady() )
                {
                    imgen.load(WidgetImageryService.this, status -> onImageryStatus(imgen, status));
                    // wait until the generator has finished loading
                    while( !imgen.isReady() )
                    {
                        // Polls once a second with no timeout; an interrupt abandons the request
                        // without rendering or broadcasting.
                        try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                    }
                }

                // Defaults to 720 pixels when the extra is missing; the same diameter names the
                // cache entry and sizes the render.
                int diameterPixels = intent.getIntExtra("diameter",720);
                CharSequence imageryName = ResizableWidgetProvider.getImageryName( WidgetImageryService.this, imgen, diameterPixels);
                FileCache cache = new FileCache(WidgetImageryService.this,null);
                String cachePath = cache.find(imageryName);
                if( !TextUtils.isEmpty(cachePath) )
                {
                    if( debug.enabled ) Log.d("WidgetImageryService","onHandleIntent: found in cache "+imageryName);
                }
                else
                {
                    if( debug.enabled ) Log.d("WidgetImageryService","onHandleIntent: creating new image "+imageryName);
                    CharSequence imageFile = cache.save(imageryName, imgen.render(diameterPixels, System.currentTimeMillis()));
                    // When save returns an empty name, the cleanup step is skipped.
                    if( imageFile.length() > 0 )
                    {
                        cache.clear("provider_image_"+diameterPixels,imageFile.toString());
                    }
                }
            }

            // Runs outside the lock and after a cache hit as well as a fresh render, so the widget
            // is told to reload in both cases. A missing widget_id sends id 0.
            int widgetId = intent.getIntExtra( "widget_id", 0 );

            Intent reloadIntent = new Intent(WidgetImageryService.this,ResizableWidgetProvider.class)
                    .setAction( AppWidgetManager.ACTION_APPWIDGET_UPDATE )
                    .putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId} )
                    ;
            sendBroadcast(reloadIntent);
            if( debug.enabled ) Log.d("WidgetImageryService","onHandleIntent: set reloadIntent "+reloadIntent);
        }

        /**
         * Load callback: any result other than SUCCESS sets the generator's state to 'h'; SUCCESS
         * leaves the state untouched.
         */
        private static void onImageryStatus( ImageryGenerator imageryGenerator, DataLoader.Result status )
        {
            if( status != DataLoader.Result.SUCCESS )
            {
                imageryGenerator.state = 'h';
            }
        }
    }

}
