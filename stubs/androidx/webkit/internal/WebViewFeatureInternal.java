/* Stand-in for androidx.webkit's WebViewFeatureInternal: the web-message-listener feature. */
package androidx.webkit.internal;

public final class WebViewFeatureInternal {
    public static final WebViewFeatureInternal WEB_MESSAGE_LISTENER = new WebViewFeatureInternal("WEB_MESSAGE_LISTENER");
    private final String feature;

    private WebViewFeatureInternal(String feature) {
        this.feature = feature;
    }

    /**
     * Support is read from WebViewFeature's editable supported set here, not from the installed
     * WebView provider as androidx.webkit reads it.
     */
    public boolean isSupportedByWebView() {
        return androidx.webkit.WebViewFeature.isFeatureSupported(feature);
    }
}
