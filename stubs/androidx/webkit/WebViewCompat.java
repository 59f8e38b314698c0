/*
 * Stand-in for androidx.webkit's WebViewCompat web-message channel, which the WebView provider
 * gives and Robolectric's WebView lacks. addWebMessageListener registers a listener for a page
 * object name and origins; postMessage is the page's call of NAME.postMessage(text), delivered to
 * each listener whose origins admit the sender.
 */
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, String message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    private record Registration(String name, Set<String> origins, WebMessageListener listener) {
    }

    private static final WeakHashMap<WebView, ArrayList<Registration>> registrations = new WeakHashMap<>();

    public static void addWebMessageListener(WebView webView, String name, Set<String> origins, WebMessageListener listener) {
        if (!WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            throw new UnsupportedOperationException("WEB_MESSAGE_LISTENER is not supported");
        }
        registrations.computeIfAbsent(webView, ignored -> new ArrayList<>()).add(new Registration(name, origins, listener));
    }

    public static void postMessage(WebView webView, String name, String origin, boolean isMainFrame, String message) {
        for (Registration registration : registrations.getOrDefault(webView, new ArrayList<>())) {
            if (registration.name.equals(name)
                    && (registration.origins.contains("*") || registration.origins.contains(origin))) {
                registration.listener.onPostMessage(webView, message, Uri.parse(origin), isMainFrame, new JavaScriptReplyProxy(webView, name));
            }
        }
    }
}
