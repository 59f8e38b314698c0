/*
 * Hands a callback to NotificationSync.runIfCurrent after a fixed delay chosen by mode: 30000 ms
 * for mode 0 and 300000 ms for any other mode. These match the two delays used after the session
 * check.
 */
package app.bridge;

public final class DelayedNotifyTask implements Runnable {
    public final int mode;
    public final NotificationSync owner;
    public final long generation;
    public final androidx.activity.ActivityAction callback;

    public DelayedNotifyTask(NotificationSync owner, long generation, androidx.activity.ActivityAction callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.generation = generation;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Any mode other than 0 takes the longer delay.
        switch (mode) {
        case 0:
            NotificationSync.runIfCurrent(owner, generation, 30000L, callback);
            return;
        default:
            NotificationSync.runIfCurrent(owner, generation, 300000L, callback);
            return;
        }
    }
}
