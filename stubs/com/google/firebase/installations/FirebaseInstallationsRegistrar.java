/* Stand-in for Firebase's installations registrar: a new installation id. */
package com.google.firebase.installations;

import java.util.UUID;

public final class FirebaseInstallationsRegistrar {
    public static Object a(registry.Container container) {
        return UUID.randomUUID().toString();
    }
}
