/* Stand-in for AndroidX's Api33Impl: the activity's platform back dispatcher. */
package androidx.activity;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

public final class h_2 {
    public static OnBackInvokedDispatcher a(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
