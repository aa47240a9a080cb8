/*
 * Wraps a MoonActivity.Task and its MoonActivity as a Runnable, so that running it passes both to
 * the static MoonActivity.Task.execute.
 */
package com.alrovik.moon.pro.android;

public final class ActivityRunner implements Runnable {
    public final MoonActivity.Task task;
    public final MoonActivity activity;

    public ActivityRunner(MoonActivity.Task task, MoonActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MoonActivity.Task.execute(this.task, this.activity);
    }
}
