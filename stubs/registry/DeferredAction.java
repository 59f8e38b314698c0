/* Stand-in for Firebase transport's guarded store step: kind 1 persists the event for its context. */
package registry;

public final class DeferredAction implements Runnable {
    private final scheduler.EventScheduler scheduler;
    private final event.RouteContext context;
    private final event.EventRecord record;

    public DeferredAction(scheduler.EventScheduler scheduler, event.RouteContext context, event.EventRecord record, int kind) {
        this.scheduler = scheduler;
        this.context = context;
        this.record = record;
    }

    @Override
    public void run() {
        scheduler.guard.events.add(new Object[]{context, record});
    }
}
