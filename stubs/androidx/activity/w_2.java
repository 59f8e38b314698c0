/*
 * Stand-in for AndroidX's OnBackPressedDispatcher: the newest enabled callback handles back, else
 * the fallback runs. While it has callbacks it keeps one OnBackInvokedCallback registered with the
 * platform dispatcher e, so the back gesture reaches it.
 */
package androidx.activity;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

public final class w_2 {
    public OnBackInvokedDispatcher e;
    public boolean g;
    private final Runnable fallback;
    private final ArrayList<Runnable> callbacks = new ArrayList<>();
    private final OnBackInvokedCallback platformCallback = this::onBackPressed;
    private boolean registered;

    public w_2(Runnable fallback) {
        this.fallback = fallback;
    }

    public void addCallback(Runnable callback) {
        callbacks.add(callback);
        g = true;
        d(true);
    }

    public void onBackPressed() {
        if (callbacks.isEmpty()) {
            fallback.run();
        } else {
            callbacks.get(callbacks.size() - 1).run();
        }
    }

    public void d(boolean enabled) {
        if (e == null) {
            return;
        }
        if (enabled && !registered) {
            e.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, platformCallback);
            registered = true;
        } else if (!enabled && registered) {
            e.unregisterOnBackInvokedCallback(platformCallback);
            registered = false;
        }
    }
}
