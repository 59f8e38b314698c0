/* Stand-in for play-services' TaskCompletionSource. */
package tasks;

/**
 * Passes each result straight to the one task it holds.
 */
public final class TaskCompletion {
    public final com.google.android.gms.tasks.Task task = new com.google.android.gms.tasks.Task();

    public void setResult(Object result) {
        task.setResult(result);
    }

    public boolean tryComplete(Object result) {
        return task.trySetResult(result);
    }
}
