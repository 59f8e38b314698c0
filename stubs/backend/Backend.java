/* Stand-in for Firebase transport's TransportBackend. */
package backend;

public interface Backend {
}
