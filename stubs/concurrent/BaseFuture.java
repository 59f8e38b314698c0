/* Stand-in for AbstractFuture: a value set once by compare-and-set, waiters woken on complete. */
package concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class BaseFuture {
    public static final Object NULL_VALUE = new Object();
    public static final Atomic ATOMIC = new Atomic();
    volatile Object value;

    /**
     * Only wakes monitor waiters; Guava's AbstractFuture also runs its listeners here.
     */
    public static void complete(BaseFuture future) {
        synchronized (future) {
            future.notifyAll();
        }
    }

    public static final class Atomic {
        private static final AtomicReferenceFieldUpdater<BaseFuture, Object> VALUE =
                AtomicReferenceFieldUpdater.newUpdater(BaseFuture.class, Object.class, "value");

        public boolean casValue(BaseFuture future, Object expected, Object update) {
            return VALUE.compareAndSet(future, expected, update);
        }
    }
}
