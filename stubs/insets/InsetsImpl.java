/*
 * Stand-in for AndroidX core's WindowInsetsCompat implementation: reads the platform insets of an
 * AndroidX type mask (1 status bars, 2 navigation bars, 4 caption bar, 8 IME, 16 system gestures,
 * 32 mandatory gestures, 64 tappable element, 128 display cutout, 512 system overlays).
 */
package insets;

import android.graphics.Insets;
import android.view.WindowInsets;

import geometry.EdgeInsets;

public final class InsetsImpl {
    private static final int[] PLATFORM_TYPES = {
            WindowInsets.Type.statusBars(), WindowInsets.Type.navigationBars(), WindowInsets.Type.captionBar(),
            WindowInsets.Type.ime(), WindowInsets.Type.systemGestures(), WindowInsets.Type.mandatorySystemGestures(),
            WindowInsets.Type.tappableElement(), WindowInsets.Type.displayCutout(), 0, WindowInsets.Type.systemOverlays()};
    private final WindowInsets platform;

    public InsetsImpl(WindowInsets platform) {
        this.platform = platform;
    }

    public EdgeInsets getInsets(int typeMask) {
        int platformMask = 0;
        for (int bit = 0; bit < PLATFORM_TYPES.length; bit++) {
            if ((typeMask & (1 << bit)) != 0) {
                platformMask |= PLATFORM_TYPES[bit];
            }
        }
        Insets insets = platform.getInsets(platformMask);
        return new EdgeInsets(insets.left, insets.top, insets.right, insets.bottom);
    }
}
