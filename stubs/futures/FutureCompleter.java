/* Stand-in for Firebase's future completer: fail sets the failure as the future's value. */
package futures;

import concurrent.BaseFuture;

public final class FutureCompleter {
    public final executors.ResultFuture future = new executors.ResultFuture();

    public void fail(Throwable failure) {
        if (BaseFuture.ATOMIC.casValue(future, null, failure)) {
            BaseFuture.complete(future);
        }
    }
}
