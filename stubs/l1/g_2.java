/* Stand-in for FirebaseApp: the apps of this process by name, and the default one. */
package l1;

import android.content.Context;

import java.util.HashMap;

public final class g_2 {
    public static final Object j = new Object();
    public static final HashMap<String, g_2> k = new HashMap<>();
    public final i_2 c;

    private g_2(i_2 options) {
        this.c = options;
    }

    public static g_2 f(Context context, i_2 options) {
        synchronized (j) {
            if (k.containsKey("[DEFAULT]")) {
                throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
            }
            g_2 app = new g_2(options);
            k.put("[DEFAULT]", app);
            return app;
        }
    }

    public static g_2 b() {
        synchronized (j) {
            g_2 app = k.get("[DEFAULT]");
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            }
            return app;
        }
    }

    /** Checks that the app was not deleted; this stand-in never deletes one. */
    public void a() {
    }
}
