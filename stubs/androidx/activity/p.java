/* Stand-in for AndroidX's FullyDrawnReporter state: a lock and whether fully drawn was reported. */
package androidx.activity;

public final class p {
    public final Object a = new Object();
    public boolean b;
}
