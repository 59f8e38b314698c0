/* Stand-in for AndroidX's LifecycleRegistry: hands each event of its owner to every observer. */
package androidx.lifecycle;

import java.util.concurrent.CopyOnWriteArrayList;

public final class LifecycleRegistry {
    private final j_2 owner;
    private final CopyOnWriteArrayList<i_2> observers = new CopyOnWriteArrayList<>();

    public LifecycleRegistry(j_2 owner) {
        this.owner = owner;
    }

    public void a(i_2 observer) {
        observers.add(observer);
    }

    public void handle(g_2 event) {
        for (i_2 observer : observers) {
            observer.a(owner, event);
        }
    }
}
