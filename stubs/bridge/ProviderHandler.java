/* Stand-in for Firebase components' Deferred.DeferredHandler. */
package bridge;

public interface ProviderHandler {
    void handle(providers.ValueProvider provider);
}
