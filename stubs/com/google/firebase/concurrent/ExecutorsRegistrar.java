/* Stand-in for Firebase's ExecutorsRegistrar: the background, blocking and lite executors, made once. */
package com.google.firebase.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

public final class ExecutorsRegistrar {
    public static final Supplier<ScheduledExecutorService> a = once();
    public static final Supplier<ScheduledExecutorService> b = once();
    public static final Supplier<ScheduledExecutorService> c = once();

    private static Supplier<ScheduledExecutorService> once() {
        ScheduledExecutorService[] made = new ScheduledExecutorService[1];
        return () -> {
            synchronized (made) {
                if (made[0] == null) {
                    // Each role gets one single-thread executor here, while Firebase backs them
                    // with thread pools.
                    made[0] = Executors.newSingleThreadScheduledExecutor();
                }
                return made[0];
            }
        };
    }
}
