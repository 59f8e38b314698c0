/* Stand-in for play-services' queued completion listener: calls the listener on its executor. */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class CompleteListenerEntry {
    private final Executor executor;
    private final OnCompleteListener listener;

    public CompleteListenerEntry(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    void onComplete(Task task) {
        executor.execute(() -> listener.onComplete(task));
    }
}
