/* Stand-in for Firebase components' OptionalProvider: empty until provided once. */
package components;

public final class DeferredProvider {
    public static final providers.ValueProvider EMPTY = () -> null;
    public providers.ValueProvider delegate = EMPTY;
    public bridge.ProviderHandler handler;
}
