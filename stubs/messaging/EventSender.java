/* Stand-in for Firebase messaging's transport sender: holds the event transport. */
package messaging;

public final class EventSender {
    public final dispatch.EventTransport transport;

    public EventSender(dispatch.EventTransport transport) {
        this.transport = transport;
    }
}
