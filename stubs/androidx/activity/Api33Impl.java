/* Stand-in for AndroidX's Api33Impl: the activity's platform back dispatcher. */
package androidx.activity;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

public final class Api33Impl {
    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
