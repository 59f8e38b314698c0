/* Stand-in for AndroidX core's WindowInsetsCompat: wraps the platform insets. */
package insets;

import android.view.WindowInsets;

public final class InsetsState {
    public static final InsetsState CONSUMED = new InsetsState(WindowInsets.CONSUMED);
    public final InsetsImpl impl;

    public InsetsState(WindowInsets insets) {
        impl = new InsetsImpl(insets);
    }
}
