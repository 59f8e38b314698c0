/* Stand-in for androidx.webkit's WebViewFeature: the features this WebView provider supports. */
package androidx.webkit;

import java.util.HashSet;
import java.util.Set;

public final class WebViewFeature {
    public static final Set<String> supported = new HashSet<>(Set.of("WEB_MESSAGE_LISTENER"));

    public static boolean isFeatureSupported(String feature) {
        return supported.contains(feature);
    }
}
