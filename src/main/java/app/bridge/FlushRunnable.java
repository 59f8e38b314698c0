/*
 * Wraps a CookieManager flush in a Runnable so it can be posted or queued; kind 0 writes pending
 * cookie changes to storage and other kinds do nothing.
 */
package app.bridge;

import android.webkit.CookieManager;

/** Kind 0 flushes CookieManager's pending writes; any other kind does nothing. */
public final class FlushRunnable implements Runnable {
    public final int kind;

    public FlushRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                CookieManager.getInstance().flush();
                return;
            default:
        }
    }
}
