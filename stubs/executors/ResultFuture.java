/* Stand-in for Firebase's delegating scheduled future. */
package executors;

public final class ResultFuture extends concurrent.BaseFuture {
}
