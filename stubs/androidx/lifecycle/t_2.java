/* Stand-in for AndroidX's ViewModel: tagged values and closeables, closed when it is cleared. */
package androidx.lifecycle;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class t_2 {
    public final HashMap a = new HashMap();
    public final LinkedHashSet b = new LinkedHashSet();

    public static void a(Object value) {
        if (value instanceof Closeable) {
            a((Closeable) value);
        }
    }

    public static void a(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Called once the view model is cleared; a subclass releases its own work here. */
    public void b() {
    }
}
