/* Stand-in for play-services' RuntimeExecutionException. */
package task;

public final class TaskFailedException extends RuntimeException {
    public TaskFailedException(Throwable cause) {
        super(cause);
    }
}
