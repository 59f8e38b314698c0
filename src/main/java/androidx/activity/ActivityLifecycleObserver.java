/*
 * Observes lifecycle events for one of three jobs picked by the kind code. Kind 0 cancels pending
 * input on stop, kind 1 tears down view models and the draw executor on destroy, and any other
 * kind toggles whether a state registry may save. The target object is cast according to the kind,
 * so a kind paired with the wrong target fails with ClassCastException when the first event
 * arrives.
 */
package androidx.activity;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelStore;

import com.alpharapid.staff.MainActivity;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class ActivityLifecycleObserver implements LifecycleEventObserver {
    public final int kind;
    public final Object target;

    public ActivityLifecycleObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event lifecycleEvent) {
        boolean allowed;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                // Only ON_STOP matters here. peekDecorView returns null when no decor view exists
                // yet, so a window that was never shown is skipped instead of having its decor
                // created just to cancel input.
                if (lifecycleEvent == Lifecycle.Event.ON_STOP) {
                    Window window = mainActivity.getWindow();
                    View peekDecorView = window != null ? window.peekDecorView() : null;
                    if (peekDecorView != null) {
                        peekDecorView.cancelPendingInputEvents();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.target;
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY) {
                    // This field is cleared on every destroy, before the configuration-change
                    // check, so it is reset even when the activity is only being recreated.
                    mainActivity2.contextHolder.context = null;
                    // View models are cleared only when the destroy is final. During a
                    // configuration change the store is left intact so the recreated activity can
                    // reuse its entries.
                    if (!mainActivity2.isChangingConfigurations()) {
                        ViewModelStore handle = mainActivity2.getViewModelStore();
                        Iterator it = handle.map.values().iterator();
                        while (it.hasNext()) {
                            ViewModel viewModel = (ViewModel) it.next();
                            HashMap hashMap = viewModel.bagOfTags;
                            if (hashMap != null) {
                                // Each view model's map and closeable set is walked under that
                                // collection's own lock, so additions from other threads cannot
                                // interleave with the teardown. A null collection is skipped.
                                synchronized (hashMap) {
                                    Iterator it2 = viewModel.bagOfTags.values().iterator();
                                    while (it2.hasNext()) {
                                        ViewModel.closeWithRuntimeException(it2.next());
                                    }
                                }
                            }
                            LinkedHashSet linkedHashSet = viewModel.closeables;
                            if (linkedHashSet != null) {
                                synchronized (linkedHashSet) {
                                    Iterator it3 = viewModel.closeables.iterator();
                                    while (it3.hasNext()) {
                                        ViewModel.closeWithRuntimeException((Closeable) it3.next());
                                    }
                                }
                            }
                            viewModel.onCleared();
                        }
                        handle.map.clear();
                    }
                    // The draw executor is detached on every destroy, whether or not the
                    // configuration is changing. Both its posted run callback and its draw
                    // listener are removed, so neither can fire against the destroyed window.
                    ReportFullyDrawnExecutor drawnExecutor = mainActivity2.reportFullyDrawnExecutor;
                    Activity activity = drawnExecutor.activity;
                    activity.getWindow().getDecorView().removeCallbacks(drawnExecutor);
                    activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(drawnExecutor);
                    return;
                }
                return;
            default:
                // Any other kind treats the target as a state registry. ON_START allows saving and
                // ON_STOP forbids it, while every other event returns without touching the flag.
                state.StateRegistry registry = (state.StateRegistry) this.target;
                checks.Checks.checkParameterNotNull(registry, "this$0");
                if (lifecycleEvent == Lifecycle.Event.ON_START) {
                    allowed = true;
                } else if (lifecycleEvent != Lifecycle.Event.ON_STOP) {
                    return;
                } else {
                    allowed = false;
                }
                registry.savingAllowed = allowed;
                return;
        }
    }
}
