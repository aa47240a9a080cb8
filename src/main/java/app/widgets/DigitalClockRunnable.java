/*
 * Runnable holding one DigitalClock; each run passes that clock to the static DigitalClock.update.
 */
package app.widgets;

import dev.raltelio.ui.DigitalClock;

public final class DigitalClockRunnable implements Runnable {
    public final DigitalClock digitalClock;

    public DigitalClockRunnable(DigitalClock digitalClock) {
        this.digitalClock = digitalClock;
    }

    @Override
    public final void run() {
        DigitalClock.update(digitalClock);
    }
}
