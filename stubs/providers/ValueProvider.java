/* Stand-in for Firebase components' Provider. */
package providers;

public interface ValueProvider {
    Object get();
}
