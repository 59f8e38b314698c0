/*
 * On ON_CREATE, gives the back dispatcher the activity's OnBackInvokedDispatcher, obtained through
 * Api33Impl, and then registers or removes the dispatcher's callback as it has enabled callbacks.
 * Every other lifecycle event is ignored.
 */
package androidx.activity;

import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.alpharapid.staff.MainActivity;

public final class BackInvokedDispatcherObserver implements LifecycleEventObserver {
    public final OnBackPressedDispatcher backDispatcher;
    public final MainActivity mainActivity;

    public BackInvokedDispatcherObserver(OnBackPressedDispatcher backDispatcher, MainActivity mainActivity) {
        this.backDispatcher = backDispatcher;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event lifecycleEvent) {
        if (lifecycleEvent == Lifecycle.Event.ON_CREATE) {
            OnBackInvokedDispatcher dispatcher = Api33Impl.getOnBackInvokedDispatcher(mainActivity);
            backDispatcher.invokedDispatcher = dispatcher;
            backDispatcher.updateBackInvokedCallbackState(backDispatcher.hasEnabledCallbacks);
        }
    }
}
