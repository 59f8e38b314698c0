/* Stand-in for androidx.webkit's WebViewFeatureInternal: c is the web-message-listener feature. */
package a0;

public final class l_2 {
    public static final l_2 c = new l_2("WEB_MESSAGE_LISTENER");
    private final String feature;

    private l_2(String feature) {
        this.feature = feature;
    }

    public boolean b() {
        return k3.b_2.h(feature);
    }
}
