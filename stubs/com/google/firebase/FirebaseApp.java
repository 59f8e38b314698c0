/* Stand-in for FirebaseApp: the apps of this process by name, and the default one. */
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;

public final class FirebaseApp {
    public static final Object LOCK = new Object();
    public static final HashMap<String, FirebaseApp> INSTANCES = new HashMap<>();
    public final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (LOCK) {
            if (INSTANCES.containsKey("[DEFAULT]")) {
                throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
            }
            FirebaseApp app = new FirebaseApp(options);
            INSTANCES.put("[DEFAULT]", app);
            return app;
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get("[DEFAULT]");
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            }
            return app;
        }
    }

    /** Checks that the app was not deleted; this stand-in never deletes one. */
    public void checkNotDeleted() {
    }
}
