/* Stand-in for AndroidX core's OnApplyWindowInsetsListener. */
package insets;

import android.view.View;

public interface InsetsListener {
    InsetsState applyWindowInsets(View view, InsetsState insets);
}
