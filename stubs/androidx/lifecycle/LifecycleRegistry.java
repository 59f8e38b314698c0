/* Stand-in for AndroidX's LifecycleRegistry: hands each event of its owner to every observer. */
package androidx.lifecycle;

import java.util.concurrent.CopyOnWriteArrayList;

public final class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final CopyOnWriteArrayList<LifecycleEventObserver> observers = new CopyOnWriteArrayList<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        // Unlike AndroidX, a new observer gets no catch-up events, and an observer that is not a
        // LifecycleEventObserver throws ClassCastException.
        observers.add((LifecycleEventObserver) observer);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void handleLifecycleEvent(Event event) {
        state = event.getTargetState();
        for (LifecycleEventObserver observer : observers) {
            observer.onStateChanged(owner, event);
        }
    }
}
