/* Stand-in for Firebase transport's TransportContext: backend name, priority and extras. */
package event;

import priority.PriorityCodec;

public final class RouteContext {
    public final String backendName;
    public final PriorityCodec priority;
    public final byte[] extras;

    public RouteContext(String backendName, PriorityCodec priority, byte[] extras) {
        this.backendName = backendName;
        this.priority = priority;
        this.extras = extras;
    }

    /**
     * Priority starts null here; Firebase's builder() presets Priority.DEFAULT.
     */
    public static RouteContextBuilder builder() {
        return new RouteContextBuilder();
    }
}
