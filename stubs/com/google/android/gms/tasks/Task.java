/* Stand-in for play-services' Task: a result or an exception, and listeners run once complete. */
package com.google.android.gms.tasks;

import java.util.ArrayDeque;

public final class Task {
    public final Object lock = new Object();
    public final Queue listenerQueue = new Queue();
    public boolean complete;
    public boolean canceled;
    public Exception exception;
    public Object result;

    public void setResult(Object value) {
        if (!trySetResult(value)) {
            // Play services throws DuplicateTaskCompletionException, a subclass of
            // IllegalStateException, here; this stub throws a plain IllegalStateException.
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
        flushIfComplete();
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
        flushIfComplete();
    }

    /** Runs the queued listeners once the task is complete. */
    public void flushIfComplete() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listenerQueue.run(this);
    }

    public static final class Queue {
        private final ArrayDeque<CompleteListenerEntry> entries = new ArrayDeque<>();

        public synchronized void add(CompleteListenerEntry entry) {
            entries.add(entry);
        }

        void run(Task task) {
            for (CompleteListenerEntry entry; (entry = poll()) != null; ) {
                entry.onComplete(task);
            }
        }

        private synchronized CompleteListenerEntry poll() {
            return entries.poll();
        }
    }
}
