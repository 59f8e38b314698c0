/* Stand-in for play-services' TaskExecutors: the main-thread executor. */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    public static final Executor MAIN_THREAD = executor.MainThreadExecutor.INSTANCE;
}
