/* Stand-in for Firebase transport's DefaultScheduler: backends by name, and the store guard. */
package scheduler;

import java.util.HashMap;
import java.util.logging.Logger;

public final class EventScheduler {
    public static final Logger LOGGER = Logger.getLogger("EventScheduler");
    public final HashMap<String, backend.Backend> backends = new HashMap<>();
    public final store.EventStore guard = new store.EventStore();
}
