/*
 * Stand-in for androidx.webkit's JavaScriptReplyProxy: a.postMessage(text) hands the text to the
 * page's message handlers on its injected object.
 */
package a0;

import android.webkit.WebView;

import org.json.JSONObject;

public final class g_2 {
    public final Port a;

    public g_2(WebView webView, String objectName) {
        a = new Port(webView, objectName);
    }

    public static final class Port {
        private final WebView webView;
        private final String objectName;

        Port(WebView webView, String objectName) {
            this.webView = webView;
            this.objectName = objectName;
        }

        public void postMessage(String text) {
            webView.evaluateJavascript("window." + objectName + "&&" + objectName
                    + ".dispatchEvent(new MessageEvent('message',{data:" + JSONObject.quote(text) + "}))", null);
        }
    }
}
