/* Stand-in for Firebase transport's TransportContext builder. */
package event;

import priority.PriorityCodec;

public final class RouteContextBuilder {
    public String backendName;
    public PriorityCodec priority;
    public byte[] extras;

    public void setBackendName(String name) {
        backendName = name;
    }

    /**
     * No missing-backendName check, unlike Firebase's builder.
     */
    public RouteContext build() {
        return new RouteContext(backendName, priority, extras);
    }
}
