/*
 * Sends the moon image style, the moon images when needed, and the eclipse setting to a paired
 * wearable through the Wearable Data API. A start command and an incoming watch message both
 * launch a WearSyncTask, whose background thread does the blocking connect and writes. The task
 * connects a GoogleApiClient and refreshes MoonGraphics to learn the style. It then puts one data
 * item at "/mpp/image" and a second at "/mpp/settings", and disconnects.
 */
package com.alrovik.moon.pro.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import name.raltelio.common.DebugFlags;
import name.raltelio.common.FileOperations;

/**
 * Notifies linked Android Wear device of settings changes.
 */
public class HandheldCommService extends WearableListenerService {

  static private String logTag = "WearCommService";
  static private final DebugFlags.DebugConfig debugFlags = DebugFlags.debugConfig;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (debugFlags.enabled) Log.d(logTag, "onStartCommand");
    WearSyncTask task = new WearSyncTask();
    task.execute(this);
    // START_NOT_STICKY means the system does not restart the service after killing it; a later
    // start or message runs another sync.
    return START_NOT_STICKY;
  }

  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    // The message path is only logged; every message triggers the same full sync.
    if (debugFlags.enabled) Log.d(logTag, "onMessageReceived: " + messageEvent.getPath());

    WearSyncTask task = new WearSyncTask();
    task.execute(this);
  }

  private static class WearSyncTask extends AsyncTask<Context, Void, Void>
  {
    /**
     * Assigned in pushSettingsToWear just before readMoonImage is called, and readMoonImage
     * depends on it.
     */
    private FileOperations fileResolver;

    @Override
    protected Void doInBackground(Context... contexts) {
      return pushSettingsToWear(contexts);
    }

    /**
     * Looks up the 's' reference file for the image type. An empty name from findFile means no
     * file and gives an empty array. Otherwise the whole file is read into an array sized from the
     * file length.
     */
    private byte[] readMoonImage(MoonGraphics.ImageType imageType) throws IOException
    {
      byte[] imageBytes;
      CharSequence oldRefFileName = MoonGraphics.getMRFileName(imageType, 's');
      CharSequence refFileName = fileResolver.findFile(oldRefFileName);
      if (refFileName.length() == 0) imageBytes = new byte[0];
      else {
        try (RandomAccessFile raf = new RandomAccessFile(refFileName.toString(), "r")) {
          imageBytes = new byte[(int)raf.length()];
          raf.read(imageBytes);
        }
      }
      return imageBytes;
    }

    protected Void pushSettingsToWear(Context... contexts) {
      if (debugFlags.enabled) Log.d(logTag, "WearCommTask.doInBackground");
      Context context = contexts[0];
      GoogleApiClient mGoogleApiClient;

      mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();

      // Waits up to 30 seconds for the connection, which is why all of this runs on the task's
      // background thread.
      ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(30, TimeUnit.SECONDS);

      if (!connectionResult.isSuccess()) {
        Log.e(logTag, "Failed to connect to GoogleApiClient.");
        return null;
      }

      MoonGraphics imageryGenerator = new MoonGraphics(context);
      imageryGenerator.refresh();
      PutDataMapRequest dataMap = PutDataMapRequest.create("/mpp/image");
      dataMap.getDataMap().putString("image_style", String.valueOf(imageryGenerator.style));
      // Images are sent only for style 'm'; any other style sends just the style character. A
      // failure reading either image disconnects and ends the sync before any data item is
      // written.
      if (imageryGenerator.style == 'm') {
        try {
          fileResolver = new FileOperations(context, null);
          Asset asset = Asset.createFromBytes(readMoonImage(MoonGraphics.ImageType.DECAL));
          dataMap.getDataMap().putAsset("decal_image", asset);

          asset = Asset.createFromBytes(readMoonImage(MoonGraphics.ImageType.SHADOWS));
          dataMap.getDataMap().putAsset("shadow_image", asset);
        }
        catch (Exception e) {
          Log.e(logTag, "Failed to read the moon images", e);
          mGoogleApiClient.disconnect();
          return null;
        }
      }

      PutDataRequest putDataRequest = dataMap.asPutDataRequest();
      // await blocks until the image item is stored, so the settings item is always written after
      // it.
      Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest).await();

      PutDataMapRequest dataMap2 = PutDataMapRequest.create("/mpp/settings");
      // A show_eclipses preference that was never set is sent as true.
      dataMap2.getDataMap().putBoolean("show_eclipses", MoonApp.getPrefs(context).getBoolean("show_eclipses", true));
      PutDataRequest putDataRequest2 = dataMap2.asPutDataRequest();
      Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest2).await();
      mGoogleApiClient.disconnect();

      return null;
    }

  }
}
