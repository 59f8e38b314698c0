/* Stand-in for Firebase's TransportRegistrar: each factory role gives a transport. */
package com.google.firebase.datatransport;

import transport.EventTransportImpl;

public final class TransportRegistrar {
    public static Object a(registry.Container container) {
        return new EventTransportImpl();
    }

    public static Object b(registry.Container container) {
        return new EventTransportImpl();
    }

    public static Object c(registry.Container container) {
        return new EventTransportImpl();
    }
}
