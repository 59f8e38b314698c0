/* Stand-in for play-services' Continuation over a completed task. */
package task;

import java.io.IOException;

public interface TaskCallback {
    Object onResult(com.google.android.gms.tasks.Task task) throws IOException;
}
