/* Stand-in for play-services' Continuation over a completed task. */
package task;

import java.io.IOException;

public interface TaskCallback {
    Object onResult(k1.o_2 task) throws IOException;
}
