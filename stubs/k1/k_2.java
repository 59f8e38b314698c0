/* Stand-in for play-services' queued completion listener: calls the listener on its executor. */
package k1;

import java.util.concurrent.Executor;

public final class k_2 {
    private final Executor executor;
    private final OnCompleteListener listener;

    public k_2(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    void a(o_2 task) {
        executor.execute(() -> listener.onComplete(task));
    }
}
