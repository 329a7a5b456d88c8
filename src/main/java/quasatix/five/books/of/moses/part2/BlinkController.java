/*
 * Repeats an action on the main thread at a fixed half-second period, whichever thread calls
 * start.
 */
package quasatix.five.books.of.moses.part2;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms from start() until stop().
 */
final class BlinkController implements Runnable {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;

    BlinkController(Runnable action) {
        this.action = action;
    }

    /**
     * Starts blinking; a second start() restarts the cycle rather than doubling it.
     */
    void start() {
        handler.removeCallbacks(this);
        // The first run comes one interval after start, not immediately.
        handler.postDelayed(this, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        action.run();
        // Rescheduling after the action measures each period from the end of a run; stop() removes
        // the next pending post.
        handler.postDelayed(this, INTERVAL_MS);
    }
}
