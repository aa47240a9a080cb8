/*
 * Checks how a resizable moon widget reacts when the licence check refuses. On an update and on
 * the resize broadcast, the provider queues WidgetImageryService as a job instead of starting a
 * service, and running that job's work leaves the widget's moon_data text set to the refusal
 * message. The second test runs two jobs with the main looper never idled, so no licence answer
 * arrives, and shows that each job gives up after its wait and the first does not hold back the
 * second.
 */
package app.dravaza.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alrovik.moon.pro.android.BaseWidgetProvider;
import com.alrovik.moon.pro.android.R;
import com.alrovik.moon.pro.android.ResizableWidgetProvider;
import com.alrovik.moon.pro.android.WidgetTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetImageryServiceTest {

  @Test
  public void refusedLicenceShowsWhyInsteadOfTheMoon() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AppWidgetManager awm = AppWidgetManager.getInstance(app);
    // Places a widget of this provider and returns its id, which every broadcast below addresses.
    int id = WidgetTest.place(awm, ResizableWidgetProvider.class);
    // an update, and the launcher's resize
    for (String action : new String[] {AppWidgetManager.ACTION_APPWIDGET_UPDATE, BaseWidgetProvider.ACTION_MOTOBLUR_RESIZE}) {
      Intent update = new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
      // onReceive is called directly, as the system would deliver the broadcast.
      new ResizableWidgetProvider().onReceive(app, update);
      // No service is started; the work goes through JobScheduler instead, checked next by the
      // service's job id.
      assertNull(shadowOf(app).getNextStartedService());
      JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      assertNotNull(jobs.getPendingJob(WidgetImageryService.Companion.getJobId()));
      // Cancelled so the next round's check sees only the job that round queues.
      jobs.cancelAll();

      // the job the provider queued: its extras and a small image
      WidgetImageryService service = Robolectric.buildService(WidgetImageryService.class).create().get();
      // onHandleWork runs on its own thread because it waits for a licence answer that only comes
      // when the main looper is idled from the test thread; run on the test thread, it would block
      // the very answer it waits for.
      Thread work = new Thread(() -> service.onHandleWork(new Intent(update).putExtra("diameters", new int[] { 64 })));
      work.start();
      while (work.isAlive()) {  // the licence answer comes on the main looper
        shadowOf(Looper.getMainLooper()).idle();
        // join(50) bounds each wait, so the loop keeps turning the looper until the worker thread
        // ends.
        work.join(50);
      }
      // A last idle runs whatever the worker posted just before it ended.
      shadowOf(Looper.getMainLooper()).idle();

      // The view Robolectric holds for the widget id shows what the last update put in moon_data.
      TextView text = shadowOf(awm).getViewFor(id).findViewById(R.id.moon_data);
      assertEquals(app.getString(R.string.widget_license_refused), text.getText().toString());
      // Robolectric also hands the service's update to the other widget providers, which start the updater
      shadowOf(app).clearStartedServices();
    }
  }

  @Test
  public void aLicenceAnswerThatDoesNotComeHoldsUpNoLaterJob() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AppWidgetManager awm = AppWidgetManager.getInstance(app);
    int id = WidgetTest.place(awm, ResizableWidgetProvider.class);
    Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }).putExtra("diameters", new int[] { 64 });
    // One service instance runs both jobs, one after the other.
    WidgetImageryService service = Robolectric.buildService(WidgetImageryService.class).create().get();
    // the main looper stays still, so no answer comes to either job: each waits out its 15 s
    for (int job = 0; job < 2; job++) {
      Thread work = new Thread(() -> service.onHandleWork(new Intent(update)));
      work.start();
      // 25 s leaves room over each job's 15 s wait; a thread still alive after it fails the next
      // assertion.
      work.join(25000);
      assertFalse(work.isAlive());
    }
    // Only now is the main looper idled, so the text the jobs set reaches the widget view.
    shadowOf(Looper.getMainLooper()).idle();

    TextView text = shadowOf(awm).getViewFor(id).findViewById(R.id.moon_data);
    assertEquals(app.getString(R.string.widget_license_refused), text.getText().toString());
  }
}
