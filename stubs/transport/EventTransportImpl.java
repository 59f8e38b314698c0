/* Stand-in for Firebase transport's TransportImpl: there is no backend, so each schedule succeeds at once. */
package transport;

public final class EventTransportImpl implements dispatch.EventTransport {
    public void schedule(ScheduleCallback callback) {
        callback.onSchedule(null);
    }
}
