/* Stand-in for play-services' Task: a result or an exception, and listeners run once complete. */
package k1;

import java.util.ArrayDeque;

public final class o_2 {
    public final Object lock = new Object();
    public final Queue b = new Queue();
    public boolean complete;
    public boolean canceled;
    public Exception exception;
    public Object result;

    public void setResult(Object value) {
        if (!trySetResult(value)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(Object value) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            result = value;
            complete = true;
        }
        n();
        return true;
    }

    public void setException(Exception failure) {
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            exception = failure;
            complete = true;
        }
        n();
    }

    /** Runs the queued listeners once the task is complete. */
    public void n() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        b.run(this);
    }

    public static final class Queue {
        private final ArrayDeque<k_2> entries = new ArrayDeque<>();

        public synchronized void c(k_2 entry) {
            entries.add(entry);
        }

        void run(o_2 task) {
            for (k_2 entry; (entry = poll()) != null; ) {
                entry.a(task);
            }
        }

        private synchronized k_2 poll() {
            return entries.poll();
        }
    }
}
