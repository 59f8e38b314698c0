/* Stand-in for AndroidX's ViewModelStore: the view models by key. */
package androidx.lifecycle;

import java.util.LinkedHashMap;

public final class ViewModelStore {
    public final LinkedHashMap map = new LinkedHashMap();
}
