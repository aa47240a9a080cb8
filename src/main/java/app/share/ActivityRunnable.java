package app.share;

import android.app.Activity;

/**
 * Runs ShareImageTask.showFailureDialog for the activity captured at construction, whenever and
 * wherever this runnable is executed.
 */
public final class ActivityRunnable implements Runnable {

    public final Activity activity;

    public ActivityRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ShareImageTask.showFailureDialog(activity);
    }
}
