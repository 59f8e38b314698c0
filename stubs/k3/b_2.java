/* Stand-in for androidx.webkit's WebViewFeature: the features this WebView provider supports. */
package k3;

import java.util.HashSet;
import java.util.Set;

public final class b_2 {
    public static final Set<String> supported = new HashSet<>(Set.of("WEB_MESSAGE_LISTENER"));

    public static boolean h(String feature) {
        return supported.contains(feature);
    }
}
