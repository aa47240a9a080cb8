/*
 * Queues jobs on one shared worker thread, so they run in order, never concurrently.
 */
package app.dravaza

import java.util.concurrent.Executors

/** Runs small jobs off the main thread, one after another. */
object BackgroundRunner {
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun runInBackground(task: () -> Unit) {
        executor.execute { task() }
    }
}
