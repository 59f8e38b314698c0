/* Stand-in for Firebase components' ComponentContainer: the registered values of each key. */
package registry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class Container {
    public final HashMap<component.ComponentKey, Set<Object>> values = new HashMap<>();

    public Set<Object> getAll(component.ComponentKey key) {
        return values.getOrDefault(key, new HashSet<>());
    }
}
