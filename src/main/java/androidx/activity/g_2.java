/*
 * On ON_CREATE, gives the back dispatcher the activity's OnBackInvokedDispatcher, obtained through
 * h_2.a, and then calls d on the dispatcher with its g field. Every other lifecycle event is
 * ignored.
 */
package androidx.activity;

import android.window.OnBackInvokedDispatcher;

import com.alpharapid.staff.MainActivity;

public final class g_2 implements androidx.lifecycle.i_2 {
    public final w_2 b;
    public final MainActivity c;

    public g_2(w_2 backDispatcher, MainActivity mainActivity) {
        this.b = backDispatcher;
        this.c = mainActivity;
    }

    @Override
    public final void a(androidx.lifecycle.j_2 lifecycleOwner, androidx.lifecycle.g_2 lifecycleEvent) {
        if (lifecycleEvent == androidx.lifecycle.g_2.ON_CREATE) {
            MainActivity mainActivity = this.c;
            w_2 backDispatcher = this.b;
            OnBackInvokedDispatcher dispatcher = h_2.a(mainActivity);
            backDispatcher.e = dispatcher;
            backDispatcher.d(backDispatcher.g);
        }
    }
}
