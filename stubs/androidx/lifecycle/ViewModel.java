/* Stand-in for AndroidX's ViewModel: tagged values and closeables, closed when it is cleared. */
package androidx.lifecycle;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class ViewModel {
    public final HashMap bagOfTags = new HashMap();
    public final LinkedHashSet closeables = new LinkedHashSet();

    public static void closeWithRuntimeException(Object value) {
        if (value instanceof Closeable) {
            closeWithRuntimeException((Closeable) value);
        }
    }

    public static void closeWithRuntimeException(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Called once the view model is cleared; a subclass releases its own work here. */
    public void onCleared() {
    }
}
