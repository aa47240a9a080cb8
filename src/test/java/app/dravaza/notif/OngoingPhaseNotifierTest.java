/*
 * Drives the ongoing phase notification through both settings of the notify preference. With
 * notify on, refreshNotification enqueues one request tagged OngoingPhaseWorker, and one run of
 * that worker posts notification 1001. With notify off, the same call removes the notification and
 * cancels the request. Preferences are written with commit so they are stored before each refresh
 * reads them, and the clock is set through SystemClock so the worker sees a fixed time.
 */
package app.dravaza.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alrovik.moon.pro.android")  // NotifyReceiver's clock follows SystemClock
public class OngoingPhaseNotifierTest {

  @Test
  public void withNotifyOnTheHourlyWorkerPostsThePhaseAndOffCancelsIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    EclipseNotifierTest.startWorkManager(app);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify", true).commit();
    // A fixed time keeps the phase the worker shows the same on every run.
    SystemClock.setCurrentTimeMillis(Instant.parse("2024-04-23T18:00:00Z").toEpochMilli());  // full moon 23:49

    OngoingPhaseNotifier.Companion.refreshNotification(app);
    // Exactly one entry shows that refreshing with notify on queues a single tagged request, still
    // waiting to run.
    List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("OngoingPhaseWorker").get();
    assertEquals(1, work.size());
    assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

    // one hourly run
    WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
        new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
    // doWork is called directly on the test thread with hand-built parameters whose executor is
    // Runnable::run, so the run has finished when the result is compared.
    assertEquals(ListenableWorker.Result.success(), new OngoingPhaseWorker(app, params).doWork());
    // Idled so anything the worker posted to the main thread has run before the notification is
    // looked up.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(shadowOf(nm).getNotification(1001));

    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify", false).commit();
    OngoingPhaseNotifier.Companion.refreshNotification(app);
    // With notify off, the notification is gone right after the refresh, with no worker run in
    // between.
    assertNull(shadowOf(nm).getNotification(1001));
    // The same tagged request, first in the list, is still listed but now CANCELLED.
    assertEquals(WorkInfo.State.CANCELLED,
        WorkManager.getInstance(app).getWorkInfosByTag("OngoingPhaseWorker").get().get(0).getState());
  }
}
