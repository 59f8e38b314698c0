/* Stand-in for Firebase components' LazySet: providers wait in pending until values exist. */
package components;

import java.util.HashSet;
import java.util.Set;

public final class ProviderSet {
    public Set<Object> values;
    public final Set<providers.ValueProvider> pending = new HashSet<>();
}
