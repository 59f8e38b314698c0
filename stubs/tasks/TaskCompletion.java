/* Stand-in for play-services' TaskCompletionSource. */
package tasks;

public final class TaskCompletion {
    public final k1.o_2 task = new k1.o_2();

    public void setResult(Object result) {
        task.setResult(result);
    }

    public boolean tryComplete(Object result) {
        return task.trySetResult(result);
    }
}
