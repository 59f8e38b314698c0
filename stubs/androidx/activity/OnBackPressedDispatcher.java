/*
 * Stand-in for AndroidX's OnBackPressedDispatcher: the newest enabled callback handles back, else
 * the fallback runs. While it has callbacks it keeps one OnBackInvokedCallback registered with the
 * platform dispatcher, so the back gesture reaches it.
 */
package androidx.activity;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

public final class OnBackPressedDispatcher {
    public OnBackInvokedDispatcher invokedDispatcher;
    public boolean hasEnabledCallbacks;
    private final Runnable fallback;
    private final ArrayList<Runnable> callbacks = new ArrayList<>();
    private final OnBackInvokedCallback platformCallback = this::onBackPressed;
    private boolean registered;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    public void addCallback(Runnable callback) {
        callbacks.add(callback);
        hasEnabledCallbacks = true;
        updateBackInvokedCallbackState(true);
    }

    public void onBackPressed() {
        if (callbacks.isEmpty()) {
            fallback.run();
        } else {
            callbacks.get(callbacks.size() - 1).run();
        }
    }

    public void updateBackInvokedCallbackState(boolean enabled) {
        if (invokedDispatcher == null) {
            return;
        }
        if (enabled && !registered) {
            invokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, platformCallback);
            registered = true;
        } else if (!enabled && registered) {
            invokedDispatcher.unregisterOnBackInvokedCallback(platformCallback);
            registered = false;
        }
    }
}
