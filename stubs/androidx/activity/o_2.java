/*
 * Stand-in for AndroidX's ComponentActivity under the name the first commit calls. It creates the
 * activity's internals that the first commit holds (the lifecycle observers d_2, the saved-state
 * provider e_2, the draw executor k_2, the result registry l_2, the back dispatcher w_2) and delivers
 * the activity's callbacks to them.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alpharapid.staff.MainActivity;

public class o_2 extends Activity implements androidx.lifecycle.j_2 {
    public final androidx.lifecycle.LifecycleRegistry a = new androidx.lifecycle.LifecycleRegistry(this);
    public final ContextHolder b = new ContextHolder();
    public final k_2 f;
    public final DrawStateHolder g = new DrawStateHolder();
    public final l_2 h = new l_2();
    public final state.StateRegistry savedState = new state.StateRegistry();
    public final w_2 backDispatcher;
    private core.ScriptHandle viewModelStore;

    public o_2() {
        MainActivity self = (MainActivity) this;
        f = new k_2(self);
        a.a(new d_2(0, self));
        a.a(new d_2(1, self));
        a.a(new d_2(2, savedState));
        savedState.provider = new e_2(self);
        backDispatcher = new w_2(new c_2(self, 1));
        new n_2(0, self, backDispatcher).run();
    }

    /** The plain Activity back, past the back dispatcher. */
    public static void d(o_2 activity) {
        activity.platformBack();
    }

    private void platformBack() {
        super.onBackPressed();
    }

    /** The view-model store, kept across a configuration change as the non-configuration instance. */
    public final core.ScriptHandle b() {
        if (viewModelStore == null) {
            i_2 retained = (i_2) getLastNonConfigurationInstance();
            viewModelStore = retained != null ? retained.a : new core.ScriptHandle();
        }
        return viewModelStore;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        i_2 retained = new i_2();
        retained.a = b();
        return retained;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        b.b = this;
        super.onCreate(savedInstanceState);
        b();
        a.handle(androidx.lifecycle.g_2.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        a.handle(androidx.lifecycle.g_2.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        a.handle(androidx.lifecycle.g_2.ON_RESUME);
    }

    @Override
    protected void onPause() {
        a.handle(androidx.lifecycle.g_2.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        a.handle(androidx.lifecycle.g_2.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        a.handle(androidx.lifecycle.g_2.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBundle("android:support:activity-result", savedState.provider.saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!h.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        f.a(getWindow().getDecorView());
    }

    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }

    @Override
    public void reportFullyDrawn() {
        p drawState = g.a();
        synchronized (drawState.a) {
            drawState.b = true;
        }
        f.execute(super::reportFullyDrawn);
    }

    /** Holds the context while the activity is created. */
    public static final class ContextHolder {
        public Context b;
    }

    /** Hands out the activity's fully-drawn state. */
    public static final class DrawStateHolder {
        private final p state = new p();

        public p a() {
            return state;
        }
    }
}
