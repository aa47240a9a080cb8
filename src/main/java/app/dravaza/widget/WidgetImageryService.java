package app.dravaza.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.alrovik.moon.pro.android.MoonApp;
import com.alrovik.moon.pro.android.MoonGraphics;
import com.alrovik.moon.pro.android.R;
import com.alrovik.moon.pro.android.ResizableWidgetProvider;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

import kotlin.jvm.internal.DefaultConstructorMarker;

import name.raltelio.common.DebugConfig;
import name.raltelio.common.FileOperations;
import name.raltelio.common.LicenseChecker;
import name.raltelio.common.channel.Channel;
import name.raltelio.common.spacetime.Imagery;

import util.Preferences;

/**
 * Generates the moon images for the resizable widgets once the license check has answered
 * (or timed out), then asks the widgets to update.
 */
public final class WidgetImageryService extends JobIntentService implements LicenseChecker.Callback {
    private static final DebugConfig.Flags debugFlags = DebugConfig.WIDGET;

    private static final int JOB_ID = 686342903;

    private Channel channel;
    private Bundle extras;
    /**
     * One permit. h takes it before the license check, and onLicenseChecked gives it back, which
     * ends the wait loop early; unanswered after the wait, the job gives it back itself.
     */
    private final Semaphore semaphore = new Semaphore(1);

    @Override
    public void onLicenseChecked(boolean success, String reason) {
        if (debugFlags.enabled)
            Log.d("WidgetImageryService", "onLicenseChecked: " + success);
        // Set before release, so the result is already in extras once the wait loop sees the
        // permit. These extras travel with the update broadcast.
        extras.putBoolean(ResizableWidgetProvider.EXTRA_CHECKER_RESULT, success);
        semaphore.release();
        channel.disconnect();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (debugFlags.enabled)
            Log.d("WidgetImageryService", "onHandleIntent: " + intent);

        extras = intent.getExtras();
        if (extras == null) extras = new Bundle();
        extras.putBoolean("from_imagery_service", true);

        try {
            // Takes the only permit, so availablePermits stays 0 until the callback releases it.
            semaphore.acquire();

            channel = Channel.getInstance();
            channel.checkLicense(this, this, MoonApp.LICENSE_KEY);

            // wait up to 15 seconds for the license check to release the semaphore
            for (int i = 1; i <= 15 && semaphore.availablePermits() <= 0; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupted wait ends the job with no images and no broadcast.
                    channel.disconnect();
                    return;
                }
            }
            // No answer in time: the check is dropped, so no late answer lands in a later job's
            // extras, and the permit goes back for the next job's acquire. The result stays unset.
            if (semaphore.availablePermits() <= 0) {
                channel.disconnect();
                semaphore.release();
            }

            // get diameters and generate imagery
            int[] diameters = extras.getIntArray("diameters");
            // With no diameters, nothing is rendered, but the update broadcast is still sent.
            if (null == diameters) diameters = new int[0];
            if (debugFlags.enabled)
                Log.d("WidgetImageryService", "generating imagery for diameters " + Arrays.toString(diameters));

            MoonGraphics moonDrawable = new MoonGraphics(this);
            // This run does not wait for prepare. The callback restarts the service with the same
            // extras. On failure it first turns surface_shadows off.
            if (!moonDrawable.isReady())
                moonDrawable.load(this, result -> {
                    if (result != Imagery.ImageryResult.SUCCESS)
                        new Preferences(WidgetImageryService.this).put("surface_shadows", Boolean.FALSE);
                    Intent intent1 = new Intent(WidgetImageryService.this, WidgetImageryService.class)
                            .putExtras(extras);
                    // a JobIntentService takes its work only through enqueueWork
                    enqueueWork(WidgetImageryService.this, WidgetImageryService.class, JOB_ID, intent1);
                });

            FileOperations fileOps = new FileOperations(this, null);
            for (int diameter : diameters) {
                float factor = 1.0F;
                for (;;) {
                    try {
                        CharSequence fileName = ResizableWidgetProvider.getImageryName(this, moonDrawable, diameter);
                        if (!TextUtils.isEmpty(fileOps.findFile(fileName)) && MoonGraphics.USE_CACHE) {
                            if (debugFlags.enabled)
                                Log.d("WidgetImageryService", "generateImagery: found in cache " + fileName);
                        } else {
                            if (debugFlags.enabled) Log.d("WidgetImageryService", "generateImagery: creating new image " + fileName);
                            // Each out-of-memory error multiplies factor by 1.5. For diameter 300
                            // the renders are 300, then 200, then 133. The next factor, 3.375,
                            // stops the job.
                            int dim = (int) (diameter / factor);
                            Bitmap moonBitmap = moonDrawable.draw(dim, System.currentTimeMillis());
                            CharSequence path = fileOps.saveBitmap(fileName, moonBitmap);
                            if (!TextUtils.isEmpty(path)) {
                                // The key uses the requested diameter, not the downscaled dim.
                                fileOps.clearCache("provider_image_" + diameter, path.toString());
                            }
                        }
                        break; // don't retry unless this was an OutOfMemory error
                    } catch (OutOfMemoryError oom) {
                        Log.w("WidgetImageryService", "generateImagery: OutOfMemory for diameter " + diameter + ", downscaling");
                        factor *= 1.5f;
                        // Giving up also skips the remaining diameters and the update broadcast.
                        if (factor > 3) return;
                    }
                }
            }

            // update widgets to show properly scaled new images
            Intent updateIntent = new Intent(this, ResizableWidgetProvider.class)
                    .setAction("android.appwidget.action.APPWIDGET_UPDATE");
            sendBroadcast(updateIntent.putExtras(extras));
        } catch (InterruptedException e) {
            // Rethrows the InterruptedException from acquire unchanged, without wrapping it.
            throw WidgetImageryService.<RuntimeException>sneakyThrow(e);
        }
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final WidgetImageryService.Companion Companion = new WidgetImageryService.Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final int getJobId() {
            return JOB_ID;
        }

        /** From Android O on, runs the service in the foreground with an imagery notification. */
        public final void prepareService(Service service) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) return;
                notificationManager.createNotificationChannel(new NotificationChannel("notif_channel_imagery",
                        service.getString(R.string.generating_imagery), NotificationManager.IMPORTANCE_LOW));
                Notification.Builder notification = new Notification.Builder(service, "notif_channel_imagery")
                        .setContentTitle(service.getText(R.string.generating_imagery))
                        .setSmallIcon(R.drawable.ic_moon_notification);
                service.startForeground("notif_channel_imagery".hashCode(), notification.build());
            }
        }
    }
}
