/* Stand-in for Firebase transport's EventInternal. */
package event;

public final class EventRecord {
}
