/*
 * Stand-in for AndroidX's ComponentActivity. It creates the activity's internals (the lifecycle
 * observers ActivityLifecycleObserver, the saved-state provider ResultRegistrySaver, the draw
 * executor ReportFullyDrawnExecutor, the result registry ActivityResultRegistry, the back
 * dispatcher OnBackPressedDispatcher) and delivers the activity's callbacks to them.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;

import com.alpharapid.staff.MainActivity;

/**
 * Unlike AndroidX's ComponentActivity, which any activity may extend, the constructor casts the
 * activity to MainActivity, so building any other subclass throws ClassCastException.
 */
public class ComponentActivity extends Activity implements LifecycleOwner {
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final ContextHolder contextHolder = new ContextHolder();
    public final ReportFullyDrawnExecutor reportFullyDrawnExecutor;
    public final DrawStateHolder fullyDrawnReporter = new DrawStateHolder();
    public final ActivityResultRegistry activityResultRegistry = new ActivityResultRegistry();
    public final state.StateRegistry savedState = new state.StateRegistry();
    public final OnBackPressedDispatcher backDispatcher;
    private ViewModelStore viewModelStore;

    public ComponentActivity() {
        MainActivity self = (MainActivity) this;
        reportFullyDrawnExecutor = new ReportFullyDrawnExecutor(self);
        lifecycleRegistry.addObserver(new ActivityLifecycleObserver(0, self));
        lifecycleRegistry.addObserver(new ActivityLifecycleObserver(1, self));
        lifecycleRegistry.addObserver(new ActivityLifecycleObserver(2, savedState));
        savedState.provider = new ResultRegistrySaver(self);
        backDispatcher = new OnBackPressedDispatcher(new ActivityAction(self, 1));
        new PairedTask(0, self, backDispatcher).run();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /** The plain Activity back, past the back dispatcher. */
    public static void superOnBackPressed(ComponentActivity activity) {
        activity.platformBack();
    }

    private void platformBack() {
        super.onBackPressed();
    }

    /** The view-model store, kept across a configuration change as the non-configuration instance. */
    public final ViewModelStore getViewModelStore() {
        // AndroidX throws IllegalStateException when this runs before the activity is attached to
        // its Application; this stub makes or restores a store at any time.
        if (viewModelStore == null) {
            NonConfigurationInstances retained = (NonConfigurationInstances) getLastNonConfigurationInstance();
            viewModelStore = retained != null ? retained.viewModelStore : new ViewModelStore();
        }
        return viewModelStore;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // AndroidX returns null when there is neither a store nor a custom instance; this stub
        // always returns a holder, and creates a store if needed.
        NonConfigurationInstances retained = new NonConfigurationInstances();
        retained.viewModelStore = getViewModelStore();
        return retained;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contextHolder.context = this;
        super.onCreate(savedInstanceState);
        getViewModelStore();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBundle("android:support:activity-result", savedState.provider.saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        reportFullyDrawnExecutor.viewCreated(getWindow().getDecorView());
    }

    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }

    @Override
    public void reportFullyDrawn() {
        FullyDrawnReporter drawState = fullyDrawnReporter.get();
        synchronized (drawState.lock) {
            drawState.reportedFullyDrawn = true;
        }
        reportFullyDrawnExecutor.execute(super::reportFullyDrawn);
    }

    /** Holds the context while the activity is created. */
    public static final class ContextHolder {
        public Context context;
    }

    /** Hands out the activity's fully-drawn state. */
    public static final class DrawStateHolder {
        private final FullyDrawnReporter state = new FullyDrawnReporter();

        public FullyDrawnReporter get() {
            return state;
        }
    }
}
