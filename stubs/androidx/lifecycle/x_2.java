/* Stand-in for Firebase transport's TransportContext builder. */
package androidx.lifecycle;

import event.RouteContext;
import priority.PriorityCodec;

public final class x_2 {
    public String backendName;
    public PriorityCodec e;
    public byte[] d;

    public void g(String name) {
        backendName = name;
    }

    public RouteContext a() {
        return new RouteContext(backendName, e, d);
    }
}
