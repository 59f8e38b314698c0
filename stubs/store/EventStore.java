/* Stand-in for Firebase transport's SynchronizationGuard over its event store. */
package store;

import java.util.ArrayList;

public final class EventStore {
    public final ArrayList<Object[]> events = new ArrayList<>();

    public synchronized void runGuarded(Runnable action) {
        action.run();
    }
}
