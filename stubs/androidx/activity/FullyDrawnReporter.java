/* Stand-in for AndroidX's FullyDrawnReporter state: a lock and whether fully drawn was reported. */
package androidx.activity;

public final class FullyDrawnReporter {
    public final Object lock = new Object();
    public boolean reportedFullyDrawn;
}
