/* Stand-in for Firebase components' OptionalProvider: empty until provided once; no handler waits at first. */
package components;

public final class DeferredProvider {
    public static final providers.ValueProvider EMPTY = () -> null;
    public providers.ValueProvider delegate = EMPTY;
    public bridge.ProviderHandler handler = provider -> { };
}
