/* Stand-in for a Firebase component source. */
package event;

public final class EventSource {
}
