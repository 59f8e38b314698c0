/* Stand-in for AndroidX's LifecycleEventObserver. */
package androidx.lifecycle;

public interface i_2 {
    void a(j_2 owner, g_2 event);
}
