/*
 * Runs a follow-up step only while the generation it captured is still current. Mode 0 clears the
 * binding, and any other mode delays the next attempt.
 */
package app.bridge;

import android.os.SystemClock;

public final class RetryCheckTask implements Runnable {
    public final int mode;
    public final NotificationSync owner;
    public final long generation;

    public RetryCheckTask(NotificationSync owner, long generation, int type) {
        this.mode = type;
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            if (generation == owner.generation.get()) owner.clearBinding();
            return;
        default:
            // elapsedRealtime is monotonic, so the 30 s delay is unaffected by wall-clock changes.
            if (generation == owner.generation.get()) owner.nextAttemptAt = SystemClock.elapsedRealtime() + 30000L;
            return;
        }
    }
}
